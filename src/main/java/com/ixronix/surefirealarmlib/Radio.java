/*
 * Plays an internet radio station, trying its stream URLs one after another. radioStations is a
 * fixed table in which each RadioStation holds a genre, a display name and an ordered list of
 * stream URLs. A caller packs a MediaPlayer, a station, an Activity and two callbacks into a
 * LoadStationData and runs a LoadStation task. onPreExecute shows a cancelable spinner if context
 * is set, doInBackground stores the callbacks and calls tryStation with index 0, and tryStation
 * sets the data source, installs error and prepared listeners and calls prepareAsync. A failure
 * moves on to the next URL, and after the last one the dialog is closed and canceled(true) is
 * reported. The isCanceled flag is shared by the dialog, the listeners and the retry chain.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;

public class Radio {
    /**
     * When context is null, no progress dialog is shown and onPrepared never calls
     * RadioReturn.started(), because both steps check this field first.
     */
    Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    final public static int NETWORK_TIMEOUT = 5000;
    final public static int BUFFER_TIMEOUT = 10000;
    /**
     * Reset to false in onPreExecute. It is set by a user cancel or by running out of URLs. It is
     * checked at the start of every tryStation call and in onPrepared, so once it is set no
     * further URL is tried and a late prepare does not start playback.
     */
    boolean isCanceled=false;

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    /**
     * The order of each URL array is the order tryStation tries them. Every station here has at
     * least one URL, so files[0] exists for the first attempt.
     */
    public static RadioStation[] radioStations={
            new RadioStation("Top 40", "ChartHits.FM", new String[] {
                "http://95.141.24.136:80",
                "http://95.141.24.41:80",
                "http://95.141.24.79:80",
                "http://95.141.24.22:80",
                "http://95.141.24.117:80",
                "http://95.141.24.98:80",
                "http://95.141.24.60:80",
                "http://95.141.24.155:80",
                "http://95.141.24.3:80",
                "http://95.141.24.174:80"
            }),
            new RadioStation("Alternative", "181.FM - 90's Alternative", new String[] {
                    "http://108.61.73.119:8052",
                    "http://108.61.73.118:8052",
                    "http://108.61.73.117:8052",
                    "http://67.202.67.18:8122",
                    "http://69.4.232.112:8902"
            }),
            new RadioStation("Adult Contemporary", "Smooth AC", new String[] {
                    "http://108.61.73.119:8094",
                    "http://108.61.73.118:8094",
                    "http://108.61.73.117:8094"
            }),
            new RadioStation("Christan", "ChristanRock.net", new String[]{
                "http://192.236.200.18:80/stream/1/"}),
            new RadioStation("Classical", "CLASSICAL 102 - The First Class In Music", new String[]{
                "http://80.237.210.39:80"}),
            new RadioStation("Classic Rock", "FM - Classic Rock Replay Radio", new String[]{
                "http://185.33.22.15:11093"}),
            new RadioStation("Country", "ABSOLUTELY COUNTRY HITS RADIO - (1.FM TM)", new String[]{
                "http://205.164.62.15:7800",
                "http://205.164.62.22:7800"}),
            new RadioStation("Easy Listening", "Paradise FM 103.1", new String[]{
                "http://38.96.175.97:4210"}),
            new RadioStation("Electronic", "1Dance.FM - Today's Dance Hits", new String[]{
                "http://173.192.207.51:8062"}),
            new RadioStation("Heavy Metal", "100hitz - Heavy Metal", new String[]{
                "http://173.244.215.163:8350"}),
            new RadioStation("Modern Rock", "Rock 181 (Active Rock)", new String[]{
                "http://108.61.73.117:8008",
                "http://108.61.73.119:8008",
                "http://69.4.232.112:8168",
                "http://108.61.73.118:8008"}),
            new RadioStation("R&B", "Jamm FM", new String[]{
                "http://149.210.203.246:8221/stream"}),
            new RadioStation("Rap", "HOT 108 JAMZ", new String[]{
                "http://108.61.30.179:4000",
                "http://108.61.30.179:4010",
                "http://108.61.30.179:4020",
                "http://108.61.30.179:4030",
                "http://108.61.30.179:4040"}),
            new RadioStation("60's and 70's", "181.FM - Classic Hits", new String[]{
                "http://108.61.73.120:14066",
                "http://108.61.73.119:14066",
                "http://176.31.98.109:6808",
                "http://67.213.214.248:9866",
                "http://108.61.73.115:8066",
                "http://108.61.73.118:8066",
                "http://108.61.73.119:8066",
                "http://108.61.73.117:8066",
                "http://108.61.73.120:8066"}),
            new RadioStation("80's", "181.fm - Awesome 80's", new String[]{
                "http://108.61.73.118:8000",
                "http://108.61.73.119:8000",
                "http://108.61.73.117:8000",
                "http://67.213.214.248:9868",
                "http://199.168.136.24:9686"})
    };



    public static class RadioStation {
        String stationName, genre;
        String files[];
        /**
         * Arguments come in genre-then-name order, which is the reverse of the field declaration.
         */
        RadioStation(String genre, String stationName, String[] files) {
            this.genre=genre;
            this.stationName = stationName;
            this.files=files;
        }
    }
    /**
     * doInBackground only ever returns noError; success and failure are reported through
     * RadioReturn instead.
     */
    public enum StationError {noError, error, canceled}

    /**
     * Inner, non-static class, so it can only be created through a Radio instance.
     */
    public class LoadStationData {
        RadioReturn radioReturn;
        Activity activity;
        MediaPlayer mediaPlayer;
        RadioStation radioStation;
        RadioPrepared radioPrepared;

        LoadStationData(RadioReturn radioReturn, MediaPlayer mediaPlayer, RadioStation radioStation, Activity activity, RadioPrepared radioPrepared) {
            this.radioReturn=radioReturn;
            this.mediaPlayer=mediaPlayer;
            this.radioStation=radioStation;
            this.activity=activity;
            this.radioPrepared=radioPrepared;
        }
    }

    /**
     * The shown code calls started() on the UI thread once playback begins, canceled(false) when
     * the user cancels the dialog, and canceled(true) when every URL has failed.
     */
    interface RadioReturn  {
        void started();
        void canceled(boolean error);
        void finished(StationError stationError);
    }

    /**
     * Called in onPrepared just before mediaPlayer.start(), and skipped if loading was canceled
     * first.
     */
    interface RadioPrepared {
        void prepared();
    }

    Radio() {
    }


    /**
     * Reads the enclosing Radio's context and canceled flag, so one Radio instance should not run
     * two loads at the same time.
     */
    public class LoadStation extends AsyncTask<LoadStationData, Void, StationError> {

        ProgressDialog progressDialog;
        RadioReturn radioReturn;
        RadioPrepared radioPrepared;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears a cancel left over from an earlier load; without this the new tryStation
            // would return at once.
            setCanceled(false);
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                // A cancelable dialog lets the back key or an outside tap fire the cancel listener
                // below.
                progressDialog.setCancelable(true);
                progressDialog.setMessage("Loading Internet Radio...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Settings.doutsub("radio canceled by user");
                        // Setting the flag here makes any onPrepared still pending return early
                        // instead of starting the stream.
                        setCanceled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                        // False marks this as a user cancel, as opposed to the true passed when
                        // every URL has failed.
                        if (radioReturn != null) radioReturn.canceled(false);
                    }
                });
            }
        }

        // Tries the station's stream URLs in order, falling through to the next one on any failure.
        void tryStation(final LoadStationData loadStationData, final int stationNum) {
            // Stops the retry chain as soon as a cancel has been recorded, including retries
            // started from onError.
            if (isCanceled()) return;
            try {
                try {
                    Settings.dout("loadStationData "+loadStationData.radioStation.files[stationNum]);
                    // Only the checked IOException from setDataSource is handled in this inner
                    // try; runtime exceptions from any step fall through to the outer catches,
                    // which apply the same fallback.
                    loadStationData.mediaPlayer.setDataSource(loadStationData.radioStation.files[stationNum]);
                }
                catch (IOException e) {
                    // Example: with 3 URLs, a failure at index 1 gives 2 < 3 and index 2 is tried;
                    // a failure at index 2 gives 3 < 3, which is false, so the stations count as
                    // exhausted. Recursion depth is limited by the number of URLs.
                    if (stationNum+1< loadStationData.radioStation.files.length){
                        Settings.doutsub("try station error for "+loadStationData.radioStation.files[stationNum]);
                        tryStation(loadStationData, stationNum+1);
                    }
                    else {
                        Settings.doutsub("stations exhausted, IOException, calling error tone");
                        setCanceled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                        if (radioReturn != null) radioReturn.canceled(true);
                    }
                    // Returns so that no listeners are attached and prepareAsync is not called on
                    // a source that failed to set.
                    return;
                }
                // The listener is replaced on every attempt, and each one captures its own
                // stationNum, so an asynchronous error moves on from the URL actually being
                // prepared.
                loadStationData.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        Settings.doutsub("*********** stationNum:"+stationNum+", length:"+ loadStationData.radioStation.files.length);
                        Settings.doutsub("C:"+player.hashCode());
                        Settings.doutsub("W:"+what);
                        Settings.doutsub("E:"+extra);
                        if (stationNum + 1 < loadStationData.radioStation.files.length) {
                            Settings.doutsub("errorListener: try station error for " + loadStationData.radioStation.files[stationNum]);
                            player.reset(); // the error state takes no new source; idle does
                            tryStation(loadStationData, stationNum + 1);
                        }
                        else {
                            Settings.doutsub("stations exhausted, errorListener, calling error tone");
                            setCanceled(true);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog=null;
                            }
                            if (radioReturn != null) radioReturn.canceled(true);
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call an OnCompletionListener.
                        return true;
                    }
                });
                loadStationData.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        Settings.doutsub("started radio onprepared");
                        if (isCanceled()) return;
                        if (radioPrepared != null) radioPrepared.prepared();
                        // Playback starts on whichever thread delivers onPrepared; only closing
                        // the dialog and the started() callback are posted to the activity's UI
                        // thread.
                        loadStationData.mediaPlayer.start();
                        Settings.doutsub("internet radio prepared");
                        if (context != null) {
                            loadStationData.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Settings.doutsub("hiding radio loading dialog");
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog=null;
                                    }
                                    if (radioReturn != null) radioReturn.started();
                                }
                            });
                        }
                    }
                });
                // prepareAsync returns at once and the result arrives through the two listeners,
                // so retries after an asynchronous error start from onError rather than from this
                // call.
                loadStationData.mediaPlayer.prepareAsync();
            }
            catch (IllegalArgumentException e) {
                // Besides setDataSource, this can come from the listener setters or prepareAsync.
                // For example, IllegalStateException is thrown when the player is not in a state
                // that accepts a new source.
                if (stationNum+1< loadStationData.radioStation.files.length){
                    Settings.doutsub("try station error for "+loadStationData.radioStation.files[stationNum]);
                    tryStation(loadStationData, stationNum+1);
                }
                else {
                    Settings.doutsub("stations exhausted, IllegalArgument, calling error tone");
                    setCanceled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog=null;
                    }
                    if (radioReturn != null) radioReturn.canceled(true);
                }
            }
            catch (SecurityException e) {
                // Same fallback as the other catches: try the next URL, or after the last one
                // close the dialog and report canceled(true).
                if (stationNum+1< loadStationData.radioStation.files.length){
                    Settings.doutsub("try station error for "+loadStationData.radioStation.files[stationNum]);
                    tryStation(loadStationData, stationNum+1);
                }
                else {
                    Settings.doutsub("stations exhausted, Security, calling error tone");
                    setCanceled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog=null;
                    }
                    if (radioReturn != null) radioReturn.canceled(true);
                }
            }
            catch (IllegalStateException e) {
                // A player that is not in the idle state when setDataSource is called ends up
                // here.
                if (stationNum+1< loadStationData.radioStation.files.length){
                    Settings.doutsub("try station error for "+loadStationData.radioStation.files[stationNum]);
                    tryStation(loadStationData, stationNum+1);
                }
                else {
                    Settings.doutsub("stations exhausted, IllegalState, calling error tone");
                    setCanceled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog=null;
                    }
                    if (radioReturn != null) radioReturn.canceled(true);
                }
            }
        }

        @Override
        protected StationError doInBackground(LoadStationData... loadStationData) {
            // Only the first LoadStationData argument is used; any others are ignored.
            Settings.doutsub("internet radio trying "+loadStationData[0].radioStation.stationName);
            radioReturn =loadStationData[0].radioReturn;
            radioPrepared=loadStationData[0].radioPrepared;
            // The first setDataSource and prepareAsync run on the background thread, while retries
            // started by onError run on the thread that delivers the error.
            tryStation(loadStationData[0], 0);
            // Returns as soon as the first prepareAsync is queued, before it is known whether any
            // URL plays.
            return StationError.noError;
        }

        @Override
        protected void onPostExecute(StationError error) {
            // Does nothing beyond the superclass call; the dialog stays up until a prepare
            // succeeds, the user cancels, or the URLs run out.
            super.onPostExecute(error);
        }
    }
}
