/*
 * Robolectric tests of the settings tab. Each test opens it as a user would: IntroActivity's third
 * tab is clicked, and the intent that click started is used to build GeneralSettingsActivity. A
 * row is then built with the adapter's getView and its controls are clicked. Results are checked
 * in IntroActivity.settings, the values stored in "PrefsFile", started intents, dialogs and
 * toasts. Every activity built through start is kept and torn down after the test. The consent
 * status, which some tests set by reflection, is put back to UNKNOWN there.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.ixronix.surefirealarmlib.GeneralSettingsListAdapter.GenSettingsT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings tab, opened from the frame's Settings button. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

	/**
	 * Every activity built by start, so tearDown can pause, stop and destroy each one.
	 */
	List<ActivityController<?>> controllers = new ArrayList<>();
	IntroActivity intro;
	GeneralSettingsActivity activity;

	@Before
	public void setUp() {
		TestApp.fresh();
	}

	@After
	public void tearDown() throws Exception {
		// The status set by reflection lives on the object that getConsentInformation returns, so
		// it is put back before the next test.
		setConsent(ConsentInformation.ConsentStatus.UNKNOWN);
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	<T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** The app's start, then its Settings tab button. */
	void open() {
		intro = start(IntroActivity.class, null);
		intro.findViewById(R.id.mainMenuTab3).performClick();
		// Built from the intent the tab click started, so the settings screen gets what the app
		// itself would pass.
		activity = start(GeneralSettingsActivity.class, shadowOf(intro).getNextStartedActivity());
	}

	/** The row the list shows for an item, built by the adapter. */
	View row(GenSettingsT item) {
		// With no convertView, each call builds a fresh row. A row must be built again to see
		// state changed after it was made, as the last check of backupSoundAndWaitStored does.
		return activity.adapter.getView(item.ordinal(), null, null);
	}

	String general(GeneralT t) {
		// The in-memory value, as opposed to the persisted one that stored reads.
		return IntroActivity.settings.generalSettings.getPairValue(Settings.general[t.ordinal()]);
	}

	String stored(String key) {
		// Mode 0 is Context.MODE_PRIVATE. The key is null when nothing was saved under it.
		return activity.getSharedPreferences("PrefsFile", 0).getString(key, null);
	}

	static void setConsent(ConsentInformation.ConsentStatus s) throws Exception {
		// consentStatus is a private field, so it is set by reflection on the object returned for
		// a null context.
		Field f = ConsentInformation.class.getDeclaredField("consentStatus");
		f.setAccessible(true);
		f.set(UserMessagingPlatform.getConsentInformation(null), s);
	}

	static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void themeReopensAppInNewTheme() {
		open();
		View r = row(GenSettingsT.theme);
		r.findViewById(R.id.gsThemeOrange).performClick();
		// Pressing orange leaves the screen open and starts nothing.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		r.findViewById(R.id.gsThemeBlue).performClick();
		assertEquals(Settings.ThemeT.blue, Settings.currTheme);
		assertEquals("Conservative Blue", stored("General Settings.Theme"));
		// Pressing blue finishes both the settings screen and the start screen.
		assertTrue(activity.isFinishing());
		assertTrue(intro.isFinishing());
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), i.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP is set on the restart intent. Starting from that intent gives a
		// screen whose theme resource is BlueTheme.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(R.style.BlueTheme == shadowOf(start(IntroActivity.class, i)).callGetThemeResId());
	}

	@Test
	public void stylesToggleKeepOneOnAndRefuseInUse() {
		open();
		View r = row(GenSettingsT.levels);
		r.findViewById(R.id.gsScale2).performClick();
		// levelsEnabled holds one character per style, X for on and '.' for off. After the press,
		// style 2 is off and the other four are on.
		assertEquals("X.XXX", general(GeneralT.levelsEnabled));
		for (int id : new int[] { R.id.gsScale1, R.id.gsScale3, R.id.gsScale4, R.id.gsScale5 })
			r.findViewById(id).performClick();
		// Styles 1, 3 and 4 turn off. The press on style 5 is refused because it is the last one
		// left on.
		assertEquals("....X", general(GeneralT.levelsEnabled)); // the last one stays on
		r.findViewById(R.id.gsScale3).performClick();
		assertEquals("..X.X", stored("General Settings.Levels Enabled"));
		// Turning a style on shows no alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AlarmMaster.newAlarm(activity, IntroActivity.settings); // a new alarm uses style 3
		r.findViewById(R.id.gsScale3).performClick();
		assertEquals("..X.X", general(GeneralT.levelsEnabled));
		// Turning off a style that an alarm uses is refused: the string is unchanged and an alert
		// explains why.
		assertTrue(latestAlert().startsWith("One or more alarms are currently set to use this style"));
	}

	@Test
	public void backupSoundAndWaitStored() {
		open();
		View r = row(GenSettingsT.backupAudio);
		r.findViewById(R.id.imageViewBackup2).performClick();
		assertEquals("10 Minutes", general(GeneralT.backupWaitMinutes));
		// The pressed image now shows the black drawable at index 1 of backupWaitMinutesBlack.
		assertEquals((int) Settings.backupWaitMinutesBlack[1], shadowOf(((ImageView) r.findViewById(R.id.imageViewBackup2)).getDrawable()).getCreatedFromResId());

		r.findViewById(R.id.buttonSetFileBackup).performClick();
		AudioPicker picker = activity.adapter.audioPicker;
		assertEquals(2, picker.musiclist.getAdapter().getCount()); // the two libraries only
		picker.musiclist.performItemClick(null, 1, 1); // Ambient Sounds Library
		// Position 3 in the ambient list gives file "2" and title ambientTitles[2], so list
		// positions run one ahead of the title index.
		picker.musiclist.performItemClick(null, 3, 3);
		assertEquals("2", general(GeneralT.backupFile));
		assertEquals(AudioPicker.ambientTitles[2], stored("General Settings.Backup Audio Name"));
		assertEquals(AudioPicker.SortTypeT.ambients.ordinal(), IntroActivity.settings.generalSettings.getPairIndex(Settings.general[GeneralT.backupAudioType.ordinal()]));
		assertFalse(picker.dialog.isShowing());
		// A freshly built row shows the chosen title.
		assertEquals(AudioPicker.ambientTitles[2], ((TextView) row(GenSettingsT.backupAudio).findViewById(R.id.levelTextFileBackup)).getText().toString());
	}

	@Test
	public void loopingFixStoredAndApplied() {
		open();
		View r = row(GenSettingsT.loopingFix);
		r.findViewById(R.id.gsBugOff).performClick();
		// Each press sets AlarmServiceNot.isBugPresent right away and stores "Off" or "On".
		assertFalse(AlarmServiceNot.isBugPresent);
		assertEquals("Off", stored("General Settings.Looping Bug Fix"));
		r.findViewById(R.id.gsBugOn).performClick();
		assertTrue(AlarmServiceNot.isBugPresent);
		assertEquals("On", general(GeneralT.loopingFix));
		r.findViewById(R.id.gsBugMore).performClick();
		assertTrue(latestAlert().startsWith("Some versions of Android have a bug"));
	}

	@Test
	public void rateOpensMarketOrDebugInfo() {
		open();
		row(GenSettingsT.rate).findViewById(R.id.gsResetOff).performClick();
		// Before the build is switched, the button opens the store page for this package.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), i.getDataString());

		// In the freeDebug build the same button reads "GET". Pressing it shows the counts in an
		// alert and starts nothing.
		Settings.build = Settings.BuildT.freeDebug;
		AlarmServiceNot.debugCPUMinutesOn = 7;
		AlarmServiceNot.debugCPUMinutesOff = 3;
		// the frames' timers (threads of their own, left running by earlier tests) may add a tick
		// at any time: ten codes are logged, and the press must clear them
		TimerLog.reset();
		for (int n = 0; n < 10; n++)
			TimerLog.add(TimerLog.DR);
		View r = row(GenSettingsT.rate);
		assertEquals("GET", ((TextView) r.findViewById(R.id.gsResetOff)).getText().toString());
		r.findViewById(R.id.gsResetOff).performClick();
		// The timerCount pattern needs two digits, 10 to 99, so it counts at least the ten codes
		// logged above.
		assertTrue(latestAlert().matches("Minutes On: 7\nMinutes Off: 3\ntimerCount: [1-9]\\d\n(?s).*"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, AlarmServiceNot.debugCPUMinutesOn + AlarmServiceNot.debugCPUMinutesOff);
		// Below ten rather than zero, since a timer may tick again after the press clears the log.
		assertTrue(TimerLog.timerCount < 10);
	}

	/** Presses Report, types the text, sets the boxes, presses Send and returns the mail intent. */
	Intent report(String text, boolean log, boolean settings) {
		// The Report button is the gsResetOff view of the debugLog row.
		row(GenSettingsT.debugLog).findViewById(R.id.gsResetOff).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editTextReport)).setText(text);
		((CheckBox) d.findViewById(R.id.checkBoxReportLog)).setChecked(log);
		((CheckBox) d.findViewById(R.id.checkBoxReportSettings)).setChecked(settings);
		d.findViewById(R.id.buttonReportSend).performClick();
		// The dialog is only closed after 250 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertFalse(d.isShowing());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void bugReportSendsTextLogInRingOrderAndSettings() {
		open();
		StringBuilder expected = new StringBuilder();
		// Ten more lines than the ring holds overwrite line0 to line9, so the log should hold
		// line10 to line59, oldest first.
		for (int n = 0; n < 60; n++) { // wraps the 50-line ring
			Settings.dwrite("line" + n);
			if (n >= 10)
				expected.append("line").append(n).append('\n');
		}
		Intent mail = report("It rang late", true, true);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bugreports@alarmapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Body order: typed text, a blank line, then the Settings section, each entry on its own
		// line after a space.
		assertTrue(body.startsWith("It rang late\n\nSettings:\n General Settings.Alarm Audio File Pointer: \n"));
		assertTrue(body.contains("\nGeneral Settings.Sleep Time: 30\n"));
		assertTrue(body.contains("\nScale Settings 4.")); // the last style too
		assertTrue(body.contains("\nLog:\n " + expected + "\nSystem Info:\n"));
		// The flag is back to false once the send completes.
		assertFalse(GeneralSettingsListAdapter.isSendingReport);

		body = report("", false, false).getStringExtra(Intent.EXTRA_TEXT);
		// With no text and both boxes cleared, the section headings remain with nothing under
		// them.
		assertTrue(body.startsWith("\n\nSettings:\n \nLog:\n \nSystem Info:\n"));
	}

	@Test
	public void resetStylesAfterYes() {
		open();
		String volume = Settings.scales[Settings.ScalesT.alarmVolume.ordinal()];
		IntroActivity.settings.scaleSettings[0].setPair(volume, Settings.alertVolume[Settings.AlertVolumeT.full.ordinal()]);
		row(GenSettingsT.reset).findViewById(R.id.gsResetOff).performClick();
		// The negative button is No. Idling runs its handler, and the full volume survives.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Full", IntroActivity.settings.scaleSettings[0].getPairValue(volume));

		row(GenSettingsT.reset).findViewById(R.id.gsResetOff).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String low = Settings.alertVolume[Settings.AlertVolumeT.low.ordinal()];
		// Yes puts style 0 back to the low volume, both in memory and in storage under the "Scale
		// Settings 0." key.
		assertEquals(low, IntroActivity.settings.scaleSettings[0].getPairValue(volume));
		assertEquals(low, stored("Scale Settings 0." + volume));
	}

	@Test
	public void creditsPrivacyAndGdprConsent() throws Exception {
		open();
		// Ten rows while consent may be needed. At the end, with consent not required, one fewer.
		assertEquals(10, activity.adapter.getCount());
		row(GenSettingsT.credits).findViewById(R.id.gsCreditView).performClick();
		assertTrue(latestAlert().startsWith("Programming and graphics by"));

		row(GenSettingsT.privacyPolicy).findViewById(R.id.gsResetOff).performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(activity.getString(R.string.privacy_policy), i.getDataString());

		setConsent(ConsentInformation.ConsentStatus.OBTAINED);
		IntroActivity.settings.generalSettings.setPair(Settings.general[GeneralT.gdprConsentBackup.ordinal()], "personalized");
		View r = row(GenSettingsT.gdprConsent);
		// With consent obtained and a "personalized" backup, the row offers a reset.
		assertEquals("Reset GDPR Consent", ((TextView) r.findViewById(R.id.gsResetText)).getText().toString());
		r.findViewById(R.id.gsResetOff).performClick();
		// The press puts the status back to UNKNOWN, stores "unknown" and shows a toast.
		assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
		assertEquals("unknown", stored("General Settings.GDPR Consent"));
		assertEquals("GDPR Consent Reset", ShadowToast.getTextOfLatestToast());

		setConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED);
		// A second open builds a new start screen and settings screen. Both are added to
		// controllers, so tearDown closes them as well.
		open();
		assertEquals(9, activity.adapter.getCount());
	}
}
