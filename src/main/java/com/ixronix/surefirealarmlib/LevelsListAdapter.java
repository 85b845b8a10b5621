/*
 * Shows the alarm levels in a list. Row 0 is a fixed "add new level" entry, and every other row
 * summarises one level's settings, read from the shared Settings object. The constructor binds a
 * click handler to the given ListView that opens the settings screen for the tapped level. getView
 * builds each level row from scratch: a theme icon, a safety line, a label, and a strip of setting
 * icons whose contents depend on which features the level enables.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class LevelsListAdapter extends ArrayAdapter<Integer> {
	ListView listView;
	private Context context;
	/**
	 * Entries are level indexes into settings.scaleSettings and Settings.themeIcons. The entry at
	 * position 0 is never read, because that row is the add-new entry.
	 */
	private Integer[] levelNames;
	Settings settings;
	
	public LevelsListAdapter(Context context, Integer[] levelNames, ListView listView, Settings settings) {
		super(context, R.layout.levels_level, levelNames);
		this.listView = listView;
		this.context = context;
		this.levelNames = levelNames;
		this.settings = settings;
		
		// The context is cast to Activity for the transition, so the adapter must be built with an
		// Activity context or a click throws ClassCastException.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				if (position > 0) {//ignore first item ('add new')
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(LevelsListAdapter.this.context, LevelSettingsListActivity.class);
					// The extra carries the level index stored at that position, not the list
					// position itself.
					intent.putExtra("SCALE",LevelsListAdapter.this.levelNames[position]);
					LevelsListAdapter.this.context.startActivity(intent);
					((Activity)LevelsListAdapter.this.context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}

			}
		});
		
	}
	
    public View getView(int position, View convertView, ViewGroup parent) {
    	int i, iconSize, margin, si; ImageView[] iv; LinearLayout.LayoutParams lp; LinearLayout[] ll;
    	boolean preAlarmIcons, snoozeIcons, challengeIcons;
    	View linearLayout;
    	TextView tv2;
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row. Position 0 always gets the
        // levels_first layout whatever its array entry holds.
        if (position == 0) {
        	//first position is for '(+) add new level'
        	linearLayout = inflater.inflate(R.layout.levels_first, parent, false);
        	return linearLayout;
        }
        else {
        	int level = levelNames[position];
        	// Sizes are given in dp and converted to pixels: at density 2.0 the icons are capped
        	// at 60 px and get 4 px side margins.
        	iconSize = (int) (30 * context.getResources().getDisplayMetrics().density);
        	margin = (int) (2 * context.getResources().getDisplayMetrics().density);
            linearLayout = inflater.inflate(R.layout.levels_level, parent, false);

            ((ImageView)linearLayout.findViewById(R.id.levelIcon)).setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][level]);
    	    // This one LayoutParams instance is set on every icon in the row.
    	    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
    	    lp.setMargins(margin, 0, margin, 0);

            if (position == levelNames.length-1) { //extra bottom padding on the last item
	            // The extra padding is added to the layout's existing bottom padding, for example
	            // 50 px more at density 2.0.
	            linearLayout.setPadding(linearLayout.getPaddingLeft(), linearLayout.getPaddingTop(), linearLayout.getPaddingRight(), linearLayout.getPaddingBottom()+((int) (25 * context.getResources().getDisplayMetrics().density)));
           }

        	TextView tv1 = (TextView) linearLayout.findViewById(R.id.levelText);
        	tv2 = (TextView) linearLayout.findViewById(R.id.levelSafety);
        	// Only the first string of the array returned by AlarmMaster.getSafetyText is shown.
        	tv2.setText("Safety: "+AlarmMaster.getSafetyText(settings, level)[0]);
        	// The label numbers levels from 1, so level index 0 shows as "1.". When the alarm
        	// volume equals the silent option, "Silent" replaces the audio name.
        	if (settings.scaleSettings[level].getPairValue(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()]).equals(Settings.alertVolume[Settings.AlertVolumeT.silent.ordinal()]))
        		tv1.setText(String.valueOf(level+1) + ". Silent");
        	else
        		tv1.setText(String.valueOf(level+1) + ". " + settings.scaleSettings[level].getPairValue(Settings.scales[Settings.ScalesT.alarmAudioName.ordinal()]));
        		
        	ll = new LinearLayout[]{
        			(LinearLayout) linearLayout.findViewById(R.id.layoutRow1)
        	};
        	
        	
        	// The eight slots match the eight candidate settings. i counts the icons actually
        	// added, so it never exceeds 8.
        	iv = new ImageView[8];
        	i = 0;
        	// These flags gate the optional icon pairs: pre-alarm volume and offset, snooze
        	// duration and limit, and challenge type and difficulty.
        	preAlarmIcons = !settings.scaleSettings[level].getPairValue(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()]).equals(Settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm.ordinal()]);
        	snoozeIcons = !settings.scaleSettings[level].getPairValue(Settings.scales[Settings.ScalesT.snoozeType.ordinal()]).equals(Settings.snoozeType[Settings.SnoozeTypeT.disabled.ordinal()]);
        	challengeIcons = settings.scaleSettings[level].getPairValue(Settings.scales[Settings.ScalesT.challengeEnabled.ordinal()]).equals(Settings.challengeEnabled[Settings.ChallengeEnabledT.on.ordinal()]);

        	
        	// The alarm volume and vibe icons always appear. Each disabled optional case uses
        	// continue, which skips the sizing and addView steps below. Example: with pre-alarm
        	// off, snooze on and challenge off, slots 0, 1, 4 and 5 run and i ends at 4.
        	for (si = 0; si < 8; si++) {

        		// In a skipped slot, the view made here is replaced at the same index on the next
        		// pass, since i did not advance.
        		iv[i] = new ImageView(context);
        		switch (si) {
        			case 0:
        				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.alarmVolume.ordinal()],false));
        				i++;
        				break;
        			case 1:
        				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.alarmVibePulse.ordinal()],false));
        				i++;
        				break;
        			case 2:
        				if(preAlarmIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.preAlarmVolume.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        			case 3:
        				if(preAlarmIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.preAlarmOffset.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        			case 4:
        				if(snoozeIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.snoozeDuration.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        			case 5:
        				if(snoozeIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.snoozeLimit.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        			case 6:
        				if(challengeIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.challengeType.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        			case 7:
        				if(challengeIcons) {
            				iv[i].setImageResource(settings.scaleSettings[level].getPairIcon(Settings.scales[Settings.ScalesT.challengeDiff.ordinal()],false));
            				i++;
        				}
        				else {
        					continue;
        				}
        				break;
        		}
        		
        		// i was just incremented, so i-1 is the icon filled in this pass.
        		iv[i-1].setAdjustViewBounds(true);
        		iv[i-1].setLayoutParams(lp);
        		iv[i-1].setMaxWidth(iconSize);
        		iv[i-1].setMaxHeight(iconSize);
        		// With at most eight icons, (i-1)/8 is always 0, so every icon goes into
        		// layoutRow1.
        		ll[(i-1)/8].addView(iv[i-1]);

        	}
        	return linearLayout;
        }
        	
            
    }
}
