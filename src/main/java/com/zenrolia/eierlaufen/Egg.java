package com.zenrolia.eierlaufen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * The virtual egg.
 * 
 * Combines accelerometer and compass values to compute the egg position and rotation.
 *
 */
public class Egg implements SensorEventListener  {
    /**
     * Weight of the previous filtered sample; each new reading contributes 10%, so a constant
     * input reaches about 65% of its value after 10 samples (1-0.9^10).
     */
    final float alpha=0.9f; // low-pass filter
    final float staticfriction=0.04f;
    final float slidingfriction=0.032f;
    final float stepLimit=0.05f;
    final float difficulty=0.3f;

    /**
     * Squared gravity; the vertical component squared is approximated as gsquare-asquare.
     */
    final float gsquare=SensorManager.GRAVITY_EARTH*SensorManager.GRAVITY_EARTH;
    private long lastTimeStampAccelerationNS;
    private float x,y; // meters
    private float vx,vy; // m/s
    private float aold[]=new float[3];
    private float phi;
    private float startPhi;
    private boolean stepUp;
    private final EggView eggView;


    /**
     * Constructs the virtual egg on a view "eggView", which will be notified on changes
     * @param eggView the graphical output interface
     */
    public Egg(final EggView eggView) {
        this.eggView=eggView;
        reset();
    }

    /**
     * resets the egg to coordinate (0,0)
     */
    public void reset() {
        x=y=0;
        phi=startPhi=0;
        vx=vy=0;
        lastTimeStampAccelerationNS=0;
        stepUp=false;
        updateEgg();
    }

    private void onAccelerate(float [] a,long timeStampAccelerationNS) {
        float dt=0;
        if (lastTimeStampAccelerationNS!=0) {
            // Scaled by difficulty, so a 20 ms sample gap advances the physics by 6 ms. The first
            // event after reset has no previous timestamp and uses dt=0.
            dt=(timeStampAccelerationNS-lastTimeStampAccelerationNS)*1e-9f*difficulty;

        }
        lastTimeStampAccelerationNS=timeStampAccelerationNS;

        // implement low-pass filter
        for (int i=0;i<a.length;i++) {
            // Writes the filtered values back into the caller's array.
            a[i]=alpha*aold[i]+(1-alpha)*a[i];
        }
        // A copy, so that later writes to the caller's array leave aold alone; onMagneticField
        // also reads aold.
        aold=a.clone();

        // front is x
        float ax=a[0];
        float ay=a[1];
        final float az=a[2];

        final float asquare=ax*ax+ay*ay;
        // no acceleration if below static friction
        if (vx!=0 || vy!=0 || !(asquare<staticfriction*staticfriction*(gsquare-asquare))) {
            // subtract friction
            float maarsquare=slidingfriction*slidingfriction*(gsquare-asquare);
            // Keeps the sqrt argument non-negative; at or above g the friction step is skipped.
            if (asquare<gsquare) {
                // Shortens the acceleration vector by slidingfriction times the vertical
                // component, along the acceleration's own direction, but at most to zero.
                ax-=Math.min(1,Math.sqrt(maarsquare/asquare))*ax;
                ay-=Math.min(1,Math.sqrt(maarsquare/asquare))*ay;
            }

            // formulae of motions
            x=x-(vx*dt+ax*dt*dt/2);
            y=y+(vy*dt+ay*dt*dt/2);
            vx=vx+ax*dt;
            vy=vy+ay*dt;

            // step counter
            if (stepUp) {
                Log.v("Sensor","stepUp az="+az+" limit="+(SensorManager.GRAVITY_EARTH*(1-stepLimit)));

                if (az<SensorManager.GRAVITY_EARTH*(1-stepLimit)) {
                    // count step
                    if (stepCounterHandler!=null) {
                        stepCounterHandler.onStep();
                        stepUp=false;
                    }
                }
            } else {
                Log.v("Sensor","stepDown az="+az+" limit="+(SensorManager.GRAVITY_EARTH*(1+stepLimit)));

                // wait for the device to go up before the next step is counted
                if (az>SensorManager.GRAVITY_EARTH*(1+stepLimit)) {
                    stepUp=true;
                }
            }
            updateEgg();
        }
    }

    private void onMagneticField(float [] m,long timeStamp) {
        // aold stays all zero until the first accelerometer sample; reset does not clear it.
        if (aold[0]!=0 || aold[1]!=0 || aold[2]!=0) {
            float R[]=new float[9];
            // Returns false when the gravity vector is unusable, and the reading is then dropped.
            if (SensorManager.getRotationMatrix(R,null,aold,m)) {
                float orientation[]=new float[3];
                SensorManager.getOrientation(R, orientation);
                phi=orientation[0];
                // Zero means "no reference yet"; the first heading becomes the reference and does
                // not redraw.
                if (startPhi==0) {
                    startPhi=phi;
                } else {
                    Log.v("Egg","Current compass reading "+phi/Math.PI*180);
                    updateEgg();
                }
            }
        }
    }

    private void onGyroscope(float [] gs,long timeStamp) {
    }

    /**
     * Notifies the view the egg changed position
     */
    private void updateEgg() {
        // Rotation is relative to the heading when the run started.
        eggView.setCoordinates(x, y,startPhi-phi);
    }

    /**
     * SensorEventListener implementation (if you ever want to feed the egg yourself rather than using internal sensors)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if ((event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)) {
            onAccelerate(event.values,event.timestamp);
        } else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
            onMagneticField(event.values,event.timestamp);
        } else if (event.sensor.getType()==Sensor.TYPE_GYROSCOPE) {
            onGyroscope(event.values,event.timestamp);
        }
    }

    /**
     * SensorEventListener implementation
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * External counter notifier
     */
    public static interface StepCounterUpdateHandler {
        void onStep();
    }
    public StepCounterUpdateHandler stepCounterHandler;
}
