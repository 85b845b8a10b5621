/*
 * Shows the pre-alarm screen and routes its lifecycle and key events to an AlarmActivityHelper.
 * onCreate applies the theme and pixel format, initializes the app, builds the helper from
 * AlarmMaster's current alarm state and alarm, and installs a callback in
 * AlarmServiceNot.alarmFinishedCalls. onResume and onPause forward to the helper, and onDestroy
 * marks the helper as destroyed. The key-up, key-down and back handlers all check
 * helper.getCanPressBack(): when it is true the platform defaults run, otherwise back is ignored
 * and key downs go to the alarm service's volumeKeyPressed.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;

public class PreAlarmActivity extends Activity {
    AlarmActivityHelper helper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window the superclass
        // creates.
        setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);

        // The same call runs again in onResume, so initialization is repeated each time the screen
        // returns to the foreground.
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);

        // If the launching intent has no ALWAYS_ALLOW_SCREEN_OFF extra, false is passed.
        helper = new AlarmActivityHelper(this, AlarmMaster.currAlarmState, AlarmMaster.currAlarm,
                getIntent().getBooleanExtra("ALWAYS_ALLOW_SCREEN_OFF", false));
        helper.hasBeenDestroyed = false;
        // Each onCreate puts a new callback in this static field, so only the most recently
        // created instance gets finished().
        AlarmServiceNot.alarmFinishedCalls = new AlarmFinishedCallsClass();

    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);
        // Stores the class object, not this instance.
        AlarmMaster.alarmActivityRunning = getClass();
        helper.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        helper.pause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While back is not allowed, the volume keys are consumed: their key down moved the
        // alarm stream one step.
        if (helper != null && helper.getCanPressBack()) {
            // Returns true even after the superclass handled the key, so the event counts as
            // consumed either way.
            super.onKeyUp(keyCode, event);
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MUTE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (helper == null) Settings.dout("XXX helper==null");
        if (helper != null && helper.getCanPressBack()) {
            Settings.dout("XXX 1");
            super.onKeyDown(keyCode, event);
            return true;
        }
        Settings.dout("XXX 2");
        // Whether the key counts as consumed is whatever the alarm service's volumeKeyPressed
        // returns.
        return IntroActivity.alarmService.volumeKeyPressed(keyCode);
    }

    @Override public void onBackPressed() {
        if (helper != null && helper.getCanPressBack()) {
            super.onBackPressed();
            Settings.dout("back pressed and allowed");
        } else Settings.dout("back pressed and NOT allowed");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        helper.hasBeenDestroyed = true;
        Settings.dout("PreAlarmActivity #" +this.hashCode()+" onDestroy", -1L);
        if (helper.ad != null) helper.ad.adDestroy();
    }

    class AlarmFinishedCallsClass implements AlarmServiceNot.AlarmFinishedCalls {
        @Override
        public void finished() {
            // Moves the work to the UI thread, whichever thread calls finished().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    helper.disableAlarmNoChallenge(false);
                    TimerLog.add(TimerLog.PA_R);
                }
            });
        }
    }
}
