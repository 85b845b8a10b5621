/*
 * Builds the rows of a settings list for the one scale selected by scaleNum, and writes the user's
 * choices straight into settings.scaleSettings[scaleNum]. getView makes one of two kinds of row.
 * Audio rows show the current file and a button that opens AudioPicker. Option rows show one icon
 * per option, with the stored option highlighted. Tapping an option icon reaches settingClicked
 * through the ButtonTag on that icon; a finished audio pick comes back through
 * AudioPickerReturnClass. Both paths cast the context to LevelSettingsListActivity to refresh its
 * safety text, so the adapter must be built with that activity as context.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LevelSettingsListAdapter extends ArrayAdapter<Settings.ScalesT> {
	/**
	 * Holds the most recently opened picker; a new one is assigned on each button tap.
	 */
	AudioPicker audioPicker = null;
	
	private Context context;
	private ArrayList<Settings.ScalesT> settingNames;
	ListView listView;
	Settings settings;
	int scaleNum;

	/**
	 * Icon tables for Android 6.0+ volume rows, indexed by the stored option index: black marks
	 * the selected option, white the others. Each table must have as many entries as the option
	 * list for that setting.
	 */
	Integer[] api23alertVolumeBlack = {R.drawable.icon_black_alarm_volume_system, R.drawable.icon_black_alarm_volume_off, R.drawable.icon_black_alarm_volume_xlo, R.drawable.icon_black_alarm_volume_lo, R.drawable.icon_black_alarm_volume_med, R.drawable.icon_black_alarm_volume_hi};
	Integer[] api23alertVolumeWhite = {R.drawable.icon_white_alarm_volume_system, R.drawable.icon_white_alarm_volume_off, R.drawable.icon_white_alarm_volume_xlo, R.drawable.icon_white_alarm_volume_lo, R.drawable.icon_white_alarm_volume_med, R.drawable.icon_white_alarm_volume_hi};
	Integer[] api23preAlarmVolumeBlack = {R.drawable.icon_black_pre_alarm_volume_system, R.drawable.icon_black_pre_alarm_volume_off, R.drawable.icon_black_pre_alarm_volume_xlo, R.drawable.icon_black_pre_alarm_volume_lo, R.drawable.icon_black_pre_alarm_volume_med, R.drawable.icon_black_pre_alarm_volume_hi};
	Integer[] api23preAlarmVolumeWhite = {R.drawable.icon_white_pre_alarm_volume_system, R.drawable.icon_white_pre_alarm_volume_off, R.drawable.icon_white_pre_alarm_volume_xlo, R.drawable.icon_white_pre_alarm_volume_lo, R.drawable.icon_white_pre_alarm_volume_med, R.drawable.icon_white_pre_alarm_volume_hi};
    /**
     * Row description text for Android 6.0+ volume rows, indexed by the stored option index; for
     * example index 2 shows "25%".
     */
    String []api23levels = {"none", "Silent", "25%", "50%", "75%", "Same as System"};
    
    /**
     * The scaleNum passed here picks which entry of settings.scaleSettings every read and write in
     * this adapter uses.
     */
    public LevelSettingsListAdapter(Context context, ArrayList<Settings.ScalesT> settingNames, ListView listView, Settings settings, int scaleNum) {
        super(context, R.layout.levels_level, settingNames);
        this.listView = listView;
        this.context = context;
        this.settingNames = settingNames;
        this.settings = settings;
        this.scaleNum = scaleNum;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Makes a new row on every call; convertView is not used.
    	View rowView;
        final String settingNameString;
        // Converts 38 dp and 3.5 dp to pixels; for example, at density 2.0 the icon cap is 76 px,
        // margin is (int) 7.0 = 7 px and biggerMargin is 21 px.
        int maxSize = (int) (38 * context.getResources().getDisplayMetrics().density);
        int margin = (int) (3.5f * context.getResources().getDisplayMetrics().density);
        int biggerMargin = margin * 3;
        
        // The row's setting key, used below both for reads and inside the click handlers.
        settingNameString = Settings.scales[settingNames.get(position).ordinal()];

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsIcon.setMargins(margin, 0, margin, 0);
        final LinearLayout.LayoutParams layoutParamsIconMoreSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsIconMoreSpace.setMargins(biggerMargin, 0, biggerMargin, 0);

        // Settings without icons are audio file settings
        if (Settings.allBlack[settingNames.get(position).ordinal()] == null) {
        	// Audio row: shows the stored file name and an icon for the stored audio sort type.
        	rowView = inflater.inflate(R.layout.level_settings_audio, parent, false);
            
            TextView textView = (TextView) rowView.findViewById(R.id.levelTextFile);
            textView.setText(settings.scaleSettings[scaleNum].getPairValue(settingNameString));

            String sortTypeString = null;
            // The pre-alarm file row reads the pre-alarm type key; every other audio row reads the
            // alarm type key.
            if (settingNameString == Settings.scales[Settings.ScalesT.preAlarmAudioName.ordinal()])
            	sortTypeString = Settings.scales[Settings.ScalesT.preAlarmAudioType.ordinal()];
            else
            	sortTypeString = Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()];

            // The stored index of the type setting is used directly as a SortTypeT ordinal, so the
            // two lists must stay in the same order.
            AudioPicker.SortTypeT sortType = AudioPicker.SortTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(sortTypeString)];

            ImageView iconView = (ImageView) rowView.findViewById(R.id.imageViewAudioIcon);
            // Any sort type other than alarms or ambients falls back to the plain file icon.
            switch (sortType) {
			case alarms:
	            iconView.setImageResource(Settings.pickerAlarm[Settings.currTheme.ordinal()]);
				break;
			case ambients:
	            iconView.setImageResource(Settings.pickerAmbient[Settings.currTheme.ordinal()]);
				break;
			case main:
			default:
	            iconView.setImageResource(Settings.pickerFiles[Settings.currTheme.ordinal()]);
				break;
            }

			final Button button = (Button) rowView.findViewById(R.id.buttonSetFile);
			button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					      // The picker always opens on the main sort type; only the return type
					      // tells the preAlarm and alarm file rows apart.
					      AudioPicker.SortTypeT sortType = AudioPicker.SortTypeT.main;

					      if (settingNameString == Settings.scales[Settings.ScalesT.preAlarmAudioName.ordinal()])
					    	  audioPicker = new AudioPicker((Activity) context, settings, scaleNum, 0, new AudioPickerReturnClass(), sortType, AudioPicker.ReturnType.preAlarm);
					      else
					    	  audioPicker = new AudioPicker((Activity) context, settings, scaleNum, 0, new AudioPickerReturnClass(), sortType, AudioPicker.ReturnType.alarm);
					}
				}
			);
        } else {
        	// Option row: one tappable icon per value of this setting, laid out in layoutIcons.
        	rowView = inflater.inflate(R.layout.level_settings_item, parent, false);
            LinearLayout layoutIcons = (LinearLayout) rowView.findViewById(R.id.layoutIcons);

            TextView textView = (TextView) rowView.findViewById(R.id.levelText);
            TextView textViewDesc = (TextView) rowView.findViewById(R.id.levelTextDesc);

            // On Android 6.0 and up, the two volume settings replace their usual labels and icons
            // with the api23 tables above.
            if ((Build.VERSION.SDK_INT >= 23) && (settingNames.get(position) == Settings.ScalesT.alarmVolume || settingNames.get(position) == Settings.ScalesT.preAlarmVolume)) {
	            textView.setText("Percent of Alarm Volume");
	            // The description shows the level text for the stored index rather than the stored
	            // value string.
	            textViewDesc.setText(api23levels[settings.scaleSettings[scaleNum].getPairIndex(settingNameString)]);
	
	            // Sized to the full option count; slot 0 is never given a view, so the row shows
	            // one icon fewer than there are options.
	            final ImageView[] alarmViews = new ImageView[Settings.allStrings[settingNames.get(position).ordinal()].length];
	
	            // Index 0 is not offered as a choice here
	            for (int i = 1; i < alarmViews.length; i++) {
	                alarmViews[i] = new ImageView(context.getApplicationContext());
	                String key = Settings.scales[settingNames.get(position).ordinal()];
	                
	                // The option that matches the stored index gets the black icon and the theme's
	                // highlight background; the rest get white icons and no background.
	                if (i == settings.scaleSettings[scaleNum].getPairIndex(key)) {
	                	alarmViews[i].setImageResource((settingNames.get(position) == Settings.ScalesT.alarmVolume)?api23alertVolumeBlack[i]:api23preAlarmVolumeBlack[i]);
	                	alarmViews[i].setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
	                } else {
	                	alarmViews[i].setImageResource((settingNames.get(position) == Settings.ScalesT.alarmVolume)?api23alertVolumeWhite[i]:api23preAlarmVolumeWhite[i]);
	                }
	
	                alarmViews[i].setAdjustViewBounds(true);
	            	// Settings with fewer than 5 options get three times the side margin, which
	            	// spreads the fewer icons across the row.
	            	if (settings.scaleSettings[scaleNum].getPairNumSettings(key) < 5)
	                    alarmViews[i].setLayoutParams(layoutParamsIconMoreSpace);
	            	else
	                    alarmViews[i].setLayoutParams(layoutParamsIcon);
	            	
	            	// Caps each icon at the 38 dp size worked out above; setAdjustViewBounds keeps
	            	// the aspect ratio inside that cap.
	            	alarmViews[i].setMaxWidth(maxSize);
	            	alarmViews[i].setMaxHeight(maxSize);
	            	
	            	// Each icon's tag carries its own option string but shares the row's
	            	// alarmViews array, so a click can reach the icon that is selected now.
	            	alarmViews[i].setTag(new ButtonTag(settingNameString, Settings.allStrings[settingNames.get(position).ordinal()][i], settingNames.get(position), alarmViews, textViewDesc));
	
	            	alarmViews[i].setOnClickListener(
				            new View.OnClickListener() {
				                @Override
				                public void onClick(View v) {
				                	settingClicked (v);
				                }
				            }
				    );

	            	layoutIcons.addView(alarmViews[i]);
	            }
            } else {
	            textView.setText(settingNameString);
	            textViewDesc.setText(settings.scaleSettings[scaleNum].getPairValue(settingNameString));
	
	            // Non-volume rows, and volume rows on older systems, use the icons and labels that
	            // the scale settings supply.
	            final ImageView[] alarmViews = new ImageView[Settings.allStrings[settingNames.get(position).ordinal()].length];
	
	            for (int i = 0; i < alarmViews.length; i++) {
	                alarmViews[i] = new ImageView(context.getApplicationContext());
	                String key = Settings.scales[settingNames.get(position).ordinal()];
	                
	                if (i == settings.scaleSettings[scaleNum].getPairIndex(key)) {
	                	// getPairIcon with true gives the selected form of option i's icon, and
	                	// with false the unselected form.
	                	alarmViews[i].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(key, i, true));
	                	alarmViews[i].setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
	                } else {
	                	alarmViews[i].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(key, i, false));
	                }
	
	                alarmViews[i].setAdjustViewBounds(true);
	            	if (settings.scaleSettings[scaleNum].getPairNumSettings(key) < 5)
	                    alarmViews[i].setLayoutParams(layoutParamsIconMoreSpace);
	            	else
	                    alarmViews[i].setLayoutParams(layoutParamsIcon);
	            	
	            	alarmViews[i].setMaxWidth(maxSize);
	            	alarmViews[i].setMaxHeight(maxSize);
	            	
	            	// The tag pairs this icon with option string i of the setting, which is the
	            	// value settingClicked stores.
	            	alarmViews[i].setTag(new ButtonTag(settingNameString, Settings.allStrings[settingNames.get(position).ordinal()][i], settingNames.get(position), alarmViews, textViewDesc));
	
	            	alarmViews[i].setOnClickListener(
				            new View.OnClickListener() {
				                @Override
				                public void onClick(View v) {
				                	settingClicked (v);
				                }
				            }
				    );

	            	layoutIcons.addView(alarmViews[i]);
	            }
            }
        }

        return rowView;
    }

    /**
     * Moves the highlight within a row and saves the tapped option. The old selected icon is found
     * through getPairIndex before setPair runs, because after setPair the same call returns the
     * new index; reversing the steps would leave the old icon highlighted.
     */
    void settingClicked (View v) {
    	ButtonTag buttonTag = (ButtonTag)v.getTag();
    	String currSettingName = buttonTag.currSettingName;
    	String currSettingValue = buttonTag.currSettingValue;
    	Settings.ScalesT currSetting = buttonTag.currSetting;
    	ImageView[] alarmViews = buttonTag.alarmViews;
    	TextView tvLevelTextDesc = buttonTag.tvLevelTextDesc;
    	

    	if ((Build.VERSION.SDK_INT >= 23) && (currSetting == Settings.ScalesT.alarmVolume || currSetting == Settings.ScalesT.preAlarmVolume)) {
           	// Resets the previously selected volume icon to its white image, using the table that
           	// matches this volume setting.
           	if (currSetting == Settings.ScalesT.alarmVolume)
        		alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setImageResource(api23alertVolumeWhite[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)]);
           	else
        		alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setImageResource(api23preAlarmVolumeWhite[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)]);
           		
        	alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setBackgroundResource(android.R.color.transparent);
            // Stores the new value; from here on getPairIndex returns the tapped option's index.
            settings.scaleSettings[scaleNum].setPair(currSettingName, currSettingValue);
           	if (currSetting == Settings.ScalesT.alarmVolume)
               	((ImageView) v).setImageResource(api23alertVolumeBlack[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)]);
        	else
               	((ImageView) v).setImageResource(api23preAlarmVolumeBlack[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)]);
            ((ImageView) v).setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
    		// For volume rows the description comes from api23levels, matching how getView filled
    		// it.
    		tvLevelTextDesc.setText(api23levels[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)]);
    	} else {
        	// Unselects the old icon here; the new icon is then taken from the stored index after
        	// setPair.
        	alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, false));
        	alarmViews[settings.scaleSettings[scaleNum].getPairIndex(currSettingName)].setBackgroundResource(android.R.color.transparent);
            settings.scaleSettings[scaleNum].setPair(currSettingName, currSettingValue);
           	((ImageView) v).setImageResource(settings.scaleSettings[scaleNum].getPairIcon(currSettingName, true));
            ((ImageView) v).setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
    		tvLevelTextDesc.setText(settings.scaleSettings[scaleNum].getPairValue(currSettingName));
    	}
    	((LevelSettingsListActivity)context).setSafetyText(scaleNum);

    	// Warns when the duration is set to once while the alarm audio type is a looping tone
    	// (ambients or alarms). The same check runs when an audio pick returns, so the warning
    	// shows from either order of changes.
    	if ((currSettingName == Settings.scales[Settings.ScalesT.alarmDuration.ordinal()]) &&
    		(currSettingValue == Settings.alertDuration[Settings.AlertDurationT.once.ordinal()]) &&
			(settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.ambients.ordinal() ||
			 settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.alarms.ordinal())) {
			new AlertDialog.Builder(this.context)
			.setMessage("Alarm duration is set to \"once\", but alarm tones and ambient tones are looping audio and therefore have no end time.  The tone will play continuously.")  
			.setPositiveButton("OK", null)  
			.show();  
    	}


    	// Only a change to the pre-alarm offset reschedules the next alarm, since it moves when
    	// the pre-alarm fires.
    	if (currSettingName == Settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()]) {
    		AlarmMaster.scheduleNextAlarm(context, settings);
    	}
    }
    
    /**
     * Holds everything an option icon click needs: the setting key, this icon's value, the enum
     * entry, the row's icons and the description view.
     */
    class ButtonTag {
    	String currSettingName;
    	String currSettingValue;
    	Settings.ScalesT currSetting;
    	/**
    	 * The same array object is shared by every icon in one row, and its index matches the
    	 * stored option index.
    	 */
    	ImageView[] alarmViews;
    	TextView tvLevelTextDesc;
        
        ButtonTag(String currSettingName, String currSettingValue, Settings.ScalesT currSetting, ImageView[] alarmViews, TextView tvLevelTextDesc) {
            this.currSettingName = currSettingName;
            this.currSettingValue = currSettingValue;
            this.currSetting = currSetting;
        	this.alarmViews = alarmViews;
        	this.tvLevelTextDesc = tvLevelTextDesc;
        }
    }
    
    /**
     * Callback the AudioPicker runs on return. The changed flag controls the refresh and the
     * custom-tone prompt; the looping-tone warning for alarm picks runs even when nothing changed.
     */
    class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn {
		@Override
		public void run(AudioPicker.ReturnType returnType, boolean changed) {
			TimerLog.add(TimerLog.LS_R);
			if (changed) {
				// Redraws all rows so the audio row shows the new file name and type icon.
				notifyDataSetChanged();
				((LevelSettingsListActivity) context).setSafetyText (scaleNum);

				boolean needCustomRemoval = false;
				// An alarm's stored scale number is 1-based; for example a value of "3" gives 2
				// and matches scaleNum 2.
				for (int alarmNum = 0; alarmNum < Settings.maxAlarms; alarmNum++) {
					if (((Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1) == scaleNum) &&
						(settings.alarmSettings[alarmNum].getPairIndex(Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()]) == Settings.OnOffT.on.ordinal())) {
						needCustomRemoval = true;
					}
				}

				if (needCustomRemoval) {
					// On Yes, custom audio is set to off for every alarm that uses this scale,
					// whether or not it was on.
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (int alarmNum=0; alarmNum<Settings.maxAlarms; alarmNum++) { 
								if ((Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1) == scaleNum) {
									settings.alarmSettings[alarmNum].setPair (Settings.alarms[Settings.AlarmsT.customAudioOn.ordinal()] , Settings.onOff[Settings.OnOffT.off.ordinal()]);
								}
							}

							notifyDataSetChanged();
						}
					};

					new AlertDialog.Builder(context)
					.setMessage("One or more alarms are using a custom alarm tone.  Do you want to remove those custom alarm tones so the tone you picked will play instead?")  
					.setPositiveButton("Yes", yesListener)  
					.setNegativeButton("No", null)  
					.show();  
				}
			}
			// The duration warning applies only to alarm audio, not pre-alarm audio, and uses the
			// stored indexes rather than the tapped values.
			if (returnType == AudioPicker.ReturnType.alarm) {
				if ((settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmDuration.ordinal()]) == Settings.AlertDurationT.once.ordinal() &&
					(settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.ambients.ordinal() ||
					settings.scaleSettings[scaleNum].getPairIndex(Settings.scales[Settings.ScalesT.alarmAudioType.ordinal()]) == AudioPicker.SortTypeT.alarms.ordinal()))) {
					new AlertDialog.Builder(context)
					.setMessage("Alarm duration is set to \"once\", but alarm tones and ambient tones are looping audio and therefore have no end time.  The tone will play continuously.")  
					.setPositiveButton("OK", null)  
					.show();
				}
			}
		}
    }
}
