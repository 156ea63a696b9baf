/*
 * Draws the egg bitmap scaled to fit the view, turned by the angle phi and shifted by the dx and
 * dy offsets, which are in meters and converted to physical millimeters on screen. setCoordinates
 * stores the new pose and calls invalidate, which schedules onDraw. After each draw, onDraw checks
 * the pose and calls failureHandler when the egg's offset passes half the view size or its angle
 * passes 45 degrees. While such a pose lasts, the failure check runs again on every redraw.
 */
package com.zenrolia.eierlaufen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

/**
 * The graphical view for the egg.
 *
 */
public class EggView extends View {
    private final Bitmap bitmap;
    private float dx,dy,phi;


    /**
     * Constructs the view 
     */
    public EggView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.egg);
    }
    
    /**
     * draws the egg in real-time
     */
    
    @Override
    protected void onDraw(Canvas canvas) {
        Paint pBackground=new Paint();
        pBackground.setColor(Color.BLACK);
        canvas.drawPaint(pBackground);
        Matrix matrix=new Matrix();
        // Picks one scale for both axes so the whole bitmap fits. It scales to the view width
        // first and falls back to the height if that would be too tall. For example, a 500x1000
        // bitmap in a 1080x1920 view gives sx=2.16, but 2.16*1000=2160 is more than 1920, so sx
        // becomes 1.92.
        float sx=(float)getWidth()/bitmap.getWidth();
        if (sx*bitmap.getHeight()>getHeight())
            sx=( ((float)getHeight())/bitmap.getHeight());
        matrix.postScale(sx,sx);
        // The rotation pivots on the view centre: shift that point to the origin, rotate by phi
        // (converted from radians to degrees), then shift back.
        matrix.postTranslate(-getWidth()/2.0f,-getHeight()/2.0f);
        matrix.postRotate((float)(phi/Math.PI*180));
        matrix.postTranslate(getWidth()/2.0f, getHeight()/2.0f);
        float invDx=meters2pixels(dx);
        float invDy=meters2pixels(dy);
        // Centres the scaled bitmap in the view, then adds the egg offset in pixels.
        matrix.postTranslate((float)(invDx+(getWidth()-bitmap.getWidth()*sx)/2.0), (float)((getHeight()-bitmap.getHeight()*sx)/2.0)+invDy);
        canvas.drawBitmap(bitmap, matrix, null);

        // detect game over
        if (Math.abs(invDx)>getWidth()/2.0f || Math.abs(invDy)>getHeight()/2.0f) {
            // The egg counts as off-screen once either offset is more than half the view's width
            // or height.
            Log.v("EggView","Egg off-screen");
            if (failureHandler!=null) {
                failureHandler.onFailure();
            }
        }

        // Math.PI/4 is 45 degrees either way from the starting heading.
        if (Math.abs(phi)>Math.PI/4) {
            Log.v("EggView","Egg rotated too much");
            if (failureHandler!=null) {
                failureHandler.onFailure();
            }
        }
    }

    /**
     * helper function
     * @param meters
     * @return pixels
     */
    private float meters2pixels(float meters) {
        Resources r = getResources();
        // Multiplying by 1000 turns meters into millimeters, and applyDimension turns physical
        // millimeters into pixels using the display density. For example, 0.01 m is 10 mm.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, meters*1000, r.getDisplayMetrics());
        return pixels;
    }

    /**
     * gets the coordinates from the egg
     * @param dx egg x in meters
     * @param dy egg y in meters
     * @param phi egg compass in radians
     */
    public void setCoordinates(float dx, float dy, float phi) {
        this.dx=dx;
        this.dy=dy;
        this.phi=phi;
        invalidate();
    }

    public static interface FailureHandler {
        void onFailure();
    }
    public FailureHandler failureHandler;

}
