/*
 * Drives one alarm screen for the Activity it is given. The constructor loads the layout, looks up
 * the views, sets the alarm state and starts ads. resume() sizes the layout and then calls
 * startAlarmSound(), which starts the alarm service for the current state and sets up the buttons.
 * pause() stops the refresh timer, the accelerometer listener and any pending UI posts. The user
 * can snooze with a button or by shaking the device, and stops the alarm by dragging a slider,
 * which opens ChallengeActivity or turns the alarm off directly. State is shared through static
 * fields of AlarmMaster and IntroActivity (settings, alarmService), and setLayout() must run
 * before startAlarmSound() because it sets isLandscape and bSnoozeHeight.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.AlarmMaster.AlarmState;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import static com.ixronix.surefirealarmlib.Settings.*;

/**
 * Registers itself as the accelerometer listener, so both senseShakeOn and senseShakeOff pass
 * `this` to the SensorManager.
 */
public class AlarmActivityHelper implements SensorEventListener {
    /**
     * Holds the hosting Activity in ad.activity; every later use of the Activity goes through this
     * field.
     */
    public AlarmAdHelper ad = new AlarmAdHelper();
    /**
     * Read from the static IntroActivity.settings once, when the helper is created.
     */
    Settings settings = IntroActivity.settings;
    Button bSnooze, bDisable;
    LinearLayout lDigits, lAmPm;
    RelativeLayout mainLayout;
    FrameLayout    fLayout;
    TextView       tvNext1, tvNext2;
    ImageView      ivHr2, ivHr1, ivMin2, ivMin1;
    ImageView      ivAM, ivPM;
    int            alarmNum;
    long           disableDownTime = 0;
    long           DISABLE_DOWN_TIME_MIN = 1000;
    int            numberOfNonLongPresses = 0;
    /**
     * Copied from AlarmMaster.timeToDisableAlarm in setState; disableAlarmNoChallenge compares it
     * with the current time.
     */
    long           alarmDisableTime;
    AlarmState     alarmState;
    String         alarmName;
    SensorManager  sensorManager;
    boolean        isLandscape, isSensingShake=false;
    int            scaleNum;
    /**
     * sensesCount counts the accelerometer samples used to seed the shake baseline; bSnoozeHeight
     * is computed in setLayout and reused by startAlarmSound to restore or halve the snooze
     * button.
     */
    int            sensesCount=0, bSnoozeHeight;
    /**
     * Per-axis extremes of the accelerometer readings since the baseline was last reset; shake
     * detection compares their spread.
     */
    float          maxX, maxY, maxZ, minX, minY, minZ;
    /**
     * Set on the first detected shake so later sensor events return at once and the snooze fires a
     * single time.
     */
    boolean        hasFlipped = false;
    boolean        hasBeenDestroyed;
    /**
     * Raw screen X of the finger at ACTION_DOWN; each move measures the slide distance from it.
     */
    int            slideOriginalX = 0;
    /**
     * Sentinel kept in snoozesLeft for an unlimited limit; startAlarmSound compares against it to
     * choose the unlimited messages.
     */
    final int      UNLIMITED_SNOOZE = 100;
    boolean        alwaysAllowScreenOff;
    int            snoozesLeft;
    /**
     * Cleared after the first full slide, so further ACTION_MOVE events past the threshold do not
     * start a second disable.
     */
    boolean        allowSlideToStop=true;
    Sensor         accelerometer;

    /**
     * The Timer runs its tasks on its own background thread, so updateView hands view work to
     * handler.
     */
    Timer          updateTimer = new Timer();
    TimerTask      updateTimerTask;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this helper, so posted
     * Runnables run on that thread.
     */
    Handler        handler = new Handler();

    AlarmActivityHelper(Activity activity, AlarmState state, int alarm, boolean alwaysAllowScreenOff){
        dsection("AlarmActivityHelper #"+activity.hashCode()+" onCreate");
        this.alwaysAllowScreenOff = alwaysAllowScreenOff;
        if(alwaysAllowScreenOff) doutsub("Always allow screen to turn off = on");

        // If AlarmMaster says no alarm screen should be showing, the Activity is finished before
        // any view is looked up, so all view fields stay null for this instance.
        if(!AlarmMaster.alarmActivityShouldBeRunning){
            activity.finish();
            dout("ERROR: alarm activity tried to run when it should not have!");
            return;
        }

        // The content view has to be set before the findViewById calls below, or they would find
        // nothing.
        activity.setContentView(R.layout.clock);

        bSnooze = (Button) activity.findViewById(R.id.imageViewSnooze);
        bDisable = (Button) activity.findViewById(R.id.imageViewDisable);
        lDigits = (LinearLayout) activity.findViewById(R.id.layoutDigits);
        lAmPm = (LinearLayout) activity.findViewById(R.id.amPmLayout);
        mainLayout = (RelativeLayout) activity.findViewById(R.id.RelativeLayoutClock);
        fLayout    = (FrameLayout) activity.findViewById(R.id.frameClock);

        tvNext1 = (TextView) activity.findViewById(R.id.textViewNext1);
        tvNext2 = (TextView) activity.findViewById(R.id.textViewNext2);
        ivHr2  = (ImageView) activity.findViewById(R.id.imageViewHr2);
        ivHr1  = (ImageView) activity.findViewById(R.id.imageViewHr1);
        ivMin2 = (ImageView) activity.findViewById(R.id.imageViewMin2);
        ivMin1 = (ImageView) activity.findViewById(R.id.imageViewMin1);
        ivAM   = (ImageView) activity.findViewById(R.id.imageViewAM);
        ivPM   = (ImageView) activity.findViewById(R.id.imageViewPM);

        numberOfNonLongPresses = 0;

        // Set before setState and initAd so that everything that reaches the Activity through ad
        // finds it.
        ad.activity = activity;
        setState(state, alarm);

        boolean advertsOK = true;
        // Ads are allowed only when the stored GDPR consent backup equals the personalized value
        // or the not-Europe value; any other stored value passes false to initAd.
        if(settings.generalSettings.getPairValue(general[GeneralT.gdprConsentBackup.ordinal()])
                .equals(gdprConsent[GdprConsentT.personalized.ordinal()])){
            advertsOK = true;
        } else if (settings.generalSettings.getPairValue(general[GeneralT.gdprConsentBackup.ordinal()])
                .equals(gdprConsent[GdprConsentT.notEurope.ordinal()])){
            advertsOK = true;
        } else {
            advertsOK = false;
        }
        ad.initAd(false, advertsOK);
    }

    /**
     * Reports ad.canPressBack, which setState resets to false each time the state changes.
     */
    public boolean getCanPressBack() { return ad.canPressBack; }


    void setState(AlarmState state, int alarm){
        alarmState = state;
        // A null state is treated as noRinging, so the switch below and later alarmState.name()
        // calls always have a value.
        if(alarmState == null) alarmState = AlarmState.noRinging;

        alarmNum = alarm;
        // Turns the stored 1-based style number into an index into settings.scaleSettings, so a
        // stored "1" gives 0. A non-numeric value makes Integer.valueOf throw.
        scaleNum = Integer.valueOf(settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.scaleNum.ordinal()]))-1;
        alarmDisableTime = AlarmMaster.timeToDisableAlarm[alarm];

        ad.canPressBack = false;
        dout("XXX can NOT press back");

        // alarmName is used only in log messages to tell the alarm, pre-alarm and off screens
        // apart.
        switch(alarmState){
            case alarmRinging:
            case alarmSilent:
                alarmName = "AlarmActivity";
                break;
            case preAlarmRinging:
            case preAlarmSilent:
                alarmName = "PreAlarmActivity";
                break;
            default:
                alarmName = "AlarmOffActivity";
                break;
        }
        dout("State:"+alarmState.name()+", Alarm:"+alarmNum+", Style:"+scaleNum);
    }



    public void disableAlarmNoChallenge(boolean skipToNextActivity){
        int alarmType = settings.alarmSettings[alarmNum].getPairIndex(alarms[AlarmsT.alarmType.ordinal()]);
        // Resets the snooze counter so the next ring starts with the full limit, since
        // updateSnoozesLeft subtracts this value.
        settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");

        // One-time and quick alarms are switched off. Every other alarm type stays on and only has
        // its disable time recorded.
        if((alarmType == AlarmTypeT.oneTime.ordinal()) || (alarmType == AlarmTypeT.quick.ordinal())) {
            settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.onOff.ordinal()], onOff[OnOffT.off.ordinal()]);
            settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));

        } else {
            // If the alarm's disable time is still ahead, the stored time goes one second past it.
            // For example, a disable time of 10:00:00.000 checked at 09:59:30 stores 10:00:01.000;
            // otherwise the current time is stored.
            if (alarmDisableTime >= System.currentTimeMillis()) {
                settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(alarmDisableTime + 1000));
            } else {
                settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
            }
        }

        // With true, the disable counter is increased and the alarm session ends. With false, the
        // next alarm is rescheduled and the off screen opens with skipChallenge true.
        if(skipToNextActivity){
            long disablesHit = Long.valueOf(settings.generalSettings.getPairValue(general[GeneralT.numAlarmDisablesHit.ordinal()]));
            settings.generalSettings.setPair(general[GeneralT.numAlarmDisablesHit.ordinal()], String.valueOf(disablesHit + 1));

            //Skip Challenge
            exitAlarmActivity();
        } else {
            //Goto next Activity
            AlarmMaster.scheduleNextAlarm(ad.activity, settings);
            callAlarmOffActivity(true);
        }
    }


    private void disableAlarmChallenge(){
        dout("starting challenge...");
        // The disable counter is stored as a string, so it is parsed, increased by one and written
        // back.
        long disablesHit = Long.valueOf(settings.generalSettings.getPairValue(general[GeneralT.numAlarmDisablesHit.ordinal()]));
        settings.generalSettings.setPair(general[GeneralT.numAlarmDisablesHit.ordinal()], String.valueOf(disablesHit + 1));

        // Finishes the alarm screen and opens ChallengeActivity with ISTEST false; the alarm
        // service is not stopped here.
        ad.activity.finish();
        Intent intent = new Intent(ad.activity, ChallengeActivity.class);
        intent.putExtra("ISTEST", false);
        ad.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        ad.activity.startActivity(intent);
    }


    /**
     * Snooze or silence handler used in the pre-alarm states.
     */
    View.OnClickListener snoozePreAlarmRinging = new View.OnClickListener() {
        public void onClick(View v) {
            dout("snooze clicked (pre alarm)");
            // Stores the current time for this alarm in AlarmMaster.dontDoPreAlarmIfBefore before
            // rescheduling, so the scheduler sees it.
            AlarmMaster.dontDoPreAlarmIfBefore[alarmNum] = System.currentTimeMillis();
            AlarmMaster.scheduleNextAlarm(ad.activity, settings);

            callAlarmOffActivity(false);
        }
    };


    /**
     * Snooze handler used while the main alarm rings, and also for a shake in any state other than
     * a pre-alarm.
     */
    View.OnClickListener snoozeAlarmRinging = new View.OnClickListener() {
        public void onClick(View v) {
            int lastSnoozeUsed = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
            // Each snooze adds one to the stored count. With a limit of 3 and a count of 1, this
            // click stores 2, and the next ring shows "Last Snooze".
            lastSnoozeUsed++;
            settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], String.valueOf(lastSnoozeUsed));
            settings.alarmSettings[alarmNum].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));

            dout("snooze clicked, lastSnoozeUsed:"+lastSnoozeUsed);

            AlarmMaster.scheduleNextAlarm(ad.activity, settings);

            int snoozeDuration = 1;
            // Maps the style's snooze-duration option to minutes; any option not listed gives 0.
            switch(SnoozeDurationT.values() [ settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeDuration.ordinal()]) ]){
                case min1:
                    snoozeDuration = 1;
                    break;
                case min3:
                    snoozeDuration = 3;
                    break;
                case min5:
                    snoozeDuration = 5;
                    break;
                case min10:
                    snoozeDuration = 10;
                    break;
                case min15:
                    snoozeDuration = 15;
                    break;
                case min30:
                    snoozeDuration = 30;
                    break;
                default:
                    snoozeDuration = 0;
                    break;
            }

            // Snooze length in milliseconds plus 5000. For example, 5 minutes gives 305000 ms, and
            // the default of 0 minutes gives 5000 ms.
            IntroActivity.alarmService.startSnooze(alarmNum, (snoozeDuration * 60 * 1000) + 5000, null);

            callAlarmOffActivity(false);
        }
    };


    /**
     * Touch handler for the slide-to-stop control. It moves the frame by changing its left padding
     * and stops the alarm once the drag covers most of the track.
     */
    View.OnTouchListener buttonTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent m) {

            // The listener is attached in startAlarmSound; without the disable button it leaves
            // the event unhandled.
            if(bDisable == null) {
                dwrite("bDisable listener - bDisable is null!");
                return false;
            }

            //start sliding
            if (m.getAction()==MotionEvent.ACTION_DOWN) {
                slideOriginalX = (int)m.getRawX();
            }

            //currently sliding?
            if (m.getAction() == MotionEvent.ACTION_MOVE){
                int bDisableWidth  = bDisable.getWidth();
                int fLayoutWidth= fLayout.getWidth();
                int SLIDE_MULT = 1;
                int dist = ((int) m.getRawX()) - slideOriginalX;

                // The threshold is 90% of the free travel. With a 600 px frame and a 200 px
                // button, the drag must reach (600-200)*9/10 = 360 px.
                if(dist >= (fLayoutWidth - bDisableWidth) * 9 / 10){
                    //disable alarm
                    if(allowSlideToStop) {
                        // The style's challenge setting decides whether to open ChallengeActivity
                        // or to disable the alarm directly and end the session.
                        if (settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.challengeEnabled.ordinal()])
                                .equals(challengeEnabled[ChallengeEnabledT.on.ordinal()])) {
                            disableAlarmChallenge();
                        } else {
                            disableAlarmNoChallenge(true);
                        }
                        allowSlideToStop = false;
                    }
                    // Returns before the padding update, so the control stays where it was when
                    // the threshold was reached.
                    return true;
                }
                // Left padding moves the frame's contents by the drag distance; a leftward drag
                // gives a negative value.
                fLayout.setPadding(dist * SLIDE_MULT, 0, 0, 0);
            }

            //end sliding
            if ((m.getAction() == MotionEvent.ACTION_UP) || (m.getAction() == MotionEvent.ACTION_CANCEL)) {
                // Under 5 px of padding either way means the slider was barely moved, so this is
                // treated as a tap. The button nudges 25 px right and back, 150 ms each way because
                // REVERSE with one repeat plays twice. A real partial slide just snaps back.
                if(Math.abs(fLayout.getPaddingLeft()) < 5){
                    TranslateAnimation transAnimation = new TranslateAnimation( 0f,25f, 0f,0);
                    transAnimation.setDuration(150);
                    transAnimation.setRepeatMode(Animation.REVERSE);
                    transAnimation.setRepeatCount(1);
                    bDisable.startAnimation(transAnimation);
                } else {
                    fLayout.setPadding(0,0,0,0);
                }

            }
            // Every event is consumed, so the slider receives the whole gesture from down to up.
            return true;
        }
    };


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    /**
     * Clears alarmActivityShouldBeRunning first, so any alarm screen that is later created or
     * resumed finishes itself. It then stops the sound, calls IntroActivity.callService(false),
     * reschedules, finishes this Activity and releases the wake lock last.
     */
    void exitAlarmActivity() {
        AlarmMaster.alarmActivityShouldBeRunning = false;
        dout("exiting activity");
        IntroActivity.alarmService.stop("AlarmActivityHelper.exitAlarmActivity", true);

        IntroActivity.callService(false);
        AlarmMaster.scheduleNextAlarm(ad.activity, settings);

        ad.activity.finish();

        AlarmMaster.wakeLockOff();
    }

    /**
     * Opens the alarm-off screen in whichever of AlarmActivity1 or AlarmActivity2 is not currently
     * running, so the new screen is always a different class from the current one. This Activity
     * is not finished here.
     */
    void callAlarmOffActivity(boolean skipChallenge) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(AlarmMaster.alarmActivityRunning == AlarmActivity1.class) {
            intent.setClass(ad.activity, AlarmActivity2.class);
        } else {
            intent.setClass(ad.activity, AlarmActivity1.class);
        }
        // skipChallenge is sent as ALWAYS_ALLOW_SCREEN_OFF, which the receiving screen can pass
        // back as the alwaysAllowScreenOff constructor argument.
        intent.putExtra("ALWAYS_ALLOW_SCREEN_OFF", skipChallenge);
        intent.putExtra("ALARM_OFF", true);
        ad.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        dout("AlarmOffActivity being called by "+alarmName+", override="+skipChallenge);
        ad.activity.startActivity(intent);
    }

    void setNextAlarmText(){
        // The first line always shows the 1-based alarm number and name. The second line depends
        // on the state and on whether a later alarm exists (nextFutureNotPreAlarmTime above -1)
        // while the master switch is on.
        if(alarmState == AlarmState.noRinging){
            if((AlarmMaster.nextFutureNotPreAlarmTime > -1) && AlarmMaster.masterSwitchOn) {
                tvNext1.setText((alarmNum + 1)+". "+settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
                tvNext2.setText("(Alarm rings again in " + AlarmMaster.timeTillNextAlarm() + ")");
            } else {
                tvNext1.setText((alarmNum + 1)+". "+settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
                tvNext2.setText("No More Alarms Set To Ring");
            }
        } else {
            if((AlarmMaster.nextFutureNotPreAlarmTime > -1) && AlarmMaster.masterSwitchOn){
                tvNext1.setText((alarmNum + 1)+". "+settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
                // While ringing, the next alarm's style index is shown 1-based, so style index 2
                // reads "Style 3".
                tvNext2.setText("(Next is Style " + Integer.toString(AlarmMaster.nextFutureNotPreAlarmScale + 1) + ", in " + AlarmMaster.timeTillNextAlarm() + ")");
            } else {
                tvNext1.setText((alarmNum + 1)+". "+settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.name.ordinal()]));
                tvNext2.setText("No More Alarms Set To Ring");
            }
        }
    }

    void setDigitsToNow(){
        // While the square ad is showing, the ad helper draws the time itself.
        if(ad.squareAd != null && ad.squareAd.getVisibility() != View.GONE){
            ad.setDigitsToNow();
        } else {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            // setDigits lights the PM image for a nonzero third argument, so at 3 PM this passes 1
            // and PM is shown.
            boolean isPm = (now.get(Calendar.AM_PM) == Calendar.PM);
            int hr = now.get(Calendar.HOUR);
            // Calendar.HOUR runs from 0 to 11, so 0 becomes 12. At 12:30 AM this shows 12:30 with
            // AM lit.
            if(hr == 0) hr = 12;
            setDigits(hr, now.get(Calendar.MINUTE), isPm ? 1 : 0);
        }
    }

    /**
     * Expects hour 1–12 and minute 0–59, because each digit indexes the theme digit arrays as
     * [digit][theme]. A tens digit of 0 in the hour shows the blank digit image, so 9:05 draws
     * blank, 9, 0, 5.
     */
    void setDigits(int hour, int min, int amPm) {
        if (hour / 10 == 0) {
            ivHr2.setImageResource(themeAlarmDigitOff[currTheme.ordinal()]);
        } else {
            ivHr2.setImageResource(themeAlarmDigits[hour / 10][currTheme.ordinal()]);
        }

        ivHr1.setImageResource(themeAlarmDigits[hour % 10][currTheme.ordinal()]);
        ivMin2.setImageResource(themeAlarmDigits[min / 10][currTheme.ordinal()]);
        ivMin1.setImageResource(themeAlarmDigits[min % 10][currTheme.ordinal()]);
        if (amPm == 0) {
            ivAM.setImageResource(themeAlarmAmOn[currTheme.ordinal()]);
            ivPM.setImageResource(themeAlarmPmOff[currTheme.ordinal()]);
        } else {
            ivAM.setImageResource(themeAlarmAmOff[currTheme.ordinal()]);
            ivPM.setImageResource(themeAlarmPmOn[currTheme.ordinal()]);
        }
    }


    /**
     * Resets the baseline counter and the flip flag so a new shake is needed. Any earlier
     * registration is removed first so events are not delivered twice. If the sensor service or
     * the accelerometer is missing, a toast is shown and isSensingShake stays false.
     */
    public void senseShakeOn(){
        sensesCount = 0;
        hasFlipped = false;

        if(sensorManager!=null) sensorManager.unregisterListener(this);
        sensorManager = (SensorManager) ad.activity.getSystemService(Context.SENSOR_SERVICE);

        if(sensorManager != null){
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                dout("sensorManager registered for AlarmActivity");
                isSensingShake = true;
            } else {
                dout("ERROR: No Accelerometer on device!");
                Toast.makeText(ad.activity.getApplicationContext(), "ERROR: No Accelerometer on device!", Toast.LENGTH_LONG).show();
                isSensingShake = false;
            }
        } else {
            dout("ERROR: No sensor on device!");
            Toast.makeText(ad.activity.getApplicationContext(), "ERROR: No sensor on device!", Toast.LENGTH_LONG).show();
            isSensingShake = false;
        }
    }


    /**
     * Only acts while registered; setting sensorManager to null makes a repeated call a no-op.
     */
    public void senseShakeOff(){
        if(sensorManager != null){
            sensorManager.unregisterListener(this);
            dout("sensorManager unregistered for "+alarmName+" #"+hashCode());
            sensorManager = null;
            isSensingShake = false;
        }
    }


    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        if(hasFlipped) return;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        final int IGNORE_FIRST_X_SENSES = 3;
        // With a limit of 3 and the counter starting at 0, the first four samples each reset the
        // extremes to the current reading. Measurement starts with the fifth sample, using the
        // fourth as the baseline.
        if(sensesCount > IGNORE_FIRST_X_SENSES){
            if(x > maxX) maxX = x;
            if(y > maxY) maxY = y;
            if(z > maxZ) maxZ = z;
            if(x < minX) minX = x;
            if(y < minY) minY = y;
            if(z < minZ) minZ = z;

            // half of standard gravity
            float motionSensitivity = SensorManager.STANDARD_GRAVITY / 2;

            if((maxX-minX > motionSensitivity) || (maxY-minY > motionSensitivity) || (maxZ-minZ > motionSensitivity)){
                // The flag is set before unregistering, so events already queued return at once
                // instead of firing the snooze again.
                hasFlipped = true;
                senseShakeOff();
                dout("Snooze pre-alarm from flip for activity #"+Integer.toString(this.hashCode()), -1L);
                switch(alarmState){
                    case preAlarmRinging:
                    case preAlarmSilent:
                        snoozePreAlarmRinging.onClick(null);
                        break;
                    default:
                        snoozeAlarmRinging.onClick(null);
                        break;
                }
            }
        } else {
            maxX = minX = x;
            maxY = minY = y;
            maxZ = minZ = z;
            sensesCount++;
        }
    }




    //Display Methods ---------------------------------------------------------------------------------------------------


    public void setLayout(){
        //Pick Layout Scale
        Display display = ad.activity.getWindowManager().getDefaultDisplay();
        // sizeMult scales from a 480 px-wide portrait base or an 800 px-wide landscape base, times
        // 1.5. A 720 px portrait width gives 2.25.
        float sizeMult = 1;
        float defaultSize = 1;
        int displayWidth  = display.getWidth();
        int displayHeight = display.getHeight();
        if(displayHeight > displayWidth){
            defaultSize = 480f;
            isLandscape = false;
        } else {
            defaultSize = 800f;
            isLandscape = true;
        }
        sizeMult = displayWidth * 1.5f/ defaultSize;

        //Set items to correct size
        dout("sizeMult="+Float.toString(sizeMult));
        if(isLandscape){
            dout("landscape mode button setup");
            int sButtonWidth = 280;
            int bSnoozeWidth = (int)(sButtonWidth * sizeMult);
            // The button keeps a fixed aspect ratio. In portrait, 300*2.25 = 675 px wide gives a
            // height of 249 px; in landscape at 1280 px, sizeMult 2.4 gives 672 x 247.
            bSnoozeHeight = (int) (bSnoozeWidth / 2.710145f);

            bSnooze.getLayoutParams().width = bSnoozeWidth;
            bSnooze.getLayoutParams().height = bSnoozeHeight;
            // The slide frame gets the snooze button's size, and the touch threshold is measured
            // against its width.
            fLayout.getLayoutParams().width = bSnoozeWidth;
            fLayout.getLayoutParams().height= bSnoozeHeight;
            bSnooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * sizeMult);
            bSnooze.setPadding(0,0,0,(int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

            bDisable.getLayoutParams().height = bSnoozeHeight;
            // The disable button is 1.5289855 times as wide as the shared height; 249 px gives 380
            // px.
            bDisable.getLayoutParams().width = (int)(bSnoozeHeight * 1.5289855f);
            bDisable.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * sizeMult);
            bDisable.setPadding(0,0,0,(int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

            lDigits.getLayoutParams().height = (int)(110f * sizeMult);
            lAmPm.getLayoutParams().height = (int)(40f * sizeMult);

        } else {
            dout("portrait mode button setup");
            int sButtonWidth = 300;
            int bSnoozeWidth = (int)(sButtonWidth * sizeMult);
            bSnoozeHeight = (int) (bSnoozeWidth / 2.710145f);

            bSnooze.getLayoutParams().width = bSnoozeWidth;
            bSnooze.getLayoutParams().height = bSnoozeHeight;
            fLayout.getLayoutParams().width = bSnoozeWidth;
            fLayout.getLayoutParams().height= bSnoozeHeight;
            bSnooze.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * sizeMult);
            bSnooze.setPadding(0,0,0,(int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

            bDisable.getLayoutParams().height = bSnoozeHeight;
            bDisable.getLayoutParams().width = (int)(bSnoozeHeight * 1.5289855f);
            bDisable.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * sizeMult);
            bDisable.setPadding(0,0,0,(int)(themeClockFontPadding[currTheme.ordinal()] * sizeMult));

            lDigits.getLayoutParams().height = (int)(75f * sizeMult);
            lAmPm.getLayoutParams().height = (int)(40f * sizeMult);
        }
        // The ad helper lays out its own views after the clock views have been sized.
        ad.setLayout();
    }


    void updateView(){
        // Timer tasks run off the UI thread, so the view work is posted through handler. pause()
        // removes these posts.
        handler.post(new Runnable() {
            public void run() {
                setDigitsToNow();
                setNextAlarmText();
                TimerLog.add(TimerLog.AAH_U);
            }
        });
    }

    void updateTimerOn(){
        // Cancels any earlier task so only one refresh runs at a time. A Timer cannot schedule
        // again after it is cancelled, so updateTimerOff sets it to null and it is rebuilt here.
        if(updateTimerTask != null) updateTimerTask.cancel();
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateView();
                TimerLog.add(TimerLog.AAH_UV);
            }
        };
        if(updateTimer == null) updateTimer = new Timer();
        // Runs at once and then every 6000 ms.
        updateTimer.schedule(updateTimerTask, 0 /* delay */, 6 * 1000 * 1 /* interval */);
    }

    void updateTimerOff(){
        // Cancels the task and the Timer thread, and sets the Timer to null so that updateTimerOn
        // creates a new one.
        if(updateTimerTask != null) updateTimerTask.cancel();
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }



    void updateSnoozesLeft(){
        // Disabled snooze gives 0 and an unlimited limit gives the sentinel. Otherwise the stored
        // limit minus the snoozes already used is kept; a limit of "3" with "1" used gives 2.
        if(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeType.ordinal()])
                == SnoozeTypeT.disabled.ordinal()){
            snoozesLeft = 0;
        } else if(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeLimit.ordinal()])
                == SnoozeLimitT.unlimited.ordinal()){
            snoozesLeft = UNLIMITED_SNOOZE;
        } else {
            snoozesLeft = Integer.valueOf(settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.snoozeLimit.ordinal()]));
            snoozesLeft -= Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
        }
    }

    void startAlarmSound(){
        senseShakeOff();
        // Reloads the state and the alarm from AlarmMaster on each start, so a screen that is
        // resumed reflects the current ringing phase.
        setState(AlarmMaster.currAlarmState, AlarmMaster.currAlarm);
        updateSnoozesLeft();
        dout("snoozesLeft:"+snoozesLeft);

        Window window = ad.activity.getWindow();
        // Lets the screen turn on and show above the lock screen when the alarm starts.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The screen is kept on only when the style asks for it and the screen was not opened with
        // alwaysAllowScreenOff; this matches the screen wake-lock condition in resume().
        if((settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alertDisplay.ordinal()]) == AlertDisplayT.keepOn.ordinal())
                &&  (!alwaysAllowScreenOff)) {
            dout("WINDOW CAN *NOT* TURN OFF");
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            dout("WINDOW *CAN* TURN OFF");
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        dout("processing alarmState:"+alarmState.name());
        boolean snoozeWithShake = settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.snoozeType.ordinal()]) == SnoozeTypeT.shake.ordinal();
        String msg = "";
        String disableMsg = "";
        View.OnClickListener listener = null;
        switch(alarmState){
            case alarmRinging:
            case alarmSilent:
                dout("alarmState=Alarmringing "+scales[ScalesT.alarmVolume.ordinal()]+" "+scaleNum);
                dout("starting AlarmService.startAlarm");
                IntroActivity.alarmService.startAlarm(alarmNum, null, null);

                if(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.challengeEnabled.ordinal()])
                        == ChallengeEnabledT.on.ordinal()){
                    disableMsg = "(Challenge)";
                }

                bDisable.setBackgroundResource(themeAlarmDisable[currTheme.ordinal()]);

                bSnooze.setBackgroundResource(themeAlarmSnooze[currTheme.ordinal()]);
                listener = snoozeAlarmRinging;

                // With no snoozes left, the snooze button is hidden but still takes up space; in
                // portrait its height is halved.
                if(snoozesLeft == 0) {
                    bSnooze.setVisibility(View.INVISIBLE);
                    if(!isLandscape) bSnooze.getLayoutParams().height = bSnoozeHeight / 2;
                } else {
                    bSnooze.setVisibility(View.VISIBLE);
                    bSnooze.getLayoutParams().height = bSnoozeHeight;

                    if(snoozesLeft==UNLIMITED_SNOOZE){
                        if(snoozeWithShake) {
                            msg = "Shake to Snooze";
                        } else {
                            msg = "Unlimited Snoozes Left";
                        }
                    } else if(snoozesLeft == 1){
                        if(snoozeWithShake) {
                            msg = "Shake to Snooze (1 Left)";
                        } else {
                            msg = "Last Snooze";
                        }
                    } else {
                        if(snoozeWithShake) {
                            msg = "Shake to Snooze (" + Integer.toString(snoozesLeft) + " Left)";
                        } else {
                            msg = Integer.toString(snoozesLeft) + " Snoozes Left";
                        }
                    }

                    // Shake snoozing is armed only when at least one snooze remains.
                    if (snoozeWithShake) senseShakeOn();
                }
                break;
            case preAlarmRinging:
            case preAlarmSilent:
                dout("starting AlarmService.startPreAlarm");

                int offset = 1;
                // Maps the style's pre-alarm offset option to minutes; any option not listed gives
                // 0.
                switch(PreAlarmOffsetT.values()[ settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.preAlarmOffset.ordinal()])]){
                    case min1:
                        offset = 1;
                        break;
                    case min5:
                        offset = 5;
                        break;
                    case min10:
                        offset = 10;
                        break;
                    case min15:
                        offset = 15;
                        break;
                    case min30:
                        offset = 30;
                        break;
                    default:
                        offset = 0;
                        break;
                }
                // Offset in milliseconds plus 5000; 10 minutes gives 605000 ms.
                IntroActivity.alarmService.startPreAlarm(alarmNum, (offset * 60 * 1000) + 5000, null, null);

                listener = snoozePreAlarmRinging;
                bDisable.setBackgroundResource(themeAlarmSkip[currTheme.ordinal()]);
                bSnooze.setBackgroundResource(themeAlarmSilent[currTheme.ordinal()]);
                bSnooze.setVisibility(View.VISIBLE);
                bSnooze.getLayoutParams().height = bSnoozeHeight;

                if(snoozeWithShake) {
                    senseShakeOn();
                    msg = "Shake to Silence";
                }
                break;
            // Covers noRinging, the alarm-off screen: the snooze button is hidden and only the
            // disable button stays visible.
            default:
                if(settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.challengeEnabled.ordinal()])
                        == ChallengeEnabledT.on.ordinal()){
                    disableMsg = "(Challenge)";
                }

                bSnooze.setVisibility(View.INVISIBLE);
                if(!isLandscape) bSnooze.getLayoutParams().height = bSnoozeHeight / 2;
                bDisable.setBackgroundResource(themeAlarmDisable[currTheme.ordinal()]);

                //keep preAlarm active?
                if(AlarmMaster.isInSnooze[alarmNum]){
                    if(settings.scaleSettings[scaleNum].getPairValue(scales[ScalesT.snoozePreAlarm.ordinal()])
                            .equals(snoozePreAlarm[SnoozePreAlarmT.on.ordinal()])){
                        IntroActivity.alarmService.continuePreAlarm(alarmNum, null, null);
                    } else {
                        IntroActivity.alarmService.stop("AlarmActivity.startAlarmSound:1", false);
                    }
                } else { //no snooze
                    IntroActivity.alarmService.stop("AlarmActivity.startAlarmSound:2", false);
                }
                break;
        }

        // The listener stays null in the off state, which removes any click handler left from an
        // earlier state.
        bSnooze.setText(msg);
        bSnooze.setOnClickListener(listener);
        bDisable.setText(disableMsg);

        ImageView slider = (ImageView)(ad.activity.findViewById(R.id.imageViewSlider));
        // The slide handler is attached on every start, in all states.
        slider.setOnTouchListener(buttonTouchListener);

        updateTimerOn();
    }


    void pause(){
        // Releases the screen wake lock, stops the refresh timer and the accelerometer, and clears
        // queued handler posts, so no view update runs while the screen is paused.
        dout(alarmName+" #"+ad.activity.hashCode() + " onPause", -1L);
        AlarmMaster.screenWakeLockOff();
        updateTimerOff();
        senseShakeOff();
        handler.removeCallbacksAndMessages(null);
        ad.adPause();
    }

    void resume(){
        // Same guard as the constructor: when no alarm screen should be running, the Activity
        // finishes without layout or sound.
        if(!AlarmMaster.alarmActivityShouldBeRunning){
            ad.activity.finish();
            dout("ERROR: alarm activity tried to run when it should not have!");
            return;
        }
        dout(alarmName+" #"+ad.activity.hashCode() + " onResume", -1L);

        // Runs before startAlarmSound, which reads isLandscape and bSnoozeHeight from it.
        setLayout();

        // While an ad is shown, only the clock refresh restarts; otherwise the wake locks are
        // taken and startAlarmSound restarts the sound for the current state.
        if (ad.adState != AlarmAdHelper.AdStateT.shown){
            //full resume activity
            AlarmMaster.wakeLockOn(ad.activity);
            if((settings.scaleSettings[scaleNum].getPairIndex(scales[ScalesT.alertDisplay.ordinal()]) == AlertDisplayT.keepOn.ordinal())
                    &&  (!alwaysAllowScreenOff))
                AlarmMaster.screenWakeLockOn(ad.activity.getApplicationContext());
            startAlarmSound();
        } else {
            //dont recall alarm activities as ad is shown
            updateTimerOn();
        }

        ad.adResume();
    }



}
