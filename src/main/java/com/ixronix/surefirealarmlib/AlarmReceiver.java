package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast that AlarmMaster.scheduleNextAlarm sets: it schedules the next one and, when an
 * alarm or pre-alarm is due, opens its screen.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TimerLog.add(TimerLog.AR);
		IntroActivity.initializeApp(context.getApplicationContext(), false, false, false);
		AlarmMaster.scheduleNextAlarm(context, IntroActivity.settings);

		Class<?> screen;
		switch (AlarmMaster.currAlarmState) {
			case preAlarmRinging:
				screen = PreAlarmActivity.class;
				break;
			case alarmRinging:
				screen = AlarmActivity1.class;
				break;
			default:
				return;
		}
		AlarmMaster.wakeLockOn(context);
		AlarmMaster.alarmActivityShouldBeRunning = true;
		IntroActivity.callService(true);
		Intent alarmIntent = new Intent(context, screen);
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alarmIntent);
	}
}
