/*
 * Runs the sleep-timer screen. It shows a clock drawn from digit images, the next-alarm line, the
 * current song or sleep audio name, and the minutes left. A play/stop button asks the alarm
 * service to play sleep audio until an end time. A timer fires every six seconds and posts a
 * refresh to the UI thread through a handler. Playback state lives in static fields, is saved in
 * the bundle, and on recreation while playing a new callback object is handed back to the service.
 * Service and radio callbacks arrive on other threads and are moved onto the UI thread before they
 * touch views.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.AlarmServiceNot.SleepCalls;
import com.ixronix.surefirealarmlib.AudioPicker.AudioPickerReturn;
import com.ixronix.surefirealarmlib.AudioPicker.ReturnType;
import com.ixronix.surefirealarmlib.AudioPicker.SortTypeT;
import com.ixronix.surefirealarmlib.Radio.StationError;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.SleepRandomizeT;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SleepActivity extends Activity {
	
    /**
     * Set from the layout's aspect in onWindowFocusChanged; it picks the base width and the digit
     * row height.
     */
    boolean isLandscape;
    Timer updateTimer;
    Handler handler;
    TimerTask updateTimerTask;
	Button bPlay;
	Button bMusic;
	CheckBox cbRandomize;
	AudioPicker audioPicker = null;
	RelativeLayout mainLayout, rlSleep;
	LinearLayout lDigits;
	LinearLayout lAmPm;
	/**
	 * Stays -1 until the first focus gain records the layout's left padding for the music button;
	 * the play button field below works the same way.
	 */
	int bMinutesOriginalPadding = -1;
	int bPlayOriginalPadding = -1;
	
	/**
	 * Static so that a recreated activity and the service callbacks see the same playback state;
	 * the instance bundle also carries these values.
	 */
	public static boolean isPlaying;	//HAS to be static
	static long playTimeStart;
	/**
	 * Wall-clock end of the session in milliseconds: start time plus the sleep-time setting in
	 * minutes. The remaining-minutes display counts down to it.
	 */
	static long playTimeEnd; //HAS to be static
	static String currentSong;
    final static String STATE_IS_PLAYING = "isPlaying";
    final static String STATE_CURRENT_SONG = "currentSong";
    final static String STATE_PLAY_TIME_START = "playTimeStart";
    final static String STATE_PLAY_TIME_END = "playTimeEnd";
	
	TextView tvNext, tvSong, tvMinutes, tvMinutesRemaining;
	
	/**
	 * Set when the audio picker returns after something was played, so that the next start passes
	 * true to sleepStart; it is cleared right after that call.
	 */
	boolean ignoreIsRandomized = false;
	Context context;
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only request code 808 is handled. Only a granted first result shows the hint to reopen
	    // the picker; a denial is ignored.
	    if(requestCode == 808) {
	        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            Settings.dout("granted permissions for external storage");
	        	AlertDialog.Builder builder = new AlertDialog.Builder(SleepActivity.this);
	        	builder.setMessage("Please re-open the audio picker to see the MP3 categories.")
	        	       .setPositiveButton("OK", null)
	        	       .show();
	        }
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		Settings.sleepActivity = this;
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		this.setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sleep);
		IntroActivity.initializeApp(this.getApplicationContext(), false, true, true);
        
        context = this;
        bPlay = (Button)findViewById(R.id.buttonSleepPlay);
        bMusic = (Button)findViewById(R.id.buttonMusic);
        lDigits = (LinearLayout)findViewById(R.id.layoutSleepDigits);
        lAmPm = (LinearLayout)findViewById(R.id.amPmSleepLayout);
        mainLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutSleep);
        tvNext = (TextView)findViewById(R.id.textViewNext);
        tvSong = (TextView)findViewById(R.id.textViewSleepSongName);
        tvMinutes = (TextView)findViewById(R.id.textViewMinutes);
        tvMinutesRemaining = (TextView)findViewById(R.id.textViewMinutesRemaining);
        cbRandomize = (CheckBox)findViewById(R.id.checkBoxRandomize);
        
        tvSong.setOnClickListener(nextListener);
        tvMinutes.setOnClickListener(minutesListener);
        tvMinutesRemaining.setOnClickListener(minutesListener);
        bPlay.setOnClickListener(playListener);
        bMusic.setOnClickListener(musicListener);
        cbRandomize.setOnCheckedChangeListener(randomizeListener);
        
        // The checkbox mirrors the stored randomize setting; any stored value other than the on
        // string shows it unchecked.
        if (IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepRandomize.ordinal()]).equals(Settings.sleepRandomize[SleepRandomizeT.on.ordinal()])) {
        	cbRandomize.setChecked(true);
        } else {
        	cbRandomize.setChecked(false);
        }
        
		
		if (savedInstanceState != null) {	//this should generally be null, but if there is a saved instance, maybe the screen was rotated
			isPlaying = savedInstanceState.getBoolean(STATE_IS_PLAYING);
			currentSong = savedInstanceState.getString(STATE_CURRENT_SONG);
			playTimeStart = savedInstanceState.getLong(STATE_PLAY_TIME_START);
			playTimeEnd = savedInstanceState.getLong(STATE_PLAY_TIME_END);
			
			if (isPlaying)	//reattach the sleep callbacks to the service
				AlarmServiceNot.sleepCalls = new SleepCallsClass();
		}
		
		// Created on the UI thread, so runnables posted to it from the timer's background thread
		// run on the UI thread.
		handler = new Handler();
        updateTimer = new Timer();
        // Runs on the Timer's own thread, so it only forwards to updateView instead of touching
        // widgets.
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
            	TimerLog.add(TimerLog.S_UV);
                updateView();
            }
        };

        //update the view now and then every 6 seconds
        updateTimer.schedule(updateTimerTask, 0, 6000);
	}
	
	void updateView() {	//needs to run in the ui thread to be able to modify widget display
        // Each post does one full refresh; with the six-second period, the remaining minutes shown
        // can lag by up to that long.
        handler.post(new Runnable() {
            public void run() {
            	TimerLog.add(TimerLog.S_UV2);
            	setDigitsToNow();
            	setNextAlarmText();
            	updateSong();
            	updateSleepTime();
           }
        });
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes out the static state so that onCreate can restore it, for example after rotation.
		savedInstanceState.putBoolean(STATE_IS_PLAYING, isPlaying);
		savedInstanceState.putString(STATE_CURRENT_SONG, currentSong);
		savedInstanceState.putLong(STATE_PLAY_TIME_START, playTimeStart);
		savedInstanceState.putLong(STATE_PLAY_TIME_END, playTimeEnd);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
		// Called after super so the fade animations apply to the closing transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the initialization from onCreate, with the same flags, on every resume.
		IntroActivity.initializeApp(this.getApplicationContext(), false, true, true);
	}
	
	@Override
	public void onPause () {
		super.onPause();
		if (audioPicker != null && audioPicker.dialog != null) {	//close a showing audioPicker dialog
			audioPicker.dialog.dismiss();
			// Cleared so that a later pause doesn't dismiss the same dialog again.
			audioPicker.dialog = null;
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The task and its timer are cancelled so no update is posted to a destroyed activity. The
		// wake lock is released and the static back-reference cleared.
		updateTimerTask.cancel();
        updateTimer.cancel();
        updateTimer = null;
		Settings.doutsub("sleep destroyed");
		AlarmMaster.wakeLockOff();
		Settings.sleepActivity = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Sizes are read only when the window gains focus, after the views have been measured;
		// losing focus changes nothing.
		if (!hasFocus)
			return;
		
		float width, baseWidth;
		if (mainLayout.getHeight() > mainLayout.getWidth()) {	//portrait
			isLandscape = false;
			baseWidth = 360;
			width = mainLayout.getWidth();
		} else {
			isLandscape = true;
			baseWidth = 640;
			width = mainLayout.getWidth();
		}
		
		float topScaleSleep = 0.6f;
		float playScaleSleep = 0.875f;
		
		// adjust is the relative departure from the base width, scaled by 0.6 for paddings and
		// 0.875 for text and the play button. For example, a portrait width of 720 gives adjust 1,
		// sleepScale 1.6 and playScale 1.875, so the play text becomes 20 × 1.875 = 37.5 px.
		float adjust = width / baseWidth - 1;
		float sleepScale = 1 + topScaleSleep*adjust;
		float playScale = 1 + playScaleSleep*adjust;
		
		//we store the original padding if the phone is rotated
		if (bMinutesOriginalPadding == -1)
			bMinutesOriginalPadding = bMusic.getPaddingLeft();
		if (bPlayOriginalPadding == -1)
			bPlayOriginalPadding = bPlay.getPaddingLeft();
		
		bPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*playScale);
		bMusic.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*playScale);
		cbRandomize.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*playScale);
		
		// Paddings always scale from the stored originals. For example, an original of 30 with
		// sleepScale 1.6 gives 48, so the music button gets 32 sideways and 16 vertically, and the
		// text views get 24.
		int minutesPadding = (int)(bMinutesOriginalPadding*sleepScale);
		int playPadding = (int)(bPlayOriginalPadding*playScale);
		bPlay.setPadding(playPadding, playPadding, playPadding, playPadding);	
		bMusic.setPadding(minutesPadding*2/3, minutesPadding/3, minutesPadding*2/3, minutesPadding/3);
        tvNext.setPadding(minutesPadding/2, 0, minutesPadding/2, 0);
        tvSong.setPadding(minutesPadding/2, tvSong.getPaddingTop(), minutesPadding/2, tvSong.getPaddingBottom());
        tvMinutes.setPadding(minutesPadding/2, tvMinutes.getPaddingTop(), tvMinutes.getPaddingRight(), tvMinutes.getPaddingBottom());
        
        // Only the height fields of the existing layout params change. Before scaling, the digit
        // row is 100 in landscape and 85 in portrait; the AM/PM row is 35 in both.
        if (isLandscape) {
            ViewGroup.LayoutParams params = lDigits.getLayoutParams();
            params.height = (int)(100*playScale);
            params = lAmPm.getLayoutParams();
            params.height = (int)(35*playScale);
        } else {
            ViewGroup.LayoutParams params = lDigits.getLayoutParams();
            params.height = (int)(85*playScale);
            params = lAmPm.getLayoutParams();
            params.height = (int)(35*playScale);
        }

        // Run last so that the button matches isPlaying, including state restored after
        // recreation.
        updatePlayButton();
	}
	
	void updatePlayButton() {
		Settings.doutsub("SleepActivity.updatePlayButton()");
		String type = "";
		// The stored index of the sleep audio type selects a SortTypeT; ambients labels the button
		// Ambient, and every other type labels it Music.
		SortTypeT sort = SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[GeneralT.sleepAudioType.ordinal()])];
		switch (sort) {
		case ambients:
			type = " Ambient";
			break;
		default:
			type = " Music";
		}
		
		
		// The wake lock is released first and taken again only in the playing branch. The service
		// is called with true while playing and false otherwise.
		AlarmMaster.wakeLockOff();
		if (isPlaying) {
			AlarmMaster.wakeLockOn(context);
			// While playing, the picker button and the randomize box are hidden so the choice
			// can't change mid-session.
			bMusic.setVisibility(View.INVISIBLE);
			cbRandomize.setVisibility(View.INVISIBLE);
			Drawable imgStop = getResources().getDrawable(Settings.themeStop[Settings.currTheme.ordinal()]);
			imgStop.setBounds(0, 0, imgStop.getIntrinsicWidth(), imgStop.getIntrinsicHeight());
			bPlay.setCompoundDrawables(imgStop, null, null, null);
			bPlay.setText("Stop" + type);
			IntroActivity.callService(true);
		} else {
			bMusic.setVisibility(View.VISIBLE);
			cbRandomize.setVisibility(View.VISIBLE);
			Drawable imgPlay = getResources().getDrawable(Settings.themePlay[Settings.currTheme.ordinal()]);
			imgPlay.setBounds(0, 0, imgPlay.getIntrinsicWidth(), imgPlay.getIntrinsicHeight());
			bPlay.setCompoundDrawables(imgPlay, null, null, null);
			bPlay.setText("Play" + type);
			IntroActivity.callService(false);
		}
	}
	
	void updateSleepTime() {
		if (isPlaying) {
			// Integer division truncates, so the +1 rounds up: 90 seconds left gives 1 + 1 = 2,
			// and 30 seconds gives 0 + 1 = 1.
			tvMinutes.setText(Long.toString(((playTimeEnd - System.currentTimeMillis())/60/1000+1)));
			tvMinutesRemaining.setText("Min. Remaining");
		} else {
			tvMinutes.setText(IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepTime.ordinal()]));
			tvMinutesRemaining.setText("Min. Sleep Time (touch to change)");
		}
	}
	
	void updateSong() {	//show the current playing song or the sleep name depending on if it's on or not
		// Falls back to the stored sleep audio name while stopped, or before the service has
		// reported a file name.
		if (isPlaying && currentSong != null) {
			SortTypeT sort = SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[GeneralT.sleepAudioType.ordinal()])];
			tvSong.setText("Playing " + currentSong + " (touch for next)");
		} else {
			tvSong.setText(IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepAudioName.ordinal()]));
		}
	}

	/**
	 * Each change is written straight to the randomize setting, so the next start reads the new
	 * value.
	 */
	OnCheckedChangeListener randomizeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				IntroActivity.settings.generalSettings.setPair(Settings.general[GeneralT.sleepRandomize.ordinal()], 
						Settings.sleepRandomize[SleepRandomizeT.on.ordinal()]);
				cbRandomize.setChecked(true);
			} else {
				IntroActivity.settings.generalSettings.setPair(Settings.general[GeneralT.sleepRandomize.ordinal()], 
						Settings.sleepRandomize[SleepRandomizeT.off.ordinal()]);
				cbRandomize.setChecked(false);
			}
		}
	};
	
	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			SortTypeT sort = SortTypeT.values()[IntroActivity.settings.generalSettings.getPairIndex(Settings.general[GeneralT.sleepAudioType.ordinal()])];
			Settings.dout("Sleep skipping next song...");
			// Skipping is sent to the service only during playback; taps while stopped do nothing.
			if (isPlaying)
				IntroActivity.alarmService.sleepSkipSong(null, new SleepRadioReturn());
		}
	};
	
	OnClickListener minutesListener = new OnClickListener() {
		public void onClick(View v) {
			// The length can be changed only while stopped; during playback, taps on the minutes
			// are ignored.
			if (!isPlaying) {
				int minutes = Integer.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepTime.ordinal()]));
				
				int[] validSongLengths = new int[]{5, 10, 15, 20, 30, 45, 60, 90};
				
				int i;
				// Stored 45 moves to 60, and 90 wraps to 5. A value not in the list, such as 25,
				// leaves the loop without a match and is written back unchanged.
				for (i = 0; i < validSongLengths.length; i++) {
					if (minutes == validSongLengths[i]) { //set the playTime to the next item in the list of valid options
						i++;
						if (i < validSongLengths.length)
							minutes = validSongLengths[i];
						else		//if i goes beyond the length of the list, wrap to the first option
							minutes = validSongLengths[0];
								
						break;
					}
				}

				IntroActivity.settings.generalSettings.setPair(Settings.general[GeneralT.sleepTime.ordinal()], 
						Integer.toString(minutes));
	    		
				if (isPlaying) {
					IntroActivity.alarmService.sleepSetTimeEnd(playTimeEnd);
	    			playTimeStart = System.currentTimeMillis();
					playTimeEnd = playTimeStart + Long.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepTime.ordinal()]))*60*1000;
				}
	    		updateSleepTime();
			}
		}
	};
	
	OnClickListener playListener = new OnClickListener() {
		public void onClick(View v) {
			// Each tap flips the state. A start computes the end time from the setting (30 minutes
			// gives start + 1,800,000 ms) and passes new callbacks so the service can report stops
			// and file names back.
			isPlaying = !isPlaying;
			if (isPlaying) {
    			playTimeStart = System.currentTimeMillis();
				playTimeEnd = playTimeStart + Long.valueOf(IntroActivity.settings.generalSettings.getPairValue(Settings.general[GeneralT.sleepTime.ordinal()]))*60*1000;
				IntroActivity.alarmService.sleepStart(playTimeEnd, new SleepCallsClass(), ignoreIsRandomized, SleepActivity.this, new SleepRadioReturn());
				// Reset so that only the start that follows a picker playback passes true.
				ignoreIsRandomized = false;
			} else {
				IntroActivity.alarmService.stop("SleepActivity.playListener", true);
			}
			// Refreshes the button and countdown at once instead of waiting for the next timer
			// tick.
			updatePlayButton();
			updateSleepTime();
		}
	};
	
	OnClickListener musicListener = new OnClickListener() {
		public void onClick(View v) {
			// Kept in a field so that onPause can dismiss the picker's dialog.
			audioPicker = new AudioPicker((Activity)context, IntroActivity.settings, 0, 0, new AudioPickerReturnClass(), SortTypeT.main, AudioPicker.ReturnType.sleep);
		}
	};
	
	void setDigitsToNow() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		int hour, min;
		// Calendar.HOUR runs from 0 to 11, so 0 is shown as 12 to give a 12-hour clock.
		int amPm = cal.get(Calendar.AM_PM) == Calendar.PM ? 1 : 0;
		hour = cal.get(Calendar.HOUR);
		if (hour == 0) {
			hour = 12;
		}
		min = cal.get(Calendar.MINUTE);
		
		setDigits(hour, min, amPm);
	}
	
	void setDigits(int hour, int min, int amPm) {
		ImageView imageHour2 = (ImageView)findViewById(R.id.imageViewSleepHr2);
		ImageView imageHour1 = (ImageView)findViewById(R.id.imageViewSleepHr1);
		ImageView imageMin2 = (ImageView)findViewById(R.id.imageViewSleepMin2);
		ImageView imageMin1 = (ImageView)findViewById(R.id.imageViewSleepMin1);

		int hour2, hour1, min2, min1;
		// Splits each value into tens and units; 10:07 becomes 1, 0, 0, 7. A leading hour digit of
		// 0, as in 9:05, shows the off image rather than a zero.
		hour2 = hour/10;
		hour1 = hour%10;
		min2 = min/10;
		min1 = min%10;
		
		if (hour2 == 0)
			imageHour2.setImageResource(Settings.themeAlarmDigitOff[Settings.currTheme.ordinal()]);
		else  //for a value of 1
			imageHour2.setImageResource(Settings.themeAlarmDigits[hour2][Settings.currTheme.ordinal()]);
		imageHour1.setImageResource(Settings.themeAlarmDigits[hour1][Settings.currTheme.ordinal()]);
		imageMin2.setImageResource(Settings.themeAlarmDigits[min2][Settings.currTheme.ordinal()]);
		imageMin1.setImageResource(Settings.themeAlarmDigits[min1][Settings.currTheme.ordinal()]);
		
		ImageView imageAM = (ImageView)findViewById(R.id.imageViewSleepAM);
		ImageView imagePM = (ImageView)findViewById(R.id.imageViewSleepPM);
		
		// amPm 0 lights AM and dims PM; 1 does the reverse.
		if (amPm == 0) {
			imageAM.setImageResource(Settings.themeAlarmAmOn[Settings.currTheme.ordinal()]);
			imagePM.setImageResource(Settings.themeAlarmPmOff[Settings.currTheme.ordinal()]);
		} else {
			imageAM.setImageResource(Settings.themeAlarmAmOff[Settings.currTheme.ordinal()]);
			imagePM.setImageResource(Settings.themeAlarmPmOn[Settings.currTheme.ordinal()]);
		}
    }
	
	void setNextAlarmText() {
		long next = AlarmMaster.nextFutureNotPreAlarmTime;
		
		// With the master switch off, the screen also shows no alarms, even when a next time is
		// stored.
		if (next > -1 && AlarmMaster.masterSwitchOn) { //if -1 there is no next alarm set
			tvNext.setText("Alarm rings in " + AlarmMaster.timeTillNextAlarm());
		} else {
			tvNext.setText("No Alarms Set To Ring");
		}
	}
 
	//this handles anything that is communicated from the service
	//this class runs in the foreground but is called from the background thread, we must run anything in here via runonuithread
	class SleepCallsClass implements SleepCalls {

		@Override
		public void stop() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.S_R2);
					// The static field is cleared directly because the service, not the button,
					// ended playback; the button and countdown are then redrawn.
					SleepActivity.isPlaying = false;
					updatePlayButton();
					updateSleepTime();
					Settings.doutsub("Sleep Stopped by AlarmService");
				}
			});
		}

		@Override
		public void setFileName(String fileName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TimerLog.add(TimerLog.S_R3);
					Settings.doutsub("AlarmService setting file name for SleepActivity");
					// Stored in the static field so that the periodic refresh keeps showing it
					// until playback stops.
					currentSong = fileName;
					updateSong();
				}
			});
		}
		
	}
	
	/**
	 * Called when the picker closes. When something was played there, it sets the flag and
	 * simulates a play tap; playListener ignores its view argument, so null is passed.
	 */
	class AudioPickerReturnClass implements AudioPickerReturn {
		@Override
		public void run(ReturnType returnFrom, boolean played) {
			TimerLog.add(TimerLog.S_R);
			Settings.dout("returned to SleepActivity from AudioPicker");
			if (played) {
				ignoreIsRandomized = true;
				updateSong();
				playListener.onClick(null);
			}
		}
	}
	
	/**
	 * Receives the radio outcome; only cancellation changes the screen.
	 */
	class SleepRadioReturn implements Radio.RadioReturn {
		@Override
		public void canceled(final boolean isFromError) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFromError) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    		builder.setMessage("Radio station not responding.  If this continues, you can notify the developer by pressing " +
			    				"\"Report a Bug!\" in the \"Settings\" menu.")
			    		       .setPositiveButton("OK", null)
			    		       .show();
					}
					TimerLog.add(TimerLog.S_R2);
					// Setting isPlaying to true first makes the toggle in playListener turn it
					// off, so the service is stopped and the button and countdown are reset.
					isPlaying = true;
					playListener.onClick(null);
					Settings.doutsub("Sleep Stopped by AlarmService");
				}
			});
		}

		@Override
		public void finished(StationError stationError) {

		}

		@Override
		public void started() {
			
		}
	}
}
