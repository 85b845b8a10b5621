/*
 * Drives AudioPicker as opened from a sound row of the settings page that StylesTest.open(1)
 * returns, whose picks land in scaleSettings[1]. Media is registered under MediaStore's "media"
 * authority and answers the picker's queries with fixed rows keyed by URI path. It also records
 * the selection arguments, so a test can check which artist or album was asked for. Tests tap list
 * positions, check the title and rows, and play and stop previews. They then read the fields a
 * pick writes into the style's settings, or into the general settings for the sleep picker.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Settings.ScalesT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio picker opened from a style's sound rows, with the device's media library
 * standing in as a small provider for MediaStore's authority, and the fields a pick stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class AudioPickerTest {

	/** The host's media library: rows by content path; the last selection arguments asked for. */
	public static class Media extends ContentProvider {
		/**
		 * The first array of each entry holds column names, and the rest are data rows. These are
		 * static and shared by all tests, and each query overwrites lastArgs.
		 */
		static final Map<String, Object[][]> rows = new HashMap<>();
		static String[] lastArgs;

		static {
			// The column set shared by every song list.
			String[] song = {"_id", "_display_name", "_data"};
			// Only the internal list has a title column, which the picker shows, while the stored
			// name is the display name.
			rows.put("/internal/audio/media", new Object[][] {{"_id", "_display_name", "_data", "title"}, {1, "bright.ogg", "/system/alarms/bright.ogg", "Bright Morning"}});
			rows.put("/external/audio/media", new Object[][] {song, {1, "song.mp3", "/sdcard/song.mp3"}, {2, "tune.mp3", "/sdcard/tune.mp3"}});
			rows.put("/external/audio/artists", new Object[][] {{"_id", "artist"}, {2, "The Band"}});
			rows.put("/external/audio/albums", new Object[][] {{"_id", "album"}, {3, "First Album"}});
			rows.put("/external/audio/genres", new Object[][] {{"_id", "name"}, {7, "Jazz"}});
			rows.put("/external/audio/genres/7/members", new Object[][] {song, {1, "jazz.mp3", "/sdcard/jazz.mp3"}});
			rows.put("/external/audio/playlists", new Object[][] {{"_id", "name"}, {9, "Morning"}});
			rows.put("/external/audio/playlists/9/members", new Object[][] {song, {1, "wake.mp3", "/sdcard/wake.mp3"}});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			lastArgs = args;
			// A path missing from rows leaves r null and the query throws, so every URI the picker
			// asks for must be listed.
			Object[][] r = rows.get(uri.getPath());
			// MatrixCursor needs a String[] header, so the Object[] header row is copied into one.
			MatrixCursor c = new MatrixCursor(Arrays.copyOf(r[0], r[0].length, String[].class));
			for (int i = 1; i < r.length; i++)
				c.addRow(r[i]);
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	Settings settings;
	LevelSettingsListActivity activity;

	@Before
	public void setUp() {
		TestApp.fresh();
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		Robolectric.buildContentProvider(Media.class).create(info);
		activity = StylesTest.open(1);
		settings = IntroActivity.settings;
	}

	static void idle() {
		// idleFor advances the clock by 100 ms and runs tasks due in that time, such as a delayed
		// list refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps the sound row's button on the settings page and returns the picker it opens. */
	AudioPicker open(int row) {
		// The page's adapter keeps the picker it opened in its audioPicker field.
		StylesTest.row(activity, row).findViewById(R.id.buttonSetFile).performClick();
		idle();
		return activity.adapter.audioPicker;
	}

	static void tap(AudioPicker p, int position) {
		// The shadow fires the list's item click listener for the position.
		shadowOf(p.musiclist).performItemClick(position);
		idle();
	}

	static String text(AudioPicker p, int position) {
		View row = p.musiclist.getChildAt(position);
		// A row is either a plain TextView or a layout with text1 and a play button.
		return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.text1))).getText().toString();
	}

	static ImageView play(AudioPicker p, int position) {
		return (ImageView) p.musiclist.getChildAt(position).findViewById(R.id.imageViewPlaySmall);
	}

	static String title(AudioPicker p) {
		return ((TextView) p.dialog.findViewById(R.id.textViewAll)).getText().toString();
	}

	String scale(ScalesT key) {
		return settings.scaleSettings[1].getPairValue(Settings.scales[key.ordinal()]);
	}

	@Test
	public void alarmLibraryPreviewsStopsAndPicks() {
		AudioPicker p = open(1);
		assertEquals("Pick A Catagory", title(p));
		assertEquals(View.GONE, p.btnChooseAll.getVisibility());
		// Position 0 is the alarm tone library.
		tap(p, 0);
		assertEquals("Alarm Tones", title(p));
		// 29 rows: the back row at 0, then the tones.
		assertEquals(29, p.musiclist.getCount());
		assertEquals("Back to All Catagories", text(p, 0));
		assertEquals("Melodic Ring 2", text(p, 3));
		assertEquals(View.VISIBLE, p.btnChooseAll.getVisibility());

		// The first tap starts a preview and shows the stop icon; the second releases the player,
		// leaving it null, and restores the play icon.
		play(p, 3).performClick();
		idle();
		assertTrue(p.mediaPlayer.isPlaying());
		assertEquals((int) Settings.themeStop[0], StylesTest.res(play(p, 3)));
		play(p, 3).performClick();
		idle();
		assertNull(p.mediaPlayer);
		assertEquals((int) Settings.themePlay[0], StylesTest.res(play(p, 3)));

		// Starting a preview and then picking must stop the preview and close the picker.
		play(p, 2).performClick();
		tap(p, 4);
		assertNull(p.mediaPlayer);
		assertFalse(p.dialog.isShowing());
		// The stored file is the row position minus the back row: row 4 is stored as "3".
		assertEquals("3", scale(ScalesT.alarmFile));
		assertEquals("Air Horn", scale(ScalesT.alarmAudioName));
		assertEquals("Alarms", scale(ScalesT.alarmAudioType));
		assertEquals("Alarm Tones", scale(ScalesT.alarmAudioCatagory));
		View row = StylesTest.row(activity, 1);
		assertEquals("Air Horn", StylesTest.text(row, R.id.levelTextFile));
		assertEquals((int) Settings.pickerAlarm[0], StylesTest.res((ImageView) row.findViewById(R.id.imageViewAudioIcon)));
	}

	@Test
	public void ambientLibraryChooseAllPicksTheGroup() {
		// After this button, the page's row 1 writes the preAlarm fields and its picker lists the
		// ambient library at position 0.
		activity.findViewById(R.id.buttonTestAlarm).performClick();
		idle();
		AudioPicker p = open(1);
		assertEquals("Ambient Sounds Library", text(p, 0));
		tap(p, 0);
		assertEquals("Ambient Noise", title(p));
		assertEquals("Babbling Brook", text(p, 1));
		// Choose All stores the whole group, with an empty file and a last index of -1.
		p.btnChooseAll.performClick();
		idle();
		assertEquals("", scale(ScalesT.preAlarmFile));
		assertEquals("All Ambient Sounds", scale(ScalesT.preAlarmAudioName));
		assertEquals("Ambients", scale(ScalesT.preAlarmAudioType));
		assertEquals("Ambient Noise", scale(ScalesT.preAlarmAudioCatagory));
		assertEquals("-1", scale(ScalesT.preAlarmLastIndex));
		View row = StylesTest.row(activity, 1);
		assertEquals("All Ambient Sounds", StylesTest.text(row, R.id.levelTextFile));
		assertEquals((int) Settings.pickerAmbient[0], StylesTest.res((ImageView) row.findViewById(R.id.imageViewAudioIcon)));
	}

	@Test
	public void ringtonesComeFromTheInternalMediaLibrary() {
		AudioPicker p = open(1);
		// Position 2 lists ringtones from the internal media library, which has no Choose All
		// button.
		tap(p, 2);
		assertEquals("Ringtones", title(p));
		assertEquals("Bright Morning", text(p, 1));
		assertEquals(View.GONE, p.btnChooseAll.getVisibility());
		play(p, 1).performClick();
		assertTrue(p.mediaPlayer.isPlaying());
		tap(p, 1);
		// The stored file is the _data path, and the stored name is _display_name.
		assertEquals("/system/alarms/bright.ogg", scale(ScalesT.alarmFile));
		assertEquals("bright.ogg", scale(ScalesT.alarmAudioName));
		assertEquals("Ringtones", scale(ScalesT.alarmAudioType));
		assertEquals((int) Settings.pickerFiles[0], StylesTest.res((ImageView) StylesTest.row(activity, 1).findViewById(R.id.imageViewAudioIcon)));
	}

	@Test
	public void deviceSongsAndGroupsWithBackRowAndBackKey() {
		// Song categories from position 3 on query external storage, which needs this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AudioPicker p = open(1);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		tap(p, 3);
		assertEquals("All Songs", title(p));
		assertEquals("tune.mp3", text(p, 2));
		// The back row at position 0 returns to the categories.
		tap(p, 0);
		assertEquals("Pick A Catagory", title(p));

		tap(p, 4);
		assertEquals("The Band", text(p, 1));
		tap(p, 1);
		assertEquals("The Band", title(p));
		// The tapped artist's name is the query's only selection argument.
		assertArrayEquals(new String[] {"The Band"}, Media.lastArgs);
		assertEquals("Back to All Artists", text(p, 0));
		// The back key steps back one level: from songs to artists, then to the categories.
		p.dialog.dispatchKeyEvent(back);
		idle();
		assertEquals("Pick an Artist", title(p));
		p.dialog.dispatchKeyEvent(back);
		idle();

		tap(p, 5);
		tap(p, 1);
		assertEquals("First Album", title(p));
		assertArrayEquals(new String[] {"First Album"}, Media.lastArgs);
		tap(p, 0);
		assertEquals("Pick an Album", title(p));
		// Two back rows: from the album's songs to the albums, then to the categories.
		tap(p, 0);

		tap(p, 6);
		assertEquals("Jazz", text(p, 1));
		// The genre with id 7 is listed from the /genres/7/members path.
		tap(p, 1);
		assertEquals("jazz.mp3", text(p, 1));
		tap(p, 0);
		tap(p, 0);

		tap(p, 7);
		tap(p, 1);
		assertEquals("Morning", title(p));
		play(p, 1).performClick();
		assertTrue(p.mediaPlayer.isPlaying());
		// Picking a song stops its preview.
		tap(p, 1);
		assertNull(p.mediaPlayer);
		assertEquals("/sdcard/wake.mp3", scale(ScalesT.alarmFile));
		assertEquals("wake.mp3", scale(ScalesT.alarmAudioName));
		assertEquals("Playlists", scale(ScalesT.alarmAudioType));
		assertEquals("Morning", scale(ScalesT.alarmAudioCatagory));

		// back at the categories closes the picker and changes nothing
		p = open(1);
		p.dialog.dispatchKeyEvent(back);
		idle();
		assertFalse(p.dialog.isShowing());
		assertEquals("wake.mp3", scale(ScalesT.alarmAudioName));
	}

	@Test
	public void storagePermissionIsRequestedWhenNotGranted() {
		AudioPicker p = open(1);
		// Without the permission, the tap stays on the categories and asks for it with request
		// code 808.
		tap(p, 3);
		assertEquals("Pick A Catagory", title(p));
		assertEquals(808, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The result only shows a message asking the user to reopen the picker; after it, the same
		// picker opens the songs.
		activity.onRequestPermissionsResult(808, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Please re-open the audio picker to see the MP3 categories.", StylesTest.lastMessage());
		tap(p, 3);
		assertEquals("All Songs", title(p));
	}

	@Test
	public void alarmsOnThisStyleWithTheirOwnToneAreOfferedItsRemoval() {
		// Alarm 0 is put on style "2" (the style edited here) with its own tone, while alarm 1
		// keeps its default style number with its own tone.
		AlarmMaster.newAlarm(activity, settings);
		AlarmMaster.newAlarm(activity, settings);
		String scaleNum = Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()], custom = Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()];
		settings.alarmSettings[0].setPair(scaleNum, "2");
		settings.alarmSettings[0].setPair(custom, "On");
		settings.alarmSettings[1].setPair(custom, "On");

		AudioPicker p = open(1);
		tap(p, 1);
		tap(p, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(StylesTest.lastMessage().startsWith("One or more alarms are using a custom alarm tone."));
		// Accepting switches off the own tone only for alarm 0, which uses this style.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Off", settings.alarmSettings[0].getPairValue(custom));
		assertEquals("On", settings.alarmSettings[1].getPairValue(custom));
	}

	@Test
	public void sleepTapStoresTheGroupAndTheTappedIndex() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Built directly on a plain activity with ReturnType.sleep, so the pick goes to the
		// general settings' sleep fields.
		AudioPicker p = new AudioPicker(a, settings, 0, 0, null, AudioPicker.SortTypeT.main, AudioPicker.ReturnType.sleep);
		idle();
		// In this list, position 2 is the artists; then "The Band", then its second song.
		tap(p, 2);
		tap(p, 1);
		tap(p, 2);
		String[] g = Settings.general;
		// A sleep pick stores the group, with an empty file, and the tapped song's index: position
		// 2 minus the back row gives "1".
		assertEquals("", settings.generalSettings.getPairValue(g[Settings.GeneralT.sleepFile.ordinal()]));
		assertEquals("Artist: The Band", settings.generalSettings.getPairValue(g[Settings.GeneralT.sleepAudioName.ordinal()]));
		assertEquals("Artists", settings.generalSettings.getPairValue(g[Settings.GeneralT.sleepAudioType.ordinal()]));
		assertEquals("The Band", settings.generalSettings.getPairValue(g[Settings.GeneralT.sleepAudioCatagory.ordinal()]));
		assertEquals("1", settings.generalSettings.getPairValue(g[Settings.GeneralT.sleepLastIndex.ordinal()]));
		assertFalse(p.dialog.isShowing());
	}
}
