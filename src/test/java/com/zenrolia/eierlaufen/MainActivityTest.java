/*
 * Drives MainActivity end to end under Robolectric. Each test registers a fake accelerometer and
 * magnetometer, launches the activity and then works it by clicking buttons, advancing the main
 * looper's clock and pushing sensor events. It checks the results through views, toasts, the
 * vibrator shadow and the sensor manager's listener list. One timestamp advances 20 ms per event
 * across both sensors, so every helper call extends the same steady sample stream. The egg's
 * position and turn are read by drawing its view into a canvas that captures the bitmap matrix.
 */
package com.zenrolia.eierlaufen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs, through MainActivity as Android launches it; Robolectric stands in for the
 * phone's sensors, vibrator and display.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor compass;
    /**
     * JUnit makes a new instance for each test, so this starts at zero every test and only grows
     * in send.
     */
    private long timeStampNS;

    @Before
    public void launch() {
        Context context=RuntimeEnvironment.getApplication();
        sensors=shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer=ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        compass=ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the activity is built, so they already exist whenever the
        // activity asks the SensorManager for them.
        sensors.addSensor(accelerometer);
        sensors.addSensor(compass);
        // setup runs the lifecycle through resume and makes the activity visible, so the views are
        // laid out with real sizes for eggMatrix.
        controller=Robolectric.buildActivity(MainActivity.class).setup();
        activity=controller.get();
    }

    @After
    public void stopTimer() {
        // A race still running, for example after a failed assertion, is stopped so its listeners
        // and scheduled work end with the test.
        if (view(R.id.stopButton).getVisibility()==View.VISIBLE)
            view(R.id.stopButton).performClick();
    }

    @Test
    public void launchShowsStartAndZeroCounters() {
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
        assertEquals(View.GONE, view(R.id.stopButton).getVisibility());
        assertEquals("0", text(R.id.stepCounterText));
        assertEquals("0", text(R.id.timerText));
    }

    @Test
    public void startCountsDownThenRaceBegins() throws InterruptedException {
        view(R.id.startButton).performClick();
        assertNotNull(countdownText());
        // Four seconds of looper time reach the Go frame, and the fifth removes the countdown.
        idle(4000);
        assertEquals(activity.getString(R.string.Go), countdownText().getText().toString());
        idle(1000);
        assertNull(countdownText());
        // The instructions are formatted with 10, the step count that finishes a race below.
        assertEquals(activity.getString(R.string.Instructions, 10), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.stopButton).getVisibility());
        assertEquals(View.GONE, view(R.id.startButton).getVisibility());
        assertEquals(1, sensors.getListeners().size());
        // A single Egg listens to both sensors.
        Egg egg=(Egg)sensors.getListeners().get(0);
        assertTrue(sensors.hasListener(egg, accelerometer));
        assertTrue(sensors.hasListener(egg, compass));
        // Real time passes as well as looper time, so the clock the timer reads has moved before
        // its text is checked.
        Thread.sleep(200);
        idle(1000);
        // Either decimal separator is accepted, so the check holds in locales that write a comma.
        assertTrue(text(R.id.timerText), text(R.id.timerText).matches("\\d+[.,]\\d\\d"));
    }

    @Test
    public void tiltMovesEggOnlyAboveStaticFriction() {
        startRace();
        float[] start=eggMatrix();
        // A sideways component of 0.3 against gravity, held for 100 samples, must leave the
        // translation exactly unchanged.
        accelerate(-0.3f, 0, SensorManager.GRAVITY_EARTH, 100);
        float[] still=eggMatrix();
        assertEquals(start[Matrix.MTRANS_X], still[Matrix.MTRANS_X], 0);
        // right edge down slides the egg to the right; the top edge down slides it up
        accelerate(-2, 0, SensorManager.GRAVITY_EARTH, 15);
        float[] right=eggMatrix();
        assertTrue(right[Matrix.MTRANS_X]>start[Matrix.MTRANS_X]);
        assertEquals(start[Matrix.MTRANS_Y], right[Matrix.MTRANS_Y], 0);
        accelerate(0, -4, SensorManager.GRAVITY_EARTH, 15);
        assertTrue(eggMatrix()[Matrix.MTRANS_Y]<right[Matrix.MTRANS_Y]);
        assertNull(failureToast());
        // a tilt below sliding friction stops driving a sliding egg but never pushes it back;
        // the level samples settle the low-pass filter, which reset keeps
        accelerate(0, 0, SensorManager.GRAVITY_EARTH, 60);
        view(R.id.stopButton).performClick();
        startRace();
        // 0.6 starts the slide that the weaker 0.1 tilt below then must not reverse.
        accelerate(-0.6f, 0, SensorManager.GRAVITY_EARTH, 30);
        float[] sliding=eggMatrix();
        accelerate(-0.1f, 0, SensorManager.GRAVITY_EARTH, 100);
        assertTrue(eggMatrix()[Matrix.MTRANS_X]>sliding[Matrix.MTRANS_X]);
    }

    @Test
    public void bumpsCountStepsAndTheTenthFinishes() {
        startRace();
        accelerate(-0.45f, 0, SensorManager.GRAVITY_EARTH, 30);
        // A bump is a spike in z followed by a drop; the step is counted only on the drop, which
        // is why the count is still 0 here.
        accelerate(-0.45f, 0, 20, 5);
        assertEquals("0", text(R.id.stepCounterText));
        accelerate(-0.45f, 0, 0, 5);
        assertEquals("1", text(R.id.stepCounterText));
        // Nine more spike and drop pairs bring the count to the tenth step.
        for (int i=2;i<=10;i++) {
            accelerate(-0.45f, 0, 20, 5);
            accelerate(-0.45f, 0, 0, 5);
        }
        assertEquals("10", text(R.id.stepCounterText));
        assertEquals(activity.getString(R.string.Finished), ShadowToast.getTextOfLatestToast());
        assertVibratedAndStopped();
    }

    @Test
    public void eggOffScreenFailsOnDraw() {
        startRace();
        // The egg is pushed far off, but the failure is only detected when the view is drawn, so
        // no toast appears until eggMatrix draws it.
        accelerate(-5, 0, SensorManager.GRAVITY_EARTH, 60);
        assertNull(failureToast());
        eggMatrix();
        assertEquals(activity.getString(R.string.EggOffScreen), failureToast());
        assertVibratedAndStopped();
    }

    @Test
    public void compassTurnsEggAgainstStartHeading() {
        startRace();
        // no gravity yet: dropped, so 1.0 below becomes the start heading
        turn(0.5);
        accelerate(0, 0, SensorManager.GRAVITY_EARTH, 5);
        turn(1.0);
        turn(1.3);
        float[] m=eggMatrix();
        // For a rotation by t the matrix has cos t in MSCALE_X and sin t in MSKEW_Y; heading 1.3
        // against start 1.0 must give -0.3, a turn opposite to the phone's.
        assertEquals(-0.3, Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]), 0.01);
        assertNull(failureToast());
        // A full radian away from the start heading counts as the egg leaving the screen.
        turn(2.0);
        eggMatrix();
        assertEquals(activity.getString(R.string.EggOffScreen), failureToast());
        assertVibratedAndStopped();
    }

    @Test
    public void stopEndsRace() {
        startRace();
        view(R.id.stopButton).performClick();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
        assertEquals(View.GONE, view(R.id.stopButton).getVisibility());
    }

    @Test
    public void pauseStopsSensorsAndResumeClearsCountersAndEgg() throws InterruptedException {
        startRace();
        accelerate(-5, 0, SensorManager.GRAVITY_EARTH, 60);
        // The race continues because nothing has been drawn yet, so a bump still counts as a step.
        accelerate(-5, 0, 20, 5);
        accelerate(-5, 0, 0, 5);
        assertEquals("1", text(R.id.stepCounterText));
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        idle(1000);
        controller.resume();
        Thread.sleep(200);
        idle(1000);
        assertEquals("0", text(R.id.stepCounterText));
        assertEquals("0", text(R.id.timerText));
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
        // After resume the egg is back in place: drawing it raises no off-screen toast.
        eggMatrix();
        assertNull(failureToast());
        // paused during the countdown, the race does not begin in the background
        view(R.id.startButton).performClick();
        controller.pause();
        idle(5000);
        assertNull(countdownText());
        assertTrue(sensors.getListeners().isEmpty());
    }

    private void startRace() {
        view(R.id.startButton).performClick();
        // Five seconds cover the whole countdown, as startCountsDownThenRaceBegins shows.
        idle(5000);
    }

    private void accelerate(float x, float y, float z, int samples) {
        for (int i=0;i<samples;i++)
            send(accelerometer, x, y, z);
    }

    /** A flat phone whose top points azimuth radians east of north. */
    private void turn(double azimuth) {
        // The field is 30 horizontally toward north and 40 downward in device axes; at azimuth 0
        // north lies along +y, and turning the top east swings it toward -x.
        send(compass, (float)(-30*Math.sin(azimuth)), (float)(30*Math.cos(azimuth)), -40);
    }

    private void send(Sensor sensor, float... values) {
        // 20 ms per event is a 50 Hz stream that both sensors share.
        timeStampNS+=20000000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timeStampNS).build(), sensor);
    }

    /** Draws the egg view as the display would and returns the egg bitmap's matrix. */
    private float[] eggMatrix() {
        View eggView=view(R.id.eggView);
        final float[] values=new float[9];
        // Only this drawBitmap overload is captured; if the view draws no bitmap through it, all
        // nine values stay zero. createBitmap needs the nonzero size the laid-out view provides.
        eggView.draw(new Canvas(Bitmap.createBitmap(eggView.getWidth(), eggView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                matrix.getValues(values);
            }
        });
        return values;
    }

    private String failureToast() {
        String toast=ShadowToast.getTextOfLatestToast();
        // Only the off-screen message counts; any other latest toast, such as the instructions,
        // reads as null.
        return toast!=null && toast.equals(activity.getString(R.string.EggOffScreen)) ? toast : null;
    }

    private void assertVibratedAndStopped() {
        // Every ending checked here vibrates for 300 ms and removes all sensor listeners.
        assertEquals(300, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
    }

    private TextView countdownText() {
        WindowManagerGlobal windows=WindowManagerGlobal.getInstance();
        // The countdown is found by searching every window root rather than the activity's own
        // view tree.
        for (String name : windows.getViewRootNames()) {
            View text=windows.getRootView(name).findViewById(R.id.text);
            if (text!=null)
                return (TextView)text;
        }
        return null;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    private void idle(long millis) {
        // This advances the paused looper's clock and runs the tasks that fall due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
