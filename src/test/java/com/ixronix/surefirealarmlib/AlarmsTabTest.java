/*
 * Drives IntroActivity's alarm list under Robolectric, with each test starting from the state
 * TestApp.fresh sets and then building the activity with start(). A test taps list rows to open
 * the alarm editor dialog, fills its pickers and saves. It then checks the broadcast queued in the
 * shadow AlarmManager, the pairs stored in IntroActivity.settings, and the texts the rows show.
 * Row 0 is the add row, and alarm n (0-based) sits at row n+1. The helpers find dialogs by a view
 * id they contain. The last two tests write SharedPreferences "PrefsFile" before start() so the
 * activity reads them when it is created.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarms tab and the start's help and What's New, through IntroActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTabTest {

	/**
	 * Set by start(); every row, dialog and scheduling helper reads it, so start() must come
	 * first, and calling start() again swaps in a new activity that redraws from the current
	 * settings and clock.
	 */
	IntroActivity activity;

	@Before
	public void setUp() {
		TestApp.fresh();
	}

	void start() {
		// setup() takes the activity through create, start and resume, so its list and any startup
		// dialogs already exist when this returns.
		activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so adapter changes and dialog dismissals
		// posted by clicks are done before a check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's row at position, as laid out on screen. */
	View row(int position) {
		// The idle comes first so rows added by a save are in the adapter before layout.
		idle();
		ListView lv = activity.listView;
		// A ListView makes child views only during layout, so it is measured and laid out by hand
		// at 480x4000. The tall size keeps the first visible item at 0, which makes child index
		// equal to adapter position.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(position);
	}

	void clickRow(int position) {
		// The laid-out row is passed as the clicked view, and the position serves as both position
		// and id.
		activity.listView.performItemClick(row(position), position, position);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static List<Dialog> shown(int id) {
		List<Dialog> list = new ArrayList<>();
		// ShadowDialog keeps every dialog ever shown, including dismissed ones, so only those
		// still showing and holding the id are kept, in the order they were shown.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				list.add(d);
		return list;
	}

	static Dialog last(int id) {
		List<Dialog> list = shown(id);
		// With no match this throws, because get(-1) is out of range.
		return list.get(list.size() - 1);
	}

	static void set(Dialog d, int id, int value) {
		((NumberPicker) d.findViewById(id)).setValue(value);
	}

	/**
	 * Children are taken by index, so for the type buttons the index is the AlarmTypeT ordinal.
	 */
	static void clickChild(Dialog d, int id, int index) {
		((ViewGroup) d.findViewById(id)).getChildAt(index).performClick();
	}

	/** The minute `minutes` from now, with seconds cleared. */
	static Calendar minute(int minutes) {
		// The editor sets only hour and minute, so seconds and milliseconds are cleared to make
		// the expected time comparable.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TestApp.now());
		c.add(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Adds an alarm through row 0 and fills its editor: type, time (if any), style 1, name. */
	Dialog addAlarm(AlarmTypeT type, Calendar time, String name) {
		// Row 0 opens the editor for a new alarm.
		clickRow(0);
		Dialog d = last(R.id.alarmEditSave);
		clickChild(d, R.id.alarmEditTypes, type.ordinal());
		// Calendar.HOUR runs 0 to 11 while the hour picker runs 1 to 12. For example, 00:30
		// becomes hour 12 with AM.
		if (time != null) {
			set(d, R.id.alarmEditHour, time.get(Calendar.HOUR) == 0 ? 12 : time.get(Calendar.HOUR));
			set(d, R.id.alarmEditMinute, time.get(Calendar.MINUTE));
			set(d, R.id.alarmEditAmPm, time.get(Calendar.AM_PM));
		}
		// style 1 has no pre-alarm, so the broadcast is the alarm itself
		clickChild(d, R.id.alarmEditStyles, 0);
		((EditText) d.findViewById(R.id.alarmEditName)).setText(name);
		return d;
	}

	/** The alarm (or pre-alarm) time of the next broadcast; the app keeps the current millisecond. */
	void assertRing(Calendar expected) {
		// The broadcast is set one second after the alarm time, and the app keeps the current
		// millisecond, so the trigger may be up to 999 ms later than expected plus 1000. For
		// example, if the clock reads .437 s, the trigger is expected + 1437 and late = 437.
		long late = next().triggerAtTime - 1000 - expected.getTimeInMillis();
		assertTrue("late by " + late, late >= 0 && late < 1000);
	}

	ShadowAlarmManager.ScheduledAlarm next() {
		// Peeks the earliest scheduled alarm without removing it; the result is null when nothing
		// is scheduled.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static SharedPreferences.Editor prefs() {
		// Keys written here take the app's "group.key" form, as the two tests that seed it show.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit();
	}

	static String pair(int alarm, AlarmsT pair) {
		// Reads the stored value of one field of alarm number `alarm` (0-based), keyed by the
		// AlarmsT ordinal.
		return IntroActivity.settings.alarmSettings[alarm].getPairValue(Settings.alarms[pair.ordinal()]);
	}

	@Test
	public void dailyAlarmIsScheduledAndShownAtItsNextTime() {
		start();
		// 23 h on: mostly the hour before now, tomorrow, so it must count from switching on
		Calendar c = minute(24 * 60 - 60);
		addAlarm(AlarmTypeT.daily, c, "Work").findViewById(R.id.alarmEditSave).performClick();

		assertRing(c);
		// The PendingIntent must target AlarmReceiver.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(next().operation).getSavedIntent().getComponent().getClassName());
		// The minute is stored zero-padded to two digits, e.g. "05".
		assertEquals(String.format("%02d", c.get(Calendar.MINUTE)), pair(0, AlarmsT.minute));
		// Style button 0 stores style number "1".
		assertEquals("1", pair(0, AlarmsT.scaleNum));
		View row = row(1);
		assertEquals("1. Work", text(row, R.id.alarmText));
		assertEquals(AlarmMaster.alarmTime(c.getTimeInMillis(), false, true), text(row, R.id.alarmTime));
		// The main menu header ends with the next alarm's time.
		assertTrue(text(activity.mainMenu.lStub.getRootView(), R.id.mainMenuHeader).endsWith(AlarmMaster.alarmTime(c.getTimeInMillis(), false, true)));
	}

	@Test
	public void weeklyAlarmRingsOnTheNextMarkedDay() {
		start();
		// only one weekday marked: the one three days on; the hour before now
		Calendar c = minute(3 * 24 * 60 - 60);
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives the 0 to 6 index used by the
		// day buttons and getDay.
		int target = c.get(Calendar.DAY_OF_WEEK) - 1;
		Dialog d = addAlarm(AlarmTypeT.weekly, c, "Gym");
		// A new weekly alarm may start with some days set, so the target is switched on if it is
		// off and every other set day is switched off.
		if (!IntroActivity.settings.alarmSettings[0].getDay(target))
			clickChild(d, R.id.alarmEditDays, target);
		for (int i = 0; i < 7; i++)
			if (i != target && IntroActivity.settings.alarmSettings[0].getDay(i))
				clickChild(d, R.id.alarmEditDays, i);
		d.findViewById(R.id.alarmEditSave).performClick();

		// The days field has one character per day: 'X' for marked, '.' otherwise. Target 3 gives
		// "...X...".
		StringBuilder days = new StringBuilder(".......");
		days.setCharAt(target, 'X');
		assertEquals(days.toString(), pair(0, AlarmsT.days));
		assertRing(c);
		assertEquals(AlarmMaster.alarmTime(c.getTimeInMillis(), false, true), text(row(1), R.id.alarmTime));
	}

	@Test
	public void oneTimeAlarmRingsOnItsDate() {
		start();
		Calendar c = minute(5 * 24 * 60 + 30);
		Dialog d = addAlarm(AlarmTypeT.oneTime, c, "Trip");
		set(d, R.id.alarmEditMonth, c.get(Calendar.MONTH) + 1);
		set(d, R.id.alarmEditDay, c.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.alarmEditSave).performClick();

		assertRing(c);
		assertEquals(AlarmMaster.alarmTime(c.getTimeInMillis(), false, true), text(row(1), R.id.alarmTime));
	}

	@Test
	public void quickAlarmRingsItsOffsetAfterSwitchingOn() {
		start();
		Dialog d = addAlarm(AlarmTypeT.quick, null, "Nap");
		set(d, R.id.alarmEditQuickDays, 0);
		set(d, R.id.alarmEditQuickHours, 2);
		set(d, R.id.alarmEditQuickMinutes, 15);
		// 2 h 15 m is 8,100,000 ms.
		long offset = (2 * 60 + 15) * 60 * 1000L;
		long before = TestApp.now();
		d.findViewById(R.id.alarmEditSave).performClick();
		// For a quick alarm, lastDisableTime holds the millisecond it was switched on, and the
		// offset counts from there.
		long on = Long.valueOf(pair(0, AlarmsT.lastDisableTime));
		assertTrue(on >= before && on <= TestApp.now());
		// The trigger is exact here: switch-on time plus offset plus the one-second broadcast
		// delay.
		assertEquals(on + offset + 1000, next().triggerAtTime);

		// as if it had been switched on an hour ago: off, then on again counts from now
		IntroActivity.settings.alarmSettings[0].setPair(Settings.alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(on - 3600 * 1000));
		// The first tap switches the alarm off and cancels its broadcast; the second switches it
		// on and stamps a new lastDisableTime.
		row(1).findViewById(R.id.alarmPower).performClick();
		assertNull(next());
		row(1).findViewById(R.id.alarmPower).performClick();
		on = Long.valueOf(pair(0, AlarmsT.lastDisableTime));
		assertTrue(on >= before);
		assertEquals(on + offset + 1000, next().triggerAtTime);

		// 40 minutes on, the row still shows the time it rings: 09:00 + 2 h 15 m
		SystemClock.setCurrentTimeMillis(on + 40 * 60000L);
		// Rebuilding the activity redraws the rows at the moved clock.
		start();
		assertEquals("(Today @ 11:15 AM)", text(row(1), R.id.alarmTime));
	}

	@Test
	public void snoozedAlarmsRowShowsTheSnoozeTime() {
		start();
		addAlarm(AlarmTypeT.daily, minute(30), "Late").findViewById(R.id.alarmEditSave).performClick();
		ShadowAlarmManager.ScheduledAlarm ring = next();
		// The clock moves to the trigger before firing, so the receiver sees the alarm as due.
		SystemClock.setCurrentTimeMillis(ring.triggerAtTime);
		shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(ring);
		idle();
		// Firing the broadcast starts the alarm screen, and that screen is built from the intent
		// it was started with.
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PreAlarmActivity alarm = (PreAlarmActivity) Robolectric.buildActivity(AlarmActivity1.class, screen).setup().get();
		// style 1 snoozes 30 minutes: 09:30 rings again at 10:00, not tomorrow at 09:30
		alarm.helper.bSnooze.performClick();
		// A new activity rereads the snoozed alarm's state.
		start();
		assertEquals("(Today @ 10:00 AM)", text(row(1), R.id.alarmTime));
	}

	@Test
	public void switchingOffCancelsTheBroadcast() {
		start();
		Calendar first = minute(60), second = minute(120);
		addAlarm(AlarmTypeT.daily, first, "A").findViewById(R.id.alarmEditSave).performClick();
		addAlarm(AlarmTypeT.daily, second, "B").findViewById(R.id.alarmEditSave).performClick();
		// With two alarms, the earlier one is queued first.
		assertRing(first);

		// Switching A off leaves B as the next broadcast.
		row(1).findViewById(R.id.alarmPower).performClick();
		assertRing(second);
		assertEquals("Off", text(row(1), R.id.alarmTime));
		// The power icon must be the resource of theme 0's small power-off image.
		assertEquals(Settings.smallPowerOff[0].intValue(), shadowOf(((ImageView) row(1).findViewById(R.id.alarmPower)).getDrawable()).getCreatedFromResId());
		row(2).findViewById(R.id.alarmPower).performClick();
		assertNull(next());
	}

	@Test
	public void deleteMovesTheLaterAlarmsUp() {
		start();
		for (String name : new String[] { "A", "B", "C" })
			addAlarm(AlarmTypeT.daily, minute(60), name).findViewById(R.id.alarmEditSave).performClick();
		// Row 2 is the second alarm, "B".
		clickRow(2);
		last(R.id.alarmEditDelete).findViewById(R.id.alarmEditDelete).performClick();

		// The count is the add row plus the two alarms left.
		assertEquals(3, activity.listView.getAdapter().getCount());
		assertEquals("1. A", text(row(1), R.id.alarmText));
		assertEquals("2. C", text(row(2), R.id.alarmText));
		// numMaxAlarms holds the number of alarms, now 2.
		assertEquals("2", IntroActivity.settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numMaxAlarms.ordinal()]));
	}

	@Test
	public void fullListRefusesANewAlarm() {
		// a list one short of full
		prefs().putString("General Settings.Number of Alarms", String.valueOf(IntroActivity.MAX_ALARMS - 1)).commit();
		start();
		// This first add fills the list and opens an editor.
		clickRow(0);
		int editors = shown(R.id.alarmEditSave).size();
		// A second add must open no editor and show an alert whose message contains "full".
		clickRow(0);

		assertEquals(editors, shown(R.id.alarmEditSave).size());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().contains("full"));
		assertEquals(IntroActivity.MAX_ALARMS, Settings.maxAlarms);
		// MAX_ALARMS alarms plus the add row.
		assertEquals(IntroActivity.MAX_ALARMS + 1, activity.listView.getAdapter().getCount());
	}

	@Test
	public void pickedToneIsStoredOnTheAlarmAndTheStylesToneRemovesIt() {
		start();
		Dialog d = addAlarm(AlarmTypeT.daily, minute(60), "Tone");
		d.findViewById(R.id.alarmEditTone).performClick();
		// The first tone tap also shows a help dialog next to the picker.
		Dialog help = last(R.id.textViewHelp);
		assertTrue(text(help, R.id.textViewHelp).contains("USE THE STYLE'S TONE"));
		ListView list = (ListView) last(R.id.listAudio).findViewById(R.id.listAudio);
		list.performItemClick(null, 1, 1); // Alarms Library
		list.performItemClick(null, 3, 3); // its third tone
		assertEquals("On", pair(0, AlarmsT.customAudioOn));
		// The third tone is stored as index "2" (0-based), and its title comes from the same
		// index.
		assertEquals("2", pair(0, AlarmsT.customFile));
		assertEquals(AudioPicker.alarmTitles[2], pair(0, AlarmsT.customAudioName));
		assertEquals("Tone: " + AudioPicker.alarmTitles[2], text(d, R.id.alarmEditTone));

		idle();
		assertFalse(help.isShowing());  // the tone's help closes with the picker
		// A second tone tap shows no new help, because that help appears once.
		int helps = shown(R.id.textViewHelp).size();
		d.findViewById(R.id.alarmEditTone).performClick();
		assertEquals(helps, shown(R.id.textViewHelp).size());
		((ListView) last(R.id.listAudio).findViewById(R.id.listAudio)).performItemClick(null, 0, 0);
		assertEquals("Off", pair(0, AlarmsT.customAudioOn));
		assertEquals("Tone: the style's tone", text(d, R.id.alarmEditTone));
	}

	@Test
	public void helpAndWhatsNewShowOnce() {
		// an update: the last What's New shown is from an older version
		prefs().putString("General Settings.Last Whats New Version Shown", "0").commit();
		start();
		// Exactly one What's New dialog is showing.
		assertEquals(1, shown(R.id.buttonNewOK).size());
		Dialog help = last(R.id.textViewHelp);
		assertTrue(text(help, R.id.textViewHelp).startsWith("Welcome!"));
		// Each OK shows the next help in turn. The first editor open brings two more.
		help.findViewById(R.id.buttonHelpOK).performClick();
		help = last(R.id.textViewHelp);
		assertTrue(text(help, R.id.textViewHelp).startsWith("Touch here to edit the alarm styles"));
		help.findViewById(R.id.buttonHelpOK).performClick();
		clickRow(0);
		help = last(R.id.textViewHelp);
		assertTrue(text(help, R.id.textViewHelp).startsWith("Selecting a tab"));
		help.findViewById(R.id.buttonHelpOK).performClick();
		help = last(R.id.textViewHelp);
		assertTrue(text(help, R.id.textViewHelp).startsWith("To edit time"));
		help.findViewById(R.id.buttonHelpOK).performClick();
		// Counts every dialog shown so far, open or dismissed, so the rerun below can be compared
		// with it.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// a new process reads the same preferences: no help and no What's New again
		TestApp.fresh();
		start();
		clickRow(0);
		// After the rerun, only the editor is added.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // just the editor
	}
}
