/*
 * Shows a themed dialog for browsing sound sources and saving one choice into a Settings group:
 * the bundled alarm and ambient clip libraries, device ringtones, and media-store songs grouped by
 * artist, album, genre or playlist. The constructor builds a top menu that depends on ReturnType,
 * then calls query, which sets sortMode, the parent list, the cursor and the row count that
 * MusicAdapter reads to draw rows. In every list except the top menu, row 0 is a back row, so list
 * position p maps to array index or cursor row p-1. A row click either opens a deeper list through
 * query, goes back, or writes file, name, type and category keys into the chosen SettingsGroup and
 * closes through dismissDialog, which reports to the AudioPickerReturn callback. Preview playback
 * state (the two players, the switch timer and playingSongPosition) is shared by the adapter, the
 * listeners and mpStop.
 */
package com.ixronix.surefirealarmlib;

import static com.ixronix.surefirealarmlib.Settings.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one picker dialog per instance; most fields are current-list state that query rewrites on
 * every navigation step.
 */
public class AudioPicker {
    /**
     * Each constant names a list the picker can show. Its ordinal indexes sortType, whose string
     * is stored as the audio type setting, so the two must stay in the same order.
     */
    public enum SortTypeT {
        main,
        all_songs,
        ringtones,
        artists,
        albums,
        genres,
        playlists,
        one_artist,
        one_album,
        one_genre,
        one_playlist,
        alarms,
        ambients,
        remove_custom
    }

    /**
     * Chooses which settings group and which keys a pick is written to, and which top menu the
     * constructor builds.
     */
    public enum ReturnType {
        alarm,
        preAlarm,
        sleep,
        customAlarm,
        backupAlarm
    }

    /**
     * Raw clip resource; it is also the seventh entry of alarmFiles.
     */
    public static int alarmOnCall = R.raw.alarm_clean_beep;
    /**
     * The four alarm arrays are parallel: index i is one clip, and it is shown at list position
     * i+1 because row 0 is the back row. A library pick stores i as a string, so reordering
     * entries changes which clip a saved setting refers to.
     */
    public static Integer[] alarmFiles = {
            R.raw.alarm_standard_alarm_clock,
            R.raw.alarm_melodic_ring,
            R.raw.alarm_melodic_ring_2,
            R.raw.alarm_air_horn,
            R.raw.alarm_british_police,
            R.raw.alarm_child_laughing,
            R.raw.alarm_clean_beep,
            R.raw.alarm_fire_bell,
            R.raw.alarm_future_alarm_clock,
            R.raw.alarm_gentex_commander,
            R.raw.alarm_movie_suspense,
            R.raw.alarm_public_announcement,
            R.raw.alarm_rooster_crow,
            R.raw.alarm_school_fire_alarm,
            R.raw.alarm_ship_bell,
            R.raw.alarm_shotgun,
            R.raw.alarm_siren,
            R.raw.alarm_tornado_siren,
            R.raw.alarm_war,
            R.raw.alarm_alien_scream,
            R.raw.alarm_one_million_alarm_clocks,
            R.raw.alarm_happy_melody,
            R.raw.alarm_heavy_metal,
            R.raw.alarm_beepy_tone,
            R.raw.alarm_amazing_symphony,
            R.raw.alarm_atari_bleeps,
            R.raw.alarm_robot_music,
            R.raw.alarm_heavy_metal_2
    };

    /**
     * When an entry is true and the build is free or freeDebug, getView shows the ad play icon for
     * that row instead of the theme play icon; in this file the flag only selects the icon.
     */
    public static boolean[] alarmPaidOnly = {
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false};



    /**
     * Row text for the alarm library, and the value stored under the name key when an alarm clip
     * is picked.
     */
    public static String[] alarmTitles = {
            "Standard Alarm Clock",
            "Melodic Ring",
            "Melodic Ring 2",
            "Air Horn",
            "British Police",
            "Child Laughing",
            "Clean Beep",
            "Fire Bell",
            "Future Alarm Clock",
            "Gentex Commander",
            "Movie Suspense",
            "Public Announcement",
            "Rooster Crow",
            "School Fire Alarm",
            "Ship Bell",
            "Shotgun",
            "Siren",
            "Tornado Siren",
            "War",
            "Alien Scream",
            "One Million Alarm Clocks",
            "Happy Melody",
            "Heavy Metal",
            "Beepy Tone",
            "Amazing Symphony",
            "Atari Bleeps",
            "Robot Music",
            "Heavy Metal 2"
    };

    /**
     * Clip lengths in milliseconds, used only in the two-player preview: the switch timer fires
     * every length minus 30 ms. For example, Clean Beep at 4796 gives a 4766 ms period.
     */
    public static long[] alarmLengths =
            {23918,             //Standard Alarm Clock
            2577,              //Melodic Ring
            3472,            //Melodic Ring 2
             2617,             //Air Horn
            15041,            //British Police
            12084,           //Child Laughing
            4796,            //Clean Beep
            2883,            //Fire Bell
            8012,            //Future Alarm Clock
            4025,            //Gentex Commander
            3335,            //Movie Suspense
            1626,            //Public Announcement
            2732,            //Rooster Crow
            4024,            //School Fire Alarm
            3714,            //Ship Bell
            1718,            //Shotgun
            8000,            //Siren
            11430,           //Tornado Siren
            5022,            //War
            2667,            //Alien Scream
            29074,           //One Million Alarm Clocks
            10105,           //Happy Melody
            7385,            //Heavy Metal
            2230,            //Beepy Tone
            38687,           //Amazing Symphony
            2351,            //Atari Bleeps
            14237,           //Robot Music
            10658,           //Heavy Metal 2

    };


    /**
     * Same layout as the alarm arrays: index i is one ambient clip, shown at list position i+1 and
     * stored as the string i when picked.
     */
    public static Integer[] ambientFiles = {
            R.raw.ambient_babbling_brook,
            R.raw.ambient_fireplace,
            R.raw.ambient_fan,
            R.raw.ambient_wind_chimes,
            R.raw.ambient_bird_song,
            R.raw.ambient_birds_and_water,
            R.raw.ambient_flock_of_geese,
            R.raw.ambient_forest_ambience,
            R.raw.ambient_frogs,
            R.raw.ambient_gone_fishing,
            R.raw.ambient_heartbeat,
            R.raw.ambient_pounding_rain,
            R.raw.ambient_rain_falling_in_the_gutter,
            R.raw.ambient_rainforest_ambience,
            R.raw.ambient_rainsticks,
            R.raw.ambient_sunny_day,
            R.raw.ambient_the_beach,
            R.raw.ambient_train_idling,
            R.raw.ambient_train_running,
            R.raw.ambient_white_noise
    };

    /**
     * Read by getView to show the ad play icon for free builds, as alarmPaidOnly does.
     */
    public static boolean[] ambientPaidOnly = {
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
    };


    /**
     * Row text for the ambient library and the stored name for an ambient pick.
     */
    public static String[] ambientTitles = {
            "Babbling Brook",
            "Fireplace",
            "Fan",
            "Wind Chimes",
            "Bird Song",
            "Birds and Water",
            "Flock of Geese",
            "Forest Ambience",
            "Frogs",
            "Gone Fishing",
            "Heartbeat",
            "Pounding Rain",
            "Rain Falling in the Gutter",
            "Rainforest Ambience",
            "Rainsticks",
            "Sunny Day",
            "The Beach",
            "Train Idling",
            "Train Running",
            "White Noise"
    };


    /**
     * Ambient clip lengths in milliseconds for the two-player preview; White Noise at 3000 gives a
     * switch every 2970 ms.
     */
    public static long[] ambientLengths =
            {4449,      //"Babbling Brook",
            20158,      //"Fireplace",
            10169,      //"Fan",
            10811,      //"Wind Chimes",
            9339,      //"Bird Song",
            8321,      //"Birds and Water",
            8206,      //"Flock of Geese",
            17585,      //"Forest Ambience",
            10902,      //"Frogs",
            11318,      //"Gone Fishing",
            12690,      //"Heartbeat",
            18274,      //"Pounding Rain",
            8741,      //"Rain Falling in the Gutter",
            15792,      //"Rainforest Ambience",
            11014,      //"Rainsticks",
            12033,      //"Sunny Day",
            16348,      //"The Beach",
            2809,      //"Train Idling",
            4612,      //"Train Running",
            3000,      //"White Noise"
    };


    /**
     * Display names indexed by SortTypeT ordinal. The 14 entries match the 14 enum constants in
     * order, and the chosen string is what gets saved under the type key.
     */
    final public static String[] sortType = {
            "Main",
            "All Songs",
            "Ringtones",
            "Artists",
            "Albums",
            "Genres",
            "Playlists",
            "One Artist",
            "One Album",
            "One Genre",
            "One Playlist",
            "Alarms",
            "Ambients",
            "Remove Custom"
    };

    Timer testForBugTimer;
    TimerTask testForBugTimerTask;
    RingtoneManager ringtoneManager;
    /**
     * Cancelled by mpStop whenever it is non-null.
     */
    Radio radio;

    /**
     * Called once per close through dismissDialog. gotFile carries dismissDialog's result: true
     * when a choice was stored, false when backing out.
     */
    static interface AudioPickerReturn {
        void run(ReturnType returnType, boolean gotFile);
    }



    /**
     * List position of the row being previewed, or -1 when none is playing. getView shows the stop
     * icon for this row, and playClicked on the same row turns the preview off. Back navigation
     * sets it to 0, which is the back row and never playable, so no row shows the stop icon.
     */
    int playingSongPosition = -1;
    /**
     * Zero-based index of the clicked row, set only for sleep picks before they are routed through
     * chooseAllListener, which stores it under the last-index key. It stays -1 when Choose All is
     * pressed directly.
     */
    int pickedPosition = -1;
    int currRadioGenre = 0;
    /**
     * Index into settings.alarmSettings for customAlarm picks and for remove_custom.
     */
    int alarmNum;
    /**
     * Index into settings.scaleSettings for alarm and preAlarm picks.
     */
    int scaleNum;
    Dialog dialog;
    /**
     * Current list. query sets it first, and getView, positionCanPlay, positionString and both
     * click handlers branch on it.
     */
    SortTypeT sortMode;
    /**
     * List that the back row and the back key return to. For songs picked inside a group, its
     * sortType name is saved as the type, so a song chosen under Artists is stored with type
     * "Artists".
     */
    SortTypeT parentSortMode = null;

    /**
     * Header text of the current list. It is saved as the category and forms part of the group
     * name in chooseAllListener, so for one_artist and similar lists it holds the group's own
     * name.
     */
    String title;
    /**
     * Text of row 0 in every list except the top menu.
     */
    String parentText = null;
    /**
     * Column names for the current cursor, set by query and read by getView, playClicked and
     * onItemClick. They persist across queries: only the song-list modes set projFile.
     */
    String projName = null;
    String projID = null;
    String projFile = null;

    /**
     * Top-menu arrays, parallel and indexed by row position in main mode: the list each row opens,
     * its label, and its icon set indexed by theme ordinal. A null icon entry makes getView use
     * the menu layout for that row.
     */
    SortTypeT[] mainMenuTypes = null;
    String[] mainMenu = null;
    Integer[][] mainMenuIcons = null;
    /**
     * mediaPlayer plays every preview; mediaPlayer2 is used only in the two-player library
     * preview.
     */
    MediaPlayer mediaPlayer;
    MediaPlayer mediaPlayer2;
    /**
     * Drives the alternation between the two players; a cancelled Timer cannot be rescheduled, so
     * playClicked creates a new one each time.
     */
    Timer mpSwitchTimer;
    TimerTask mpSwitchTimerTask;
    /**
     * Shown only in lists where a whole group can be chosen at once; query hides it for main,
     * ringtones and backupAlarm.
     */
    Button btnChooseAll;
    Settings settings;
    Activity context;
    /**
     * Static, so it is shared by all pickers; onDismiss closes its dialog and clears it.
     */
    static HelpDialog helpDialog;

    ReturnType returnType;
    /**
     * Receives the result once per dismissDialog call; may be null, in which case nothing is
     * reported.
     */
    AudioPickerReturn audioPickerReturn;

    /**
     * Result of the latest media-store query, managed by the activity through managedQuery. Cursor
     * row r is shown at list position r+1.
     */
    Cursor musiccursor;
    /**
     * Rows in the current list, including the back row outside the top menu; getCount returns it
     * directly.
     */
    int count;

    /**
     * Supplies rows using positionString and positionCanPlay, and plays previews. It also holds
     * the flags that track which of the two players started last in the alternating preview.
     */
    public class MusicAdapter extends BaseAdapter {
        /**
         * Copied from AlarmServiceNot.isBugPresent at each library preview; chooses between two
         * alternating players and one looping player.
         */
        boolean isBugMode = false;
        /**
         * Only one of these is true while alternating: the player that started most recently.
         */
        boolean mp1Started = false;
        boolean mp2Started = false;
        private Context context;
        /**
         * Length in milliseconds of the library clip being previewed, copied from alarmLengths or
         * ambientLengths.
         */
        long sampleDuration = 0;

        public MusicAdapter(Context localContext) {
            context = localContext;
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call; convertView is not reused. Playable rows get the file
         * layout with a play or stop icon wired to playClicked. Top-menu rows get the file layout
         * with their category icon, or the menu layout when the icon entry is null. Back rows and
         * group rows use the menu layout. Icon arrays are indexed by the current theme's ordinal.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            String loadString;
            TextView view;

            loadString = positionString(position);

            if (positionCanPlay(position)) {
                rowView = inflater.inflate(R.layout.level_settings_audio_file, parent, false);
                view = (TextView) rowView.findViewById(R.id.text1);
                ImageView imgView = (ImageView) rowView.findViewById(R.id.imageViewPlaySmall);
                if (playingSongPosition == position) {
                    imgView.setImageResource(themeStop[currTheme.ordinal()]);
                } else {
                    boolean isFreeBuild = (build == BuildT.free) || (build == BuildT.freeDebug);
                    switch (sortMode) {
                        case alarms:
                            // position-1 skips the back row; positionCanPlay has already ensured
                            // position is above 0.
                            if ((alarmPaidOnly[position-1]) && isFreeBuild) {
                                imgView.setImageResource(R.drawable.play_small_ad);
                            }
                            else {
                                imgView.setImageResource(themePlay[currTheme.ordinal()]);
                            }
                            break;
                        case ambients:
                            if ((ambientPaidOnly[position-1]) && isFreeBuild) {
                                imgView.setImageResource(R.drawable.play_small_ad);
                            }
                            else {
                                imgView.setImageResource(themePlay[currTheme.ordinal()]);
                            }
                            break;
                        default:
                            imgView.setImageResource(themePlay[currTheme.ordinal()]);
                            break;
                    }
                }
                // Tapping the icon only previews the sound; tapping the row itself selects it
                // through musicgridlistener.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playClicked(position);

                    }
                });
            } else {
                if (sortMode == SortTypeT.main) {
                    if (mainMenuIcons[position] == null) {
                        rowView = inflater.inflate(R.layout.level_settings_audio_menu, parent, false);
                        view = (TextView) rowView.findViewById(R.id.menu1);
                    } else {
                        rowView = inflater.inflate(R.layout.level_settings_audio_file, parent, false);
                        view = (TextView) rowView.findViewById(R.id.text1);
                        ImageView imgView = (ImageView) rowView.findViewById(R.id.imageViewPlaySmall);
                        imgView.setImageResource(mainMenuIcons[position][currTheme.ordinal()]);
                    }
                } else {
                    rowView = inflater.inflate(R.layout.level_settings_audio_menu, parent, false);
                    view = (TextView) rowView.findViewById(R.id.menu1);
                }
            }

            view.setText(loadString);
            return rowView;
        }

        /**
         * Works out the source first: for a library list, the raw resource and its length at index
         * position-1; for cursor lists, the file path from cursor row position-1. It then stops
         * any preview, so clicking the playing row turns it off and clicking another row switches
         * to that row.
         */
        void playClicked(int position) {
            int resId = 0;
            String pathStr = null;

            if (sortMode == SortTypeT.alarms) {
                resId = alarmFiles[position-1];
                sampleDuration = alarmLengths[position-1];
            } else if (sortMode == SortTypeT.ambients) {
                resId = ambientFiles[position-1];
                sampleDuration = ambientLengths[position-1];
            } else {
                // projFile was set by query for the song lists, which are the only cursor lists
                // where rows can play.
                int dataColumn = musiccursor.getColumnIndexOrThrow(projFile);
                musiccursor.moveToPosition(position-1);
                pathStr = musiccursor.getString(dataColumn);
            }

            // Stopping before starting keeps at most one preview alive and releases the previous
            // players.
            mpStop();
            if (playingSongPosition == position) {
                playingSongPosition = -1;
            } else {
                playingSongPosition=position;
                try {
                    if ((sortMode == SortTypeT.alarms) || (sortMode == SortTypeT.ambients)) {
                        isBugMode = AlarmServiceNot.isBugPresent;
                        if (isBugMode) {
                            // Two players take turns so the sample restarts without the looping gap
                            mediaPlayer = MediaPlayer.create(context, resId);
                            mediaPlayer2 = MediaPlayer.create(context, resId);
                            mediaPlayer.setVolume(0.5f,0.5f);
                            mediaPlayer2.setVolume(0.5f, 0.5f);
                            mediaPlayer.start();
                            mp1Started = true;
                            mp2Started = false;
                            // The task first fires at sampleDuration-30 ms and then repeats with
                            // that same period. Each run starts whichever player did not start
                            // last, so the next copy begins about 30 ms before the current one
                            // ends. With Shotgun at 1718, the players trade every 1688 ms. Calling
                            // start on a player that has finished playing restarts it from the
                            // beginning.
                            mpSwitchTimer = new Timer();
                            mpSwitchTimerTask = new TimerTask() {
                                public void run() {
                                    TimerLog.add(TimerLog.AP_ST);
                                    if (mp1Started) {
                                        mediaPlayer2.start();
                                        mp1Started = false;
                                        mp2Started = true;
                                    } else if (mp2Started) {
                                        mediaPlayer.start();
                                        mp1Started = true;
                                        mp2Started = false;
                                    }
                                } // public void run() {
                            };
                            // Timer.schedule rejects a negative delay or a period that is not
                            // positive, so a length of 30 ms or less would throw here and end up
                            // in the catch below; every length listed is well above that.
                            mpSwitchTimer.schedule(mpSwitchTimerTask, sampleDuration - 30, sampleDuration - 30);
                        } else {
                            // Without the two-player mode, a single player loops the clip by
                            // itself.
                            mediaPlayer = MediaPlayer.create(context, resId);
                            mediaPlayer.setLooping(true);
                            mediaPlayer.setVolume(0.5f,0.5f);
                            mediaPlayer.start();
                        }
                    } else {
                        isBugMode = false;
                        // For media-store files the player is built from the absolute path and
                        // prepared synchronously, so start runs only after the file has loaded.
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setVolume(0.5f,0.5f);
                        mediaPlayer.setDataSource(pathStr);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Error playing file.  " + "Make Sure SD card is inserted", Toast.LENGTH_LONG).show();
                    Settings.dout("Error in AudioPicker: " + e.toString() + "uri: " + pathStr);
                }
            }
            // Redraws the rows so the play and stop icons follow playingSongPosition.
            musicAdapter.notifyDataSetChanged();
        }
    }

    ListView musiclist;
    ProgressBar progressBar;

    MusicAdapter musicAdapter;

    /**
     * Handles only the release of the back key. It stops the preview, then either closes the
     * dialog with false when in the top menu or reopens the parent list. Returning true for the
     * release keeps the dialog from closing itself, so back inside a sub-list moves up one level.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Settings.doutsub("Audiopicker back key");
                    mpStop();
                    playingSongPosition = -1;
                    if (sortMode == SortTypeT.main) {
                        dismissDialog(false);
                    }
                    else {
                        query(parentSortMode, null, null);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Receives radio callbacks and posts any UI work to the activity's UI thread, because the
     * callbacks may arrive on another thread.
     */
    class AudioPickerRadioReturn implements Radio.RadioReturn {

        @Override
        public void started() {
        }

        @Override
        public void finished(Radio.StationError stationError) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void canceled(boolean wasError) {
            // After an error alert, calling playClicked with the row that is already playing takes
            // its toggle-off branch: players are stopped, playingSongPosition becomes -1 and the
            // icons redraw.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wasError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Radio station not responding.  If this continues, you can notify the developer by pressing \"Report a Bug!\" in the \"Settings\" menu.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    musicAdapter.playClicked(playingSongPosition);
                }
            });
        }
    }

    /**
     * Saves the whole current group instead of one file. The file key is cleared, the name key
     * gets a group description, and the type, category (title) and last index (pickedPosition) are
     * written; then the dialog closes with true. onItemClick also routes sleep picks here after
     * setting pickedPosition. The button is hidden for backupAlarm and onItemClick sends only
     * sleep picks here, so the switch below needs no backupAlarm group.
     */
    private View.OnClickListener chooseAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int uriName=0;
            int fileName=0;
            int typeName=0;
            int category=0;
            int lastIndex=0;
            String groupString = null;

            // Key indices depend on returnType: scales keys for alarm and preAlarm, general keys
            // for sleep, and alarm keys for customAlarm.
            if (returnType == ReturnType.preAlarm) {
                fileName = Settings.ScalesT.preAlarmFile.ordinal();
                uriName = Settings.ScalesT.preAlarmAudioName.ordinal();
                typeName = Settings.ScalesT.preAlarmAudioType.ordinal();
                category = Settings.ScalesT.preAlarmAudioCatagory.ordinal();
                lastIndex = Settings.ScalesT.preAlarmLastIndex.ordinal();
            }

            if (returnType== ReturnType.alarm) {
                fileName = Settings.ScalesT.alarmFile.ordinal();
                uriName = Settings.ScalesT.alarmAudioName.ordinal();
                typeName = Settings.ScalesT.alarmAudioType.ordinal();
                category = Settings.ScalesT.alarmAudioCatagory.ordinal();
                lastIndex = Settings.ScalesT.alarmLastIndex.ordinal();
            }

            if (returnType == ReturnType.sleep) {
                fileName = Settings.GeneralT.sleepFile.ordinal();
                uriName = Settings.GeneralT.sleepAudioName.ordinal();
                typeName = Settings.GeneralT.sleepAudioType.ordinal();
                category = Settings.GeneralT.sleepAudioCatagory.ordinal();
                lastIndex = Settings.GeneralT.sleepLastIndex.ordinal();
            }

            if (returnType == ReturnType.customAlarm) {
                fileName = Settings.AlarmsT.customFile.ordinal();
                uriName = Settings.AlarmsT.customAudioName.ordinal();
                typeName = Settings.AlarmsT.customAudioType.ordinal();
                category = Settings.AlarmsT.customAudioCatagory.ordinal();
                lastIndex = Settings.AlarmsT.customLastIndex.ordinal();
                // Choosing any custom tone also switches the alarm's custom audio flag on.
                settings.alarmSettings[alarmNum].setPair(alarms[Settings.AlarmsT.customAudioOn.ordinal()], onOff[Settings.OnOffT.on.ordinal()]);
            }


            // Top-level song lists and group lists are all described as "All Songs"; inside a
            // group the description adds the group name, so in one_album it reads "Album: "
            // followed by the album title.
            if ((sortMode == SortTypeT.main) || (sortMode == SortTypeT.all_songs) || (sortMode == SortTypeT.ringtones)
                    || (sortMode == SortTypeT.artists) || (sortMode == SortTypeT.albums) || (sortMode == SortTypeT.genres)
                    || (sortMode == SortTypeT.playlists)) {
                groupString = "All Songs";
            }

            if ((sortMode == SortTypeT.one_artist) || (sortMode == SortTypeT.one_album)
                    || (sortMode == SortTypeT.one_genre) || (sortMode == SortTypeT.one_playlist)
                    ) {
                if (sortMode == SortTypeT.one_artist) {
                    groupString = "Artist: " + title;
                }
                if (sortMode == SortTypeT.one_album) {
                    groupString = "Album: " + title;
                }
                if (sortMode == SortTypeT.one_genre) {
                    groupString = "Genre: " + title;
                }
                if (sortMode == SortTypeT.one_playlist) {
                    groupString = "Playlist: " + title;
                }
            }

            if (sortMode == SortTypeT.alarms) {
                groupString = "All Alarm Tones";
            }

            if (sortMode == SortTypeT.ambients) {
                groupString = "All Ambient Sounds";
            }

            // The target group and its key-name array are picked the same way as in onItemClick.
            SettingsGroup groupPointer = null;
            String[] groupNames = null;

            switch (returnType) {
                case preAlarm:
                case alarm:
                    groupPointer = settings.scaleSettings[scaleNum];
                    groupNames = scales;
                    break;
                case sleep:
                    groupPointer = settings.generalSettings;
                    groupNames = general;
                    break;
                case customAlarm:
                    groupPointer = settings.alarmSettings[alarmNum];
                    groupNames = alarms;
                    break;
                default:
                    break;
            }

            // An empty file key marks a group pick; the name key then carries the group
            // description instead of a file name.
            groupPointer.setPair(groupNames[fileName], "");
            groupPointer.setPair(groupNames[uriName], groupString);
            // Ringtones and the two libraries have no parent grouping, so they store their own
            // name. Other modes store the parent's name, as in onItemClick.
            if ((sortMode == SortTypeT.ringtones) || (sortMode == SortTypeT.alarms) || (sortMode == SortTypeT.ambients)) {
                groupPointer.setPair(groupNames[typeName], sortType[sortMode.ordinal()]);
            } else {
                groupPointer.setPair(groupNames[typeName], sortType[parentSortMode.ordinal()]);

            }
            groupPointer.setPair(groupNames[category], title);
            // Stores -1 when Choose All was pressed, or the zero-based row index when a sleep row
            // was clicked; for example, clicking list position 4 stores "3".
            groupPointer.setPair(groupNames[lastIndex], String.valueOf(pickedPosition));
            dismissDialog(true);
        }

    };


    /**
     * Stops playback, reports the result to the callback while the dialog is still showing, then
     * dismisses it. The dismiss also runs onDismiss, whose second mpStop finds everything already
     * null. Closing by touching outside skips this method, so the callback is not invoked in that
     * case.
     */
    private void dismissDialog(boolean result) {
        Settings.doutsub("AudioPicker.dismissDialog()");

        mpStop();
        if (audioPickerReturn != null) {
            audioPickerReturn.run(returnType, result);
        }
        dialog.dismiss();
    }

    /**
     * Handles row clicks by list type. Library and song rows are saved and close the dialog, row 0
     * goes back, top-menu rows open a list, and group rows open the group's song list.
     */
    private AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            SettingsGroup groupPointer = null;
            String[] groupNames = null;


            // backupAlarm writes into general settings like sleep, but with its own keys below.
            switch (returnType) {
                case preAlarm:
                case alarm:
                    groupPointer = settings.scaleSettings[scaleNum];
                    groupNames = scales;
                    break;
                case sleep:
                    groupPointer = settings.generalSettings;
                    groupNames = general;
                    break;
                case customAlarm:
                    groupPointer = settings.alarmSettings[alarmNum];
                    groupNames = alarms;
                    break;
                case backupAlarm:
                    groupPointer = settings.generalSettings;
                    groupNames = general;
                    break;
                default:
                    break;
            }

            int fileName=0;
            int uriName=0;
            int typeName=0;
            int category=0;

            // Key indices are resolved only for lists whose rows can be picked; for other lists
            // they stay 0 and are not used.
            if ((sortMode == SortTypeT.all_songs) || (sortMode == SortTypeT.ringtones)
                    || (sortMode == SortTypeT.one_artist) || (sortMode == SortTypeT.one_album)
                    || (sortMode == SortTypeT.one_genre) || (sortMode == SortTypeT.one_playlist)
                    || (sortMode == SortTypeT.alarms) || (sortMode == SortTypeT.ambients)) {

                if (returnType == ReturnType.preAlarm) {
                    fileName = Settings.ScalesT.preAlarmFile.ordinal();
                    uriName = Settings.ScalesT.preAlarmAudioName.ordinal();
                    typeName = Settings.ScalesT.preAlarmAudioType.ordinal();
                    category = Settings.ScalesT.preAlarmAudioCatagory.ordinal();
                }

                if (returnType == ReturnType.alarm) {
                    fileName = Settings.ScalesT.alarmFile.ordinal();
                    uriName = Settings.ScalesT.alarmAudioName.ordinal();
                    typeName = Settings.ScalesT.alarmAudioType.ordinal();
                    category = Settings.ScalesT.alarmAudioCatagory.ordinal();
                }

                if (returnType == ReturnType.sleep) {
                    fileName = Settings.GeneralT.sleepFile.ordinal();
                    uriName = Settings.GeneralT.sleepAudioName.ordinal();
                    typeName = Settings.GeneralT.sleepAudioType.ordinal();
                    category = Settings.GeneralT.sleepAudioCatagory.ordinal();
                }

                if (returnType == ReturnType.customAlarm) {
                    fileName = Settings.AlarmsT.customFile.ordinal();
                    uriName = Settings.AlarmsT.customAudioName.ordinal();
                    typeName = Settings.AlarmsT.customAudioType.ordinal();
                    category = Settings.AlarmsT.customAudioCatagory.ordinal();
                    settings.alarmSettings[alarmNum].setPair(alarms[Settings.AlarmsT.customAudioOn.ordinal()], onOff[Settings.OnOffT.on.ordinal()]);
                }

                if (returnType == ReturnType.backupAlarm) {
                    fileName = Settings.GeneralT.backupFile.ordinal();
                    uriName = Settings.GeneralT.backupAudioName.ordinal();
                    typeName = Settings.GeneralT.backupAudioType.ordinal();
                    // backupAlarm has no category key; -1 makes the category writes below skip it.
                    category = -1;
                }
            }

            if ((sortMode == SortTypeT.alarms) || (sortMode == SortTypeT.ambients)) {
                // Row 0 is the back row: it stops the preview and reopens the parent list. Setting
                // 0 leaves no row showing the stop icon, because row 0 is never playable.
                if (position == 0) {
                    mpStop();
                    playingSongPosition = 0;
                    query(parentSortMode, null, null);
                } else {
                    if (returnType == ReturnType.sleep) {
                        pickedPosition = position - 1; //the 0th position is not used
                        // Sleep always saves the library as a group, with the clicked index as
                        // last index; chooseAllListener also closes the dialog.
                        chooseAllListener.onClick(v);
                    } else {
                        // Library picks store the zero-based clip index as text, so list position
                        // 3 stores "2", the third entry of alarmFiles or ambientFiles.
                        groupPointer.setPair(groupNames[fileName], "" + (position - 1));
                        groupPointer.setPair(groupNames[typeName], sortType[sortMode.ordinal()]);
                        if (category != -1) {
                            groupPointer.setPair(groupNames[category], title);
                        }

                        switch (sortMode) {
                            case alarms:
                                groupPointer.setPair(groupNames[uriName], alarmTitles[position-1]);
                                break;

                            case ambients:
                                groupPointer.setPair(groupNames[uriName], ambientTitles[position - 1]);
                                break;
                            default:
                                break;
                        }
                        dismissDialog(true);
                    }
                }
            } else if (sortMode == SortTypeT.main) {
                // Songs, artists, albums, genres and playlists read external storage. Without read
                // permission, a request is made and the top menu stays open; this click does not
                // open the list, so the entry must be tapped again once permission is granted.
                // Ringtones, the libraries and remove_custom take the default branch.
                switch (mainMenuTypes[position]) {
                    case all_songs:
                    case artists:
                    case albums:
                    case genres:
                    case playlists:
                        if (canDoExternalStorage()) {
                            query(mainMenuTypes[position], null, null);
                        } else {
                            requestExternalStorage();
                        }
                        break;

                    default:
                        query(mainMenuTypes[position], null, null);
                        break;
                }
            } else if (position == 0) {
                mpStop();
                playingSongPosition = 0;
                query(parentSortMode, null, null);
            } else {
                // Moves to cursor row position-1 because list row 0 is the back row.
                if (musiccursor != null) {
                    musiccursor.moveToPosition(position - 1); //the 0th position is not used
                }

                if ((sortMode == SortTypeT.all_songs) || (sortMode == SortTypeT.ringtones)
                        || (sortMode == SortTypeT.one_artist) || (sortMode == SortTypeT.one_album)
                        || (sortMode == SortTypeT.one_genre) || (sortMode == SortTypeT.one_playlist)) {
                    // Song rows store the file's absolute path and its display name.
                    int dataColumn = musiccursor.getColumnIndexOrThrow(projFile);
                    int nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                    if (returnType == ReturnType.sleep) {
                        pickedPosition = position - 1; //the 0th position is not used
                        chooseAllListener.onClick(v);
                    } else {
                        groupPointer.setPair(groupNames[fileName], musiccursor.getString(dataColumn));
                        groupPointer.setPair(groupNames[uriName], musiccursor.getString(nameColumn));
                        // Ringtones store their own type name. Songs store the parent list's name:
                        // "Main" for all_songs, since its parent is main, or for example "Albums"
                        // inside one album.
                        if (sortMode == SortTypeT.ringtones) {
                            groupPointer.setPair(groupNames[typeName], sortType[sortMode.ordinal()]);
                        } else {
                            groupPointer.setPair(groupNames[typeName], sortType[parentSortMode.ordinal()]);
                        }
                        if (category != -1) {
                            groupPointer.setPair(groupNames[category], title);
                        }
                        dismissDialog(true);
                    }
                }

                // Group lists drill down: the clicked name becomes the filter and the header of
                // the next list. Genres and playlists also pass their _ID, which query uses to
                // build the members URI.
                if (sortMode == SortTypeT.artists) {
                    int nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                    query(SortTypeT.one_artist, musiccursor.getString(nameColumn), null);
                }

                if (sortMode == SortTypeT.albums) {
                    int nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                    query(SortTypeT.one_album, musiccursor.getString(nameColumn), null);
                }

                if (sortMode == SortTypeT.genres) {
                    int idColumn = musiccursor.getColumnIndexOrThrow(projID);
                    int nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                    query(SortTypeT.one_genre, musiccursor.getString(nameColumn), musiccursor.getString(idColumn));
                }

                if (sortMode == SortTypeT.playlists) {
                    int idColumn = musiccursor.getColumnIndexOrThrow(projID);
                    int nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                    query(SortTypeT.one_playlist, musiccursor.getString(nameColumn), musiccursor.getString(idColumn));
                }
            }
        } // public void onItemClick(AdapterView parent, View v, int position, long id)

    }; // private AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener()

    /**
     * Cancels the radio, both timer tasks and the switch timer, and releases both players. It can
     * be called repeatedly: each part is null-checked and the players are set to null after
     * release.
     */
    void mpStop() {
        Settings.doutsub("AudioPicker.mpStop()");
        if (radio != null) {
            radio.setCanceled(true);
        }

        // The switch task must be cancelled before the players are released; otherwise a pending
        // run could call start on a released player.
        if (mpSwitchTimerTask != null) {
            mpSwitchTimerTask.cancel();
        }
        if (mpSwitchTimer != null) {
            mpSwitchTimer.cancel();
        }

        if (testForBugTimerTask != null) {
            testForBugTimerTask.cancel();
        }

        // Stops only a player that is playing, then always releases it to free the native player.
        // The two unprepared players created by the constructor are released the first time this
        // runs.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer2 != null) {
            if (mediaPlayer2.isPlaying()) {
                mediaPlayer2.stop();
            }
            mediaPlayer2.release();
            mediaPlayer2 = null;
        }
    }


    /**
     * True only for rows after the back row in song, ringtone and library lists. The top menu,
     * every back row and the artist, album, genre and playlist lists cannot play.
     */
    boolean positionCanPlay(int position) {
        if (((sortMode == SortTypeT.all_songs) || (sortMode == SortTypeT.ringtones)
                || (sortMode == SortTypeT.one_artist) || (sortMode == SortTypeT.one_album)
                || (sortMode == SortTypeT.one_genre) || (sortMode == SortTypeT.one_playlist)
                || (sortMode == SortTypeT.alarms) || (sortMode == SortTypeT.ambients))
                && (position > 0)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the row text. In the top menu it is the menu label, row 0 elsewhere is parentText,
     * library rows use the title array at position-1, and cursor rows read the name column at
     * cursor row position-1.
     */
    String positionString(int position) {

        String returnString;

        if (sortMode == SortTypeT.main) {
            return mainMenu[position];
        } else {
            if (position == 0) {
                return parentText;
            }
        }

        if (sortMode == SortTypeT.alarms) {
            returnString = alarmTitles[position-1];
        }
        else if (sortMode == SortTypeT.ambients) {
            returnString = ambientTitles[position-1];
        }
        else {
            int nameColumn;
            // Ringtones prefer the TITLE column, which query adds to their projection.
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, and
            // the display name is used instead.
            if (sortMode == SortTypeT.ringtones) {
                try {
                    nameColumn = musiccursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                } catch (IllegalArgumentException e) {
                    nameColumn = musiccursor.getColumnIndexOrThrow(projName);
                }
            } else {
                nameColumn = musiccursor.getColumnIndexOrThrow(projName);
            }
            musiccursor.moveToPosition(position - 1);
            returnString = musiccursor.getString(nameColumn);
        }
        return returnString;
    }

    /**
     * Switches to a new list. It sets sortMode first, then per mode sets title, parent list, back
     * text, button visibility, cursor and count, and finally refreshes the adapter and the header.
     * groupString is the parent row's name and id the parent's _ID; both are used only by the
     * one_* modes. musicAdapter and btnChooseAll must exist before the first call.
     */
    void query(SortTypeT passedSortMode, String groupString, String id) {
        sortMode = passedSortMode;

        // remove_custom opens no list: it turns the alarm's custom audio flag off and closes the
        // dialog with true.
        if (sortMode == SortTypeT.remove_custom) {
            settings.alarmSettings[alarmNum].setPair(alarms[Settings.AlarmsT.customAudioOn.ordinal()], onOff[Settings.OnOffT.off.ordinal()]);
            dismissDialog(true);
            return;
        }

        if (sortMode == SortTypeT.alarms) {
            title = "Alarm Tones";
            parentSortMode = SortTypeT.main;
            parentText = "Back to All Catagories";
            // One back row plus each clip: 1 + 28 = 29 rows here, and 1 + 20 = 21 for ambients.
            count = 1 + alarmTitles.length;
        }

        if (sortMode == SortTypeT.ambients) {
            title = "Ambient Noise";
            parentSortMode = SortTypeT.main;
            parentText = "Back to All Catagories";
            count = 1 + ambientTitles.length;
        }

        // The top menu has no back row, so count equals the menu length; it is its own parent.
        if (sortMode == SortTypeT.main) {
            title = "Pick A Catagory";
            count = mainMenu.length;
            parentSortMode = SortTypeT.main;
            btnChooseAll.setVisibility(View.GONE);
        } else if (sortMode == SortTypeT.ringtones) {
            btnChooseAll.setVisibility(View.GONE);
        } else if (returnType == ReturnType.backupAlarm) {
            btnChooseAll.setVisibility(View.GONE);
        } else {
            btnChooseAll.setVisibility(View.VISIBLE);
        }

        String[] proj2;
        Uri uri = null;
        if (sortMode == SortTypeT.artists) {
            title = "Pick an Artist";
            uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

            projID = MediaStore.Audio.Artists._ID;
            projName = MediaStore.Audio.Artists.ARTIST;
        }

        if (sortMode == SortTypeT.albums) {
            title = "Pick an Album";
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            projID = MediaStore.Audio.Albums._ID;
            projName = MediaStore.Audio.Albums.ALBUM;
        }

        if (sortMode == SortTypeT.genres) {
            title = "Pick a Music Genre";
            uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
            projID = MediaStore.Audio.Genres._ID;
            projName = MediaStore.Audio.Genres.NAME;
        }

        if (sortMode == SortTypeT.playlists) {
            title = "Pick a Playlist";
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            projID = MediaStore.Audio.Playlists._ID;
            projName = MediaStore.Audio.Playlists.NAME;
        }

        // The artist, album, genre and playlist lists query only _ID and name, skip rows whose
        // name is null or empty, and sort by name.
        if ((sortMode == SortTypeT.artists) || (sortMode == SortTypeT.albums) || (sortMode == SortTypeT.genres)
                || (sortMode == SortTypeT.playlists)) {
            parentSortMode = SortTypeT.main;
            parentText = "Back to All Catagories";
            proj2 = new String[]{projID, projName};
            String selection = "((" + projName + " NOTNULL)"
                    + " AND (" + projName + " != '' ))";
            musiccursor = context.managedQuery(uri, proj2, selection, null, projName);

            // A null cursor leaves only the back row.
            if (musiccursor == null) {
                count=1;
            } else {
                count = musiccursor.getCount() + 1;
            }
        }
        if (sortMode == SortTypeT.all_songs) {
            title = "All Songs";
            parentSortMode = SortTypeT.main;
            parentText = "Back to All Catagories";
        }

        if (sortMode == SortTypeT.ringtones) {
            title = "Ringtones";
            parentSortMode = SortTypeT.main;
            parentText = "Back to All Catagories";
        }

        String checkString = null;


        // Songs in one artist or album are found by matching the artist or album column to the
        // clicked name.
        if (sortMode == SortTypeT.one_artist) {
            title = groupString;
            parentSortMode = SortTypeT.artists;
            parentText = "Back to All Artists";
            checkString = MediaStore.Audio.Media.ARTIST;
        }

        if (sortMode == SortTypeT.one_album) {
            title = groupString;
            parentSortMode = SortTypeT.albums;
            parentText = "Back to All Albums";
            checkString = MediaStore.Audio.Media.ALBUM;
        }

        // Songs come from external storage with _ID, display name and file path, sorted by display
        // name.
        if ((sortMode == SortTypeT.all_songs) || (sortMode == SortTypeT.one_artist) || (sortMode == SortTypeT.one_album)) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projID = android.provider.BaseColumns._ID;
            projName = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
            projFile = MediaStore.MediaColumns.DATA;
            proj2 = new String[]{projID, projName, projFile};
            if (sortMode == SortTypeT.all_songs) {
                String selection = "((" + projName + " NOTNULL)"
                        + " AND (" + projName + " != '' ))";
                musiccursor = context.managedQuery(uri, proj2, selection, null, projName);
            } else {
                String where = "((" + projName + " NOTNULL)"
                        + " AND (" + projName + " != '' ) AND ("
                        + checkString + "=?))";
                // The group name is bound as a selection argument through "?", not concatenated
                // into the where clause.
                musiccursor = context.managedQuery(uri, proj2, where, new String[]{groupString}, projName);
            }

            // getCount plus one for the back row; for example, 12 songs give 13 rows.
            if (musiccursor == null) {
                count = 1;
            } else {
                count = musiccursor.getCount() + 1;
            }
        }
        if (sortMode == SortTypeT.ringtones) {
            // Ringtones come from internal storage and include rows flagged as either ringtone or
            // alarm; TITLE is added for positionString.
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            projID = android.provider.BaseColumns._ID;
            projName = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
            projFile = MediaStore.MediaColumns.DATA;
            proj2 = new String[]{projID, projName, projFile, MediaStore.MediaColumns.TITLE};
            String selection = "((" + projName + " NOTNULL)"
                    + " AND (" + projName + " != '' )"
                    + " AND (("
                    + MediaStore.Audio.Media.IS_RINGTONE
                    + ") OR ("
                    + MediaStore.Audio.Media.IS_ALARM + ")))";
            musiccursor = context.managedQuery(uri, proj2, selection, null, projName);
            if (musiccursor == null) {
                count = 1;
            } else {
                count = musiccursor.getCount() + 1;
            }
        }

        if (sortMode == SortTypeT.one_genre) {
            parentSortMode = SortTypeT.genres;
            parentText = "Back to All Genres";
            // id is the _ID text read from the genre or playlist cursor; Long.parseLong throws
            // NumberFormatException if it is not numeric.
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(id));
        }

        if (sortMode == SortTypeT.one_playlist) {
            parentSortMode = SortTypeT.playlists;
            parentText = "Back to All Playlists";
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
        }

        // Genre and playlist members are read through the members URI built above, with the same
        // columns, filter and order as the song lists.
        if ((sortMode == SortTypeT.one_genre) || (sortMode == SortTypeT.one_playlist)) {
            title = groupString;
            projID = android.provider.BaseColumns._ID;
            projName = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
            projFile = MediaStore.Audio.AudioColumns.DATA;
            proj2 = new String[]{projID, projName, projFile};
            String selection = "((" + projName + " NOTNULL)"
                    + " AND (" + projName + " != '' ))";
            musiccursor = context.managedQuery(uri, proj2, selection, null, projName);
            if (musiccursor == null) {
                count = 1;
            } else {
                count = musiccursor.getCount() + 1;
            }
        }
        // Redraws the list with the new count and rows, then shows the new title in the header.
        musicAdapter.notifyDataSetChanged();

        TextView tv;
        tv = (TextView) dialog.findViewById(R.id.textViewAll);
        tv.setText(title);
    }

    /**
     * Builds and shows the dialog. The menu arrays, btnChooseAll and musicAdapter are set up
     * before the first query, because query reads mainMenu, hides or shows the button and notifies
     * the adapter. scaleNum and alarmNum are used only for the return types whose settings groups
     * they index.
     */
    AudioPicker(Activity localContext, final Settings localSettings, final int localScaleNum, final int localAlarmNum,
                final AudioPickerReturn localAudioPickerReturn, SortTypeT passedSortMode, ReturnType localReturnType) {
        settings = localSettings;
        scaleNum = localScaleNum;
        alarmNum = localAlarmNum;
        context = localContext;
        returnType = localReturnType;
        audioPickerReturn = localAudioPickerReturn;

        dialog = new Dialog(localContext, themeIDDialog[currTheme.ordinal()]);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.level_settings_audio_picker);
        dialog.setCanceledOnTouchOutside(true);

        btnChooseAll = (Button) dialog.findViewById(R.id.buttonChooseAll);


        boolean isFreeBuild = (build == BuildT.free) || (build == BuildT.freeDebug);

        // The three menu arrays built in each case must have equal length and matching order. The
        // free and paid label sets are identical in every case.
        switch (returnType) {
            case preAlarm:
            case sleep:
                mainMenuTypes = new SortTypeT[]
                {
                    SortTypeT.ambients,
                    SortTypeT.all_songs,
                    SortTypeT.artists,
                    SortTypeT.albums,
                    SortTypeT.genres,
                    SortTypeT.playlists

                };
        
                if (isFreeBuild) {
                    mainMenu = new String[]{
                            "Ambient Sounds Library",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"};
                } else {
                    mainMenu = new String[]{
                            "Ambient Sounds Library",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"};
                }

                mainMenuIcons = new Integer[][] {
                    pickerAmbient,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles
                };

                break;

            // The first row restores the style's tone through remove_custom. Its null icon makes
            // getView draw it with the menu layout.
            case customAlarm:
                mainMenuTypes = new SortTypeT[]
                {
                    SortTypeT.remove_custom,
                    SortTypeT.alarms,
                    SortTypeT.ambients,
                    SortTypeT.ringtones,
                    SortTypeT.all_songs,
                    SortTypeT.artists,
                    SortTypeT.albums,
                    SortTypeT.genres,
                    SortTypeT.playlists

                };

                if (isFreeBuild) {
                    mainMenu = new String[]{
                            "USE THE STYLE'S TONE (NO CUSTOM TONE)",
                            "Alarms Library",
                            "Ambient Sounds Library",
                            "Ringtones",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"
                    };
                } else {
                    mainMenu = new String[]{
                            "USE THE STYLE'S TONE (NO CUSTOM TONE)",
                            "Alarms Library",
                            "Ambient Sounds Library",
                            "Ringtones",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"
                    };
                }

                mainMenuIcons = new Integer[][] {
                    null,
                    pickerAlarm,
                    pickerAmbient,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles
                };

                break;

            // backupAlarm offers only the bundled libraries, so its picks never need storage
            // permission or a cursor.
            case backupAlarm:
                mainMenuTypes = new SortTypeT[]
                {
                        SortTypeT.alarms,
                        SortTypeT.ambients
                };

                mainMenu = new String[] {
                        "Alarms Library",
                        "Ambient Sounds Library"
                };

                mainMenuIcons = new Integer[][] {
                        pickerAlarm,
                        pickerAmbient
                };
                break;

            // Used for alarm picks: libraries, ringtones and every external-storage list.
            default:
                mainMenuTypes = new SortTypeT[]
            {
                    SortTypeT.alarms,
                    SortTypeT.ambients,
                    SortTypeT.ringtones,
                    SortTypeT.all_songs,
                    SortTypeT.artists,
                    SortTypeT.albums,
                    SortTypeT.genres,
                    SortTypeT.playlists
            };

                if (isFreeBuild) {
                    mainMenu = new String[]{
                            "Alarms Library",
                            "Ambient Sounds Library",
                            "Ringtones",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"};
                } else {
                    mainMenu = new String[]{
                            "Alarms Library",
                            "Ambient Sounds Library",
                            "Ringtones",
                            "SD Card - All Songs",
                            "SD Card - Artists",
                            "SD Card - Albums",
                            "SD Card - Genres",
                            "SD Card - Playlists"};
                }

                mainMenuIcons = new Integer[][] {
                    pickerAlarm,
                    pickerAmbient,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles,
                    pickerFiles
                };

                break;
        }


        musiclist = (ListView) dialog.findViewById(R.id.listAudio);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        musicAdapter = new MusicAdapter(localContext);
        query(passedSortMode, null, null);
        musiclist.setAdapter(musicAdapter);
        musiclist.setOnItemClickListener(musicgridlistener);
        // Placeholder players that the first mpStop releases before any preview creates its own.
        mediaPlayer = new MediaPlayer();
        mediaPlayer2 = new MediaPlayer();

        btnChooseAll.setOnClickListener(chooseAllListener);
        dialog.setOnKeyListener(keyListener);
        // Runs on every dismissal, including a touch outside the dialog. It stops playback and
        // closes the shared help dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Settings.doutsub("Audiopicker dismissed");

                mpStop();
                if ((helpDialog != null) && (helpDialog.dialog != null)) {
                    helpDialog.dialog.dismiss();
                    helpDialog.dialog = null;
                }

            }
        });

        dialog.show();

    }

    /**
     * Requests read permission at runtime on API 23 and later. The result goes to the activity's
     * callback with request code 808. Earlier versions need no request, because
     * canDoExternalStorage already returns true there.
     */
    private void requestExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(context, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 808);
        }
    }

    /**
     * Before API 23, permissions are granted at install, so the default of PERMISSION_GRANTED
     * stands; from API 23 onward, the live permission state decides.
     */
    private boolean canDoExternalStorage() {
        int hasReadExternalStoragePermission = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

}
