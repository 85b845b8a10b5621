/*
 * Builds the alarms tab's rows from an array of alarm numbers, and runs the editor dialog for one
 * alarm. Slot 0 of that array stands for the add row. Tapping row 0 asks AlarmMaster.newAlarm for
 * a new alarm and, unless the list is full, opens the editor on the last alarm number. Tapping any
 * other row opens the editor on that row's alarm. The editor keeps its choices in fields and views
 * that showType, showDays and showStyles redraw, and writes them to the alarm's pairs only on
 * Save. Each change then reschedules through AlarmMaster and has IntroActivity.showAlarms build a
 * new adapter, so rows are never patched in place.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.OnOffT;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import static com.ixronix.surefirealarmlib.Settings.alarms;

/**
 * The alarms tab's rows. Row 0 adds an alarm; every other row holds the alarm number stored at
 * that position and shows its style icon, number and name, next ring and on/off control. Tapping
 * an alarm opens its editor. Every change reschedules and has IntroActivity rebuild the rows.
 */
public class AlarmListAdapter extends ArrayAdapter<Integer> {
	ListView listView;
	private Context context;
	/**
	 * Indexed by list position; the value at position 0 is only a placeholder, since getView and
	 * the click listener both branch on position 0 before reading it.
	 */
	private Integer[] alarmNums;
	Settings settings;

	/**
	 * Sunday first, so label i names the same day as editDays[i] and AlarmSettings.getDay(i).
	 */
	static final String[] dayNames = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

	// The editor's choices, stored only when Save is pressed.
	int editType, editStyle;
	/**
	 * One flag per weekday, reloaded from the stored days each time editAlarm runs and written
	 * back only by Save.
	 */
	boolean[] editDays = new boolean[7];
	Button[] typeButtons;
	TextView[] dayViews;
	ImageView[] styleViews;

	public AlarmListAdapter(final Context context, Integer[] alarmNums, ListView listView, Settings settings) {
		super(context, R.layout.alarms_alarm, alarmNums);
		this.listView = listView;
		this.context = context;
		this.alarmNums = alarmNums;
		this.settings = settings;

		// Each new adapter sets the list's item listener again, so after showAlarms the newest
		// adapter handles taps.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TimerLog.add(TimerLog.ALA_EO);
				if (position > 0) {
					editAlarm(AlarmListAdapter.this.alarmNums[position]);
					return;
				}
				// Row 0 is '(+) add new alarm'. newAlarm answers true when the list is already full.
				if (AlarmMaster.newAlarm(context, AlarmListAdapter.this.settings)) {
					new AlertDialog.Builder(context).
					setMessage("The alarm list is full.  Please delete an alarm before adding a new one.")
					.setPositiveButton("OK", null).show();
					return;
				}
				((IntroActivity) context).showAlarms();
				// newAlarm returned false, so the editor opens on the last alarm number, maxAlarms
				// - 1; with maxAlarms 10 that is alarm 9, listed as "10.". The rows are rebuilt
				// first so the new alarm already shows behind the dialog.
				editAlarm(Settings.maxAlarms - 1);
				new HelpDialog((Activity) context).show(HelpDialog.HelpTypeT.newAlarm1, HelpDialog.HelpTypeT.newAlarm2);
			}
		});
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (position == 0) {
			//first position is for '(+) add new alarm'
			TextView tv = (TextView) inflater.inflate(R.layout.levels_first, parent, false);
			tv.setText("(+) Add New Alarm");
			return tv;
		}
		final int alarm = alarmNums[position];
		View row = inflater.inflate(R.layout.alarms_alarm, parent, false);
		// Any stored value other than the exact on label counts as off.
		final boolean isOn = settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.onOff.ordinal()]).equals(Settings.onOff[OnOffT.on.ordinal()]);
		// scaleNum is stored 1-based, so "4" gives icon index 3 in the theme's icon row; a
		// non-numeric value would throw NumberFormatException here.
		int scale = Integer.valueOf(settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.scaleNum.ordinal()])) - 1;

		((ImageView) row.findViewById(R.id.alarmIcon)).setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][scale]);
		((TextView) row.findViewById(R.id.alarmText)).setText(String.valueOf(alarm + 1) + ". " + settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.name.ordinal()]));
		((TextView) row.findViewById(R.id.alarmTime)).setText(isOn ? AlarmMaster.alarmTime(AlarmMaster.cachedAlarmTime[alarm], false, true) : "Off");

		ImageView power = (ImageView) row.findViewById(R.id.alarmPower);
		power.setImageResource(isOn ? Settings.smallPowerOn[Settings.currTheme.ordinal()] : Settings.smallPowerOff[Settings.currTheme.ordinal()]);
		power.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimerLog.add(TimerLog.ALA_ONR);
				// isOn is captured when the row is built; every switch rebuilds the rows, so the
				// captured value matches the stored one when the next tap comes.
				switchAlarm(alarm, !isOn);
			}
		});
		return row;
	}

	/**
	 * AlarmMaster counts every alarm from its lastDisableTime, so switching on sets it to now: the
	 * next ring is the first one after now, and a quick alarm rings its offset after now.
	 */
	void switchAlarm(int alarm, boolean on) {
		if (on) {
			settings.alarmSettings[alarm].setPair(alarms[AlarmsT.lastDisableTime.ordinal()], String.valueOf(System.currentTimeMillis()));
			// A fresh start also resets the count of snoozes used. Switching off leaves both pairs
			// as they were.
			settings.alarmSettings[alarm].setPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
		}
		settings.alarmSettings[alarm].setPair(alarms[AlarmsT.onOff.ordinal()], Settings.onOff[on ? OnOffT.on.ordinal() : OnOffT.off.ordinal()]);
		// The on/off pair is written before rescheduling so the schedule sees the new state, and
		// the rows are rebuilt after it so they read AlarmMaster's updated state.
		AlarmMaster.scheduleNextAlarm(context, settings);
		((IntroActivity) context).showAlarms();
	}

	/**
	 * Range is set before the value; NumberPicker clamps a value outside its range, so a stored 0
	 * hour shows as 1.
	 */
	NumberPicker picker(Dialog dialog, int id, int min, int max, int value) {
		NumberPicker np = (NumberPicker) dialog.findViewById(id);
		np.setMinValue(min);
		np.setMaxValue(max);
		np.setValue(value);
		return np;
	}

	/**
	 * Parses the stored pair as an int; a non-numeric pair throws NumberFormatException.
	 */
	int pairInt(int alarm, AlarmsT pair) {
		return Integer.valueOf(settings.alarmSettings[alarm].getPairValue(alarms[pair.ordinal()]));
	}

	/**
	 * The editor for one alarm: type, time, date (one time), weekdays (weekly), offset (quick),
	 * style, name and tone. Save stores the pairs in the forms AlarmMaster parses and switches the
	 * alarm on.
	 */
	void editAlarm(final int alarm) {
		final Settings.AlarmSettings alarmSettings = settings.alarmSettings[alarm];
		final Dialog dialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alarms_edit);

		// Twelve-hour form: the hour runs 1 to 12 and a separate picker holds AM/PM.
		final NumberPicker hour = picker(dialog, R.id.alarmEditHour, 1, 12, pairInt(alarm, AlarmsT.hour));
		final NumberPicker minute = picker(dialog, R.id.alarmEditMinute, 0, 59, pairInt(alarm, AlarmsT.minute));
		// Shows 5 as "05", the same two-digit form that Save stores for the minute.
		minute.setFormatter(new NumberPicker.Formatter() {
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		});
		// The picker value is the stored label's index in Settings.amPm, and Save maps it back
		// through the same array.
		final NumberPicker amPm = picker(dialog, R.id.alarmEditAmPm, 0, 1, alarmSettings.getPairIndex(alarms[AlarmsT.amPm.ordinal()]));
		amPm.setDisplayedValues(Settings.amPm);
		final NumberPicker month = picker(dialog, R.id.alarmEditMonth, 1, 12, pairInt(alarm, AlarmsT.month));
		// getShortMonths can return a thirteenth, blank entry; the copy keeps twelve names, so
		// picker value 1 shows the first name, January.
		month.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Locale.US).getShortMonths(), 12));
		final NumberPicker day = picker(dialog, R.id.alarmEditDay, 1, 31, pairInt(alarm, AlarmsT.day));
		// A quick alarm's offset is at most 30 days, 23 hours and 59 minutes.
		final NumberPicker quickDays = picker(dialog, R.id.alarmEditQuickDays, 0, 30, pairInt(alarm, AlarmsT.quickDays));
		final NumberPicker quickHours = picker(dialog, R.id.alarmEditQuickHours, 0, 23, pairInt(alarm, AlarmsT.quickHours));
		final NumberPicker quickMinutes = picker(dialog, R.id.alarmEditQuickMinutes, 0, 59, pairInt(alarm, AlarmsT.quickMinutes));
		final EditText name = (EditText) dialog.findViewById(R.id.alarmEditName);
		name.setText(alarmSettings.getPairValue(alarms[AlarmsT.name.ordinal()]));

		// type buttons, one per Settings.alarmType label
		editType = alarmSettings.getPairIndex(alarms[AlarmsT.alarmType.ordinal()]);
		LinearLayout typeLayout = (LinearLayout) dialog.findViewById(R.id.alarmEditTypes);
		// One button per Settings.alarmType label; the button index is used as editType and
		// compared with AlarmTypeT ordinals in showType.
		typeButtons = new Button[Settings.alarmType.length];
		for (int i = 0; i < typeButtons.length; i++) {
			final int type = i;
			typeButtons[i] = new Button(context);
			typeButtons[i].setText(Settings.alarmType[i]);
			// Zero width with weight 1 shares the row equally among the buttons.
			typeButtons[i].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			typeButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the unsaved choice changes; the fields shown switch at once.
					editType = type;
					showType(dialog);
				}
			});
			typeLayout.addView(typeButtons[i]);
		}

		// weekdays, index 0 is Sunday as AlarmMaster reads them
		LinearLayout dayLayout = (LinearLayout) dialog.findViewById(R.id.alarmEditDays);
		dayViews = new TextView[7];
		for (int i = 0; i < 7; i++) {
			final int d = i;
			// The toggles start from the stored days.
			editDays[i] = alarmSettings.getDay(i);
			dayViews[i] = new TextView(context);
			dayViews[i].setText(dayNames[i]);
			dayViews[i].setPadding(12, 12, 12, 12);
			dayViews[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editDays[d] = !editDays[d];
					// A weekly alarm needs one marked day; unmarking the last one is dropped.
					boolean atLeast1 = false;
					for (boolean marked : editDays)
						atLeast1 |= marked;
					// With only Monday marked, tapping Monday unmarks it, leaves no day marked,
					// and so marks it again.
					if (!atLeast1)
						editDays[d] = true;
					showDays();
				}
			});
			dayLayout.addView(dayViews[i]);
		}

		// style icons, only the enabled styles
		String enabled = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
		editStyle = pairInt(alarm, AlarmsT.scaleNum) - 1;
		// levelsEnabled has an 'X' at each enabled style's index; a stored style that is not
		// enabled is replaced by the first enabled one, for example "..X" moves a stored index 0
		// to index 2.
		if (enabled.charAt(editStyle) != 'X')
			editStyle = enabled.indexOf('X');
		LinearLayout styleLayout = (LinearLayout) dialog.findViewById(R.id.alarmEditStyles);
		styleViews = new ImageView[Settings.MAX_SCALES];
		for (int i = 0; i < Settings.MAX_SCALES; i++) {
			final int style = i;
			styleViews[i] = new ImageView(context);
			styleViews[i].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][i]);
			// Styles not enabled are hidden, so a tap can only choose an enabled one.
			styleViews[i].setVisibility(enabled.charAt(i) == 'X' ? View.VISIBLE : View.GONE);
			styleViews[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editStyle = style;
					showStyles();
				}
			});
			styleLayout.addView(styleViews[i]);
		}

		final Button tone = (Button) dialog.findViewById(R.id.alarmEditTone);
		showTone(tone, alarm);
		tone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimerLog.add(TimerLog.ALA_TR);
				// The picker gets the unsaved style choice; its callback only rereads the alarm's
				// stored custom audio pairs to relabel the button.
				new AudioPicker((Activity) context, settings, editStyle, alarm, new AudioPicker.AudioPickerReturn() {
					public void run(AudioPicker.ReturnType returnType, boolean gotFile) {
						TimerLog.add(TimerLog.ALA_PR);
						showTone(tone, alarm);
					}
				}, AudioPicker.SortTypeT.main, AudioPicker.ReturnType.customAlarm);
				// shown after the picker so that it lies on top of it
				AudioPicker.helpDialog = new HelpDialog((Activity) context);
				AudioPicker.helpDialog.show(HelpDialog.HelpTypeT.customSongSet, null);
			}
		});

		dialog.findViewById(R.id.alarmEditDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog closes without saving, so unsaved choices are dropped.
				dialog.dismiss();
				AlarmMaster.deleteAlarm(context, settings, alarm);
				((IntroActivity) context).showAlarms();
			}
		});

		// Every pair is written whatever the type, so fields hidden for this type keep their
		// picker values for a later type change.
		dialog.findViewById(R.id.alarmEditSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimerLog.add(TimerLog.ALA_SR);
				alarmSettings.setPair(alarms[AlarmsT.alarmType.ordinal()], Settings.alarmType[editType]);
				alarmSettings.setPair(alarms[AlarmsT.hour.ordinal()], String.valueOf(hour.getValue()));
				alarmSettings.setPair(alarms[AlarmsT.minute.ordinal()], String.format(Locale.US, "%02d", minute.getValue()));
				alarmSettings.setPair(alarms[AlarmsT.amPm.ordinal()], Settings.amPm[amPm.getValue()]);
				alarmSettings.setPair(alarms[AlarmsT.month.ordinal()], String.valueOf(month.getValue()));
				alarmSettings.setPair(alarms[AlarmsT.day.ordinal()], String.valueOf(day.getValue()));
				for (int i = 0; i < 7; i++)
					alarmSettings.setDay(i, editDays[i]);
				alarmSettings.setPair(alarms[AlarmsT.quickDays.ordinal()], String.valueOf(quickDays.getValue()));
				alarmSettings.setPair(alarms[AlarmsT.quickHours.ordinal()], String.valueOf(quickHours.getValue()));
				alarmSettings.setPair(alarms[AlarmsT.quickMinutes.ordinal()], String.valueOf(quickMinutes.getValue()));
				// Converts the 0-based choice back to the stored scaleNum label.
				alarmSettings.setPair(alarms[AlarmsT.scaleNum.ordinal()], Settings.scaleNum[editStyle]);
				alarmSettings.setPair(alarms[AlarmsT.name.ordinal()], name.getText().toString());
				dialog.dismiss();
				// Saving always switches the alarm on, which also restarts its count from now.
				switchAlarm(alarm, true);
			}
		});

		// The first highlights are drawn only after all button, day and style views exist, since
		// these methods read those arrays.
		showType(dialog);
		showDays();
		showStyles();
		dialog.show();
	}

	/**
	 * Highlights the chosen type and shows only the fields it uses.
	 */
	void showType(Dialog dialog) {
		for (int i = 0; i < typeButtons.length; i++) {
			typeButtons[i].setBackgroundResource(i == editType ? Settings.themeButtonSelected[Settings.currTheme.ordinal()] : Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			typeButtons[i].setTextColor(context.getResources().getColor(i == editType ? Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()] : Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
		}
		// A daily alarm shows only the time, a one-time alarm shows time and date, a weekly alarm
		// shows time and days, and a quick alarm shows only its offset.
		dialog.findViewById(R.id.alarmEditTime).setVisibility(editType != AlarmTypeT.quick.ordinal() ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.alarmEditDate).setVisibility(editType == AlarmTypeT.oneTime.ordinal() ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.alarmEditDays).setVisibility(editType == AlarmTypeT.weekly.ordinal() ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.alarmEditQuick).setVisibility(editType == AlarmTypeT.quick.ordinal() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Highlights the marked days in editDays.
	 */
	void showDays() {
		for (int i = 0; i < 7; i++)
			dayViews[i].setBackgroundResource(editDays[i] ? Settings.themeDaysHilight[Settings.currTheme.ordinal()] : android.R.color.transparent);
	}

	/**
	 * Highlights the chosen style in editStyle.
	 */
	void showStyles() {
		for (int i = 0; i < Settings.MAX_SCALES; i++)
			styleViews[i].setBackgroundResource(i == editStyle ? Settings.themeSettingsBack[Settings.currTheme.ordinal()] : android.R.color.transparent);
	}

	void showTone(Button tone, int alarm) {
		// When the custom audio pair is on, its stored name is shown; any other value falls back
		// to the style's tone.
		if (settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.customAudioOn.ordinal()]).equals(Settings.onOff[OnOffT.on.ordinal()]))
			tone.setText("Tone: " + settings.alarmSettings[alarm].getPairValue(alarms[AlarmsT.customAudioName.ordinal()]));
		else
			tone.setText("Tone: the style's tone");
	}
}
