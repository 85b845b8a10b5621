/*
 * Works out when each stored alarm next fires and which one, if any, is ringing now, and keeps the
 * app's single AlarmManager broadcast aimed at the earliest upcoming alarm or pre-alarm. Alarm and
 * scale settings are read as strings from a Settings object. getAlarmTimeQuick, getAlarmTimeOnce
 * and getAlarmTimeDaily turn those strings into epoch milliseconds for the quick, one-time, daily
 * and weekly types. scheduleNextAlarm fills the shared static state (currAlarmState, currAlarm,
 * the nextFuture fields and the per-alarm arrays) that the formatting helpers read, so
 * nextAlarmTime and timeTillNextAlarm give only brackets or an empty string until it has found a
 * future alarm. newAlarm, deleteAlarm and disableOldAlarms edit the settings, and the first two
 * then reschedule; getSafetyText grades a scale's settings, and the wake-lock helpers keep the CPU
 * or screen awake.
 */
package com.ixronix.surefirealarmlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import com.ixronix.surefirealarmlib.AudioPicker.SortTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.AlertDurationT;
import com.ixronix.surefirealarmlib.Settings.AlertFadeInT;
import com.ixronix.surefirealarmlib.Settings.AlertOnCallT;
import com.ixronix.surefirealarmlib.Settings.AlertVolumeT;
import com.ixronix.surefirealarmlib.Settings.AmPmT;
import com.ixronix.surefirealarmlib.Settings.ChallengeDiffT;
import com.ixronix.surefirealarmlib.Settings.ChallengeEnabledT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.OnOffT;
import com.ixronix.surefirealarmlib.Settings.PreAlarmOffsetT;
import com.ixronix.surefirealarmlib.Settings.PreAlarmVolumeT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;
import com.ixronix.surefirealarmlib.Settings.SnoozeDurationT;
import com.ixronix.surefirealarmlib.Settings.SnoozeLimitT;
import com.ixronix.surefirealarmlib.Settings.SnoozeProgressiveT;
import com.ixronix.surefirealarmlib.Settings.SnoozeTypeT;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static com.ixronix.surefirealarmlib.Settings.MAX_ALARMS_POSSIBLE;
import static com.ixronix.surefirealarmlib.Settings.dout;
import static com.ixronix.surefirealarmlib.Settings.dsection;
import static com.ixronix.surefirealarmlib.Settings.maxAlarms;

public class AlarmMaster {
	/**
	 * Alarm service and the broadcast PendingIntent last built by scheduleNextAlarm. They are kept
	 * so a later call can cancel that broadcast, and they stay null until scheduleNextAlarm first
	 * needs them in this process.
	 */
	static AlarmManager am;
	static PendingIntent amSender;

	/**
	 * Each field holds a lock, or null when released. The On and Off pairs use null to mean not
	 * held, so each lock is acquired at most once between an On and the matching Off.
	 */
	public static PowerManager.WakeLock wakeLock;
	public static PowerManager.WakeLock screenWakeLock;

    /**
     * Acquires a partial wake lock with no timeout, so the CPU keeps running until wakeLockOff is
     * called. A second call while the lock is held only logs.
     */
    public static void wakeLockOn(Context context)
	{
		Settings.doutsub("wakelock aquired");
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(pm.PARTIAL_WAKE_LOCK | pm.ACQUIRE_CAUSES_WAKEUP, "surefire:wakelock");
			wakeLock.acquire();
		}
	}

	/**
	 * Releases the lock and forgets it, so the next wakeLockOn creates a new one. Called while
	 * nothing is held, it only logs.
	 */
	public static void wakeLockOff()
	{
		Settings.doutsub("wakelock released");
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Acquires a lock that keeps the screen on at full brightness and wakes it on acquire.
	 * ON_AFTER_RELEASE leaves the screen on briefly after release. Like the CPU lock it has no
	 * timeout and is created only when screenWakeLock is null.
	 */
	public static void screenWakeLockOn(Context context)
	{
		Settings.doutsub("screen wakelock aquired");
		if (screenWakeLock == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			screenWakeLock = pm.newWakeLock(pm.ON_AFTER_RELEASE | pm.ACQUIRE_CAUSES_WAKEUP |
					pm.SCREEN_BRIGHT_WAKE_LOCK |
					pm.FULL_WAKE_LOCK,
					"surefire:screenwakelock");
			screenWakeLock.acquire();
		}
	}
	/**
	 * Releases the screen lock if held and clears the field so that screenWakeLockOn can acquire
	 * again.
	 */
	public static void screenWakeLockOff()
	{
		Settings.doutsub("screen wakelock released");
		if (screenWakeLock != null)
		{
			screenWakeLock.release();
			screenWakeLock = null;
		}
	}

	/**
	 * Ringing states for the alarm selected by scheduleNextAlarm; that method assigns only
	 * preAlarmRinging, alarmRinging and noRinging.
	 */
	public enum AlarmState {preAlarmRinging, alarmRinging, noRinging, preAlarmSilent, alarmSilent}
	/**
	 * Result of the last scheduleNextAlarm run for the alarm at index currAlarm.
	 */
	public static AlarmState currAlarmState = AlarmState.noRinging;
	/**
	 * Earliest future time, in epoch milliseconds, among all enabled alarms and their pre-alarms
	 * as found by scheduleNextAlarm, or -1 when none is in the future. When the master switch is
	 * on, the system broadcast is aimed one second past it.
	 */
	public static long nextFutureAlarmTime = -1;
	/**
	 * Earliest future main alarm time with pre-alarms left out, or -1 for none; the display
	 * helpers format this value.
	 */
	public static long nextFutureNotPreAlarmTime = -1;
	/**
	 * Zero-based scale index of the alarm behind the matching time field. It is not reset at the
	 * start of a run, so it keeps its old value when the time is -1.
	 */
	public static int nextFutureAlarmScale = -1;
	public static int nextFutureNotPreAlarmScale = -1;
	/**
	 * Index of the alarm whose main time is nextFutureNotPreAlarmTime; it is not reset when no
	 * alarm is in the future.
	 */
	public static int nextFutureNotPreAlarmNum = -1;

	public static boolean alarmActivityShouldBeRunning = false;
	public static Class alarmActivityRunning = null;

	public static String mainMenuToastOverride = null;
	public static int mainMenuToastOverrideLength = Toast.LENGTH_LONG;

	/**
	 * Ratings placed in element 0 of getSafetyText's result.
	 */
	public static final String SAFETY_LOW = "Low";
	public static final String SAFETY_MEDIUM = "Medium";
	public static final String SAFETY_HIGH = "High";

	/**
	 * When false, scheduleNextAlarm still works out states and next times, but cancels the system
	 * broadcast instead of setting it.
	 */
	public static boolean masterSwitchOn = true;

	/**
	 * Per alarm index, the alarm time that scheduleNextAlarm last computed, after a non-snoozed
	 * alarm has been moved on to its next occurrence. It is null until the first scheduleNextAlarm
	 * call and is sized for MAX_ALARMS_POSSIBLE.
	 */
	public static long[] cachedAlarmTime;


	/**
	 * Previews one alarm's next occurrence from now, using the settings held statically by
	 * IntroActivity, and formats it in brackets. lastDisableTime and snoozes are not read. time
	 * starts at 0, so each search loop below runs at least once and stops at the first candidate
	 * not before now. A type that matches none of the four branches leaves time at 0.
	 */
	public static String getAlarmNumTime(int alarmNum)
	{
		long mTimeNow = System.currentTimeMillis();
		Settings settings = IntroActivity.settings;
		long time = 0;
		int offset = 0;

		// Any stored am/pm value other than the am option counts as pm.
		boolean pm = !settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.amPm.ordinal()]).equals(settings.amPm[AmPmT.am.ordinal()]);
		String strType = settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.alarmType.ordinal()]);

		// A quick alarm is previewed as now plus its days, hours and minutes: now 22:00 plus 0
		// days, 8 hours and 30 minutes gives 06:30 tomorrow.
		if( strType.equals(settings.alarmType[AlarmTypeT.quick.ordinal()]))
			time = getAlarmTimeQuick(
					mTimeNow,
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.quickDays.ordinal()])),
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.quickHours.ordinal()])),
					Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.quickMinutes.ordinal()])) );

		if( strType.equals(settings.alarmType[AlarmTypeT.oneTime.ordinal()]))
		{
			offset = 0;
			// offset counts years here. This year's date is tried first, then next year's, and so
			// on until the result is not in the past.
			while (time < mTimeNow)
				time = getAlarmTimeOnce(offset++,
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
						pm?1:0);
		}

		if( strType.equals(settings.alarmType[AlarmTypeT.daily.ordinal()]))
		{
			offset = 0;
			// offset counts days from today, so a time that has already passed today moves to
			// tomorrow on the second pass.
			while (time < mTimeNow) {
				time = getAlarmTimeDaily(offset++,
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
						Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
						pm ? 1 : 0);
			}
		}

		if( strType.equals(settings.alarmType[AlarmTypeT.weekly.ordinal()]))
		{
			String days = settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.days.ordinal()]);
			int hour = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.hour.ordinal()]));
			int minute = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(settings.alarms[AlarmsT.minute.ordinal()]));

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mTimeNow);

			offset = 0;
			while (time < mTimeNow) {
				// days holds one character per weekday, indexed by DAY_OF_WEEK - 1, so index 0 is
				// Sunday, and 'X' marks an enabled day. cal and offset advance together, one day
				// per pass. On a Wednesday with only Friday marked, offsets 0 and 1 are skipped
				// and offset 2 gives Friday's time. A marked day whose time has already passed
				// leaves time below now, so the search goes on.
				if (days.charAt(cal.get(Calendar.DAY_OF_WEEK) - 1) == 'X')
					time = getAlarmTimeDaily(offset, hour, minute, pm ? 1 : 0);

				cal.add(Calendar.DAY_OF_MONTH, 1);
				offset++;
			}
		}


		// Long form with brackets, for example "(Tomorrow @ 06:30 AM)".
		return alarmTime(time, false, true);
	}

	public static String nextAlarmTime()
	{
		return alarmTime(nextFutureNotPreAlarmTime, false, true);
	}

	public static String nextAlarmTimeShort()
	{
		return alarmTime(nextFutureNotPreAlarmTime, true, false);
	}

	/**
	 * Formats an epoch time for display. shortVersion gives only the clock, such as "07:05 PM".
	 * Otherwise the clock is prefixed with "Today", "Tomorrow" or a "MMM d" date such as "Mar 5".
	 * Locale.US fixes the month names and the AM/PM text whatever the device language.
	 */
	public static String alarmTime(long time, boolean shortVersion, boolean brackets)
	{
		String d;
		// -1 is the no-alarm marker used by the nextFuture fields and gives empty text.
		if (time > -1) {
			SimpleDateFormat date = new SimpleDateFormat("MMM d", Locale.US);
			SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.US);
			Calendar alm = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			alm.setTimeInMillis(time);
			now.setTimeInMillis(System.currentTimeMillis());

			if (shortVersion)
			{
				d = formatter.format(alm.getTime());
			}
			else if (alm.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
					alm.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				d = "Today @ " + formatter.format(alm.getTime() );
			} else {
				// Moving now forward one day and comparing both day of year and year lets
				// "Tomorrow" work across the year end, as from Dec 31 to Jan 1.
				now.add(Calendar.DAY_OF_MONTH, 1);
				if (alm.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
						alm.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
					d = "Tomorrow @ " + formatter.format(alm.getTime());
				} else {
					d = date.format(alm.getTime()) + " @ " + formatter.format(alm.getTime());
				}
			}
		}
		else
			d = "";

		// With brackets, an empty result becomes "()".
		return brackets?"("+d+")":d;
	}

	public static String timeTillNextAlarm()
	{
		return timeTillAlarm(nextFutureNotPreAlarmTime, true);
	}

	/**
	 * Rounds the time left until an epoch time to one unit: minutes below 59 minutes, hours below
	 * 23 hours, days otherwise. With addUnitAbbrev true, the units are full words and values under
	 * 10 keep one decimal. With false, the units are " Min." or " Hrs." and the values are whole
	 * numbers, while days always read " Days". For example, 90 minutes ahead is 5,400,000 ms, past
	 * the 59-minute limit, so the 1.5 hours give "1.5 Hours" or "2 Hrs.".
	 */
	public static String timeTillAlarm(long time, boolean addUnitAbbrev)
	{
		String str;
		if (time > -1) {
			double diff = time - System.currentTimeMillis();
			String unit;
			String format;
			// Each limit sits below a full unit, so values never show as 60 minutes or 24 hours.
			// At exactly 59 minutes the value becomes 0.98 hours, shown as "1.0 Hours".
			if (diff < 1000 * 60 * 59) {
				diff /= 1000 * 60;
				if (addUnitAbbrev)
					unit = " Minutes";
				else
					unit = " Min.";
			} else if (diff < 1000 * 60 * 60 * 23) {
				diff /= 1000 * 60 * 60;
				if (addUnitAbbrev)
					unit = " Hours";
				else
					unit = " Hrs.";
			} else {
				diff /= 1000 * 60 * 60 * 24;
				unit = " Days";
			}

			if (diff >= 10.0 || !addUnitAbbrev)
				format = "%.0f";
			else
				format = "%.1f";

			// A time that is now or already past gives a negative or tiny value and reads as "0"
			// of the unit rather than a negative number.
			if (diff < 0.05)
				str = "0" + unit;
			else
				str = String.format(format, diff) + unit;
		}
		else
			str = "";
		return str;
	}

	/**
	 * Moves a base time by the quick-alarm amounts, letting Calendar carry minutes into hours and
	 * hours into days. The base is now for a preview but lastDisableTime when scheduling or
	 * disabling, so the alarm falls that long after its lastDisableTime. For example, base 08:00
	 * with 0 days, 1 hour and 30 minutes gives 09:30.
	 */
	public static long getAlarmTimeQuick(long time, int quickDays, int quickHours, int quickMinutes)
	{
		Calendar alarmTime = Calendar.getInstance();

		alarmTime.setTimeInMillis(time);
		alarmTime.add(Calendar.DAY_OF_YEAR, quickDays);
		alarmTime.add(Calendar.HOUR, quickHours);
		alarmTime.add(Calendar.MINUTE, quickMinutes);
		return alarmTime.getTimeInMillis();
	}

	/**
	 * Builds the given month and day at the given 12-hour time in the current year shifted by
	 * yearsOut. month is 1-based and is converted to Calendar's 0-based value, and seconds are
	 * zeroed. Callers pass 0 for this year and -1 for last year, or count upward to find the next
	 * future date.
	 */
	public static long getAlarmTimeOnce(int yearsOut, int month, int day, int hour, int minute, int pm)
	{
		Calendar alarmTime = Calendar.getInstance();

		alarmTime.setTimeInMillis(System.currentTimeMillis());
		alarmTime.add(Calendar.YEAR, yearsOut);
		alarmTime.set(Calendar.MONTH, month-1 );
		alarmTime.set(Calendar.DAY_OF_MONTH, day);
		// tentativeDay is read after the date is set. A day the month lacks has therefore already
		// been rolled over by the lenient Calendar, and is not mistaken for the shift checked
		// below.
		int tentativeDay = alarmTime.get(Calendar.DAY_OF_MONTH);
		alarmTime.set(Calendar.HOUR, hour);
		alarmTime.set(Calendar.MINUTE, minute);
		alarmTime.set(Calendar.SECOND, 0);
		// Calendar.HOUR runs from 0 to 11, so hour 12 needs the AM_PM value flipped. 12 with pm
		// becomes HOUR 12 in AM, which resolves to noon. 12 with am becomes HOUR 12 in PM, which
		// resolves to midnight of the next day. For 12:00 AM on the 5th that gives 00:00 on the
		// 6th; tentativeDay 5 then differs, and the date is moved back to 00:00 on the 5th.
		if( hour < 12 )
			alarmTime.set(Calendar.AM_PM, pm );
		else {
			if( pm == 0 )
				alarmTime.set(Calendar.AM_PM, 1);
			else
				alarmTime.set(Calendar.AM_PM, 0);
		}

		// if setting the time moved the date to another day, step back one day
		if( tentativeDay != alarmTime.get(Calendar.DAY_OF_MONTH) )
			alarmTime.add(Calendar.DAY_OF_MONTH, -1);

		return alarmTime.getTimeInMillis();
	}


	/**
	 * Gives today's date at the given 12-hour time, then moves it by offset days, which may be
	 * negative; hour 12 is handled as in getAlarmTimeOnce. The result can lie before now, so
	 * callers loop over offsets. For 07:30 AM at 09:00, offset 0 gives today's 07:30, already
	 * past, and offset 1 gives tomorrow's 07:30.
	 */
	public static long getAlarmTimeDaily(int offset, int hour, int minute, int pm)
	{
		Calendar alarmTime = Calendar.getInstance();

		alarmTime.setTimeInMillis(System.currentTimeMillis());
		int tentativeDay = alarmTime.get(Calendar.DAY_OF_MONTH);
		alarmTime.set(Calendar.HOUR, hour);
		alarmTime.set(Calendar.MINUTE, minute);
		alarmTime.set(Calendar.SECOND, 0);
		if( hour < 12 )
			alarmTime.set(Calendar.AM_PM, pm );
		else {
			if( pm == 0 )
				alarmTime.set(Calendar.AM_PM, 1);
			else
				alarmTime.set(Calendar.AM_PM, 0);
		}

		// if setting the time moved the date to another day, step back one day
		if( tentativeDay != alarmTime.get(Calendar.DAY_OF_MONTH) )
			alarmTime.add(Calendar.DAY_OF_MONTH, -1);

		// The offset is added after the midnight correction, so the day comparison above only ever
		// sees today's date.
		alarmTime.add(Calendar.DAY_OF_MONTH, offset);

		return alarmTime.getTimeInMillis();
	}

	

	/**
	 * Appends y to the running warning text, treating null as no text yet.
	 */
	private static String addToSafetyText(String x, String y) {
		if (x == null)
			return y;
		else
			return x + y;
	}

	// gets safety text for a specific scale
	// pass scaleIndex not scaleNum
	public static String[] getSafetyText(Settings settings, int index) {
		// safety[0] receives the rating, and safety[1] collects one newline-ended warning per
		// risky setting; it stays null when nothing is risky. Any low warning makes the rating
		// Low, otherwise any medium warning makes it Medium. For example, a low volume plus
		// shake-to-snooze gives Low with two lines of text.
		String[] safety = new String[] {SAFETY_HIGH, null};
		boolean medium = false;
		boolean low = false;

		// ----- Alert Volume ------------------------------
		AlertVolumeT safetyVolume = AlertVolumeT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.alarmVolume.ordinal()])];
		// Each setting is turned into an enum by the stored option index, so the order of each
		// enum must match the order of the stored options. An index past the enum's length throws
		// ArrayIndexOutOfBoundsException. Values not listed in a switch add nothing.
		switch (safetyVolume) {
			case system:
				safety[1] = addToSafetyText(safety[1], "Alarm volume uses system default - other apps may change this volume.\n");
				medium = true;
				break;
			case veryLow:
				safety[1] = addToSafetyText(safety[1], "Alarm volume is set to extra low.\n");
				low = true;
				break;
			case silent:
				safety[1] = addToSafetyText(safety[1], "Alarm volume is silent.\n");
				low = true;
				break;
			case low:
				safety[1] = addToSafetyText(safety[1], "Alarm volume is set to low.\n");
				low = true;
				break;
		}

		// ----- Alarm Audio Type ------------------------------
		SortTypeT alarmAudioType = SortTypeT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.alarmAudioType.ordinal()])];
		// Every SD-card based source counts as low and ambient tones as medium; the remaining
		// sources add nothing.
		switch (alarmAudioType) {
			case all_songs:
			case albums:
			case artists:
			case genres:
			case playlists:
			case main:
			case one_album:
			case one_artist:
			case one_genre:
			case one_playlist:
				safety[1] = addToSafetyText(safety[1], "Alarm uses a file from the SD card - the SD card may be removed, or a file may be corrupted.\n");
				low = true;
				break;
			case ambients:
				safety[1] = addToSafetyText(safety[1], "Alarm uses an ambient tone - ambient tones are not as loud or jarring as alarm tones.\n");
				medium = true;
				break;
				
		}
		
		// ----- Alarm Duration ------------------------------
		AlertDurationT alarmDuration = AlertDurationT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.alarmDuration.ordinal()])];
		switch (alarmDuration) {
			case min10:
				safety[1] = addToSafetyText(safety[1], "Alarm duration is set to last only 10 minutes - you may not wake up within 10 minutes.\n");
				medium = true;
				break;
			case once:
				safety[1] = addToSafetyText(safety[1], "Alarm will play a song only once - the chosen music file may be incredibly short.\n");
				low = true;
				break;
		}

		// ----- Alarm Fade In ------------------------------
		AlertFadeInT alarmFade = AlertFadeInT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.alarmFade.ordinal()])];
		switch (alarmFade) {
			case sec30:
			case min1:
				safety[1] = addToSafetyText(safety[1], "Alarm fades in slowly, which is less likely to wake you up.\n");
				medium = true;
				break;
		}

		// ----- Alarm On Call ------------------------------
		AlertOnCallT alarmOnCall = AlertOnCallT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.alarmOnCall.ordinal()])];
		switch (alarmOnCall) {
			case displayOnly:
				safety[1] = addToSafetyText(safety[1], "Alarm will be silent if it rings during a phone call.\n");
				low = true;
				break;
		}

		// ----- Snooze Duration ------------------------------
		SnoozeDurationT snoozeDuration = SnoozeDurationT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.snoozeDuration.ordinal()])];
		boolean highSnooze = false;
		// highSnooze is true for durations of 15 minutes or less. It only decides whether the
		// limit check below adds its text.
		switch (snoozeDuration) {
		case min1:
		case min3:
		case min5:
		case min10:
		case min15:
			highSnooze = true;
			break;
		case min30:
			safety[1] = addToSafetyText(safety[1], "Snooze length is very long - just a couple of snoozes will make you late.\n");
			low = true;
			break;
		}


		// ----- Snooze Limit ------------------------------
		SnoozeLimitT snoozeLimit = SnoozeLimitT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.snoozeLimit.ordinal()])];
		switch (snoozeLimit) {
		case unlimited:
			safety[1] = addToSafetyText(safety[1], "Snoozes are unlimited.\n");
			low = true;
			break;
		case limit3:
		case limit4:
			// limit3 and limit4 raise the rating to medium either way, but the warning line is
			// added only when highSnooze is set.
			if (highSnooze)
				safety[1] = addToSafetyText(safety[1], "Long snooze durations combined with a high snooze limit make total snooze length allowed very long.\n");
			medium = true;
			break;
		}


		// ----- Snooze Type ------------------------------
		SnoozeTypeT snoozeType = SnoozeTypeT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.snoozeType.ordinal()])];
		switch (snoozeType) {
		case shake:
			safety[1] = addToSafetyText(safety[1], "Shake to Snooze is enabled - this can snooze the alarm by an accidental push or shake.\n");
			medium = true;
			break;
		}


		// ----- Challenge Enabled ------------------------------
		ChallengeEnabledT challengeEnabled = ChallengeEnabledT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.challengeEnabled.ordinal()])];
		// The difficulty is read only when challenges are on. With challenges off, the off warning
		// applies instead.
		switch (challengeEnabled) {
		case off:
			safety[1] = addToSafetyText(safety[1], "Wake challenges are disabled - you may disable your alarm without fully waking up.\n");
			medium = true;
			break;
		case on:
			ChallengeDiffT challengeDifficulty = ChallengeDiffT.values()[settings.scaleSettings[index].getPairIndex(settings.scales[ScalesT.challengeDiff.ordinal()])];
			switch (challengeDifficulty) {
			case xeasy:
				safety[1] = addToSafetyText(safety[1], "Wake challenge is set to the easiest difficulty level - you may disable your alarm without fully waking up.\n");
				medium = true;
				break;
			}
			break;
		}

		// Low is checked first, so it wins over any medium warning.
		if (low)
			safety[0] = SAFETY_LOW;
		else if (medium)
			safety[0] = SAFETY_MEDIUM;
		else
			safety[0] = SAFETY_HIGH;

		return safety;
	}

	/**
	 * Turns off enabled quick and one-time alarms whose time has passed, recording now as
	 * lastDisableTime and clearing their snooze count. Daily and weekly alarms are left on.
	 * Returns the highest index disabled in this pass, or -1 when none was. Only the settings
	 * object is changed; nothing is rescheduled here.
	 */
	public static int disableOldAlarms(Settings settings)
	{
		int disabledAlarm = -1;

		for (int i = 0; i < Settings.maxAlarms; i++ ) {
			if (settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.onOff.ordinal()]).equals(settings.onOff[OnOffT.on.ordinal()])) {
				String alarmType = settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.alarmType.ordinal()]);
				boolean shouldDisable = false;

				if (alarmType.equals(settings.alarmType[AlarmTypeT.quick.ordinal()])) {
					// A quick alarm is due at lastDisableTime plus its offsets, and is turned off
					// once that moment is now or past.
					if (getAlarmTimeQuick(
							Long.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.quickDays.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.quickHours.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.quickMinutes.ordinal()])))
							<= System.currentTimeMillis() )
						shouldDisable = true;
				}

				if( alarmType.equals(settings.alarmType[AlarmTypeT.oneTime.ordinal()])) {
					boolean pm;
					long time;
					pm = !settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.amPm.ordinal()]).equals(settings.amPm[AmPmT.am.ordinal()]);

					time = getAlarmTimeOnce(0,
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
							Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
							pm ? 1 : 0);
					// If this year's date is still ahead, the most recent occurrence is last
					// year's, so time ends as the latest occurrence at or before now.
					if( time > System.currentTimeMillis() )
						time = getAlarmTimeOnce(-1,
								Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
								Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
								Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
								Integer.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
								pm?1:0 );

					// a one-time alarm is disabled only once its time has passed since it was last disabled
					long lastDisableTime = Long.valueOf(settings.alarmSettings[i].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()]));
					// An alarm for Mar 5 08:00, last disabled Feb 1, is turned off at Mar 5 09:00,
					// since 08:00 is past and after Feb 1. Before Mar 5 the check uses last year's
					// Mar 5, which is older than lastDisableTime, so the alarm stays on.
					if( time <= System.currentTimeMillis() && time > lastDisableTime)
						shouldDisable = true;
				}

				// disable the alarm, record the disable time and clear any snooze
				if (shouldDisable) {
					settings.alarmSettings[i].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					settings.alarmSettings[i].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
					settings.alarmSettings[i].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
					disabledAlarm = i;
				}
			}
		}
		
		return disabledAlarm;
	}

	/**
	 * Removes the alarm at alarmNum by shifting every later slot down one place, then saves the
	 * new count and reschedules. Returns true and does nothing when there are no alarms, and
	 * returns false otherwise. The freed last slot keeps its old values but lies past maxAlarms.
	 */
	public static boolean deleteAlarm(Context context, Settings settings, int alarmNum)
	{
		int i, j;

		if( maxAlarms == 0 ) return true;

		maxAlarms--;
		// With 4 alarms and alarmNum 1, maxAlarms becomes 3 and slots 2 and 3 are copied into 1
		// and 2; deleting the last slot needs no copy. The pair count comes from slot 0, so all
		// slots are expected to hold the same set of pairs.
		if( maxAlarms > 0 && alarmNum < maxAlarms ) {
			// move an alarm down to replace the alarm being deleted
			for (i = alarmNum; i < maxAlarms; i++) {
				for (j = 0; j < settings.alarmSettings[0].getNumPairs(); j++)
					settings.alarmSettings[i].setPair(settings.alarmSettings[i + 1].getPairName(j), settings.alarmSettings[i + 1].getPairValue(j));
			}
		}

		// The count is kept in general settings as well as in the static maxAlarms.
		settings.generalSettings.setPair(settings.general[GeneralT.numMaxAlarms.ordinal()], Integer.toString(maxAlarms));
		scheduleNextAlarm(context, settings);
		return false;
	}

	/**
	 * Appends an alarm after the current last one and reschedules. Returns true without changes
	 * when MAX_ALARMS_POSSIBLE alarms already exist, and false otherwise.
	 */
	public static boolean newAlarm(Context context, Settings settings)
	{
		int i;

		// can't add more alarms than MAX_ALARMS_POSSIBLE
		if (maxAlarms == Settings.MAX_ALARMS_POSSIBLE) return true;

		maxAlarms++;

		// The new slot starts as a copy of the previous last alarm, so it inherits that alarm's
		// type, time and scale. For the first alarm, slot 0 keeps whatever values it already
		// holds. The lines below then reset the values that must not be inherited, and the new
		// alarm starts off.
		if (maxAlarms > 1) {
			for (i = 0; i < settings.alarmSettings[0].getNumPairs(); i++) {
				settings.alarmSettings[maxAlarms - 1].setPair(settings.alarmSettings[maxAlarms - 2].getPairName(i), settings.alarmSettings[maxAlarms - 2].getPairValue(i));
			}
		}

		// reset the per-alarm values of the new alarm
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], "0");
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.name.ordinal()], "Alarm");
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.setTime.ordinal()], "0");
		settings.alarmSettings[maxAlarms - 1].setPair(settings.alarms[AlarmsT.customAudioOn.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
		settings.generalSettings.setPair(settings.general[GeneralT.numMaxAlarms.ordinal()], Integer.toString(maxAlarms));

		scheduleNextAlarm(context, settings);

		return false;
	}


	/**
	 * Per alarm index, a due pre-alarm whose time is not after this value is skipped instead of
	 * ringing.
	 */
	public static long[] dontDoPreAlarmIfBefore;
	/**
	 * Per alarm index, true while the alarm has a nonzero lastSnoozeUsed, as set by
	 * scheduleNextAlarm.
	 */
	public static boolean isInSnooze[];
	/**
	 * Per alarm index, set for an alarm whose pre-alarm is ringing or was skipped: the main alarm
	 * time that follows it. It is used to suppress that alarm when another alarm is chosen, and is
	 * -1 otherwise.
	 */
	public static long timeToDisableAlarm[];
	/**
	 * Index of the alarm that currAlarmState refers to. scheduleNextAlarm changes it only when
	 * some alarm is ringing or pre-ringing, so otherwise it keeps its old value.
	 */
	public static int currAlarm = 0;


	/**
	 * Recomputes everything from the settings each time it is called, comparing all timestamps
	 * against a single now. A first loop finds, for each enabled alarm, its most recent due time
	 * or snooze time and its pre-alarm time, and decides whether it is ringing now. That loop then
	 * moves a non-snoozed alarm on to its next occurrence and tracks the earliest future times.
	 * Next one ringing alarm is picked as currAlarm and the other ringing ones are reset in
	 * settings; finally the single system broadcast is set or cancelled.
	 */
	public static void scheduleNextAlarm(Context context, Settings settings)
	{
		// These per-call arrays are sized to the current count. Alarms that are off keep the
		// default zeros and the noRinging state, so they are never selected or scheduled.
		long alarmTime[] = new long[maxAlarms];
		long preAlarmTime[] = new long[maxAlarms];
		long lastDisableTime[] = new long[maxAlarms];
		AlarmState alarmState[] = new AlarmState[maxAlarms];
		int alarmTypeNum[] = new int[maxAlarms];
		int mScaleNum[] = new int[maxAlarms];

		long now = System.currentTimeMillis();
		nextFutureAlarmTime = -1;
		nextFutureNotPreAlarmTime = -1;
		boolean someSnooze = false;

		// The static per-alarm arrays are created once, at the largest possible size, so they stay
		// valid after newAlarm raises the count. Later calls reuse them, and
		// dontDoPreAlarmIfBefore is not written anywhere else in this method.
		if (dontDoPreAlarmIfBefore == null) {
			dontDoPreAlarmIfBefore = new long[MAX_ALARMS_POSSIBLE];
			isInSnooze = new boolean[MAX_ALARMS_POSSIBLE];
			timeToDisableAlarm = new long[MAX_ALARMS_POSSIBLE];
			cachedAlarmTime = new long[MAX_ALARMS_POSSIBLE];
			for (int i = 0; i < MAX_ALARMS_POSSIBLE; i++) {
				dontDoPreAlarmIfBefore[i] = 0;
				isInSnooze[i] = false;
				timeToDisableAlarm[i] = -1;
				cachedAlarmTime[i] = 0;
			}
		}

		dsection("scheduleNextAlarm()");

		// These locals live outside the alarm loop. days, wkHour, wkMinute and weekCalendarRunner
		// are set by the weekly branch of the first pass and read again in the next-occurrence
		// pass for the same alarm. Both passes run only when lastSnoozeUsed is 0, so the values
		// always belong to the current alarm.
		Calendar weekCalendarRunner = null;

		String s = "";
		long preAlarmOffsetVal = 0;
		long snoozeAmount = 0;
		String days = null;
		long testTime = 0;
		int wkHour = 0;
		int wkMinute = 0;
		// keep the value of the previous alarm when no listed option matches
		int offset_time = 0;
		// Like offset_time, snoozeTime keeps the previous alarm's value, or 0, when the stored
		// duration matches none of the options.
		int snoozeTime = 0;

		// The loop variable shadows the static currAlarm. The static field is written only after
		// this loop and is read as AlarmMaster.currAlarm further down.
		for (int currAlarm = 0; currAlarm < maxAlarms; currAlarm++) {
			alarmState[currAlarm] = AlarmState.noRinging;
			isInSnooze[currAlarm] = false;

			// don't schedule alarms that are off
			if (settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.onOff.ordinal()]).equals(settings.onOff[OnOffT.on.ordinal()])) {

				lastDisableTime[currAlarm] = Long.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.lastDisableTime.ordinal()]));
				// scaleNum is stored 1-based; subtracting 1 makes it an index into scaleSettings,
				// and the higher index wins when several alarms ring at once.
				mScaleNum[currAlarm] = Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;


				int tempSnoozeUsed = Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
				int alarmScaleNum = Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.scaleNum.ordinal()])) - 1;
				String strAlarmType = settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.alarmType.ordinal()]);
				alarmTypeNum[currAlarm] = settings.alarmSettings[currAlarm].getPairIndex(settings.alarms[AlarmsT.alarmType.ordinal()]);
				boolean pm = !settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.amPm.ordinal()]).equals(settings.amPm[AmPmT.am.ordinal()]);
				preAlarmTime[currAlarm] = -1;
				timeToDisableAlarm[currAlarm] = -1;

				dout("*****  alarm #" + currAlarm + " scale:" + alarmScaleNum);
				dout("alarm was disabled:", lastDisableTime[currAlarm]);

				// if snooze used is 0, the alarm is at the normal time; else, this alarm is in snooze,
				// and needs to have its alarm time set for the snooze time
				if (tempSnoozeUsed == 0) {
					// get pre-alarm offset value
					s = settings.scaleSettings[alarmScaleNum].getPairValue(settings.scales[ScalesT.preAlarmOffset.ordinal()]);
					if (s.equals(settings.preAlarmOffset[PreAlarmOffsetT.min1.ordinal()]))
						offset_time = 1;
					if (s.equals(settings.preAlarmOffset[PreAlarmOffsetT.min5.ordinal()]))
						offset_time = 5;
					if (s.equals(settings.preAlarmOffset[PreAlarmOffsetT.min10.ordinal()]))
						offset_time = 10;
					if (s.equals(settings.preAlarmOffset[PreAlarmOffsetT.min15.ordinal()]))
						offset_time = 15;
					if (s.equals(settings.preAlarmOffset[PreAlarmOffsetT.min30.ordinal()]))
						offset_time = 30;
					// Without a pre-alarm the offset is 0, so preAlarmTime equals the alarm time.
					// The alarm check below runs first, so the pre-alarm state is then never
					// reached. A 10-minute offset puts the pre-alarm 600,000 ms before the alarm.
					if (!settings.scaleSettings[alarmScaleNum].getPairValue(settings.scales[ScalesT.preAlarmVolume.ordinal()]).equals(settings.preAlarmVolume[PreAlarmVolumeT.noPreAlarm.ordinal()]))
						preAlarmOffsetVal = (long) (offset_time) * 60 * 1000;
					else
						preAlarmOffsetVal = 0;

					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.quick.ordinal()])) {
						// A quick alarm counts from lastDisableTime, so its time stays fixed until
						// it is turned off again.
						alarmTime[currAlarm] = getAlarmTimeQuick(
								lastDisableTime[currAlarm],
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.quickDays.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.quickHours.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.quickMinutes.ordinal()])) );
						preAlarmTime[currAlarm] = alarmTime[currAlarm] - preAlarmOffsetVal;
						dout("quick alarm", alarmTime[currAlarm]);
						dout("pre alarm", preAlarmTime[currAlarm]);
					}

					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.oneTime.ordinal()])) {
						// grab the month, day, etc. from the saved settings' month, day, etc.
						alarmTime[currAlarm] = getAlarmTimeOnce(0,
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
								pm ? 1 : 0);
						preAlarmTime[currAlarm] = alarmTime[currAlarm] - preAlarmOffsetVal;
						// In this pass the alarm time must be the latest one not after now, so a
						// future date this year is replaced by last year's. The pre-alarm keeps
						// this year's value unless last year's pre-alarm is newer than
						// lastDisableTime. This lets a pre-alarm that is already due ring while
						// this year's alarm is still ahead.
						if( alarmTime[currAlarm] > now )
						{
							alarmTime[currAlarm] = getAlarmTimeOnce(-1,
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
									pm?1:0 );
							if( alarmTime[currAlarm] - preAlarmOffsetVal > lastDisableTime[currAlarm] )
								preAlarmTime[currAlarm] = alarmTime[currAlarm] - preAlarmOffsetVal;
						}
						dout("alarm once", alarmTime[currAlarm]);
						dout("pre alarm", preAlarmTime[currAlarm]);
					}


					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.daily.ordinal()])) {
						// grab the month, day, etc. from the saved settings' month, day, etc.
						alarmTime[currAlarm] = getAlarmTimeDaily(0,
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
								pm ? 1 : 0);
						// Today's time is used even when it is still ahead; the alarm is then not
						// due, while its pre-alarm may be.
						preAlarmTime[currAlarm] = alarmTime[currAlarm] - preAlarmOffsetVal;
						dout("alarm daily", alarmTime[currAlarm]);
						dout("pre alarm", preAlarmTime[currAlarm]);
					}


					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.weekly.ordinal()])) {
						weekCalendarRunner = Calendar.getInstance();
						weekCalendarRunner.setTimeInMillis(now);
						// The scan starts six days ago and steps one day at a time until a marked
						// day's time reaches now. It keeps the latest marked alarm time and
						// pre-alarm time that fall after lastDisableTime and not after now. i is
						// the day offset that matches the runner. If nothing qualifies, alarmTime
						// stays -1 and preAlarmTime keeps its -1.
						weekCalendarRunner.add(Calendar.DAY_OF_MONTH, -6);


						days = settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.days.ordinal()]);
						wkHour = Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()]));
						wkMinute = Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()]));

						int i = -6;
						alarmTime[currAlarm] = -1;
						testTime = 0;
						// Example: only Monday is marked, the time is 07:00, now is Wednesday
						// 10:00 and lastDisableTime is the previous Sunday. This Monday's 07:00,
						// at i = -2, is kept as a missed alarm, and the scan ends on next Monday,
						// whose time is ahead.
						while (testTime < now) {
							if (days.charAt(weekCalendarRunner.get(Calendar.DAY_OF_WEEK) - 1) == 'X')
							{
								testTime = getAlarmTimeDaily(i, wkHour, wkMinute, pm ? 1 : 0);
								if (testTime > lastDisableTime[currAlarm] && testTime <= now)
									alarmTime[currAlarm] = testTime;
								long testPreTime = testTime - preAlarmOffsetVal;
								if (testPreTime > lastDisableTime[currAlarm] && testPreTime <= now)
									preAlarmTime[currAlarm] = testPreTime;
							}
							weekCalendarRunner.add(Calendar.DAY_OF_MONTH, 1);
							i++;
						}
						dout("time numerical:" + alarmTime[currAlarm]);
						dout("alarm weekly", alarmTime[currAlarm]);
						dout("alarm weekly pre-alarm", preAlarmTime[currAlarm]);
					}

				}
				// else, this alarm should be a snooze alarm
				else {
					isInSnooze[currAlarm] = true;
					// get snooze offset value
					s = settings.scaleSettings[alarmScaleNum].getPairValue(settings.scales[ScalesT.snoozeDuration.ordinal()]);
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min1.ordinal()]))
						snoozeTime = 1;
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min3.ordinal()]))
						snoozeTime = 3;
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min5.ordinal()]))
						snoozeTime = 5;
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min10.ordinal()]))
						snoozeTime = 10;
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min15.ordinal()]))
						snoozeTime = 15;
					if (s.equals(settings.snoozeDuration[SnoozeDurationT.min30.ordinal()]))
						snoozeTime = 30;

					if (!settings.scaleSettings[alarmScaleNum].getPairValue(settings.scales[ScalesT.snoozeProgressive.ordinal()]).equals(settings.snoozeProgressive[SnoozeProgressiveT.off.ordinal()])) {
						// the first snooze uses the full length, each later one is shortened
						long nextSnoozeAmount = 60 * 1000;

						// Each further snooze shrinks the base minute by half when set to high and
						// by a quarter otherwise, and the duration is multiplied by the base for
						// the current snooze number. With 10-minute snoozes on high the bases are
						// 60,000, 30,000 and 15,000 ms, so the third snooze rings 150,000 ms (2.5
						// minutes) after lastDisableTime. With progressive off, each snooze lasts
						// the full 10 minutes.
						for (int i = 1; i < tempSnoozeUsed + 1; i++) {
							snoozeAmount = nextSnoozeAmount;
							if (settings.scaleSettings[alarmScaleNum].getPairValue(settings.scales[ScalesT.snoozeProgressive.ordinal()]).equals(settings.snoozeProgressive[SnoozeProgressiveT.high.ordinal()]))
								nextSnoozeAmount = ((100 - 50) * nextSnoozeAmount) / 100;
							else
								nextSnoozeAmount = ((100 - 25) * nextSnoozeAmount) / 100;
						}
					} else
						snoozeAmount = 60 * 1000;

					// The snooze counts from lastDisableTime, and preAlarmTime stays -1 for a
					// snoozed alarm.
					alarmTime[currAlarm] = lastDisableTime[currAlarm] + (snoozeTime * snoozeAmount);
					dout("snooze #"+tempSnoozeUsed, alarmTime[currAlarm]);
					someSnooze = true;

				}

				boolean timeToSkip_alarm = false;

				// A time is due when it is at or before now but after lastDisableTime, so an
				// occurrence that has already been handled does not ring again. The main alarm is
				// checked first, and the pre-alarm only when the main alarm is not due.
				if ( alarmTime[currAlarm] <= now && alarmTime[currAlarm] > lastDisableTime[currAlarm] ) {
					alarmState[currAlarm] = AlarmState.alarmRinging;
					timeToSkip_alarm = false;
				}
				else if ( preAlarmTime[currAlarm] <= now && preAlarmTime[currAlarm] > lastDisableTime[currAlarm] ) {
					// A due pre-alarm at or before dontDoPreAlarmIfBefore is marked as skipped.
					// Its state stays noRinging, but its following alarm time is still recorded
					// below.
					if (dontDoPreAlarmIfBefore[currAlarm] < preAlarmTime[currAlarm])
						alarmState[currAlarm] = AlarmState.preAlarmRinging;
					else
					{
						dout("skipped b/c dontdoprealarmifbefore=", dontDoPreAlarmIfBefore[currAlarm]);
						timeToSkip_alarm = true;
					}
				}


				dout("alarm state for #"+currAlarm + ": " + alarmState[currAlarm].name());

				// if the alarm that just rang was not snoozed, go get the next regular alarm time & pre alarm time
				if (tempSnoozeUsed == 0) {
					// get the actual *next* alarm time
					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.oneTime.ordinal()])) {
						// grab the month, day, etc. from the saved settings' month, day, etc.
						int i = 0;
						// This second pass moves the alarm on to the time to schedule. A one-time
						// alarm steps by years from this year until it is not before now.
						while ( alarmTime[currAlarm] < now )
							alarmTime[currAlarm] = getAlarmTimeOnce(i++,
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.month.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.day.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
									Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
									pm ? 1 : 0);
						dout("future alarm once", alarmTime[currAlarm]);
					}

					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.daily.ordinal()])) {
						int i = 0;
						// Daily and weekly alarms stop at the first occurrence not before
						// lastDisableTime, so a due but unhandled occurrence stays where it is.
						// Example: rung at 07:30 and stopped at 07:30:05, today's 07:30 is older,
						// so i = 1 gives tomorrow's 07:30.
						while ( alarmTime[currAlarm] < lastDisableTime[currAlarm] )
						alarmTime[currAlarm] = getAlarmTimeDaily(i++,
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.hour.ordinal()])),
								Integer.valueOf(settings.alarmSettings[currAlarm].getPairValue(settings.alarms[AlarmsT.minute.ordinal()])),
								pm ? 1 : 0);
						dout("future alarm daily", alarmTime[currAlarm]);
					}

					if (strAlarmType.equals(settings.alarmType[AlarmTypeT.weekly.ordinal()])) {
						// The runner restarts at today, matching offset 0, and the weekday values
						// come from the first pass.
						weekCalendarRunner.setTimeInMillis(now);

						int i = 0;
						testTime = 0;
						while ( testTime < lastDisableTime[currAlarm] ) {
							if (days.charAt(weekCalendarRunner.get(Calendar.DAY_OF_WEEK) - 1) == 'X')
							{
								testTime = getAlarmTimeDaily(i, wkHour, wkMinute, pm ? 1 : 0);
							}
							weekCalendarRunner.add(Calendar.DAY_OF_MONTH, 1);
							i++;
						}
						alarmTime[currAlarm] = testTime;
						dout("future alarm weekly", testTime);
					}


					// The pre-alarm is recomputed for the moved alarm time using offset_time
					// minutes, replacing the value used for the state above; it stays -1 when the
					// scale has no pre-alarm.
					preAlarmTime[currAlarm] = -1;
					if (tempSnoozeUsed == 0) {
						if (!settings.scaleSettings[mScaleNum[currAlarm]].getPairValue(settings.scales[ScalesT.preAlarmVolume.ordinal()]).equals(settings.preAlarmVolume[PreAlarmVolumeT.noPreAlarm.ordinal()]))
							preAlarmTime[currAlarm] = alarmTime[currAlarm] - offset_time * 60 * 1000;
					}
				}




				// see if the regular alarm time is the next in the future
				cachedAlarmTime[currAlarm] = alarmTime[currAlarm];
				// Only times after now count. The main-alarm test sits inside the
				// nextFutureNotPreAlarmTime test without losing anything: nextFutureAlarmTime is
				// never later than nextFutureNotPreAlarmTime, so a time that does not beat the
				// latter cannot beat the former.
				if (nextFutureNotPreAlarmTime == -1 || (alarmTime[currAlarm] < nextFutureNotPreAlarmTime)) {
					if (alarmTime[currAlarm] > now) {
						if (nextFutureAlarmTime == -1 || (alarmTime[currAlarm] < nextFutureAlarmTime)) {
							nextFutureAlarmTime = alarmTime[currAlarm];
							nextFutureAlarmScale = mScaleNum[currAlarm];
						}
						nextFutureNotPreAlarmTime = alarmTime[currAlarm];
						nextFutureNotPreAlarmScale = mScaleNum[currAlarm];
						nextFutureNotPreAlarmNum = currAlarm;
					}
				}

				// see if this pre-alarm time is the next in the future
				if (nextFutureAlarmTime == -1 || (preAlarmTime[currAlarm] < nextFutureAlarmTime)) {
					// A pre-alarm of -1, or one that has already passed, is ignored; the scale
					// recorded is the alarm's own.
					if (preAlarmTime[currAlarm] > now) {
						nextFutureAlarmTime = preAlarmTime[currAlarm];
						nextFutureAlarmScale = mScaleNum[currAlarm];
					}
				}

				// For a pre-alarm that is ringing or was skipped, the next main alarm time is
				// kept, so the deselect step below can move lastDisableTime past it.
				if (alarmState[currAlarm] == AlarmState.preAlarmRinging || timeToSkip_alarm )
					timeToDisableAlarm[currAlarm] = alarmTime[currAlarm];

			}
		}


		AlarmState tempNextState = AlarmState.noRinging;
		int highPri = -1;
		int tempCurrAlarm = -1;

		// if an alarm is definitely ringing, it should be in the active spot
		for (int currAlarm = 0; currAlarm < maxAlarms; currAlarm++) {
			// Among ringing alarms the highest scale index wins; because the test is >=, a tie
			// goes to the later alarm.
			if( alarmState[currAlarm] == AlarmState.alarmRinging )
				if (mScaleNum[currAlarm] >= highPri) {
					highPri =  mScaleNum[currAlarm];
					tempCurrAlarm = currAlarm;
					// change the state to the highest pri state that is available
					tempNextState = AlarmState.alarmRinging;
				}
		}

		// if nothing is definitely ringing, and no alarm is in a snooze state
		// then see if the pre-alarm should be shown
		if( tempNextState == AlarmState.noRinging && !someSnooze ) {
			// Pre-alarms are chosen the same way, but only when no main alarm rings and no enabled
			// alarm is in snooze, even a snooze that is not yet due.
			for (int currAlarm = 0; currAlarm < maxAlarms; currAlarm++) {
				if (alarmState[currAlarm] == AlarmState.preAlarmRinging)
					if (mScaleNum[currAlarm] >= highPri) {
						highPri = mScaleNum[currAlarm];
						tempCurrAlarm = currAlarm;
						// change the state to the highest pri state that is available
						tempNextState = AlarmState.preAlarmRinging;
					}
			}
		}


		// With nothing chosen, the state becomes noRinging while currAlarm keeps its previous
		// index.
		currAlarmState = tempNextState;
		if( tempCurrAlarm > -1 )
			currAlarm = tempCurrAlarm;


		dout("OUT: next time (scl#" + nextFutureAlarmScale + ")", nextFutureAlarmTime);
		dout("OUT: next nopret (scl#" + nextFutureNotPreAlarmScale + ")", nextFutureNotPreAlarmTime);
		dout("OUT: state:" + currAlarmState.name() + ", alarm:" + currAlarm);

		// any other alarm that is ringing but not the selected one gets turned off
		for (int currAlarm = 0; currAlarm < maxAlarms; currAlarm++)
			if (alarmState[currAlarm] != AlarmState.noRinging) {
				// Every other alarm that rang or pre-rang in this pass is stopped in settings,
				// with its snooze count reset first.
				if (currAlarm != AlarmMaster.currAlarm) {
					dout("disabled alarm "+currAlarm+" which is ringing but not selected to be the one");
					settings.alarmSettings[currAlarm].setPair(settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");

					// The type is matched here by option index rather than by text. One-time and
					// quick alarms are turned off with lastDisableTime set to now. Daily and
					// weekly alarms stay on. If a pre-alarm was ringing and its main alarm is
					// still ahead, lastDisableTime goes one second past that alarm so it does not
					// ring. For example, a 07:20 pre-alarm for a 07:30 alarm gives 07:30:01, and
					// the next ring comes the following day. Otherwise lastDisableTime becomes
					// now.
					if (alarmTypeNum[currAlarm] == AlarmTypeT.oneTime.ordinal() || alarmTypeNum[currAlarm] == AlarmTypeT.quick.ordinal()) {
						settings.alarmSettings[currAlarm].setPair(settings.alarms[AlarmsT.onOff.ordinal()], settings.onOff[OnOffT.off.ordinal()]);
						settings.alarmSettings[currAlarm].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					}
					else
					{
						// only continue the alarm into the future if it's not already in the future
						if( timeToDisableAlarm[currAlarm] >= System.currentTimeMillis() )
							settings.alarmSettings[currAlarm].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(timeToDisableAlarm[currAlarm]+1000));
						else
							settings.alarmSettings[currAlarm].setPair(settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
					}
				}
			}


		// A single broadcast to AlarmReceiver with request code 0 serves every alarm, so each call
		// replaces the previous one. It is set one second past nextFutureAlarmTime, so a due check
		// made when it fires, like those above, finds the target at or before now.
		if( nextFutureAlarmTime != -1 && masterSwitchOn) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// From Android 12 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
			// setAlarmClock schedules an exact alarm that the system can show to the user as the
			// next alarm clock, with the shown time equal to the trigger time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				amSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextFutureAlarmTime + 1000, amSender), amSender);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				amSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextFutureAlarmTime + 1000, amSender), amSender);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On KitKat, where plain set() may be deferred, setExact keeps the exact time.
				// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent before the new one
				// is built.
				amSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.setExact(AlarmManager.RTC_WAKEUP, nextFutureAlarmTime + 1000, amSender);
			} else {
				amSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// Before KitKat, set() with RTC_WAKEUP fires at the given wall-clock time and
				// wakes the device.
				am.set(AlarmManager.RTC_WAKEUP, nextFutureAlarmTime + 1000, amSender);
			}

			dout("OUT: broadcast set to", nextFutureAlarmTime + 1000);
		}
		else
		{
			// This runs when nothing is in the future or the master switch is off. am is still
			// null if no broadcast was ever set in this process: the one an earlier process set is
			// found by its request code and intent, as set above.
			if( am == null ) {
				am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				amSender = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
			}
			// cancel matches a PendingIntent by request code and an equal intent, meaning the same
			// target component; flags and extras are not compared. The one rebuilt above therefore
			// stops the broadcast set earlier, even though it lacks FLAG_ACTIVITY_NEW_TASK.
			am.cancel(amSender);
			dout("OUT: alarm broadcast canceled");
		}
	}

}
