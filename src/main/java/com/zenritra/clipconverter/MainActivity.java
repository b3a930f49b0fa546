/*
 * Lets the user pick a media file, converts it to an .mp3 beside it in native code on a background
 * thread, and then plays or shares the result through intents. A click on Select asks for storage
 * permissions if needed and opens a file chooser whose pick sets the source and target paths and
 * enables Convert. Convert starts a ConversionWorker thread and posts a ProgressPoller on the
 * main-thread handler; the two share the finished, converted and percent fields, and the poller
 * updates the buttons once finished is set. Convert, Play and Share first try to show the
 * interstitial ad, and the action stored in ACTION runs when that ad closes. Abort, back, stop and
 * destroy set the converter's abort flag or stop the worker and remove the poller.
 */
package com.zenritra.clipconverter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import tmn.mp3converter.ConverterBackendNative;

/**
 * Receives progress from the converter through updateprogress once onCreate registers this
 * activity with setProgressHandler.
 */
public class MainActivity extends ActionBarActivity implements ConverterBackendNative.progresshandler {

    // Actions
    private static final int NO_ACTION = 0;
    /**
     * Action codes stored in ACTION so that onAdClosed can run the action whose click opened the
     * interstitial.
     */
    private static final int SELECT_ACTION = 1;
    private static final int CONVERT_ACTION = 2;
    private static final int PLAY_ACTION = 3;
    private static final int SHARE_ACTION = 4;

    /**
     * Read only in onAdClosed; NO_ACTION and SELECT_ACTION run nothing there, because select has
     * already run by the time the ad closes.
     */
    private int ACTION = NO_ACTION;

    /**
     * Request code that onRequestPermissionsResult matches to reopen the file chooser.
     */
    private static final int REQUEST_READ_WRITE_EXTERNAL_STORAGE = 100;

    /**
     * Set by showInterstitial on the first display, so each activity instance shows the
     * interstitial at most once.
     */
    private boolean wasInterstitialShowed = false;
    private boolean interstitialWasShowed = false;

    private Button brows;
    private Button con;
    private Button play;
    private Button share;

    private Button abort;

    private TextView sel;
    private TextView tar;
    /**
     * videoFile is the chosen source path; audioFile is derived from it by getAudioFile and is the
     * path passed to convert, play and share.
     */
    private String videoFile;
    private String audioFile;

    private ProgressBar progressBar;
    private TextView progressBarText;

    private Context context;
    private static final String TAG="F_PATH";
    private String chosenFile;
    private static final int DIALOG_LOAD_FILE = 1000;
    private Item[] fileList;
    private ArrayList<String> str = new ArrayList<>();
    private boolean firstLvl = true;
    private File path = new File(Environment.getExternalStorageDirectory().toString());

    ListAdapter adapter;

    private AdView adView;
    private InterstitialAd interstitial;

    /**
     * Passed as the bitrate argument of every convert call.
     */
    private static final int bitRate = 128;

    /**
     * One converter serves every conversion of this instance; its abort flag is cleared before
     * each convert and set again by the abort and lifecycle handlers.
     */
    private ConverterBackendNative converter = new ConverterBackendNative();
    /**
     * th and runnable stay null until convert first runs, and every use outside convert is wrapped
     * in try/catch.
     */
    private Thread th;
    private Runnable runnable;
    /**
     * Built while the activity is constructed on the main thread, so posted pollers run there and
     * may touch the views.
     */
    private Handler handler = new Handler();
    /**
     * Cleared in setFilesOnWindow and set by the worker; the poller keeps reposting itself until
     * it is true.
     */
    private boolean finished = false;
    /** Set by the worker with finished: true only when convert returned 0, so the .mp3 was written. */
    private boolean converted = false;
    private float percent = 0.000f;


    /**
     * Scales the converter's fraction to a percentage: an input of 0.375 stores 37.5, and the cast
     * shows 37 on the bar.
     */
    @Override
    public void updateprogress(float percent){
        this.percent = 100.0f *percent;
        progressBar.setProgress((int)this.percent);
    }

    /**
     * Polls the conversion state. It first runs 500 ms after convert starts and then reposts
     * itself every 800 ms until finished is set, so polling stops on its own after completion.
     */
    class ProgressPoller implements Runnable {

        @Override
        public void run() {

            if(finished){
                play.setEnabled(converted);
                share.setEnabled(converted);
                brows.setEnabled(true);
                abort.setEnabled(false);

                progressBarText.setText(converted ? R.string.progress_completed : R.string.progress_failed);

                // The worker may still be releasing its wake lock after setting finished. Any
                // exception from stop is ignored.
                if(th.isAlive()){
                    try{
                        th.stop();
                    }catch(Exception e){

                    }

                    try{
                        handler.removeCallbacks(runnable);
                    }catch(Exception e){

                    }
                }
            }else{
                // The raw float is shown, so 0.375 appears as "Progress: 37.5%".
                progressBarText.setText("Progress: " + percent + "%");
                MainActivity.this.handler.postDelayed(MainActivity.this.runnable, 800);
            }
        }
    }

    /**
     * Runs on th; blocks in convert until it returns or throws.
     */
    class ConversionWorker implements Runnable {

        @Override
        @SuppressLint("Wakelock")
        public void run() {

            // The bright-screen wake lock is taken only below API 18, and the release at the end
            // uses the same check, so dontDimScreen is never null there.
            PowerManager.WakeLock dontDimScreen = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                PowerManager powerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
                dontDimScreen = powerMan.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"Default");
                dontDimScreen.acquire();
            }


            // Starts at -1 so that an exception from convert leaves a non-zero result and is
            // reported as a failure.
            int result = -1;
            try{

                // The flag is cleared first, so an abort set earlier, for example by onStop, does
                // not stop the new run at once; it is set again after convert returns.
                converter.setAbort(0);
                result = converter.convert(videoFile,audioFile,bitRate);
                converter.setAbort(1);

            } catch(Exception e){
            }

            // Reached whether convert returned or threw, so polling ends in both cases; a throw or
            // a non-zero result is reported as a failure.
            converted = result == 0;
            finished = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                dontDimScreen.release();
            }

        }

    }

    /**
     * select runs at once whether or not the interstitial opens, which is why onAdClosed does
     * nothing for SELECT_ACTION.
     */
    class SelectButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            ACTION = SELECT_ACTION;
            showInterstitial();

            select();


        }

    }

    /**
     * toString returns the file name, which is the text ArrayAdapter places in each row.
     */
    private class Item {
        public String file;
        public int icon;
        public Item(String file, int icon) {
            this.file = file;
            this.icon = icon;
        }
        @Override
        public String toString() {
            return file;
        }
    }

    /**
     * getView takes each row's icon from fileList by position, so the array given to this adapter
     * must be fileList in the same order.
     */
    class ItemAdapter extends ArrayAdapter<Item>
    {
        ItemAdapter(Context context, int textViewResourceId, int id, Item[] objects) {
            super(context, textViewResourceId, id, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);
            // Converts about 2 dp to pixels: at density 2.0 this is 2*2+0.2 = 4.2, truncated to 4.
            int padding = (int) (2* getResources().getDisplayMetrics().density + 0.2f);
            textView.setCompoundDrawablePadding(padding);

            view.setBackgroundColor(getResources().getColor(android.R.color.background_dark));

            return view;
        }
    }

    /**
     * Accepts files with a listed media extension and any directory, leaving out hidden entries so
     * the chooser can still be browsed.
     */
    class VideoFileFilter implements FilenameFilter{
        public boolean accept(File directory, String filename) {
            File  file = new File(directory, filename);
            boolean isVideo = true;
            // The text after the last dot, compared ignoring case: "clip.MKV" gives "MKV", which
            // matches; a name without a dot yields the whole name, since lastIndexOf returns -1.
            String ext = filename.substring(filename.lastIndexOf(".")+1, filename.length());
            if( ext.equalsIgnoreCase("mp4") ||
                    ext.equalsIgnoreCase("m4a") ||
                    ext.equalsIgnoreCase("m4v") ||
                    ext.equalsIgnoreCase("m4b") ||
                    ext.equalsIgnoreCase("mov") ||
                    ext.equalsIgnoreCase("ogg") ||
                    ext.equalsIgnoreCase("oga") ||
                    ext.equalsIgnoreCase("ogv") ||
                    ext.equalsIgnoreCase("wmv") ||
                    ext.equalsIgnoreCase("wma") ||
                    ext.equalsIgnoreCase("3gp") ||
                    ext.equalsIgnoreCase("3gp2") ||
                    ext.equalsIgnoreCase("3g2") ||
                    ext.equalsIgnoreCase("3gpp") ||
                    ext.equalsIgnoreCase("flv") ||
                    ext.equalsIgnoreCase("webm") ||
                    ext.equalsIgnoreCase("MPEG-4") ||
                    ext.equalsIgnoreCase("mkv") ||
                    ext.equalsIgnoreCase("avi")
                    ){
                isVideo = true;
            }  else{
                isVideo = false;
            }
            // && binds before ||, so this reads ((isFile && isVideo) || isDirectory) && !isHidden.
            return (file.isFile() && isVideo || file.isDirectory()) && !file.isHidden();
        }
    }

    /**
     * When showInterstitial returns true, the conversion is left to onAdClosed instead of starting
     * here.
     */
    class ConvertButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            ACTION = CONVERT_ACTION;
            if(!showInterstitial()){
                convert();
            }

        }
    }

    /**
     * Returns false and does nothing while Convert is disabled; this keeps a second click or a
     * later onAdClosed call from starting another run.
     */
    private boolean convert(){
        boolean flag = true;

        if(con.isEnabled()) {

            try{
                runnable = new ProgressPoller();
            }catch(Exception e){
            }
            th = new Thread (new ConversionWorker());

            // Only setFilesOnWindow enables Convert again, so converting again requires choosing a
            // file anew, which also resets finished.
            con.setEnabled(false);
            brows.setEnabled(false);
            abort.setEnabled(true);

            progressBarText.setText(R.string.progress_started);

            progressBar.setProgress(0);
            // The poller is queued 500 ms ahead and the worker started after it; if finished is
            // still false, the first poll just shows progress and reposts.
            handler.postDelayed(runnable, 500);
            th.start();

        }else{

            flag = false;
        }

        return flag;

    }

    /**
     * Sets the native abort flag, stops the worker and the poller, and then replaces this activity
     * with a fresh instance, whose onCreate disables the buttons again and resets every field.
     */
    class AbortButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            try{
                converter.setAbort(1);
            }catch(Exception e){
            }
            try{
                if(th.isAlive()){
                    th.stop();
                }
            }catch(Exception e){

            }

            try{
                handler.removeCallbacks(runnable);
            }catch(Exception e){
            }

            percent = 0.000f;

            brows.setEnabled(true);
            play.setEnabled(true);

            share.setEnabled(true);
            con.setEnabled(false);
            abort.setEnabled(false);

            progressBar.setProgress(0);
            progressBarText.setText(R.string.progress_aborted);

            // A new MainActivity is started before finish, so the screen comes back in its initial
            // state with no file selected.
            final Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
            MainActivity.this.finish();

        }
    }

    /**
     * Play and Share follow the Convert pattern: the action runs here only when no interstitial is
     * shown; otherwise onAdClosed runs it.
     */
    class PlayButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            ACTION = PLAY_ACTION;
            if(!showInterstitial()){
                play();
            }

        }

    }

    class ShareButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            ACTION = SHARE_ACTION;
            if(!showInterstitial()){
                share();
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_WRITE_EXTERNAL_STORAGE:

                // Both grants are required, in the order select requests them: read first, then
                // write.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showFileChooser();
                } else {
                    Toast toast = Toast.makeText(context, getResources().getText(R.string.no_permission_given), Toast.LENGTH_SHORT);
                    toast.show();
                }
        }
    }

    /**
     * Opens the chooser at once when both storage permissions are already held; otherwise the
     * chooser opens only from onRequestPermissionsResult after both are granted.
     */
    public void select() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            showFileChooser();
        } else {

            // permission not granted yet, request it
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_READ_WRITE_EXTERNAL_STORAGE);
        }

    }

    public void share() {

        //share intent is used to share the file
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(audioFile)));
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_mp3_file)));

    }

    /**
     * Asks the system for any app that can view the .mp3 as audio.
     */
    public void play (){
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = new File(audioFile);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        startActivity(intent);
    }

    /**
     * Replaces the text after the last dot of the path: "/sdcard/Movies/clip.mp4" gives
     * "/sdcard/Movies/clip.mp3"; the path must contain a dot, or substring throws.
     */
    public static String getAudioFile(String videoFile){
        return videoFile.substring(0, videoFile.lastIndexOf(".")) + ".mp3";
    }

    private void setFilesOnWindow(String videoFilePath){
        videoFile = videoFilePath;
        if(videoFile != null){

            sel.setText(videoFile);

            audioFile = getAudioFile(videoFile);
            // Play and Share are enabled when an .mp3 already exists at the target, and are left
            // as they were when it does not.
            if((new File(audioFile)).isFile()){
                play.setEnabled(true);
                share.setEnabled(true);
            }

            tar.setText(audioFile);
            con.setEnabled(true);

            // Reset here because convert does not reset it; a stale true would make the next poll
            // report the end at once.
            finished = false;

        }else{
            sel.setText(R.string.no_video_found);
            tar.setText(R.string.no_audio_created);

            play.setEnabled(false);
            share.setEnabled(false);
            con.setEnabled(false);
            progressBarText.setText(R.string.progress_not_started);
            progressBar.setProgress(0);

        }

    }
    /**
     * The picked file's absolute path goes to setFilesOnWindow, which sets the paths and enables
     * Convert.
     */
    private void showFileChooser() {

        FileChooser fc = new FileChooser(this);
        fc.setFileFilter(new VideoFileFilter());
        // Set the action/event to be performed by this callbackInterface
        fc.setFileListener(new FileChooser.FileSelectedListener() {
            @Override
            public void fileSelected(final File file) {
                setFilesOnWindow(file.getAbsolutePath());

            }
        });
        fc.showDialog();
    }

    /**
     * Stops polling and the worker before finishing; the converter's abort flag is not set here.
     */
    @Override
    public void onBackPressed(){
        try{
            handler.removeCallbacks(runnable);
        }catch(Exception e){
        }

        try{
            if(th.isAlive()){
                th.stop();
            }
        }catch(Exception e){

        }

        finish();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        super.onConfigurationChanged(newConfig);
    }
    /**
     * The banner stays hidden until onAdLoaded fires, so it takes no space in the layout before an
     * ad arrives.
     */
    private void loadBanner(){
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Loaded once from onCreate; with wasInterstitialShowed this gives at most one interstitial
     * per activity instance.
     */
    private void loadInterstitial(){
        // Prepare the interstitial ad
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(getResources().getString(R.string.id_intersticial));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        interstitial.loadAd(adRequestInterstitial);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                // Runs the action deferred by showInterstitial returning true, so Convert, Play
                // and Share still run after the ad is closed.
                switch(ACTION) {
                    case SELECT_ACTION:
                        break;
                    case SHARE_ACTION: share();
                        break;
                    case PLAY_ACTION: play();
                        break;
                    case CONVERT_ACTION: convert();
                        break;
                }

            }
        });
    }

    /**
     * Returns true only when the ad is shown now; callers then skip their action and leave it to
     * onAdClosed.
     */
    private boolean showInterstitial(){
        boolean flag = true;
        if(interstitial != null && interstitial.isLoaded() && !wasInterstitialShowed){
            interstitial.show();
            wasInterstitialShowed = true;
        }else{
            flag = false;
        }
        return flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        brows = (Button) findViewById(R.id.selectbtn);
        play = (Button) findViewById(R.id.play);
        play.setEnabled(false);

        share = (Button) findViewById(R.id.share);
        share.setEnabled(false);

        con = (Button) findViewById(R.id.convbtn);
        con.setEnabled(false);

        abort = (Button) findViewById(R.id.abort);
        abort.setEnabled(false);


        sel = (TextView) findViewById(R.id.sel);
        tar = (TextView) findViewById(R.id.tar);

        progressBar = (ProgressBar) findViewById(R.id.progconv);
        progressBar.setMax(100);
        progressBarText = (TextView) findViewById(R.id.pbTv);

        context = getApplicationContext();


        brows.setOnClickListener(new SelectButtonClickListener());
        con.setOnClickListener(new ConvertButtonClickListener());
        abort.setOnClickListener(new AbortButtonClickListener());
        play.setOnClickListener(new PlayButtonClickListener());
        share.setOnClickListener(new ShareButtonClickListener());

        // Without this registration updateprogress is not called and the bar stays at 0.
        converter.setProgressHandler(this);

        // Ad setup failures only show a toast; every button handler is already attached above.
        try{
            loadBanner();
            loadInterstitial();
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage() , Toast.LENGTH_LONG).show();
        }


    }



    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            converter.setAbort(1);
        }catch (Exception e){

        }

        try{
            handler.removeCallbacks(runnable);
        }catch(Exception e){
        }

        try{
            if(th.isAlive()){
                th.stop();
            }
        }catch(Exception e){

        }

    }
    @Override
    public void onStart() {


        super.onStart();

        // Abort is enabled only while a conversion runs. onStop removed its poller, so it is
        // queued again to report how the conversion ended.
        if(abort.isEnabled()){
            handler.post(runnable);
        }

    }

    @Override
    public void onStop() {

        super.onStop();
        try{
            converter.setAbort(1);
        }catch (Exception e){

        }

        try{
            handler.removeCallbacks(runnable);
        }catch(Exception e){
        }

        try{
            if(th.isAlive()){
                th.stop();
            }
        }catch(Exception e){

        }
    }

}
