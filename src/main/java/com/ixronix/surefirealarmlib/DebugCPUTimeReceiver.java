package com.ixronix.surefirealarmlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The minute tick that AlarmServiceNot sets in debug builds. Each tick counts a minute awake; a
 * tick that comes late counts the minutes it missed, while the device slept, as minutes off.
 */
public class DebugCPUTimeReceiver extends BroadcastReceiver {

	static long lastTickTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		TimerLog.add(TimerLog.DR);
		long now = System.currentTimeMillis();
		if (lastTickTime > 0 && now - lastTickTime >= 2 * 60 * 1000)
			AlarmServiceNot.debugCPUMinutesOff += (int) ((now - lastTickTime) / (60 * 1000)) - 1;
		AlarmServiceNot.debugCPUMinutesOn++;
		lastTickTime = now;
	}
}
