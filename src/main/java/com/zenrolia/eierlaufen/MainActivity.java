/*
 * Runs one race: it links an Egg to the EggView, starts a five-second countdown popup, then
 * registers the egg for sensor events and runs an elapsed-time display. The race ends through
 * stop(), which can be reached from the stop button, the view's failure callback, the egg's step
 * callback reaching numSteps, or onPause. reset() zeroes the display, the step count and the egg,
 * and runs on resume, before the countdown and again when the race begins.
 */
package com.zenrolia.eierlaufen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "main controller" resp. activity.
 *
 */

public class MainActivity extends Activity {

    private SensorManager sensorManager;
    private Egg egg;
    private Button startButton;
    private Button stopButton;
    private TextView timerText;
    private TextView stepCounterText;
    private long startTime;
    private Timer timer;
    private CountDownTimer countDownTimer;
    private PopupWindow popupWindow;
    /**
     * The number of steps that finishes the race. It is also passed into the Instructions string
     * shown at the start.
     */
    private final int numSteps=10;
    private int stepCount;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        EggView eggView=findViewById(R.id.eggView);
        // The egg sends every pose change to this view, so sensor input reaches the screen without
        // the activity in between.
        egg=new Egg(eggView);
        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        
        stopButton=findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stop();
            }
        });
        startButton=findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start();
            }
        });
        // Called from EggView.onDraw when the egg leaves the screen or tilts too far: the phone
        // vibrates for 300 ms, shows a toast and ends the race.
        eggView.failureHandler=new EggView.FailureHandler() {
            public void onFailure() {
                Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator!=null)
                    vibrator.vibrate(300);
                Toast.makeText(MainActivity.this, getString(R.string.EggOffScreen), Toast.LENGTH_LONG).show();
                stop();
            }
        };

        stepCounterText=findViewById(R.id.stepCounterText);
        egg.stepCounterHandler=new Egg.StepCounterUpdateHandler() {
            public void onStep() {
                // Counts the steps the egg reports and ends the race with a vibration and a toast
                // once the count reaches numSteps.
                stepCount++;
                stepCounterText.setText(""+stepCount);
                if (stepCount>=numSteps) {
                    Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator!=null)
                        vibrator.vibrate(300);
                    Toast.makeText(MainActivity.this, getString(R.string.Finished), Toast.LENGTH_LONG).show();
                    stop();                 
                }
            }
        };
        timerText=findViewById(R.id.timerText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reset();
    }

    @Override
    protected void onPause() {
        // The countdown, the sensors and the timer are not kept running while the activity is
        // paused; the race ends, and the start button begins a new one.
        if (popupWindow!=null && popupWindow.isShowing()) {
            // The timer is cancelled before the popup is dismissed, so onFinish cannot call go()
            // after the activity has paused.
            countDownTimer.cancel();
            popupWindow.dismiss();
        }
        stop();
        super.onPause();
    }

    /**
     * start the countdown
     */
    private void start() {
        // A countdown that is already running is not started twice.
        if (popupWindow!=null && popupWindow.isShowing())
            return;
        reset();

        // A little ceremony...
        LayoutInflater inflater    = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View anchor=findViewById(R.id.eggView);

        // The popup covers the egg view at the same size and sits centred on it.
        popupWindow = new PopupWindow(
                inflater.inflate(R.layout.countdownpopup, null, false), 
                anchor.getWidth(), anchor.getHeight());
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // Runs 5000 ms in total with a tick every 1000 ms. The number shown is one less than the
        // whole seconds left: for example, 3999 ms gives n=3 and shows 2. Below 2000 ms it shows
        // Go.
        countDownTimer=new CountDownTimer(5000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TextView text=popupWindow.getContentView().findViewById(R.id.text);
                long n=millisUntilFinished/1000;
                if (n<2)
                    text.setText(getString(R.string.Go));
                else
                    text.setText(Long.toString(n-1));
            }

            @Override
            public void onFinish() {
                // The race begins only when the countdown ends.
                go();
                popupWindow.dismiss();
            }
        };
        countDownTimer.start();

    }

    /**
     * start the survival race!
     */
    private void go() {
        reset();
        String instructions=getString(R.string.Instructions,numSteps);
        Toast.makeText(this, instructions,Toast.LENGTH_SHORT).show();
        
        startButton.setVisibility(Button.GONE);
        stopButton.setVisibility(Button.VISIBLE);
        startTime=System.currentTimeMillis();
        // The Handler is created on the UI thread. The TimerTask runs on the Timer's own thread,
        // so it only posts a message, and the TextView is updated in handleMessage. Updates come
        // every 50 ms after a 50 ms delay. For example, t=1234 ms shows as 1.23, with the locale's
        // decimal separator.
        final Handler hTimerText=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                long t=System.currentTimeMillis()-startTime;
                DecimalFormat fmt=new DecimalFormat();
                fmt.setMaximumFractionDigits(2);
                fmt.setMinimumFractionDigits(2);
                timerText.setText(fmt.format(t/1000f));
            }               
        };
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hTimerText.sendMessage(Message.obtain());
            }
            
        }, 50, 50);
            
        // The accelerometer is always registered, and the magnetic-field sensor only if the device
        // has one. Both go to Egg.onSensorChanged, which handles each event by its sensor type.
        Sensor accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(egg, accelerometer,SensorManager.SENSOR_DELAY_GAME);
        Sensor magneticfieldsensor=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticfieldsensor!=null)
            sensorManager.registerListener(egg,magneticfieldsensor,SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * stop the race and reset UI
     */
    private void stop() {
        // Removes the egg from every sensor it was registered for. The timer is null until the
        // first go(), hence the check.
        sensorManager.unregisterListener(egg);
        if (timer!=null)
            timer.cancel();
        startButton.setVisibility(Button.VISIBLE);
        stopButton.setVisibility(Button.GONE);
    }

    /**
     * reset the counters
     */
    private void reset() {
        // Clears the display and the step count, and puts the egg back at the origin, which also
        // redraws the view.
        timerText.setText("0");
        stepCount=0;
        stepCounterText.setText("0");
        egg.reset();
    }





}
