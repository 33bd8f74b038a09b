/*
 * Drives the camera flash as a steady torch or a repeating SOS blink, and also shows a compass
 * heading, a ticking clock, the battery level, banner and interstitial ads, and an optional custom
 * notification with a power button. Torch state lives in the onActive and sosActive flags, which
 * hold 0 or 1 and are changed by the click listeners on onOff and sosButton; the notification,
 * onNewIntent and onResume reach the torch by calling performClick on those buttons. The SOS
 * pattern runs on a background thread that calls openFlash and closeFlash, which both work through
 * the shared myCamera and swallow runtime failures. onResume opens the camera and registers the
 * battery and orientation listeners, onStop switches everything off and releases the camera unless
 * the stay-on preference is set, and onDestroy frees the rest.
 */
package emr.flashlight;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is registered as its own orientation sensor listener in onResume. Its
 * SurfaceHolder.Callback methods do nothing, because the preview is started by an anonymous
 * callback added in onCreate; its seek bar methods are also superseded on the speed bar by a
 * second listener.
 */
public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, SensorEventListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Opened in onResume, so it is null before the first resume and after onStop has released it;
     * openFlash and closeFlash catch RuntimeException, so with a null camera they do nothing and
     * the state flags stay as they are.
     */
    private Camera myCamera;
    /**
     * Static so the notification paths can reach the buttons; the listeners on these two buttons
     * are the one place that changes onActive and sosActive, and every other path simulates a tap
     * with performClick.
     */
    static ImageButton sosButton;
    static ImageButton onOff;
    private AdView adView;
    private TextView batteryTxt;
    private ProgressBar progressBar;
    /**
     * The first player plays when something is switched on and the second when it is switched off;
     * releaseMediaPlayer nulls both, which is why every start call sits in a NullPointerException
     * catch.
     */
    private MediaPlayer mMediaPlayer, mMediaPlayer2;
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Holds the thread running the sos pattern; a fresh Thread is made on each SOS start and is
     * interrupted and joined to stop it.
     */
    private Thread blinkThread;
    private ActionReceiver receiver;
    /**
     * 1 while the SOS thread is blinking, 0 otherwise; the steady torch and SOS are kept exclusive
     * by the click listeners.
     */
    int sosActive = 0;
    /**
     * 1 while the steady torch is lit, 0 otherwise.
     */
    static int onActive;

    Toolbar toolbar;
    /**
     * The action that ActionReceiver listens for once onCreate registers it on the application
     * context.
     */
    public static final String BROADCAST_RECEIVER_FILTER_NOTIFICATION_ONCLICK = "push_notification.onclick"; // Broadcast receiver

    /**
     * 1 when the StayOnPref preference is set; onStop then leaves the torch or SOS running instead
     * of switching everything off.
     */
    int alwaysON = 0;
    /**
     * Loaded from STartTurnPref in onCreate and set back to 0 after onResume has switched the
     * torch on automatically, so that happens at most once per activity instance.
     */
    int startON = 0;

    private ImageView image;

    // record the compass picture angle turned
    private float currentDegree = 0f;

    // device sensor manager
    private SensorManager mSensorManager;

    TextView tvHeading;
    /**
     * Keeps the last compass label; when no branch in onSensorChanged matches, the previous label
     * is shown again.
     */
    String direction;

    //menu
    InterstitialAd mInterstitialAd;
    /**
     * Rebuilt by every menu action before loading the interstitial.
     */
    AdRequest interstitialAdRequest;

    TextView seekTitle, seekMax, seekMin;
    /**
     * Its progress, stored in seekProgressValue, shortens the SOS pulses while the thread is
     * running.
     */
    SeekBar sosSpeedBar;
    TextView sosSpeedTextProgress;
    TextView clocktxt;

    //notification
    boolean showNotif = false;
    /**
     * Custom notification layout; changes made to it reach the shown notification only after
     * notify is called again with id 0, which is why each icon change is followed by notify.
     */
    RemoteViews contentView;
    /**
     * Static and null until createnotification first runs, so other paths test it for null or
     * catch NullPointerException before cancel or notify.
     */
    static NotificationManager mNotificationManager;
    Notification notification;

    /**
     * Request code 1 is the camera request made at the end of onCreate. On a grant the activity
     * finishes and restarts from its own intent, so the new instance opens the camera in onResume
     * with permission; on a denial, or on empty results from a cancelled dialog, the notification
     * is removed and the process exits.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    finish();
                    startActivity(getIntent());
                } else {
                    if(mNotificationManager!=null)
                        mNotificationManager.cancel(0);
                    finish();
                    System.exit(0);
                }
        }
    }

    /**
     * Wires up the views, listeners, receivers, ads, preferences and notification, then checks the
     * EXIT extra and finally asks for camera permission if it is missing. The camera itself is
     * opened in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //put view on before set the content
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //put full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        sosSpeedBar = findViewById(R.id.seekBar2);
        // A seek bar keeps a single listener, so the anonymous listener set next replaces this
        // one; both store the progress in seekProgressValue.
        sosSpeedBar.setOnSeekBarChangeListener(this);
        sosSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekProgressValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Caps the pulse shortening: at progress 77 a short SOS pulse lasts 150 - 77 = 73 ms and a
        // long one 800 - 2 * 77 = 646 ms, so neither delay can go negative.
        sosSpeedBar.setMax(77);
        sosSpeedBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        seekTitle = findViewById(R.id.sosSpeed);
        seekMax = findViewById(R.id.progressvalue);
        seekMin = findViewById(R.id.progressvalue2);
        seekTitle.setText(R.string.seektitle);
        seekMax.setText(R.string.seekmax);
        seekMin.setText(R.string.seekmin);

        // A reference to clock's textbox on the main screen
        clocktxt = findViewById(R.id.clocktxt);
        // create instance of class that implements the timer feature.
        Clock clock = new Clock(this);
        //Now add an implementation of OnClockTick listener to listen receive the OnClockTick callback when ever ticks (every second)
        clock.AddClockTickListner(new OnClockTickListner() {
            @Override
            public void OnSecondTick(Time current) {
                // The pattern h:mm:ss aa gives 12-hour time with seconds and an am/pm marker.
                Log.d("Tick Test per Second", DateFormat.format("h:mm:ss aa ", current.toMillis(true)).toString());
                clocktxt.setText(DateFormat.format("h:mm:ss aa ", current.toMillis(true)).toString());
            }

            @Override
            public void OnMinuteTick(Time current) {
            }
        });

        // onResume registers this receiver again, and onPause, onStop and onDestroy each try to
        // unregister it, catching the IllegalArgumentException thrown when it is not registered.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        //notification
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter(BROADCAST_RECEIVER_FILTER_NOTIFICATION_ONCLICK);
        // Registered on the application context, so it is not tied to this activity's register and
        // unregister calls in onResume and onPause; onDestroy unregisters it.
        getApplicationContext().registerReceiver(receiver, filter);


        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progressBar);
        // Range 0 to 100; the battery receiver writes EXTRA_LEVEL straight into it as the
        // progress.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        batteryTxt = findViewById(R.id.batteryTxt);
        batteryTxt.setTextColor(Color.RED);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.apptitle);
        setSupportActionBar(toolbar);

        sosButton = findViewById(R.id.sos);
        onOff = findViewById(R.id.button);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        {
            //getting surface holder ,and setting callback
            SurfaceView mySurfaceView = findViewById(R.id.PREVIEW);
            SurfaceHolder surfaceHolder = mySurfaceView.getHolder();

            // Reads the camera parameters and writes them back unchanged before attaching the
            // preview to this holder. If the surface appears before onResume has opened the
            // camera, the NullPointerException is caught and the preview is simply not started.
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    //when the surface is created, start the camera preview on it
                    try {
                        myCamera.getParameters();
                        Camera.Parameters myParameters = myCamera.getParameters();
                        myCamera.setParameters(myParameters);
                        myCamera.setPreviewDisplay(holder);
                        myCamera.startPreview();
                    } catch (IOException|NullPointerException e){
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }
        image = findViewById(R.id.imageViewCompass);


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
        // Showing the ad from onAdLoaded means each loadAd call made by the menu handlers ends
        // with the interstitial on screen once loading succeeds.
        mInterstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

        });

        // The banner is built in code and added to the R.id.test container, not declared in the
        // layout.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(AD_UNIT_ID);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.TRANSPARENT);


        LinearLayout ll = findViewById(R.id.test);
        ll.addView(adView);

        // Set after addView, so it changes the layout params the parent actually keeps.
        adView.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(this);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // initialize your android device sensor capabilities
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        tvHeading = findViewById(R.id.degree);

        //persnliazing//
        mMediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.click5);
        mMediaPlayer2 = MediaPlayer.create(MainActivity.this, R.raw.click52);
        // The same three preferences are read again in onResume, and later changes arrive through
        // the listener registered below.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if (preference.getBoolean("StayOnPref", false)) {
            alwaysON = 1;
        } else {
            alwaysON = 0;
        }
        if (preference.getBoolean("STartTurnPref", false)) {
            startON = 1;
        } else {
            startON=0;
        }
        // createnotification already posts the notification, so this notify posts it a second time
        // under the same id 0.
        if (preference.getBoolean("showNotifications", false)) {
            showNotif = true;
            createnotification();
            mNotificationManager.notify(0, notification);
        } else {
            showNotif = false;
        }

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        preference.registerOnSharedPreferenceChangeListener(listener);

        Intent mIntent = getIntent();
        // An intent carrying EXIT removes the notification, finishes and kills the process; the
        // return skips all the button wiring below.
        boolean finishThis = mIntent.getBooleanExtra("EXIT", false);
        if (finishThis==true) {
            // EXIT !
            if(mNotificationManager!=null)
                mNotificationManager.cancel(0);
            finish();
            System.exit(0);
            return;
        }


        ///sos button

        // if you pressed an icon button or a button with an icon like imagebutton
        // or simple button and you need an action
        // you have these 3 steps only

        //1 ) define a new onClickListener object
        //2 ) setOnClickListener (the new Listener of class or whatever it will be )
        //3 ) override onClick methode to make an action on a view
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting SOS: the click sound plays, any steady torch is switched off and its
                // icons reset, then the pattern starts on a new thread.
                if (sosActive == 0){
                    sosActive =1;
                    try {
                        mMediaPlayer.start();
                    } catch (NullPointerException e){
                    }
                    // The steady torch is turned off first so the blink thread alone drives the
                    // flash.
                    if (onActive==1){

                        //turn off the torch
                        closeFlash();
                        onActive = 0;
                        onOff.setBackgroundResource(R.drawable.pwroff);
                        if (showNotif) {
                            try{
                                contentView.setImageViewResource(R.id.pwr, R.drawable.pwroff);
                                mNotificationManager.notify(0, notification);
                            }catch(NullPointerException e){}

                        }

                    }
                    // Replaces contentView with a fresh one built from the layout and posts it
                    // again.
                    if(showNotif) createnotification();
                    blinkThread = new Thread(sos);
                    // The sos field is only ever used as a Runnable wrapped in a new Thread, so
                    // its run method can start again after an earlier blink thread has ended.
                    blinkThread.start();
                    sosButton.setBackgroundResource(R.drawable.soson2);

                }else if(sosActive ==1){
                    try {
                        mMediaPlayer2.start();
                    } catch (NullPointerException e){
                    }
                    // The interrupt can land mid-flash, so the thread is waited for, the counters are
                    // reset and the torch is forced off after it.
                    blinkThread.interrupt();
                    try { blinkThread.join(); } catch (InterruptedException e) {}
                    blinkThread =null;
                    myCounter2 = 0;
                    myCounter1 = 0;
                    myCounter3 = 0;
                    closeFlash();
                    sosActive = 0;
                    sosButton.setBackgroundResource(R.drawable.sosoff2);
                }

            }
        });


        onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on: a running SOS is stopped first, and the join waits for its thread
                // to end so a late closeFlash from it cannot switch off the torch lit just after.
                if (onActive == 0){
                    try {
                        mMediaPlayer.start();
                    } catch (NullPointerException e){
                    }
                    onActive = 1;
                    if (sosActive == 1){
                        sosActive = 0;
                        blinkThread.interrupt();
                        try { blinkThread.join(); } catch (InterruptedException e) {}
                        blinkThread =null;
                        myCounter2 = 0;
                        myCounter1 = 0;
                        myCounter3 = 0;
                        sosButton.setBackgroundResource(R.drawable.sosoff2);
                        if (showNotif) {
                            try{
                                // The icon shows the on state because openFlash follows right
                                // after.
                                contentView.setImageViewResource(R.id.pwr, R.drawable.pwron);
                                mNotificationManager.notify(0, notification);
                            }catch(NullPointerException e){}
                        }


                    }
                    openFlash();
                    onOff.setBackgroundResource(R.drawable.pwron);

                }else if (onActive ==1){
                    try {
                        mMediaPlayer2.start();
                    } catch (NullPointerException e){
                    }

                    closeFlash();
                    onOff.setBackgroundResource(R.drawable.pwroff);
                    onActive = 0;
                    if (showNotif) {
                        try{
                            contentView.setImageViewResource(R.id.pwr, R.drawable.pwroff);
                            mNotificationManager.notify(0, notification);
                        }catch(NullPointerException e){}
                    }

                }
            }
        });

        // initialize your android device sensor capabilities
        hasCompass =
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        // hasCompass comes from the package manager's compass feature flag; without it the heading
        // line shows a support message, but the sensor listener is still registered in onResume.
        if(!hasCompass) tvHeading.setText(R.string.compasssupport);
        // The answer arrives in onRequestPermissionsResult with request code 1; the notification
        // is removed while the permission is pending.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(MainActivity.this,new String[] { Manifest.permission.CAMERA },1);
            if(mNotificationManager!=null)
                mNotificationManager.cancel(0);
        }



    }//*oncreate method



    //this is the sos timer and the blink code



    Timer timer;//old sos timer
    /**
     * timer, timer2 and timer3 carry the three phases of a timer-based SOS chain; each phase
     * cancels its timer and schedules the next phase on the next one.
     */
    Timer timer2; // sos2 slow timer
    Timer timer3; // sos2 fast timer
    /**
     * Shared tick counters of the timer chain: myCounter1 counts flashes on, myCounter2 flashes
     * off, and both wrap at 3 to move to the next phase.
     */
    int myCounter2 = 0;
    int myCounter1 = 0;
    int myCounter3 = 0;

    TimerTask t;
    int period2 = 0;
    int delayTime2 = 0;


    /**
     * Creates three new timers and starts the fast phase, since a cancelled Timer cannot take new
     * tasks.
     */
    void startTheSos(){
        timer = new Timer();
        timer2 = new Timer();
        timer3 =new Timer();

        newSOSOpenflashfast();
        newSOSCloseflashfast();


    }

    void newSOSOpenflashfast(){
        TimerTask t =new TimerTask() {
            @Override
            public void run() {
                openFlash();
                myCounter1 = myCounter1+1;
                if (myCounter1 == 3 ){
                    myCounter1 = 0;
                    newSOSOpenflashslow();

                }
            }
        };
        // Fast on ticks fire at 1000, 1500 and 2000 ms; the third schedules the slow on phase on
        // timer2.
        timer.scheduleAtFixedRate(t,1000,500);
    }

    void newSOSCloseflashfast(){
        TimerTask tt2 =new TimerTask() {
            @Override
            public void run() {
                closeFlash();
                myCounter2=myCounter2+1;
                if (myCounter2 == 3){
                    myCounter2 =0;
                    timer.cancel();
                    newSOSCloseflashslow();
                }
            }
        };
        // Fast off ticks at 1100, 1600 and 2100 ms, each 100 ms after an on tick; the third
        // cancels timer and starts the slow off phase.
        timer.scheduleAtFixedRate(tt2, 1100, 500);
    }

    void newSOSOpenflashslow(){
        TimerTask t =new TimerTask() {
            @Override
            public void run() {
                openFlash();
                myCounter1 = myCounter1+1;
                if (myCounter1 == 3 ){
                    myCounter1 = 0;
                    newSOSOpenflashfast2();

                }
            }
        };
        // Scheduled from the fast phase at 2000 ms, so slow on ticks fire at 3000, 5000 and 7000
        // ms; the third starts the last fast on phase.
        timer2.scheduleAtFixedRate(t,1000,2000);
    }
    void newSOSCloseflashslow(){
        TimerTask tt2 =new TimerTask() {
            @Override
            public void run() {
                closeFlash();
                myCounter2=myCounter2+1;
                if (myCounter2 == 3){
                    myCounter2 =0;
                    timer2.cancel();
                    newSOSCloseflashfast2();
                }
            }
        };
        // Scheduled at 2100 ms, so slow off ticks fire at 4100, 6100 and 8100 ms; the third
        // cancels timer2 and starts the last fast off phase.
        timer2.scheduleAtFixedRate(tt2, 2000, 2000);
    }

    void newSOSOpenflashfast2(){
        TimerTask t =new TimerTask() {
            @Override
            public void run() {
                openFlash();
                myCounter1 = myCounter1+1;
                if (myCounter1 == 3 ){
                    myCounter1 = 0;
                }
            }
        };
        // Starts at 9000 ms and repeats every 500 ms until timer3 is cancelled; this phase only
        // wraps its counter and starts nothing.
        timer3.scheduleAtFixedRate(t,2000,500);
    }

    void newSOSCloseflashfast2(){
        TimerTask tt2 =new TimerTask() {
            @Override
            public void run() {
                closeFlash();
                myCounter2=myCounter2+1;
                if (myCounter2 == 3){
                    myCounter2 =0;
                    timer3.cancel();
                    // After three closing ticks at 9100, 9600 and 10100 ms, timer3 is cancelled
                    // and the whole chain begins again with new timers.
                    startTheSos();
                }
            }
        };
        timer3.scheduleAtFixedRate(tt2, 1000, 500);
    }

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Now that the sound file has finished playing, release the media player resources.
            releaseMediaPlayer();
        }
    };

    /**
     * Builds and posts notification id 0. Tapping the body reopens the activity with no extras,
     * while the pwr button opens it with action set to change, which onNewIntent or onResume turns
     * into a torch toggle.
     */
    public void createnotification(){
        Intent intent2 = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        BitmapFactory.decodeResource(getResources(), R.drawable.flashicon);

        // Using RemoteViews to bind custom layouts into Notification
        contentView = new RemoteViews(getPackageName(), R.layout.custom_push);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "change");
        // A random request code makes each call create a separate PendingIntent instead of
        // updating one made earlier.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.pwr, pendingIntent1);

        // Notification initialized with the custom view
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_baseline_highlight_24)
                .setContent(contentView)
                .setContentIntent(pendingIntent)
                .build();


        // The manager is first obtained here, which is why the static field stays null until a
        // notification has been built.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager!=null)
            mNotificationManager.notify(0, notification);


    }

    /**
     * Runs when the running activity receives the notification's intent. onNewIntent does not call
     * setIntent, so getIntent in onResume still returns the original launch intent. An intent
     * without an action extra makes equals throw, and the NullPointerException catch ignores it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            String action = intent.getStringExtra("action");
            try {
                if (action.equals("change")) {
                    if (onActive == 1) {
                        // Turning the torch off from the notification sets closed, which stops the
                        // automatic switch-on paths in onResume from lighting it again.
                        onOff.performClick();
                        closed = true;
                        if (showNotif) {
                            contentView.setImageViewResource(R.id.pwr, R.drawable.pwroff);
                            mNotificationManager.notify(0, notification);
                        }

                    } else if (onActive == 0) {
                        onOff.performClick();
                        if (showNotif) {
                            contentView.setImageViewResource(R.id.pwr, R.drawable.pwron);
                            mNotificationManager.notify(0, notification);
                        }
                    }
                } else if (action.equals("changesos")) {
                    if (sosActive == 1) {
                        sosButton.performClick();
                        closed = true;

                    } else if (sosActive == 0) {
                        sosButton.performClick();
                    }

                }
            }catch (NullPointerException e){}


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Replaces the toolbar's overflow icon before the menu is inflated.
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_baseline_settings_24); // Don't worry about "UseCompatLoadingForDrawables" in Lint tab
        toolbar.setOverflowIcon(drawable);
        menuInflater.inflate(R.menu.menu_main, menu);

        return true;
    }

    /**
     * Keeps alwaysON and the notification in step with preference changes made while this activity
     * is alive. The default of true only applies when the key has been removed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                      String key) {
                    switch (key) {
                        case "StayOnPref":
                            if (prefs.getBoolean("StayOnPref", true)) {
                                alwaysON = 1;
                            } else {
                                alwaysON = 0;
                            }
                            break;

                        case "STartTurnPref":
                            prefs.getBoolean("STartTurnPref", true);
                            break;

                        // Turning notifications on builds and posts a new one; turning them off
                        // cancels id 0, and the catch covers a manager that was never created.
                        case "showNotifications":
                            if (prefs.getBoolean("showNotifications", true)) {
                                showNotif = true;
                                try{
                                    createnotification();
                                    mNotificationManager.notify(0, notification);
                                }catch (NullPointerException e){}
                            } else {
                                showNotif = false;
                                try{
                                    mNotificationManager.cancel(0);
                                }catch (NullPointerException e){}
                            }
                            break;
                    }
                }
            };

    /**
     * Each handled menu action also loads an interstitial, which the ad listener shows once it has
     * loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent newActivity = new Intent();
                newActivity.setClassName(this, "emr.flashlight.MyPreferenceActivity");
                startActivity(newActivity);
                //interstitial
                interstitialAdRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(interstitialAdRequest);
                mInterstitialAd.show();
                // Handle item selection

                return true;
            case R.id.share:
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String sAux = "\n" +getString(R.string.recoomendation)+ "\n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sAux + "https://play.google.com/store/apps/details?id=emr.flashlight \n\n");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.chooseshare)));
                } catch (Exception e) {
                }
                interstitialAdRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(interstitialAdRequest);
                mInterstitialAd.show();// Handle item selection

                return true;
            case R.id.moreApps:
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\""));
                startActivity(myIntent);
                interstitialAdRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(interstitialAdRequest);
                mInterstitialAd.show();
                // Handle item selection
                return true;

            case R.id.rate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=emr.flashlight")));
                } catch (Exception e) {
                }
                interstitialAdRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(interstitialAdRequest);
                mInterstitialAd.show();// Handle item selection

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Re-registers the battery receiver and the compass, replays any notification action carried
     * by the launch intent, opens the camera unless it is already lit as a torch, then applies the
     * stay-on, start-on and notification preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Bundle extras = getIntent().getExtras();

        if (extras != null){
            String action = extras.getString("action");
            try{

                // The change action only ever switches the torch on here, and only while closed is
                // false; changesos toggles SOS whatever its state.
                if (action.equals("change") && closed == false) {
                    if (onActive==0) {
                        onOff.performClick();

                    }

                }else
                if (action.equals("changesos")) {
                    sosButton.performClick();
                }
            }catch(NullPointerException e){}

        }
        //compass
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        // If the camera is already in torch mode, return early, keeping the open camera and
        // skipping the start-on step. Any RuntimeException, including a null camera on first
        // resume or after onStop released it, or a null flash mode, resets both modes to off.
        try{
            Camera.Parameters parameters2 = myCamera.getParameters();
            String flashmode = parameters2.getFlashMode();
            if (flashmode.equals(Camera.Parameters.FLASH_MODE_TORCH)) return;
        }catch (RuntimeException e){
            ImageButton onOff = findViewById(R.id.button);
            ImageButton sosButton = findViewById(R.id.sos);
            onOff.setBackgroundResource(R.drawable.pwroff);
            sosButton.setBackgroundResource(R.drawable.sosoff2);
            onActive = 0;
            sosActive = 0;
            // The blink thread is only interrupted here, not joined.
            if (blinkThread!=null) blinkThread.interrupt();
        }

        try{
            // Camera.open throws RuntimeException when the camera is busy, including when this
            // activity still holds it after a pause without a stop; the catch then leaves myCamera
            // unchanged.
            myCamera= Camera.open();
        }catch(RuntimeException c){
        }

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        if (preference.getBoolean("StayOnPref", false)) {
            alwaysON = 1;
        }
        // startON comes from onCreate, so the automatic switch-on runs once per instance, and only
        // while STartTurnPref is still set.
        if (preference.getBoolean("STartTurnPref", false)&& startON ==1) {

            // onResume already runs on the UI thread, so this Runnable runs at once and its 250 ms
            // sleep happens before onResume returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton onOff = findViewById(R.id.button);
                    try{
                        Thread.sleep(250);
                    } catch(InterruptedException e){
                        e.printStackTrace();
                    }
                    if(closed == false) onOff.performClick();
                }
            });


            startON = 0;
        }
        //notification handling
        if (preference.getBoolean("showNotifications", false)){
            showNotif = true;
        } else {
            showNotif = false;
        }
    }


    /**
     * Stops battery and compass updates while the activity is not in the foreground; onResume
     * registers both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
       try {
           unregisterReceiver(mBatInfoReceiver);
       }catch (IllegalArgumentException e){
           e.printStackTrace();
       }
        mSensorManager.unregisterListener(this);
    }

    /**
     * Starts false and is only set to true in this class, when a notification action switches the
     * torch or SOS off; it then blocks both automatic switch-on paths in onResume.
     */
    boolean closed;
    boolean hasCompass;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Turns the orientation azimuth into a label and a compass rotation. For example, 45.4 rounds
     * to 45 and gives northeast. A reading that rounds to 360 matches no branch, so the previous
     * label stays.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // get the angle around the z-axis rotated
        float degree = Math.round(event.values[0]);

        if (degree == 0){
            direction = getString(R.string.noth);
        } else if (degree > 0 && degree < 90){
            direction = getString(R.string.northeast);
        } else if (degree == 90){
            direction = getString(R.string.east);
        } else if (degree > 90 && degree < 180){
            direction = getString(R.string.southeast);
        }else if (degree == 180){
            direction = getString(R.string.south);
        }
        else if (degree > 180 && degree < 270){
            direction = getString(R.string.southwest);
        }
        else if (degree == 270){
            direction = getString(R.string.west);
        }
        else if (degree > 270 && degree < 360){
            direction = getString(R.string.northwest);
        }
        tvHeading.setText(getString(R.string.heading) + Float.toString(degree) + " "+ getString(R.string.headingdegree)+"  "+direction);

        // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                -degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        // how long the animation will take place
        ra.setDuration(210);

        // set the animation after the end of the reservation status
        ra.setFillAfter(true);

        // Start the animation
        image.startAnimation(ra);
        // Saved so the next animation starts from this angle, since setFillAfter only keeps the
        // drawn pose.
        currentDegree = -degree;

    }


    /**
     * Called from the UI thread and from the blink thread on the same camera. Torch mode is set
     * through the parameters and then the preview is started; any RuntimeException, including a
     * null camera, is swallowed.
     */
    public void openFlash(){
        try{
            Camera.Parameters parameters = myCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            myCamera.setParameters(parameters);
            myCamera.startPreview();
        }catch (RuntimeException e){}

    }

    /**
     * Mirror of openFlash: flash mode off, then the preview is stopped.
     */
    public void closeFlash(){
        try {
            Camera.Parameters parameters = myCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            myCamera.setParameters(parameters);
            myCamera.stopPreview();
        }catch (RuntimeException e){}
    }

    /**
     * Called from onDestroy. After it has run, both players are null and the guarded start calls
     * in the click listeners do nothing.
     */
    private void releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mMediaPlayer != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            mMediaPlayer.release();

            // Set the media player back to null. For our code, we've decided that
            // setting the media player to null is an easy way to tell that the media player
            // is not configured to play an audio file at the moment.
            mMediaPlayer = null;

        }
        if (mMediaPlayer2 != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            mMediaPlayer2.release();

            // Set the media player back to null. For our code, we've decided that
            // setting the media player to null is an easy way to tell that the media player
            // is not configured to play an audio file at the moment.
            mMediaPlayer2 = null;

        }
    }

    /**
     * With stay-on unset, a running SOS is stopped and joined, the flash is turned off and both
     * flags and icons are reset. With stay-on set, a lit torch is set to torch mode again and a
     * running SOS keeps blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (alwaysON == 0){
                if (sosActive == 1) {
                    blinkThread.interrupt();
                    try { blinkThread.join(); } catch (InterruptedException e) {}
                }
                closeFlash();
                sosActive =0;
                onActive =0;
                sosButton.setBackgroundResource(R.drawable.sosoff2);
                onOff.setBackgroundResource(R.drawable.pwroff);

        }else if (onActive ==1) openFlash();
        // With nothing lit the camera is released for other apps; onResume opens it again.
        if (onActive == 0 && sosActive == 0 && myCamera != null) {
            myCamera.release();
            myCamera = null;
        }

        // onPause normally unregistered this already, so the IllegalArgumentException is expected
        // here.
        try {
            unregisterReceiver(mBatInfoReceiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }

    /**
     * The action receiver is unregistered from the application context because that is where
     * onCreate registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myCamera != null) myCamera.release();
        releaseMediaPlayer();
        getApplicationContext().unregisterReceiver(receiver);
        try {
            unregisterReceiver(mBatInfoReceiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back removes the notification and ends the whole process, so the torch state goes with
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if(mNotificationManager!=null)
                mNotificationManager.cancel(0);

            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passing a null receiver returns the last battery broadcast without registering anything. The
     * result is level over scale as a percentage: level 45 with scale 50 gives 0.9 * 100 = 90.
     */
    public static int getBatteryPercentage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // fall back to -1 when no battery status is available
        int level = -1;
        int scale = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return (int)(((float)level / scale) * 100.0f);
    }

    /**
     * Shows EXTRA_LEVEL as it arrives, with 0 when the extra is missing; for example, level 73
     * sets the bar to 73 and the text to 73%.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            progressBar.setProgress(level);
            batteryTxt.setText(String.valueOf(level)+"%");

        }
    };

    /**
     * On the notification click action it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which closes
     * system dialogs such as the notification shade.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        public void performAction1() {
        }

        public void performAction2() {
        }
    }


    /**
     * Written on the UI thread by the seek bar and read by the blink thread before each letter, so
     * a speed change takes effect during a running SOS.
     */
    int seekProgressValue = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar == sosSpeedBar) {
            seekProgressValue = progress;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {



    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs S, O, S in a loop: each letter is three flashes, each on and off step held for
     * delayTime. With speed 0 an S lasts 6 * 150 = 900 ms plus a 500 ms gap and an O lasts 6 * 800
     * = 4800 ms, so a round with its 800 ms lead-in takes 8400 ms; at speed 77 it takes 6552 ms.
     */
    Thread sos = new Thread(){
        @Override
        public void run(){

            int i = 0;
            int j = 0;
            int delayTime = 0;
            int spaceTime = 0;

            try{
                // The loop ends when one of the sleeps throws InterruptedException on the thread
                // running it; because a pending interrupt makes the next sleep throw at once, the
                // thread stops within one step.
                while (!isInterrupted()) {
                    Thread.sleep(800);


                    for (i = 0; i < 3; i++) {
                        // Letters 0 and 2 are the short S pulses, followed by a 500 ms gap; letter
                        // 1 is the long O, with no gap after it.
                        if (i == 0 || i == 2) {
                            delayTime = 150 - (seekProgressValue);
                            spaceTime = 500;

                        } else {

                            delayTime = 800 - (seekProgressValue * 2);
                            spaceTime = 0;
                        }
                        // Steps 0, 2 and 4 switch the flash on and steps 1, 3 and 5 switch it off,
                        // so each letter ends with the flash off.
                        for(j=0; j<6;j++){
                            if (j==0 || j==2 || j==4) {
                                openFlash();
                            }
                            else {
                                closeFlash();
                            }
                            Thread.sleep(delayTime);

                        }
                        Thread.sleep(spaceTime);

                    }



                }
            } catch (InterruptedException e){

            }

        }
    };//*thread



    void stopTimer() {
    }


}
