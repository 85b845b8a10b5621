/*
 * Plays alarm, pre-alarm and sleep audio and shuts it off again. The start methods set the shared
 * currState, readSettings loads that mode's source, volume, fade, duration and vibration from
 * Settings, getAudioFile picks a track and saves its index, and initMediaPlayer builds and
 * prepares the player. Playback begins in onPrepared, which also applies volume and fade.
 * onCompletion then either stops or moves to the next song. Timer tasks post their work to
 * handler, so player and vibrator calls run on the handler's thread. readSettings must run before
 * getAudioFile, because getAudioFile reads the fields that readSettings fills.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MediaPlayer's error, prepared and completion listeners itself, so every player
 * created here reports back to onError, onPrepared and onCompletion in this class.
 */
public class AlarmServiceNot implements  OnErrorListener, 
										OnPreparedListener, OnCompletionListener {
	
	static public int debugCPUMinutesOff = 0;
	static public int debugCPUMinutesOn = 0;
	
	/**
	 * Static, so it is shared by all instances; the start methods check it first to refuse
	 * re-entry, and stop and onError set it back to stopped.
	 */
	static GetAudioMode currState = GetAudioMode.stopped;	
	/**
	 * Milliseconds taken off the sample length when onPrepared schedules the two-player switch, so
	 * the next copy starts slightly before the current one ends.
	 */
	static final long SWITCH_TIME_ADJUSTMENT = 30;
	
	/**
	 * Set by the first constructor call; later instances skip the setup block.
	 */
	static boolean hasBeenStarted = false;
	static boolean volumeButtonPressed = false;
	/**
	 * Taken from IntroActivity.settings by the first instance; every playback choice is read from
	 * it and every last index is written back to it.
	 */
	static public Settings settings;
	/**
	 * Static, so the callbacks of the most recent sleepStart stay reachable from any instance.
	 */
	static public SleepCalls sleepCalls;
	static public AlarmFinishedCalls alarmFinishedCalls;
	
	static PendingIntent amSender;
	static AlarmManager am;
	
	/**
	 * Created only in debug builds; FLAG_CANCEL_CURRENT replaces any earlier broadcast that used
	 * request code 2.
	 */
	static PendingIntent debugCPUSender;
	static AlarmManager debugAm;
	
    /**
     * mediaPlayer is the main player, and mediaPlayer2 is prepared beside it only when isBugMode
     * is on; stopAlarmSound releases both and sets them to null.
     */
    MediaPlayer mediaPlayer, mediaPlayer2;
    AssetFileDescriptor afd, afd2;
	
	/**
	 * Zero-based index into settings.scaleSettings. It comes either from the alarm's stored
	 * 1-based scale number minus one, or from a test number minus ALARM_NUM_TEST.
	 */
	int scaleNum;
    /**
     * mp1Started and mp2Started record which player the switch timer started last. isFirstLoop
     * lets onPrepared start playback only once, even though both players report prepared.
     */
    boolean isBugMode = false, mp1Started = false, mp2Started = false, isFirstLoop = false;
    /**
     * Length of the built-in sample from AudioPicker; the switch timer uses it as milliseconds.
     */
    long sampleDuration = 0;

	/**
	 * Set while another app holds focus for a short time outside an alarm; setVolume then plays at
	 * a low fixed level.
	 */
	boolean isDucked = false;
	/**
	 * Static switch read by initMediaPlayer; looping built-in samples use two alternating players
	 * only while it is true.
	 */
	static boolean isBugPresent = false;
	/**
	 * Level chosen in settings, as a 0..1 player gain, multiplied by loweredAlarmVolume and the
	 * fade factor in every setVolume call. Example: medium (.32) with lowerVolume(true) gives .32
	 * * .15 = .048.
	 */
	float refinedAlarmVolume = 1;
	/**
	 * Temporary cut applied on top of refinedAlarmVolume by lowerVolume and continuePreAlarm; 1
	 * means no cut, and the start methods reset it to 1.
	 */
	float loweredAlarmVolume = 1;
	AudioManager audioManager;
	
	Context context;
	Cursor musiccursor;
	
	Timer fadeTimer, offTimer, alarmStartTimer, vibratorOffTimer, mpSwitchTimer;
	TimerTask fadeTimerTask, offTimerTask, mpSwitchTimerTask, alarmStartTimerTask, vibratorOffTimerTask;
	
	Runnable fadeRunnable, offRunnable, vibratorRunnable, alarmStartRunnable, backupAlarmRunnable, mpSwitchRunnable;
	Handler handler;
	Vibrator vibrator;

	/**
	 * Sentinel meaning "leave the stream level alone" in alarmVolume and "no level saved" in
	 * systemAlarmVolume.
	 */
	static final int VOLUME_SYSTEM = -1;
	/**
	 * Negative duration sentinels, so they can't be mistaken for a count of seconds. ONCE ends
	 * after one play in onCompletion and LOOPING plays until stopped; neither one arms the off
	 * timer.
	 */
	static final int ALERT_DURATION_ONCE = -2;
	static final int ALERT_DURATION_LOOPING = -1;
	/**
	 * fadeInSeconds value that makes setVolume jump straight to the full level.
	 */
	static final int NO_FADE_IN = -1;
	/**
	 * Alarm numbers at or above this are test runs: the scale is alarmNum minus 100 and no
	 * per-alarm settings are read. Example: 102 plays scale 2.
	 */
	static final int ALARM_NUM_TEST = 100;

	/**
	 * Position in the current track list or built-in sample list. A value of -1 makes getAudioFile
	 * pick a new one, and the index is clamped to 0 before it is saved back to settings.
	 */
	int alarmLastIndex = 0;
	/**
	 * Cleared by onCompletion so the next song of a list starts at full level; readSettings sets
	 * it back to true.
	 */
	boolean allowVolumeFadeIn = true;
	/**
	 * Alarm stream level saved before setVolume or playErrorTone raise the stream; releaseVolume
	 * writes it back.
	 */
	int systemAlarmVolume = VOLUME_SYSTEM;

	/**
	 * Wall-clock start of the current playback. Fade-in, the sleep fade-out, the off timer and the
	 * backup sound all count from it, so moving to the next song does not restart them.
	 */
	long alarmStartedTime = 0;
	/**
	 * Where the pre-alarm stood when startAlarm took over; continuePreAlarm uses these to resume
	 * the same track at the same spot. A value of -1 means nothing is saved.
	 */
	int preAlarmStoppedSeekPos = -1;
	int preAlarmStoppedIndex = -1;
	/**
	 * Tells onPrepared to seek once to preAlarmStoppedSeekPos before starting; it is cleared there
	 * and by every start method.
	 */
	boolean preAlarmContinueMode = false;
	/**
	 * Number of the alarm now ringing, or -1 when none is; startAlarm compares against it so a
	 * different alarm can take over a ringing one.
	 */
	int playingAlarmNum = -1;
	
	// alarmReadings
	String alarmFile = null;
	AudioPicker.SortTypeT alarmAudioType = null;
	String alarmAudioCatagory = null;
	/**
	 * Seconds from alarmStartedTime until the off timer stops playback, or one of the
	 * ALERT_DURATION sentinels.
	 */
	int alertDurationSec = ALERT_DURATION_LOOPING;

	/**
	 * True for ringtones, built-in alarms and ambients, which repeat one sound. False for song
	 * sources, which move through a list in onCompletion.
	 */
	boolean alertAutoLoop = false;
	/**
	 * True when the stored file is empty, so getAudioFile picks tracks from a list.
	 */
	boolean isSongList = false;
	/**
	 * 100 asks setVolume to raise the alarm stream to maximum; VOLUME_SYSTEM leaves the stream as
	 * the user set it.
	 */
	int alarmVolume = VOLUME_SYSTEM;
	/**
	 * Length of the fade-in ramp used by setVolume, in seconds, or NO_FADE_IN.
	 */
	int fadeInSeconds = NO_FADE_IN;
	
	// Alert stuff
	long[] vibratorPattern = null;
	
	/**
	 * Stores the context on every instance. Only the first instance in the process builds the
	 * audio manager, timers and handler, guarded by the static hasBeenStarted.
	 */
	public AlarmServiceNot(Context a_context) {

		context = a_context;

		// Only the first construction runs this block; any later instance keeps audioManager, the
		// timers and handler unset.
		if (!hasBeenStarted) {
			settings = IntroActivity.settings;
			
			Settings.doutsub("alarm service initiated");
			hasBeenStarted = true;
			currState = GetAudioMode.stopped;
			
			audioManager = (AudioManager) a_context.getSystemService(Context.AUDIO_SERVICE);
			fadeTimer = new Timer();
			offTimer = new Timer();
			alarmStartTimer = new Timer();
			// A Handler made with no arguments is tied to the looper of the calling thread; timer
			// tasks below post to it so the players are used on that thread.
			handler = new Handler();
			
			// ////////////Debug checks////////////
			if (Settings.build == Settings.BuildT.freeDebug || Settings.build == Settings.BuildT.plusDebug) {
				
				int flags = PendingIntent.FLAG_CANCEL_CURRENT;

				Intent intent = new Intent(context, DebugCPUTimeReceiver.class);
				// From Android 12 (S) on, every PendingIntent must state its mutability, so
				// FLAG_IMMUTABLE is added there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

					flags |= PendingIntent.FLAG_IMMUTABLE; //specifying mutability
					debugCPUSender = PendingIntent.getBroadcast(context, 2, intent, flags);

				} else
				debugCPUSender = PendingIntent.getBroadcast(context, 2, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				debugAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				// RTC counts wall-clock time since the epoch, so a first trigger at 60000 is
				// already past: the broadcast fires at once and then every minute.
				debugAm.setRepeating(AlarmManager.RTC, 60000, 60000, debugCPUSender);
			}
			// ////////////Debug checks////////////
		}
	}
	
	/**
	 * Draws a random index in 0..arraySize-1. It redraws when the index equals excludeIndex or, in
	 * free builds, when the built-in alarm or ambient at that index is paid-only. Once a redraw
	 * happens, findIndex stays false, so the loop runs all five passes and checks the current
	 * index each time. The result is the index left after the last pass; with arraySize 0 the draw
	 * is 0.
	 */
	private int getRandomIndex(int excludeIndex, int arraySize) {
		
		int randomIndex = 0;
		int count = 0;
		boolean findIndex = true;
		
		randomIndex = (int) (Math.random() * arraySize);

		do {
			if (randomIndex == excludeIndex) {
				randomIndex = (int) (Math.random() * arraySize);
				System.out.println("same as last!");
				findIndex = false;
			}
			
			// Only free builds skip paid-only entries; other builds accept any index.
			switch(Settings.build){
			
			case free:
			case freeDebug:
				
				switch (alarmAudioType) {

				case alarms:
	
					if(AudioPicker.alarmPaidOnly[randomIndex]){
						randomIndex = (int) (Math.random() * arraySize);
						System.out.println("paid alarm only!");
						findIndex = false;
					}
					break;
				
				case ambients:
					
					if(AudioPicker.ambientPaidOnly[randomIndex]){
						randomIndex = (int) (Math.random() * arraySize);
						System.out.println("paid ambient only!");
						findIndex = false;
					}
					break;
				}
			}
			
			count++;
		}while(!findIndex && count < 5);

		if(randomIndex < 0) randomIndex = 0;
		return randomIndex;
	}
	
	/**
	 * Returns currIndex+1, wrapping to 0 at arraySize; in free builds it also steps past paid-only
	 * built-in entries, wrapping again. Example: currIndex 4 of 5 gives 0, and currIndex -1 gives
	 * 0. After the first step past an entry, the loop keeps running to its cap of five passes and
	 * checks each new index.
	 */
	private int getNextIndex(int currIndex, int arraySize){
		
		int nextIndex = 0;
		int count = 0;
		boolean findIndex = true;
		
		nextIndex = currIndex+1;
		if(nextIndex >= arraySize)
			nextIndex = 0;
		
		do{
			
			switch(Settings.build){
			
			case free:
			case freeDebug:
				
				switch (alarmAudioType) {
	
				case alarms:

					if(AudioPicker.alarmPaidOnly[nextIndex]){
						nextIndex++;
						if(nextIndex >= arraySize)
							nextIndex = 0;
						System.out.println("paid alarm only!");
						findIndex = false;
					}
					break;
				
				case ambients:
					
					if(AudioPicker.ambientPaidOnly[nextIndex]){
						nextIndex++;
						if(nextIndex >= arraySize)
							nextIndex = 0;
						System.out.println("paid ambient only!");
						findIndex = false;
					}
					break;
				}		
			}
			
			count++;
		}while(!findIndex && count < 5);

		if(nextIndex < 0) nextIndex = 0;
		
		return nextIndex;
	}

	/**
	 * Finds the track to play in the current mode, saves its index to the matching settings slot,
	 * hands it to initMediaPlayer, and returns its title or path. getNext moves to the next entry,
	 * or to a random one when doRandom is set. Otherwise alarmLastIndex is reused, unless it is
	 * -1. The fields set by readSettings must be current.
	 */
	private String getAudioFile(GetAudioMode state, boolean getNext, boolean doRandom, Activity a) {

		String fileNameAndPath = alarmFile;
		String idColumn = null, nameColumn = null;
		String categoryColumn = null;
		Uri uri = null;
		int arraySize = 0;

		// An empty stored file means a list source, so the index is chosen here; any other value
		// is used as it stands.
		if ("".equals(fileNameAndPath)) {
			String[] projection;
			String selection;
			Cursor cursor;
			int column_index;
			String id = null;

			// The cursor of the previous pick is closed before a new one is opened.
			if (musiccursor != null) musiccursor.close();

			if (alarmAudioType == AudioPicker.SortTypeT.genres) {
				uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
				idColumn = MediaStore.Audio.Genres._ID;
				nameColumn = MediaStore.Audio.Genres.NAME;
			} else if (alarmAudioType == AudioPicker.SortTypeT.playlists) {
				uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				idColumn = MediaStore.Audio.Playlists._ID;
				nameColumn = MediaStore.Audio.Playlists.NAME;
			}

			// Genres and playlists take two steps: first the id of the named genre or playlist,
			// then the members of that entry.
			switch (alarmAudioType) {

			case genres:
			case playlists:
				// If genres or playlists were selected get sub list based on selected genre or playlist
				projection = new String[] { idColumn, nameColumn };
				// The category name is passed as a bound argument rather than written into the SQL
				// text.
				selection = "(" + nameColumn + " == ?)";

				cursor = musiccursor = context.getContentResolver().query(uri, projection, selection,
						new String[] { alarmAudioCatagory }, nameColumn);

				try {
					// If the query returns no rows or fails, id stays null and the member lookup
					// below produces no file.
					column_index = cursor.getColumnIndexOrThrow(idColumn);
					musiccursor.moveToPosition(0);
					id = musiccursor.getString(column_index);
				} catch (Exception e) {
					id = null;
				}
				if (cursor != null) cursor.close();
				break;
			}

			switch (alarmAudioType) {

			// Get the sub list id if genres or playlists were selected
			case genres:
				if (id != null) {
					// The member URI replaces the genre table URI, so the third switch queries
					// only the tracks of that genre.
					uri = MediaStore.Audio.Genres.Members
							.getContentUri("external", Long.parseLong(id));
				}
				categoryColumn = null;
				break;
	
			case playlists:
				if (id != null) {
					uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
				}
				categoryColumn = null;
				break;
				
			// Artists and albums filter the full media table on this column being equal to
			// alarmAudioCatagory.
			case artists:
				categoryColumn = MediaStore.Audio.Media.ARTIST;
				break;
			case albums:
				categoryColumn = MediaStore.Audio.Media.ALBUM;
				break;
			}

			// File/song list selection
			switch (alarmAudioType) {

			case artists:
			case albums:
			case all_songs:
			case main:

				// DATA holds the file path later given to MediaPlayer.setDataSource.
				projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA };
				try {
					if (alarmAudioType == AudioPicker.SortTypeT.all_songs
							|| alarmAudioType == AudioPicker.SortTypeT.main) {

						// Only rows with a non-empty display name are kept, sorted by display
						// name, which is the order the saved index refers to.
						selection = "(("
								+ MediaStore.Audio.Media.DISPLAY_NAME
								+ " NOTNULL) AND ("
								+ MediaStore.Audio.Media.DISPLAY_NAME
								+ " != '' ))";

						musiccursor = context.getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
								MediaStore.Audio.Media.DISPLAY_NAME);
					} else {
						selection = "(("
								+ MediaStore.Audio.Media.DISPLAY_NAME
								+ " NOTNULL) AND ("
								+ MediaStore.Audio.Media.DISPLAY_NAME
								+ " != '' ) AND (" + categoryColumn + "=?))";

						musiccursor = context.getContentResolver().query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
								new String[] { alarmAudioCatagory }, MediaStore.Audio.Media.DISPLAY_NAME);
					}
					if (doRandom) Settings.doutsub("randomized playback");
					column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					// getNext advances; otherwise the saved index is reused, except that -1 forces
					// a new pick.
					if (getNext || alarmLastIndex == -1) {
						if (doRandom) {
							alarmLastIndex = getRandomIndex(alarmLastIndex, musiccursor.getCount());
						} else {
							alarmLastIndex = getNextIndex(alarmLastIndex, musiccursor.getCount());
						}
					}
					// An index past the last row, such as one saved against a longer list, moves
					// to the first row. Any exception, such as a query that yields no cursor,
					// leaves a null path.
					musiccursor.moveToPosition(alarmLastIndex);
					if (musiccursor.isAfterLast()) {
						musiccursor.moveToPosition(0);
						alarmLastIndex = 0;
					}
					fileNameAndPath = musiccursor.getString(column_index);
				} catch (Exception e) {
					fileNameAndPath = null;
				}
				break;

			case ringtones:
				// Ringtones come from the internal media table and include files flagged as
				// ringtone or as alarm.
				projection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
											MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
				try {
					selection = "(("
							+ MediaStore.Audio.Media.DISPLAY_NAME
							+ " NOTNULL) AND ("
							+ MediaStore.Audio.Media.DISPLAY_NAME
							+ " != '' ) AND ((" + MediaStore.Audio.Media.IS_RINGTONE + ") OR ("
							+ MediaStore.Audio.Media.IS_ALARM + ")))";

					musiccursor = context.getContentResolver().query(
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection, selection, null,
							MediaStore.Audio.Media.DISPLAY_NAME);
					if (doRandom) Settings.doutsub("randomized playback");

					column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					if (getNext || alarmLastIndex == -1) {
						if (doRandom) {
							alarmLastIndex = getRandomIndex(alarmLastIndex, musiccursor.getCount());
						} else {
							alarmLastIndex = getNextIndex(alarmLastIndex, musiccursor.getCount());
						}
					}
					musiccursor.moveToPosition(alarmLastIndex);
					if (musiccursor.isAfterLast()) {
						musiccursor.moveToPosition(0);
						alarmLastIndex = 0;
					}
					fileNameAndPath = musiccursor.getString(column_index);
				} catch (Exception e) {
					fileNameAndPath = null;
				}

				break;

			case genres:
			case playlists:
				projection = new String[] { MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.DATA };
				selection = "((" + MediaStore.Audio.Media.DISPLAY_NAME
						+ " NOTNULL) AND ("
						+ MediaStore.Audio.Media.DISPLAY_NAME + " != '' ))";

				// Without a genre or playlist id there is nothing to query, so the path is null.
				if (id != null) {
					try {
						musiccursor = context.getContentResolver().query(uri, projection, selection, null,
								MediaStore.Audio.Media.DISPLAY_NAME);
						column_index = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
						if (getNext || alarmLastIndex == -1) {
							if (doRandom) {
								alarmLastIndex = getRandomIndex(alarmLastIndex, musiccursor
										.getCount());
							} else {
								alarmLastIndex = getNextIndex(alarmLastIndex, musiccursor
										.getCount());
							}
						}
						musiccursor.moveToPosition(alarmLastIndex);
						if (musiccursor.isAfterLast()) {
							musiccursor.moveToPosition(0);
							alarmLastIndex = 0;
						}
						fileNameAndPath = musiccursor.getString(column_index);
					} catch (Exception e) {
						fileNameAndPath = null;
					}
				} else {
					fileNameAndPath = null;
				}
				break;

			// For built-in samples the path becomes the index as text; it is parsed again below to
			// look up the resource, the length and the title.
			case alarms:
				arraySize = AudioPicker.alarmFiles.length;

				if (getNext || alarmLastIndex == -1) {
					if (doRandom) {
						alarmLastIndex = getRandomIndex(alarmLastIndex, arraySize);
					} else {
						alarmLastIndex = getNextIndex(alarmLastIndex, arraySize);
					}
				}
				// Guards against a saved index that is larger than the current sample count.
				if (alarmLastIndex >= arraySize)
					alarmLastIndex = 0;
				fileNameAndPath = String.valueOf(alarmLastIndex);
				break;

			case ambients:
				arraySize = AudioPicker.ambientFiles.length;

				if (getNext || alarmLastIndex == -1) {
					if (doRandom) {
						alarmLastIndex = getRandomIndex(alarmLastIndex, arraySize);
					} else {
						alarmLastIndex = getNextIndex(alarmLastIndex, arraySize);
					}
				}
				if (alarmLastIndex >= arraySize)
					alarmLastIndex = 0;
				fileNameAndPath = String.valueOf(alarmLastIndex);
				break;

			default:
				fileNameAndPath = null;
				break;
			}

		}

		// A -1 still standing here (a stored file, so no pick was made) is saved as 0.
		if (alarmLastIndex < 0)
			alarmLastIndex = 0;
		Settings.doutsub("alarmlastindex changed to " + alarmLastIndex);
		// The index is written back to the slot readSettings read it from, so the next run
		// continues from here.
		switch (state) {
		case alarm:
			// An alarm's own custom audio keeps its own index, as readSettings reads it.
			if (playingAlarmNum < ALARM_NUM_TEST && settings.alarmSettings[playingAlarmNum].getPairIndex(Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()]) == Settings.OnOffT.on.ordinal())
				settings.alarmSettings[playingAlarmNum].setPair(Settings.alarms[Settings.AlarmsT.customLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			else
				settings.scaleSettings[scaleNum].setPair(Settings.scales[Settings.ScalesT.alarmLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break;

		case preAlarm:
			settings.scaleSettings[scaleNum].setPair(Settings.scales[Settings.ScalesT.preAlarmLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break;

		case sleep:
			settings.generalSettings.setPair(Settings.general[Settings.GeneralT.sleepLastIndex.ordinal()], String.valueOf(alarmLastIndex));
			break;
		}

		Settings.doutsub("calling initMediaPlayer for " + alarmAudioType.name());
		// For built-in samples the value returned changes from the index to the sample title. A
		// stored non-empty file with these types is parsed as an index in the same way.
		switch (alarmAudioType) {
		case alarms:
			initMediaPlayer(true, false, null, AudioPicker.alarmFiles[Integer.valueOf(fileNameAndPath)], a);
			sampleDuration = AudioPicker.alarmLengths[Integer.valueOf(fileNameAndPath)];
			fileNameAndPath = AudioPicker.alarmTitles[Integer.valueOf(fileNameAndPath)];
			break;
			
		case ambients:
			initMediaPlayer(true, false, null, AudioPicker.ambientFiles[Integer.valueOf(fileNameAndPath)], a);
			sampleDuration = AudioPicker.ambientLengths[Integer.valueOf(fileNameAndPath)];
			fileNameAndPath = AudioPicker.ambientTitles[Integer.valueOf(fileNameAndPath)];
			break;
			
		case ringtones:
			initMediaPlayer(false, true, fileNameAndPath, 0, a);	
			break;
				
		default:
			// Song sources pass the path; a path that can't be opened ends in initMediaPlayer's
			// catch, which plays the backup tone.
			initMediaPlayer(false, false, fileNameAndPath, 0, a);	
		}
		
		// In sleep mode the caller is given the stored sleep audio name.
		if (currState == GetAudioMode.sleep) {
			sleepCalls.setFileName(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepAudioName.ordinal()]));
		}
		return fileNameAndPath;
	}

	/**
	 * Copies the current mode's stored choices into the playback fields: source, category, last
	 * index, duration, auto-loop, volume, fade and, for alarms only, vibration. An alarm uses its
	 * own custom audio when that switch is on, while test numbers always use the scale. currState,
	 * playingAlarmNum and scaleNum must be set first; in the stopped state only allowVolumeFadeIn
	 * changes.
	 */
	private void readSettings() {
		
		allowVolumeFadeIn = true;
		switch (currState) {
		case alarm:
			
			boolean audioOn = false;
			
			if(playingAlarmNum<ALARM_NUM_TEST){
				audioOn = settings.alarmSettings[playingAlarmNum].getPairIndex(Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()]) == Settings.OnOffT.on.ordinal();
			}
			
			if(audioOn){
				alarmFile = settings.alarmSettings[playingAlarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.customFile.ordinal()]);
				alarmAudioType = AudioPicker.SortTypeT.values()[settings.alarmSettings[playingAlarmNum].getPairIndex(Settings.alarms[Settings.AlarmsT.customAudioType.ordinal()])];
				alarmAudioCatagory = settings.alarmSettings[playingAlarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.customAudioCatagory.ordinal()]);
				alarmLastIndex = Integer.valueOf(settings.alarmSettings[playingAlarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.customLastIndex.ordinal()]));
			}
			else{
				alarmFile = settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.alarmFile.ordinal()]);
				alarmAudioType = AudioPicker.SortTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()])];
				alarmAudioCatagory = settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.alarmAudioCatagory.ordinal()]);
				alarmLastIndex = Integer.valueOf(settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.alarmLastIndex.ordinal()]));
			}
			if ("".equals(alarmFile))isSongList = true;
			else isSongList = false;

			// Durations are converted to seconds, so min30 gives 1800; any other choice plays
			// once.
			Settings.AlertDurationT alertDuration = Settings.AlertDurationT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmDuration.ordinal()])];
			switch (alertDuration) {
			case min10:
				alertDurationSec = 60 * 10;
				break;
			case min30:
				alertDurationSec = 60 * 30;
				break;
			case hr2:
				alertDurationSec = 60 * 60 * 2;
				break;
			default:
				alertDurationSec = ALERT_DURATION_ONCE;
			}
			// Repeating sources never play just once: a one-shot choice becomes looping, so the
			// sound keeps going until it is dismissed.
			if ((alarmAudioType == AudioPicker.SortTypeT.ringtones) || (alarmAudioType == AudioPicker.SortTypeT.alarms) || (alarmAudioType == AudioPicker.SortTypeT.ambients)) {
				alertAutoLoop = true;
				if (alertDurationSec == ALERT_DURATION_ONCE) {
					alertDurationSec = ALERT_DURATION_LOOPING;
				}
			} else {
				alertAutoLoop = false;
			}

			// alarmVolume 100 asks setVolume to raise the stream, and the quieter levels come from
			// the player gain alone. silent sets the gain to 0, which startAlarm treats as an
			// alarm with no audio.
			Settings.AlertVolumeT alertVolume = Settings.AlertVolumeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()])];
			switch (alertVolume) {
			case full:
				alarmVolume = 100;
				refinedAlarmVolume = 1;
				break;
			case medium:
				alarmVolume = 100;
				refinedAlarmVolume = .32f;
				break;
			case low:
				alarmVolume = 100;
				refinedAlarmVolume = .12f;
				break;
			case veryLow:
				alarmVolume = 100;
				refinedAlarmVolume = .04f;
				break;
			case system:
				alarmVolume = VOLUME_SYSTEM;
				refinedAlarmVolume = 1;
				break;
			case silent:
				alarmVolume = 100;
				refinedAlarmVolume = 0;
				break;
			}

			Settings.AlertFadeInT alertFade = Settings.AlertFadeInT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmFade.ordinal()])];
			switch (alertFade) {
			case sec5:
				fadeInSeconds = 5;
				break;
			case sec30:
				fadeInSeconds = 30;
				break;
			case min1:
				fadeInSeconds = 60;
				break;
			case instant:
				fadeInSeconds = NO_FADE_IN;
				break;
			}

			
			// Patterns follow Vibrator.vibrate: a wait, then on and off times in milliseconds,
			// repeated from index 0 by startAlarm. Example: shortPulse waits 150 ms, then vibrates
			// for 300 ms, over and over.
			Settings.AlertVibrateTypeT alertVibrate = Settings.AlertVibrateTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmVibePulse.ordinal()])];
			switch (alertVibrate) {
			case vibrateOff:
				vibratorPattern = null;
				break;
			case shortPulse:
				vibratorPattern = new long[] { 150, 300 };
				break;
			case longPulse:
				vibratorPattern = new long[] { 1000, 1000 };
				break;
			case varied:
				vibratorPattern = new long[] { 500, 1000, 500, 300 };
				break;
			case full:
				vibratorPattern = new long[] { 100, 1400 };
				break;
			}

			break;

		case preAlarm:
			alarmFile = settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.preAlarmFile.ordinal()]);
			alarmAudioType = AudioPicker.SortTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.preAlarmAudioType.ordinal()])];
			alarmAudioCatagory = settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.preAlarmAudioCatagory.ordinal()]);
			alarmLastIndex = Integer.valueOf(settings.scaleSettings[scaleNum].getPairValue(Settings.scales[Settings.ScalesT.preAlarmLastIndex.ordinal()]));
			if ("".equals(alarmFile))isSongList = true;
			else isSongList = false;

			// A pre-alarm song list keeps going song after song, while a single stored song plays
			// once.
			if ((alarmAudioType == AudioPicker.SortTypeT.ringtones) || (alarmAudioType == AudioPicker.SortTypeT.alarms) || (alarmAudioType == AudioPicker.SortTypeT.ambients)) {
				alertAutoLoop = true;
				alertDurationSec = ALERT_DURATION_LOOPING;
			} else {
				alertAutoLoop = false;
				if (isSongList)
					alertDurationSec = ALERT_DURATION_LOOPING;
				else
					alertDurationSec = ALERT_DURATION_ONCE;
			}

			// Pre-alarm gains are lower than the alarm's; for example full is .6 here against 1
			// for an alarm.
			Settings.PreAlarmVolumeT preAlarmVolume = Settings.PreAlarmVolumeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()])];
			switch (preAlarmVolume) {
			case full:
				alarmVolume = 100;
				refinedAlarmVolume = .6f;
				break;
			case low:
				alarmVolume = 100;
				refinedAlarmVolume = .05f;
				break;
			case medium:
				alarmVolume = 100;
				refinedAlarmVolume = .18f;
				break;
			case veryLow:
				alarmVolume = 100;
				refinedAlarmVolume = .02f;
				break;
			case system:
				alarmVolume = VOLUME_SYSTEM;
				refinedAlarmVolume = .6f;
				break;
			}

			Settings.PreAlarmFadeInT preAlarmFade = Settings.PreAlarmFadeInT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.preAlarmFade.ordinal()])];
			switch (preAlarmFade) {
			case sec30:
				fadeInSeconds = 30;
				break;
			case min1:
				fadeInSeconds = 60;
				break;
			case min5:
				fadeInSeconds = 60 * 5;
				break;
			case instant:
				fadeInSeconds = NO_FADE_IN;
				break;
			}
			break;

		case sleep:
			alarmFile = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepFile.ordinal()]);
			alarmAudioType = AudioPicker.SortTypeT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.sleepAudioType.ordinal()])];
			alarmAudioCatagory = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepAudioCatagory.ordinal()]);
			alarmLastIndex = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepLastIndex.ordinal()]));
			if ("".equals(alarmFile))isSongList = true;
			else isSongList = false;

			// The sleep duration is stored in minutes, so 30 gives 1800 s. Its stop is scheduled
			// by sleepSetTimeEnd, not by initMediaPlayer.
			alertDurationSec = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepTime.ordinal()])) * 60;
			if ((alarmAudioType == AudioPicker.SortTypeT.ringtones) || (alarmAudioType == AudioPicker.SortTypeT.alarms) || (alarmAudioType == AudioPicker.SortTypeT.ambients)) {
				alertAutoLoop = true;
			} else {
				alertAutoLoop = false;
			}
			// Sleep never raises the stream and never fades in.
			alarmVolume = VOLUME_SYSTEM;
			fadeInSeconds = NO_FADE_IN;
			break;
		}
	}

	/**
	 * Stops sound, vibration and pending timer tasks and returns to the stopped state. With
	 * cancelBackOn, the delayed alarm start from startNextAlarmTimer is dropped too; without it,
	 * that start can still fire.
	 */
	public void stop(String method, boolean cancelBackOn) {
		Settings.doutsub("AlarmService: stop() called by " + method + ", cancelBackOn:" + cancelBackOn);
		stopAlarm("AlarmService.stop");
		currState = GetAudioMode.stopped;
		playingAlarmNum = -1;
		preAlarmContinueMode = false;

		if(cancelBackOn){
			Settings.doutsub("alarm backup timer canceled");
			if(alarmStartRunnable != null){
				handler.removeCallbacks(alarmStartRunnable);
			}
		}
	}

	/**
	 * Notified when an alarm ends by itself, either at the end of its duration or after a single
	 * play.
	 */
	interface AlarmFinishedCalls {
		void finished();
	}

	/**
	 * Starts sleep playback unless sleep or an alarm is already playing, then schedules the stop
	 * and fade-out for playTimeEnd (wall-clock ms). skipRandom keeps the saved index even when the
	 * randomize setting is on.
	 */
	public void sleepStart(long playTimeEnd, SleepCalls calls, boolean skipRandom, Activity a, Radio.RadioReturn rr) {

		Settings.doutsub("startSleep called", -1);
		preAlarmContinueMode = false;

		if((currState != GetAudioMode.sleep) && (currState != GetAudioMode.alarm)){
			currState = GetAudioMode.sleep;
			sleepCalls = calls;
			loweredAlarmVolume = 1;
			refinedAlarmVolume = 1;
			alarmStartedTime = System.currentTimeMillis();
			// readSettings must run after currState is set to sleep, because it branches on that
			// state.
			readSettings();

			if (settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()]).equals(Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()]) && !skipRandom) {
				getAudioFile(currState, true, true, a);
			} else {
				getAudioFile(currState, false, false, a);
			}

			sleepSetTimeEnd(playTimeEnd);
		}
	}

	/**
	 * Callbacks to the sleep screen: stop is called when sleep ends or another mode takes over,
	 * and setFileName receives the name of what plays.
	 */
	interface SleepCalls {
		void stop();
		void setFileName(String fileName);
	}
	
	// Initialize sleep timers
	public void sleepSetTimeEnd(long playTimeEnd){

		// Replaces any earlier off and fade tasks. playTimeEnd must not be earlier than now,
		// because Timer.schedule rejects a negative delay.
		Settings.doutsub("sleepSetTimeEnd called", -1);

		if (offTimerTask != null) {
			offTimerTask.cancel();
		}
		offTimerTask = new TimerTask() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.AS_OT);
				// Turn tune off
				if (offRunnable != null)handler.removeCallbacks(offRunnable);
				offRunnable = new Runnable() {
					@Override
					public void run() {
						TimerLog.add(TimerLog.AS_OR);
						Settings.doutsub("sleep stop being called by timer");
						// The check skips the stop if an alarm or pre-alarm has taken over since
						// the timer was set.
						if (currState == GetAudioMode.sleep) {
							stop("AlarmService.sleepSetTimeEnd", false);
							sleepCalls.stop();
						}
					}
				};
				handler.post(offRunnable);
			}
		};
		offTimer.schedule(offTimerTask, playTimeEnd - System.currentTimeMillis());
		Settings.doutsub("Should End at:", playTimeEnd);

		if (fadeTimerTask != null) {
			fadeTimerTask.cancel();
		}
		fadeTimerTask = new TimerTask() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.AS_FT);
				if (fadeRunnable != null)handler.removeCallbacks(fadeRunnable);
				fadeRunnable = new Runnable() {
					@Override
					public void run() {
						TimerLog.add(TimerLog.AS_FR);
						if (mediaPlayer != null) {
							long currTime = System.currentTimeMillis() - alarmStartedTime;

							long endTime = playTimeEnd - alarmStartedTime;
							// Fade out over the last quarter of the sleep time
							if (((currTime * 100)  / endTime) > 75) {
								// mult falls from 1 at 75% of the sleep time to 0 at 100%.
								// Example: a 40-minute sleep, 35 minutes in, gives 35/40 = .875
								// and mult = 1 - 4*.125 = .5.
								float mult = (currTime / (float) endTime) - .75f;
								mult = 1-(4*mult);
								if(mult < 0) mult = 0;
								if (mult>1) mult = 1;
								mediaPlayer.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult
										* refinedAlarmVolume * loweredAlarmVolume);
								if(isBugMode)
									mediaPlayer2.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult * refinedAlarmVolume * loweredAlarmVolume);
							}
						}
					}
				};
				handler.post(fadeRunnable);
			}
		};
		// Checked once a second; before the 75% mark the task changes nothing.
		fadeTimer.scheduleAtFixedRate(fadeTimerTask, 1000, 1000);

		
	}

	/**
	 * Moves to the next sleep song, at random when that setting is on, without changing the end
	 * time or the fade.
	 */
	public void sleepSkipSong(Activity a, Radio.RadioReturn rr) {

		Settings.doutsub("sleepSkipSong called", -1);
		preAlarmContinueMode = false;
		readSettings();
		
		if (settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()]).equals(Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()])) {
			getAudioFile(currState, true, true, a);
		} else {
			getAudioFile(currState, true, false, a);
		}
	}
	
	// Called to continue a PreAlarm that was interrupted
	public void continuePreAlarm(int alarmNum, Activity a, Radio.RadioReturn rr) {

		Settings.doutsub("continuePreAlarm called", -1);

		// Acts only when no pre-alarm is already playing; scaleNum comes from the alarm's stored
		// 1-based scale number.
		if (currState != GetAudioMode.preAlarm) {
			
			scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1;
			Settings.PreAlarmVolumeT preAlarmVolume = Settings.PreAlarmVolumeT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()])];

			switch(preAlarmVolume){
			
			case noPreAlarm:
			Settings.doutsub("CANCELED continue prealarm due to prealarm being off");
			stop("AlarmService.continuePreAlarm", false);
			break;
			
			default:

			// The cut is chosen from refinedAlarmVolume before readSettings replaces it, so it
			// reflects the alarm that was ringing. Above .4 the pre-alarm resumes at 40% of its
			// gain, otherwise at 60%.
			stopVibrator();
			
			if(refinedAlarmVolume>.4f){
				loweredAlarmVolume = 0.4f;
			}
			else{
				loweredAlarmVolume = 0.6f;
			}

			alarmStartedTime = System.currentTimeMillis();
			currState = GetAudioMode.preAlarm;
			Settings.doutsub("CONTINUING scale #" + scaleNum);
			Settings.doutsub("CONTINUING currState:" + currState.name());
			// readSettings overwrites alarmLastIndex and fadeInSeconds, so the saved track and the
			// 5-second fade are applied after it.
			readSettings();

			Settings.doutsub("preAlarmStoppedIndex=" + preAlarmStoppedIndex + ", preAlarmStoppedSeekPos=" + preAlarmStoppedSeekPos);
			if (preAlarmStoppedIndex != -1) {
				alarmLastIndex = preAlarmStoppedIndex;
			}
			fadeInSeconds = 5;
			
			// Seeking happens only for non-repeating sources; repeating ones restart from the
			// beginning.
			if ((preAlarmStoppedSeekPos != -1) && (!alertAutoLoop)) {
				preAlarmContinueMode = true;
				Settings.doutsub("seeking...");
			}
			// getNext is false, so the saved index is replayed rather than advanced.
			getAudioFile(currState, false, false, a);
			}
		}
	}
	
	/**
	 * Cuts the gain to a fraction of the chosen level and stops vibration, while false restores
	 * the full level. Louder settings get the deeper cut: 1 becomes .08, and .32 becomes .32 * .15
	 * = .048.
	 */
	public void lowerVolume(boolean lowerVol) {

		Settings.doutsub("lowerVolume called, set to" + lowerVol, -1);

		if (lowerVol) {
			if(refinedAlarmVolume>.4f){
				loweredAlarmVolume = 0.08f;
			}
			else{
				loweredAlarmVolume = 0.15f;
			}
		} else {
			loweredAlarmVolume = 1;
		}
		
		if (mediaPlayer != null) {
			setVolume(false, false);
		}
		
		stopVibrator();
	}
	
	// Called to start PreAlarm
	public void startPreAlarm(int alarmNum, long backupWakeTime, Activity a, Radio.RadioReturn rr) {
		// Starts the pre-alarm unless one is already playing: it clears any saved resume point and
		// stops sleep. A backupWakeTime above -1 also arms the real alarm to start that many ms
		// later. The first track is picked at random.
		preAlarmContinueMode = false;
		
		Settings.doutsub("startPreAlarm #" + alarmNum, -1);

		if (currState != GetAudioMode.preAlarm) {

			preAlarmStoppedSeekPos = -1;
			preAlarmStoppedIndex = -1;
			loweredAlarmVolume = 1;

			if (currState == GetAudioMode.sleep) {
				sleepCalls.stop();
			}
			alarmStartedTime = System.currentTimeMillis();
			// Example: alarmNum 103 is a test run that plays scale 3.
			if(alarmNum >= ALARM_NUM_TEST){
				scaleNum = alarmNum - ALARM_NUM_TEST;
			}else{
				scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1;
			}
			
			if(backupWakeTime > -1){
				startNextAlarmTimer(alarmNum, backupWakeTime, rr);
			}
			
			currState = GetAudioMode.preAlarm;
			Settings.doutsub("scale #" + scaleNum);
			Settings.doutsub("currState:" + currState.name());
			readSettings();

			getAudioFile(currState, true, true, a);
		}
	}
	
	/**
	 * Only arms the delayed alarm start; whatever is playing is left alone.
	 */
	public void startSnooze(int alarmNum, long backupWakeTime, Radio.RadioReturn rr) {
		preAlarmContinueMode = false;
		
		startNextAlarmTimer(alarmNum, backupWakeTime, rr);
	}
	
	/**
	 * Schedules startAlarm after backupWakeTime ms and replaces any pending start, so at most one
	 * is queued. The runnable passes a null Activity.
	 */
	private void startNextAlarmTimer(final int alarmNum, long backupWakeTime, final Radio.RadioReturn rr) {
		Settings.doutsub("set alarm backup timer to ", System.currentTimeMillis()+backupWakeTime);
		if(alarmStartRunnable != null){
			handler.removeCallbacks(alarmStartRunnable);
		}
		alarmStartRunnable = new Runnable() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.AS_NA2);
				Settings.doutsub("start alarm backup", -1);
				startAlarm(alarmNum, null, rr);
			}
		};
		if(handler != null){
			handler.postDelayed(alarmStartRunnable, backupWakeTime);
		}
	}
		
		
	/**
	 * Starts the alarm unless that same alarm already rings; a different alarm number may take
	 * over. If a pre-alarm was playing, its track index and position are saved so continuePreAlarm
	 * can resume it, and sleep is told to stop. An alarm with gain 0 plays nothing and reports
	 * started to rr at once.
	 */
	public void startAlarm(int alarmNum, Activity a, Radio.RadioReturn rr) {

		preAlarmContinueMode = false;
		
		if ((currState != GetAudioMode.alarm) || (alarmNum != playingAlarmNum)) {
			
			Settings.doutsub("startAlarm #" + alarmNum, -1);

			// Read here, before initMediaPlayer releases the pre-alarm player.
			if(currState == GetAudioMode.preAlarm){
				if(mediaPlayer != null){
					preAlarmStoppedSeekPos = mediaPlayer.getCurrentPosition();
				}
				preAlarmStoppedIndex = alarmLastIndex;
			}else{
				preAlarmStoppedSeekPos = -1;
				preAlarmStoppedIndex = -1;
			}
			
			loweredAlarmVolume = 1;

			if (currState == GetAudioMode.sleep) {
				sleepCalls.stop();
			}
			playingAlarmNum = alarmNum;
			
			alarmStartedTime = System.currentTimeMillis();
			if(playingAlarmNum >= ALARM_NUM_TEST){
				scaleNum = playingAlarmNum - ALARM_NUM_TEST;
			}else{
				scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1;
			}
			currState = GetAudioMode.alarm;
			Settings.doutsub("scale #" + scaleNum);
			Settings.doutsub("currState:" + currState.name());
			readSettings();

			if (refinedAlarmVolume != 0) {
				getAudioFile(currState, true, true, a);
			} else {
				Settings.doutsub("silent alarm");
				if(rr != null) rr.started();
			}

			// Vibration runs only outside calls. Repeat index 0 loops the whole pattern until
			// stopVibrator or the one-minute task cancels it.
			if (vibratorPattern != null && audioManager.getMode() == AudioManager.MODE_NORMAL) {
				if (vibrator == null)
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibratorOffTimerTask != null) {
					vibratorOffTimerTask.cancel();
				}
				if (vibratorOffTimer == null)
					vibratorOffTimer = new Timer();
				vibrator.vibrate(vibratorPattern, 0);

				vibratorOffTimerTask = new TimerTask() {
					@Override
					public void run() {
						TimerLog.add(TimerLog.AS_SV);
						stopVibrator();
					}
				};

				// The task runs on the Timer's thread; stopVibrator posts the cancel to the
				// handler.
				vibratorOffTimer.schedule(vibratorOffTimerTask, 1000 * 60);
			}
		}
	}

	/**
	 * Releases any current players, then builds and prepares a new one from a raw resource
	 * (isRawAsset with rawResIndex) or from a file path (fileName). It also arms the off timer for
	 * timed durations and, for alarms, the backup sound. A failure during setup shows a toast and
	 * plays the backup tone instead.
	 */
	public void initMediaPlayer(boolean isRawAsset, boolean isRingTone, String fileName, int rawResIndex, Activity a) {
		stopAlarmSound();

		// During a call the scale's on-call setting decides. quiet plays a looping on-call tone
		// (alarms only), full carries on below, and displayOnly plays nothing.
		if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
			Settings.doutsub("In a call!");
			Settings.AlertOnCallT alertOnCall = Settings.AlertOnCallT.values()[settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmOnCall.ordinal()])];
			switch (alertOnCall) {
			case quiet:
				Settings.doutsub("Playing quiet tone");
				if (currState == GetAudioMode.alarm) {
					try {
						if (mediaPlayer != null) {
							mediaPlayer.release();
						}
						mediaPlayer = new MediaPlayer();
						AssetFileDescriptor afd = context.getResources().openRawResourceFd(AudioPicker.alarmOnCall);
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setLooping(true);
						mediaPlayer.setOnErrorListener(this);
						mediaPlayer.setOnPreparedListener(this);
						mediaPlayer.prepare();
					} catch (Exception e) {
						Settings.doutsub("Failed to play onCall alert sound! " + e.getLocalizedMessage());
					}
					isBugMode = false;
				}
				return;
			case full:
				Settings.doutsub("Full alarm when on call (but no vibrator)");
				break;
			case displayOnly:
				Settings.doutsub("Display only - silent when on call");
				return;
			}
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer2 = new MediaPlayer();
			
			// Two players are used only for repeating built-in samples while isBugPresent is on.
			// Neither is set to loop; the switch timer in onPrepared starts them in turn.
			isBugMode = isBugPresent && alertAutoLoop && isRawAsset;

			if (isRawAsset) {

				if(isBugMode){
					// Each player gets its own descriptor, and both are closed once the data
					// sources are set.
					afd = context.getResources().openRawResourceFd(rawResIndex);
					afd2 = context.getResources().openRawResourceFd(rawResIndex);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mediaPlayer2.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(), afd2.getLength());
					afd.close();
					afd2.close();
				}
				else{
					AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResIndex);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				
				Settings.doutsub("AlarmService: playing resource " + rawResIndex);
            }
			else {
				
				mediaPlayer.setDataSource(fileName);
				Settings.doutsub("AlarmService: playing file " + fileName);
			}

			if(isBugMode){
				// Indicate to the MediaPlayer that it will stream to the speakers
				
				if ((currState == GetAudioMode.alarm) || (currState == GetAudioMode.preAlarm)) {
					// Alarm and pre-alarm use the alarm stream, and sleep uses the music stream.
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mediaPlayer2.setAudioStreamType(AudioManager.STREAM_ALARM);
				} else {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
	            mediaPlayer.prepare();
	            mediaPlayer2.prepare();
			}
			else{
	            
				if ((currState == GetAudioMode.alarm) || (currState == GetAudioMode.preAlarm)) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				} else {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				
				mediaPlayer.setLooping(alertAutoLoop);
	            mediaPlayer.prepare();
			}	
        } catch (Exception e) {
        	Settings.doutsub("ERROR PLAYING FILE: REVERTING TO DEFAULT!!! " + e.getLocalizedMessage());
    		Toast.makeText(context, "Error playing file.  Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
    		playErrorTone();
    		return;

        }


		// In two-player mode no completion listener is set, so onCompletion is never called for
		// these players and the sound runs until stopped.
		if(isBugMode){
            
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer2.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer2.setOnPreparedListener(this);

			mp1Started = false;
            mp2Started = false;
            isFirstLoop = true;
		}
		else{
			mediaPlayer.setOnCompletionListener(this);
	        mediaPlayer.setOnPreparedListener(this);
	        mediaPlayer.setOnErrorListener(this);
		}
		
		// Only timed alarm and pre-alarm durations arm this off timer; sleep sets its own in
		// sleepSetTimeEnd.
		if (currState != GetAudioMode.sleep && alertDurationSec != ALERT_DURATION_ONCE && alertDurationSec != ALERT_DURATION_LOOPING) {
			if (offTimerTask != null) {
				offTimerTask.cancel();
			}
			offTimerTask = new TimerTask() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.AS_OT2);
					// Turn tune off
					if (offRunnable != null)handler.removeCallbacks(offRunnable);
					offRunnable = new Runnable() {
						@Override
						public void run() {
							TimerLog.add(TimerLog.AS_OR2);
							// For an alarm, listeners are told it finished before stop runs. Both
							// branches pass cancelBackOn true, which drops any pending delayed
							// start.
							if (currState == GetAudioMode.alarm) {
								if(alarmFinishedCalls != null){
									alarmFinishedCalls.finished();
								}
								stop("AlarmService.initMediaPlayer:offRunnable", true);
							}
							else{
								stop("AlarmService.initMediaPlayer:offRunnable", true);
							}
						}
					};
					handler.post(offRunnable);
				}
			};
			
			// Counted from alarmStartedTime, so later songs do not extend the duration. Example: a
			// 600 s duration, with this call 120 s after the start, gives 600000 - 120000 = 480000
			// ms; a delay that has already passed becomes 0.
			long offTimeDelay = (alarmStartedTime - System.currentTimeMillis() + (alertDurationSec*1000));
			if(offTimeDelay < 0) offTimeDelay = 0;
			
			Settings.doutsub("To Stop at:", System.currentTimeMillis()+offTimeDelay);
			
			offTimer.schedule(offTimerTask, offTimeDelay);
		}

		// While the main alarm rings undismissed, the backup sound plays once the chosen wait has
		// passed, counted from alarmStartedTime as the off timer counts. stopAlarmSound drops it.
		if (currState == GetAudioMode.alarm) {
			backupAlarmRunnable = new Runnable() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.AS_BA);
					playErrorTone();
				}
			};
			// The wait is the number before the first space of the stored text, in minutes.
			// Example: 5 gives 300000 ms, minus the time already elapsed.
			int backupWaitMinutes = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()]).split(" ")[0]);
			handler.postDelayed(backupAlarmRunnable, alarmStartedTime - System.currentTimeMillis() + backupWaitMinutes * 60 * 1000);
		}
	}

	/**
	 * Applies the player gain for the current situation, in order of priority: .175 during a call,
	 * .125 while ducked (.05 on the second player), refinedAlarmVolume*loweredAlarmVolume without
	 * fade, or otherwise a linear fade-in. changeAlarmStreamVolume also requests focus for alarm
	 * and pre-alarm and may raise the alarm stream. mediaPlayer must be non-null.
	 */
	public void setVolume(boolean changeAlarmStreamVolume, boolean fadeIn) {

		if (changeAlarmStreamVolume) {
			
			// The stream level is captured only while none is saved, so a second call (the other
			// player's onPrepared, or the error tone's) keeps the user's level. releaseVolume
			// restores it and clears it.
			volumeButtonPressed = false;

			// Request audio focus for playback
			if ((currState == GetAudioMode.alarm) || (currState == GetAudioMode.preAlarm)) {
				audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN);
				if (alarmVolume != VOLUME_SYSTEM) {
					// Only below Android M is the alarm stream raised to maximum; from M on it
					// stays at the user's level.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
						final int streamType = AudioManager.STREAM_ALARM;
						final int maxVol = audioManager.getStreamMaxVolume(streamType);
						if (systemAlarmVolume == VOLUME_SYSTEM)
							systemAlarmVolume = audioManager.getStreamVolume(streamType);
						audioManager.setStreamVolume(streamType, maxVol, 0);
						Settings.doutsub("alarmstream volume: set to maxVol");
					}
				}
			}
			volumeButtonPressed = false;
		}
		
		Settings.doutsub("refinedAlarmVolume="+refinedAlarmVolume+", loweredAlarmVolume="+loweredAlarmVolume);

		if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
			mediaPlayer.setVolume(.175f, .175f);
			if(isBugMode){
				mediaPlayer2.setVolume(.175f, .175f);
			}
			Settings.doutsub("in call - volume set to fairly low");
		} else if(isDucked){
				mediaPlayer.setVolume(.125f, .125f);
				if(isBugMode){
					mediaPlayer2.setVolume(.05f, .05f);
				}
				Settings.doutsub("audiofocus lost - volume set to low");
		} else if (fadeInSeconds == NO_FADE_IN || !fadeIn) {
			
			mediaPlayer.setVolume(refinedAlarmVolume*loweredAlarmVolume, refinedAlarmVolume*loweredAlarmVolume);
			if(isBugMode){
				mediaPlayer2.setVolume(refinedAlarmVolume*loweredAlarmVolume, refinedAlarmVolume*loweredAlarmVolume);
			}
			Settings.doutsub("volume set to 1");
		} else {
			Settings.doutsub("volume set to 0, should fade up");
			
			// The fade factor is elapsed time over fade length, capped at 1. Example: a 30 s fade,
			// 12 s in, gives mult .4, so at medium (.32) the gain is .128.
			long currTime = System.currentTimeMillis() - alarmStartedTime;
			float mult = (currTime / (float)(1000 * fadeInSeconds));
			if (currTime > (1000 * fadeInSeconds)) {
				mult = 1;
			}
			mediaPlayer.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult
					* refinedAlarmVolume * loweredAlarmVolume);
			if(isBugMode){
				mediaPlayer2.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult
						* refinedAlarmVolume * loweredAlarmVolume);
			}
			if (fadeTimerTask != null) {
				fadeTimerTask.cancel();
			}
			fadeTimerTask = new TimerTask() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.AS_FT2);
					if (fadeRunnable != null)handler.removeCallbacks(fadeRunnable);
					fadeRunnable = new Runnable() {
						@Override
						public void run() {
							TimerLog.add(TimerLog.AS_FR2);
							if (mediaPlayer != null) {
								long currTime = System.currentTimeMillis() - alarmStartedTime;
								float mult = (currTime / (float)(1000 * fadeInSeconds));
								if (currTime > (1000 * fadeInSeconds)) {
									Settings.doutsub("volume has faded up to 1");
									fadeTimerTask.cancel();
									mult = 1;
								}
								mediaPlayer.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult
										* refinedAlarmVolume * loweredAlarmVolume);
								if(isBugMode){
									mediaPlayer2.setVolume(mult * refinedAlarmVolume * loweredAlarmVolume, mult
											* refinedAlarmVolume * loweredAlarmVolume);
								}
							}
						}
					};
					handler.post(fadeRunnable);
				}
			};
			// The ramp is recomputed every 100 ms, and the task cancels itself once the fade time
			// has passed.
			fadeTimer.scheduleAtFixedRate(fadeTimerTask, 100, 100);
		}

	}

	// Dont allow the user to change the volume while the alarm sounds
	public boolean volumeKeyPressed(int keyCode) {
		// Volume keys are consumed. During an alarm they do nothing; otherwise they move the alarm
		// stream one step, clamped to 0..max, and mute sets it to 0. Other keys return false so
		// the caller can handle them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MUTE) {
			volumeButtonPressed = true;
			if(currState == GetAudioMode.alarm){
				return true;
			}
			
			int currVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				currVol--;
				if (currVol < 0)
					currVol = 0;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				currVol++;
				int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				if (currVol > maxVol)
					currVol = maxVol;
			}

			if (keyCode == KeyEvent.KEYCODE_MUTE) {
				currVol = 0;
			}

			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currVol, 0);
			return true;
		}

		return false;
	}

	/**
	 * Restores the alarm stream level saved before it was raised and clears the saved value, so a
	 * second call does nothing.
	 */
	public void releaseVolume() {
		if (systemAlarmVolume != VOLUME_SYSTEM) {
			if(audioManager != null)
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, systemAlarmVolume, 0);
			systemAlarmVolume = VOLUME_SYSTEM;
		}
	}

	/**
	 * Cancels the fade, off and vibration-off tasks, then releases the sound and stops vibration.
	 * The Timers themselves stay usable for later schedules.
	 */
	private void stopAlarm(String method) {
		Settings.doutsub("AlarmService: stopAlarm() called by " + method, -1);

		if (fadeTimerTask != null) {
			fadeTimerTask.cancel();
		}
		if (offTimerTask != null) {
			offTimerTask.cancel();
		}
		if (vibratorOffTimerTask != null) {
			vibratorOffTimerTask.cancel();
		}

		stopAlarmSound();
		stopVibrator();
	}

	/**
	 * Any Radio held here is cancelled and dropped by stopAlarmSound.
	 */
	Radio radio;
	/**
	 * Stops and releases both players and ends everything tied to them. That covers the switch
	 * Timer (cancelled whole, as onPrepared makes a new one), the pending backup sound, the radio,
	 * audio focus and the raised stream level.
	 */
	private void stopAlarmSound() {
		Settings.doutsub("AlarmService: stopAlarmSound()");
		if (mpSwitchTimerTask != null) {
			mpSwitchTimerTask.cancel();
		}
		if (mpSwitchTimer != null) {
			mpSwitchTimer.cancel();
		}
		if (backupAlarmRunnable != null) {
			handler.removeCallbacks(backupAlarmRunnable);
		}
		if (radio != null) {
			radio.setCanceled(true);
			radio = null;
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(onAudioFocusChangeListener);
		}

		if (mediaPlayer != null) {
			Settings.doutsub("stopping media player ID#" + mediaPlayer.hashCode());
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if(mediaPlayer2 != null){
			if (mediaPlayer2.isPlaying()) {
				mediaPlayer2.stop();
			}
			mediaPlayer2.release();
			mediaPlayer2 = null;
		}
		
		releaseVolume();
	}

	/**
	 * Posts the cancel to the handler rather than calling it directly, because it is also reached
	 * from the vibration Timer's thread; any earlier pending cancel is replaced.
	 */
	void stopVibrator() {
		if (vibratorRunnable != null) {
			handler.removeCallbacks(vibratorRunnable);
		}
		vibratorRunnable = new Runnable() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.AS_SV2);
				if (vibrator != null) {
					vibrator.cancel();
				}
			}
		};

		if (handler == null)
			handler = new Handler();
		handler.post(vibratorRunnable);
	}

	/**
	 * Stops everything and returns true, which tells MediaPlayer the error was handled, so it does
	 * not go on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		currState = GetAudioMode.stopped;
		Toast.makeText(context, "Error playing file.  Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
		stopAlarm("AlarmService.onError");
		return true;
	}

	/**
	 * Runs for every prepared player, including the second player in two-player mode and the
	 * backup tone. Each call applies volume and may take focus, but only the main player's first
	 * preparation starts two-player playback.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {

        // A song list's next track skips the fade because onCompletion cleared allowVolumeFadeIn.
        setVolume(true, allowVolumeFadeIn);		
        
        if(isBugMode){
		
        	if(isFirstLoop && (mediaPlayer == player)){
				isFirstLoop = false;
            	Settings.doutsub("starting media player in BUG MODE ID#" + mediaPlayer.hashCode());
            	if(mediaPlayer != null){
            		try{
            			mediaPlayer.start();
                	}
            		catch (IllegalStateException ex) {}
            	}
            	
            	mp1Started = true;
                mp2Started = false;
                
                // Alternate between the two players to get a gapless loop
                mpSwitchTimer = new Timer();
                if (mpSwitchTimerTask != null) {
    				mpSwitchTimerTask.cancel();
    			}
                mpSwitchTimerTask = new TimerTask() {
    				@Override
    				public void run() {
    					TimerLog.add(TimerLog.AS_ST);
    					if (mp1Started) {
    		                
    						if (mediaPlayer2!= null){
    							try{
    								mediaPlayer2.start();
    							}
    							catch (IllegalStateException ex) {}
    						}
    	                    
    	                    mp1Started = false;
    	                    mp2Started = true;
    		            }
    					else if (mp2Started) {

    						if (mediaPlayer != null){
    							try{
    								mediaPlayer.start();
    							}
    							catch (IllegalStateException ex) {}
    						}
    	                    
    	                    mp1Started = true;
    	                    mp2Started = false;
    		            }
    				}
    			};

    			// The period is sampleDuration minus 30 ms; an 8000 ms sample switches every 7970
    			// ms, so each copy starts just before the other ends. Timer.schedule needs a
    			// positive period, so samples must be longer than 30 ms.
    			if(mediaPlayer != null)mpSwitchTimer.schedule(mpSwitchTimerTask, sampleDuration-SWITCH_TIME_ADJUSTMENT, sampleDuration-SWITCH_TIME_ADJUSTMENT);
			}
        }
        else{
			// Resumes a pre-alarm at the position saved by startAlarm, and only once.
			if (preAlarmContinueMode && preAlarmStoppedSeekPos != -1) {
				mediaPlayer.seekTo(preAlarmStoppedSeekPos);
				preAlarmContinueMode = false;
			}
			mediaPlayer.start();
			Settings.doutsub("starting media player ID#" + mediaPlayer.hashCode());
        }
	}

	/**
	 * Looping players never finish, so they are ignored here. A one-shot alarm stops and reports
	 * finished, and a song list moves on: sleep follows its randomize setting, while alarm and
	 * pre-alarm always pick at random. Anything else stops. The Activity passed on is null.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if(player != null && player.isLooping())
			return;
		
		Settings.doutsub("AlarmService.onCompletion...");
		if (alertDurationSec == ALERT_DURATION_ONCE && !alertAutoLoop && currState == GetAudioMode.alarm) {
			Settings.doutsub("alarm ended on onComplete");
			stop("AlarmService.onCompletion1", false);
			if(alarmFinishedCalls != null){
				Settings.doutsub("...calling alarmFinishedCalls.finished");
				alarmFinishedCalls.finished();
			}
		} else {
			if (isSongList) {
				allowVolumeFadeIn = false;
				Settings.doutsub("starting the next song...");

				if (currState == GetAudioMode.sleep) {
					if (settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.sleepRandomize.ordinal()]).equals(Settings.sleepRandomize[Settings.SleepRandomizeT.on.ordinal()])) {
						getAudioFile(currState, true, true, null);
					} else {
						getAudioFile(currState, true, false, null);
					}
				} else {
					getAudioFile(currState, true, true, null);
				} 
			} else {			
				Settings.doutsub("alarm ended on onComplete");
				stop("AlarmService.onCompletion2", false);
			}
		}
	}
	
	/**
	 * Plays the backup sound chosen in general settings, looping on the alarm stream at full
	 * level. Any type other than ambients uses the built-in alarm list. It runs when a file fails
	 * to load and when the backup wait runs out; onPrepared starts it.
	 */
	void playErrorTone(){
		stopAlarmSound();

		Settings.doutsub("playing error tone");
		AssetFileDescriptor afd;
		int rawResIndex;
		int fileNum = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.backupFile.ordinal()]));
		AudioPicker.SortTypeT audioType = AudioPicker.SortTypeT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.backupAudioType.ordinal()])];
		
		switch(audioType){
		
		default:
		case alarms:
			rawResIndex = AudioPicker.alarmFiles[fileNum];
			break;	
			
		case ambients:
			rawResIndex = AudioPicker.ambientFiles[fileNum];
			break;	
		}
		
		afd = context.getResources().openRawResourceFd(rawResIndex);

		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setLooping(true);
			if (audioManager != null) {
				final int streamType = AudioManager.STREAM_ALARM;
				// The user's level is kept, and releaseVolume puts it back when the tone stops.
				if (systemAlarmVolume == VOLUME_SYSTEM)
					systemAlarmVolume = audioManager.getStreamVolume(streamType);
				audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
			}
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.prepare();
			// Clearing isBugMode sends onPrepared down the single-player path.
			isBugMode = false;
		} catch (Exception e2) {
			Settings.doutsub("CRAP, DEFAULT FAILED TOO!!! " + e2.getLocalizedMessage());
		}
    	
	}

		// Playback modes
		enum GetAudioMode{alarm, preAlarm, sleep, stopped}
		
		/**
		 * Alarms ignore focus loss and ducking and keep ringing. Other modes stop on a permanent
		 * loss and drop to a low level on a short loss until focus returns.
		 */
		OnAudioFocusChangeListener onAudioFocusChangeListener = new OnAudioFocusChangeListener() {
		    @Override
		    public void onAudioFocusChange(int focusChange) {
		    	
		    	Settings.doutsub("audiofocus changed to " + focusChange);
		    	switch (focusChange) {
		    	
		    	case AudioManager.AUDIOFOCUS_GAIN:
		            
		    		isDucked = false;
		            setVolume(false, false);
		            
		    		break;
		            
		    	case AudioManager.AUDIOFOCUS_LOSS:
		            
		    		if(currState != GetAudioMode.alarm) {
		    			// stop() resets currState, so remember whether sleep was playing
		    			boolean wasSleep = currState == GetAudioMode.sleep;
		    			stop("AlarmService.onAudioFocusChangeListener", false);
		                if(wasSleep)
		                	sleepCalls.stop();
		    		}
		    		
		    		break;
		    		
		    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		            // Lost focus for a short time, but it's ok to keep playing quietly
	                
		        	if(currState != GetAudioMode.alarm) {
		        		isDucked = true;
		        		setVolume(false, false);
		        	}
		        	
		        	break;
	        	}
	        }
		};
		
}
