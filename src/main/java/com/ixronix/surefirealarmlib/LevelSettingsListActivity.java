/*
 * Lets the user view and edit the settings of one alarm style, chosen by the "SCALE" intent extra,
 * split into four categories with one button each. Pressing the button of a category that is not
 * shown flips the list to that category. Pressing the button of the category already shown runs
 * its test instead: it plays the alarm or pre-alarm through IntroActivity.alarmService, or
 * launches ChallengeActivity. getSettingNames returns the rows of a category and also restyles the
 * buttons, the title and the safety line, and it records currCatagory, which the click handlers
 * read. A test sound is stopped from the testing dialog or from the radio cancel callback.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Radio.RadioReturn;
import com.ixronix.surefirealarmlib.Radio.StationError;
import com.ixronix.surefirealarmlib.Settings.PreAlarmVolumeT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;

import java.util.ArrayList;
import java.util.Arrays;

public class LevelSettingsListActivity extends Activity {
	/**
	 * The number of categories; it sizes btnTests and must match the four-entry label arrays in
	 * getSettingNames.
	 */
	final int MAX_CATAGORIES = 4;
	LevelSettingsListAdapter adapter = null;
	Button[] btnTests = new Button[MAX_CATAGORIES];
	TextView tvCatagory = null;		//this is the big title text at the top of the page
	TextView tvSafety = null;
	/**
	 * The index of the category now listed (0 alarm, 1 pre-alarm, 2 snooze, 3 challenge). Only
	 * getSettingNames sets it, and the button handlers use it to decide between testing and
	 * flipping.
	 */
	int currCatagory;
	Context context;
    /**
     * Created lazily by the first flipPage and emptied of pending work in onDestroy.
     */
    Handler handler = null;

    /**
     * Backs the adapter; flipPage clears and refills this same list, so the adapter never needs
     * replacing.
     */
    ArrayList<ScalesT> settingList = null;
	/**
	 * The zero-based style index taken from the "SCALE" extra; it indexes scaleSettings and the
	 * theme icons, and is offset by ALARM_NUM_TEST when a test is started.
	 */
	int scaleNum=0;
	
	/**
	 * Receives callbacks from radio-based playback started by the alarm and pre-alarm test
	 * buttons.
	 */
	class LevelSettingsRadioReturn implements RadioReturn
	{

		public void started() {
			// Dialogs must be built on the UI thread, so the testing dialog is posted through
			// runOnUiThread.
			LevelSettingsListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					testingDialog(false);
				}
			});
		}

		public void canceled(boolean stationUnavailable) {
			Settings.dout("test: internet radio canceled");
			// The notice appears only when the station was unavailable, but the test playback is
			// stopped in every cancel case.
			if (stationUnavailable) {
				new AlertDialog.Builder(LevelSettingsListActivity.this)
				.setMessage("Radio station not responding.  If this continues, you can notify the developer by pressing \"Report a bug!\" in the \"Settings\" menu.")
				.setPositiveButton("OK", null)
				.show();
			}
			IntroActivity.alarmService.stop("LevelSettingsListActivity.LevelSettingsRadioReturn.canceled:0", true);
		}

		public void finished(StationError stationError) { }
		
	}

	
	/**
	 * Both the Stop button and cancelling the dialog (back key or outside touch) stop playback, so
	 * the sound never outlives the dialog. The preAlarm flag only adds the "Pre-" prefix to the
	 * wording.
	 */
	private void testingDialog(boolean preAlarm)
	{
		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int buttonNum) {
		    	IntroActivity.alarmService.stop("LevelSettingsListActivity.onCreate:0", true);
		    }
		};
		
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
		    	IntroActivity.alarmService.stop("LevelSettingsListActivity.onCreate:0a", true);
			}
		};
		
		new AlertDialog.Builder(this)
		.setMessage((preAlarm?"Pre-":"")+"Alarm should be playing.  If not, check "+(preAlarm?"Pre-":"")+"Alarm Volume setting.")
		.setPositiveButton("Stop", dialogListener)
		.setOnCancelListener(cancelListener)
		.show();
		
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                      String permissions[], 
	                                      int[] grantResults)
	{ 
		// Only requestCode 808 is handled, and the prompt to reopen the picker appears only when
		// the first permission was granted; an empty result array means the request was cancelled.
		if (requestCode == 808) {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
	        	Settings.dout("granted permissions for external storage");
	        	new AlertDialog.Builder(this)
        		.setMessage("Please re-open the audio picker to see the MP3 categories.")
        		.setPositiveButton("OK", null)
        		.show();
	        }
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);
		
        getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.level_settings);
		context = getApplicationContext();
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);		
        
		Bundle extras = getIntent().getExtras();
		scaleNum = extras.getInt("SCALE");
		
    	ImageView bigScale = (ImageView)findViewById(R.id.imageBigScale);
		bigScale.setImageResource(Settings.themeIconsCropped[Settings.currTheme.ordinal()][scaleNum]);
		
		tvCatagory = (TextView)findViewById(R.id.textViewCatagory);
		// scaleNum is zero-based, so scale 0 is titled "Style 1 Alarm".
		tvCatagory.setText("Style " + (scaleNum+1) + " Alarm");
		
		tvSafety = (TextView)findViewById(R.id.textViewSafety);
		
		// the catagory buttons: alarm, pre-alarm, snooze, challenge
		btnTests[0] = (Button)findViewById(R.id.buttonTestPreAlarm);
		btnTests[1] = (Button)findViewById(R.id.buttonTestAlarm);
		btnTests[2] = (Button)findViewById(R.id.buttonTestSnooze);
		btnTests[3] = (Button)findViewById(R.id.buttonTestChallenge);
	
		// The first page is category 0, which also sets currCatagory to 0 before any button is
		// pressed.
		settingList = new ArrayList<ScalesT>();
		settingList.addAll(Arrays.asList(getSettingNames(0, 
				btnTests, tvCatagory, scaleNum)));
		
		ListView listView = (ListView)findViewById(R.id.scrollSettings);
		adapter = new LevelSettingsListAdapter(this, settingList, listView, IntroActivity.settings, scaleNum);
		listView.setAdapter(adapter);
		
		btnTests[0].setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				// A second press on the selected alarm button starts a test alarm numbered
				// scaleNum + ALARM_NUM_TEST and shows the Stop dialog.
				if (currCatagory== 0) {
					AlarmServiceNot.alarmFinishedCalls = null;
					IntroActivity.alarmService.startAlarm(scaleNum + AlarmServiceNot.ALARM_NUM_TEST, LevelSettingsListActivity.this, new LevelSettingsRadioReturn());
					testingDialog(false);
				}
				else
					flipPage(0);
			}
		});
		
		btnTests[1].setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				
				if (currCatagory== 1) {
					// The pre-alarm test runs only when the pre-alarm volume is anything other
					// than noPreAlarm; otherwise the user is asked to turn it on.
					if (IntroActivity.settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()]) != PreAlarmVolumeT.noPreAlarm.ordinal()) {
						AlarmServiceNot.alarmFinishedCalls = null;
						IntroActivity.alarmService.startPreAlarm(scaleNum + AlarmServiceNot.ALARM_NUM_TEST, -1L, LevelSettingsListActivity.this, new LevelSettingsRadioReturn());
						testingDialog(true);
					}
					else
						new AlertDialog.Builder(LevelSettingsListActivity.this)
						.setMessage("Please turn on pre-alarm to test.")
						.show();
				}
				else
					flipPage(1);
			}
		});
		
		btnTests[2].setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				// Snooze has no test, so its button only flips, even when snooze is already shown.
				flipPage(2);
			}
		});
		
		btnTests[3].setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				
				if (currCatagory== 3) {
					// The challenge test opens ChallengeActivity in test mode only when
					// challengeEnabled is on.
					int challengeEnabled = IntroActivity.settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.challengeEnabled.ordinal()]);
					if (challengeEnabled == Settings.ChallengeEnabledT.on.ordinal()) {
						Settings.doutsub("Challenge being called by levelSettingsListActivity");
						Intent intent = new Intent(context, ChallengeActivity.class); 
						intent.putExtra("ISTEST", true);				// challenge is being sent by the test button
						intent.putExtra("TESTSCALE", scaleNum);			// scale number sent to ChallengeActivity
		     			startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
					else
						new AlertDialog.Builder(LevelSettingsListActivity.this)
						.setMessage("Challenges not enabled!  Enable challenges to test.")
						.setPositiveButton("Okay", null)
						.show();
				}
				else
					flipPage(3);
			}
		});
		
	}

	/***
	 * Turns the pages of the level settings
	 * 
	 * @param newPage
	 * the number of the new page
	 */
	void flipPage(final int newPage) 
	{
		// The old rows are removed and the adapter is told at once, so the list shows empty until
		// the new page is added 75 ms later.
		settingList.clear();
		adapter.notifyDataSetChanged();
		
		if (handler == null)
            handler = new Handler();

		// Dropping pending refills means fast repeated flips load only the last page asked for;
		// otherwise two queued runnables would each call addAll and mix rows from two pages.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public void run() {
				TimerLog.add(TimerLog.LS_FP);
				settingList.addAll(Arrays.asList(getSettingNames(newPage, btnTests, tvCatagory, scaleNum)));
				
				adapter.notifyDataSetChanged();
				}},75);
	}
	
	/***
	 * Shows the safety level; unless it is high, touching it shows the safety warnings 
	 * 
	 * @param scaleNum
	 * the number of the scale being viewed in current level setting
	 */
	public void setSafetyText(final int scaleNum)
	{

		// Element 0 holds the safety level name and element 1 holds the warnings text shown in the
		// dialog.
		final String[] safetyText = AlarmMaster.getSafetyText(IntroActivity.settings, scaleNum);
		
		OnClickListener onSafetyClick = new OnClickListener() {
			public void onClick(View view) {
				new AlertDialog.Builder(LevelSettingsListActivity.this)
				.setMessage(safetyText[1])
				.setPositiveButton("OK", null)
				.setTitle("Safety Warnings:")
				.show();
			}
		};
		
		String safetyLevel = safetyText[0];
		// For any level but High, both the safety line and the big title open the warnings; for
		// High, both listeners are cleared so one left from an earlier, lower level stops working.
		if (safetyLevel != "High")
		{
			if (safetyLevel == "Medium")
				tvSafety.setText("Safety: Med. (touch for details)");
			else
				tvSafety.setText("Safety: " + safetyText[0] + " (touch for details)");
			tvSafety.setOnClickListener(onSafetyClick);					//Setup dialog listener for clicks
			tvCatagory.setOnClickListener(onSafetyClick);
		}
		else
		{
			tvSafety.setText("Safety: " + safetyText[0] );
			tvSafety.setOnClickListener(null);
			tvCatagory.setOnClickListener(null);
		}
	}
	

	/***
	 * 
	 * @param catagory
	 * catagory index: 0 alarm, 1 pre-alarm, 2 snooze, 3 challenge 
	 * @param btnTests
	 * array of the four buttons marking each catagory
	 * @param textViewCat
	 * View to print description of catagory in
	 * @param scaleNum
	 * number of current scale 
	 * @return
	 * the settings shown in the catagory
	 */
	private Settings.ScalesT[] getSettingNames(int catagory, 
			Button[] btnTests, TextView textViewCat, int scaleNum) 
	{
		// The selected button shows its test label and the others show their category name; the
		// snooze label is the same in both arrays because snooze has no test.
		String[] actionBtnTests = {"Test\nAlarm", "Test\nPre-Alarm", "Snooze\nSettings",  "Test\nChallenge"};
		String[] actionBtnCatagories = {"Alarm\nSettings", "Pre-Alarm\nSettings", "Snooze\nSettings",  "Challenge\nSettings"};
		String[] textAreaCovered = {"Style " +(scaleNum+1) + " Alarm", "Style " +(scaleNum+1) + " Pre-Alarm", "Style " +(scaleNum+1) + " Snooze",  "Style " +(scaleNum+1) + " Challenge"};
		
		// This side effect is what later makes a second press on the same button run a test.
		currCatagory = catagory;
		
		textViewCat.setText(textAreaCovered[catagory]);
		
		// Safety is recomputed on every page change, so edits made on one page show in the safety
		// line after the next flip.
		setSafetyText(scaleNum);
		
		for (int i = 0; i < MAX_CATAGORIES; i++) {
			if (catagory == i) {
				btnTests[i].setText(actionBtnTests[i]);
				btnTests[i].setTextColor(getResources().getColor(Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
				btnTests[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
				}
			else {
				btnTests[i].setText(actionBtnCatagories[i]);
				btnTests[i].setTextColor(getResources().getColor(Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
				btnTests[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			}
		}
	

		// Only the array for the requested category is built; the others stay null.
		ScalesT[] alarmRows = null;
		ScalesT[] preAlarmRows = null;
		ScalesT[] snoozeRows = null;
		ScalesT[] challengeRows = null;
		
		//Get the catagory elements 
		if (catagory == 0)
			alarmRows = new ScalesT[] {
				ScalesT.alarmVolume,
				ScalesT.alarmAudioName,
				ScalesT.alarmDuration,
				ScalesT.alarmFade,
				ScalesT.alarmVibePulse,
				ScalesT.alertDisplay,
				ScalesT.alarmOnCall
		};
		
		if (catagory == 1)
			preAlarmRows = new ScalesT[] {
			ScalesT.preAlarmVolume,
			ScalesT.preAlarmAudioName,
			ScalesT.preAlarmOffset,
			ScalesT.preAlarmFade
		};
	
		if (catagory == 2)
			snoozeRows = new ScalesT[] {
				ScalesT.snoozeType,
				ScalesT.snoozeDuration,
				ScalesT.snoozeProgressive,
				ScalesT.snoozeLimit,
				ScalesT.snoozePreAlarm
		};
	
		if (catagory == 3)
			challengeRows = new ScalesT[] {
				ScalesT.challengeEnabled,
				ScalesT.challengeType,
				ScalesT.challengeDiff,
				ScalesT.challengeLength,
		};
		
		if (catagory == 0)
			return alarmRows;
		else if (catagory == 1)
			return preAlarmRows;
		else if (catagory == 2)
			return snoozeRows;
		else if (catagory == 3)
			return challengeRows;
		else 
			return alarmRows;  //should never happen
	} 

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	

	 @Override 
    public void onPause()
    {
		super.onPause();
    	// Any open audio picker dialog is dismissed and its reference cleared, so the picker
    	// starts fresh after the activity resumes.
    	if (adapter != null && adapter.audioPicker != null) {
    		if (adapter.audioPicker.dialog != null)
    			adapter.audioPicker.dialog.dismiss();
    		adapter.audioPicker.dialog = null;
    	}
    }
	
	 @Override 
    public void onResume()
    {
		super.onResume();
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);
        MainMenu.showAd(this, R.id.textViewLevelListAd, true);
    }

	@Override 
	public void onDestroy()
	{
		super.onDestroy();
		// Removes a pending flipPage refill so that it can't touch the list or adapter after
		// destruction.
		if (handler != null)
	    	handler.removeCallbacksAndMessages(null);
	}

	
}
