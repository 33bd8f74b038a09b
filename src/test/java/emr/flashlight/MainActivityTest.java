/*
 * Checks MainActivity's behaviour under Robolectric, with CAMERA granted before every test. Each
 * test builds the activity through start, which runs the whole launch lifecycle and idles the main
 * looper briefly; preferences the activity must see at creation are written before start. Flash
 * state is read from the activity's private myCamera field by reflection, and drawables are
 * compared by the resource id they were created from. SOS blinking happens on a separate thread,
 * so its tests wait in real time instead of advancing the looper.
 */
package emr.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void grantCamera() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test; grantedCameraRestartsTheActivity denies the permission again to
        // take the request path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private ActivityController<MainActivity> start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        // setup drives create, start, post-create, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // 100 ms of looper time lets the first clock tick and other posted work run before the
        // test reads views.
        idle(100);
        return controller;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Camera camera(MainActivity activity) {
        // Reads the private field named myCamera, so renaming it breaks every flash check; tests
        // fetch it anew after a restart because it may then hold another Camera.
        return ReflectionHelpers.getField(activity, "myCamera");
    }

    private static String flashMode(MainActivity activity) {
        return camera(activity).getParameters().getFlashMode();
    }

    /** Waits, in real time, until the blink thread has the torch lit (or dark); returns when. */
    private static long waitForTorch(MainActivity activity, boolean lit) throws InterruptedException {
        // Three seconds of real time; the blink thread runs on its own, not on the looper.
        long deadline = System.nanoTime() + 3_000_000_000L;
        // Polls every millisecond, so the returned time trails the change only by about the sleep
        // granularity, which keeps flash lengths comparable.
        while ("torch".equals(flashMode(activity)) != lit) {
            assertTrue("the flash did not change", System.nanoTime() < deadline);
            Thread.sleep(1);
        }
        return System.nanoTime();
    }

    private static int background(MainActivity activity, int id) {
        // getCreatedFromResId gives the drawable resource the background was made from, comparable
        // with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Triggers the item's action directly, as a tap would, without opening the overflow menu.
     */
    private static void menu(MainActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithItsViewsFilled() {
        MainActivity activity = start().get();
        assertEquals("Flashlight", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(77, ((SeekBar) activity.findViewById(R.id.seekBar2)).getMax());
        assertTrue(((LinearLayout) activity.findViewById(R.id.test)).getChildAt(0) instanceof AdView);
        // No orientation sensor is registered here, so the heading view shows the no-compass
        // message.
        assertEquals(activity.getString(R.string.compasssupport), text(activity, R.id.degree));
    }

    @Test
    public void clockShowsTheTimeEverySecond() throws InterruptedException {
        // Captured before start so the first tick's time lies between this and the check.
        long before = System.currentTimeMillis();
        MainActivity activity = start().get();
        String shown = text(activity, R.id.clocktxt);
        assertShowsTimeBetween(before, shown);
        // The sleep moves the wall clock the ticks read; the idle then runs the reposted tick, so
        // the shown second must have changed.
        Thread.sleep(1000); // the wall clock moves on, then a second of the main looper
        before = System.currentTimeMillis();
        idle(1000);
        assertNotEquals(shown, text(activity, R.id.clocktxt));
        assertShowsTimeBetween(before, text(activity, R.id.clocktxt));
    }

    private static void assertShowsTimeBetween(long before, String shown) {
        // The pattern, trailing space included, must match the activity's text exactly; two bounds
        // accept a second boundary crossed meanwhile, e.g. before at 3:04:59.950 and a check at
        // 3:05:00.020 accept either string.
        String first = DateFormat.format("h:mm:ss aa ", before).toString();
        String last = DateFormat.format("h:mm:ss aa ", System.currentTimeMillis()).toString();
        assertTrue(shown, shown.equals(first) || shown.equals(last));
    }

    // Settings

    @Test
    public void menuOpensTheSettingsWithTheirThreeSwitches() {
        MainActivity activity = start().get();
        menu(activity, R.id.preferences);
        // Pops the intent the menu action started; it is then used to build the settings screen
        // itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, next).setup().get();
        // A fresh app has none of the three keys stored, so each switch starts unchecked.
        for (String key : new String[] {"StayOnPref", "STartTurnPref", "showNotifications"}) {
            assertFalse(key, ((SwitchPreference) settings.findPreference(key)).isChecked());
        }
    }

    @Test
    public void notificationOptionPostsAndCancelsTheNotification() {
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // commit writes synchronously and no idle follows, so the notification must be posted and
        // cancelled during the commit itself.
        preferences().edit().putBoolean("showNotifications", true).commit();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        preferences().edit().putBoolean("showNotifications", false).commit();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void startOnOptionLightsTheTorchAtStart() {
        // Written before start because the activity reads it while starting.
        preferences().edit().putBoolean("STartTurnPref", true).commit();
        MainActivity activity = start().get();
        assertEquals("torch", flashMode(activity));
        assertEquals(R.drawable.pwron, background(activity, R.id.button));
    }

    @Test
    public void stayOnOptionKeepsTheTorchLitAfterLeaving() {
        preferences().edit().putBoolean("StayOnPref", true).commit();
        ActivityController<MainActivity> controller = start();
        controller.get().findViewById(R.id.button).performClick();
        // With StayOnPref set, stopping leaves the flash lit; the camera is captured before
        // destroy, which must release it.
        controller.pause().stop();
        assertEquals("torch", flashMode(controller.get()));
        Camera camera = camera(controller.get());
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    // The main screen

    @Test
    public void torchButtonTogglesTheFlash() {
        MainActivity activity = start().get();
        View torch = activity.findViewById(R.id.button);
        torch.performClick();
        assertEquals("torch", flashMode(activity));
        assertEquals(R.drawable.pwron, background(activity, R.id.button));
        torch.performClick();
        assertEquals("off", flashMode(activity));
        assertEquals(R.drawable.pwroff, background(activity, R.id.button));
    }

    @Test
    public void sosButtonBlinksUntilClickedAgainAndPutsTheTorchOut() throws InterruptedException {
        MainActivity activity = start().get();
        View sos = activity.findViewById(R.id.sos);
        // The torch is lit first to show SOS takes over: the flash and power button go dark at
        // once.
        activity.findViewById(R.id.button).performClick();
        sos.performClick();
        assertEquals("off", flashMode(activity));
        assertEquals(R.drawable.pwroff, background(activity, R.id.button));
        assertEquals(R.drawable.soson2, background(activity, R.id.sos));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // On, off, on again proves the blinking repeats rather than flashing once.
        waitForTorch(activity, true);
        waitForTorch(activity, false);
        waitForTorch(activity, true);
        sos.performClick();
        assertEquals("off", flashMode(activity));
        assertEquals(R.drawable.sosoff2, background(activity, R.id.sos));
        // After 1.2 s of real time the flash is still off, so the thread no longer relights it.
        Thread.sleep(1200);
        assertEquals("off", flashMode(activity));
    }

    @Test
    public void sosSpeedShortensTheFlashes() throws InterruptedException {
        MainActivity activity = start().get();
        long slow = firstFlash(activity);
        ((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(77);
        long fast = firstFlash(activity);
        assertTrue(slow + " ns at 0, " + fast + " ns at 77", fast < slow * 3 / 4);
    }

    private static long firstFlash(MainActivity activity) throws InterruptedException {
        View sos = activity.findViewById(R.id.sos);
        sos.performClick();
        long lit = waitForTorch(activity, true);
        long length = waitForTorch(activity, false) - lit;
        sos.performClick();
        return length;
    }

    @Test
    public void batteryBroadcastsFillTheBarAndText() {
        MainActivity activity = start().get();
        // Sent without a scale, the level of 45 still fills the bar and text to 45.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
        // The receiver runs on the main looper, so it needs a short idle.
        idle(10);
        assertEquals(45, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("45%", text(activity, R.id.batteryTxt));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Level 90 of scale 200 makes 45, so the static helper reads the sticky broadcast as level
        // over scale; the raw level would give 90.
        assertEquals(45, MainActivity.getBatteryPercentage(app));
    }

    @Test
    public void compassShowsTheHeadingAndTurnsThePicture() {
        // Feature and sensor are registered before start so the activity finds a compass while
        // starting.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity activity = start().get();
        // Pairs each heading with its expected name; 300 lands on North West.
        String[] directions = {"North", "North East", "East", "North West"};
        float[] degrees = {0, 45, 90, 300};
        for (int i = 0; i < degrees.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[] {degrees[i], 0, 0}).build());
            // The float prints with one decimal, e.g. Heading: 45.0 degrees  North East, with two
            // spaces before the name.
            assertEquals("Heading: " + degrees[i] + " degrees  " + directions[i], text(activity, R.id.degree));
        }
        assertNotNull(activity.findViewById(R.id.imageViewCompass).getAnimation());
    }

    @Test
    public void notificationIntentsToggleTorchAndSos() {
        preferences().edit().putBoolean("showNotifications", true).commit();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Intent change = new Intent(app, MainActivity.class).putExtra("action", "change");
        // newIntent delivers the action extra to the running activity; change toggles the torch
        // and its notification icon.
        controller.newIntent(change);
        assertEquals("torch", flashMode(activity));
        assertEquals(R.drawable.pwron, notificationIcon());
        controller.newIntent(change);
        assertNotEquals("torch", flashMode(activity));
        assertEquals(R.drawable.pwroff, background(activity, R.id.button));
        assertEquals(R.drawable.pwroff, notificationIcon());
        // changesos toggles SOS the same way, shown by the SOS button drawable.
        Intent sos = new Intent(app, MainActivity.class).putExtra("action", "changesos");
        controller.newIntent(sos);
        assertEquals(R.drawable.soson2, background(activity, R.id.sos));
        controller.newIntent(sos);
        assertEquals(R.drawable.sosoff2, background(activity, R.id.sos));
    }

    private int notificationIcon() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Inflates the notification's RemoteViews into a throwaway parent to read the drawable of
        // its pwr image.
        View shown = shadowOf(notifications).getNotification(0).contentView.apply(app, new FrameLayout(app));
        ImageView power = shown.findViewById(R.id.pwr);
        return shadowOf(power.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuItemsShareRateAndFindMoreApps() {
        MainActivity activity = start().get();
        menu(activity, R.id.share);
        // Share wraps a SEND intent in a chooser; its text must carry the recommendation and the
        // store page address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(activity.getString(R.string.recoomendation))
                && shared.contains("https://play.google.com/store/apps/details?id=emr.flashlight"));
        // More apps and rate each start a view intent whose data is a store address.
        menu(activity, R.id.moreApps);
        assertEquals(Uri.parse("market://search?q=pub:\"Example Publisher\""),
                shadowOf(activity).getNextStartedActivity().getData());
        menu(activity, R.id.rate);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=emr.flashlight"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void leavingPutsTorchAndSosOut() throws InterruptedException {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.sos).performClick();
        waitForTorch(activity, true);
        Camera camera = camera(activity);
        // Leaving during SOS must darken the flash, release the camera and reset the SOS button.
        controller.pause().stop();
        assertEquals("off", camera.getParameters().getFlashMode());
        // Real time passes so that a still-running blink thread would have relit the flash.
        Thread.sleep(1200);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.drawable.sosoff2, background(activity, R.id.sos));
        // The activity must work again after its camera was released on stop.
        controller.restart().start().resume();
        activity.findViewById(R.id.button).performClick();
        assertEquals("torch", flashMode(activity));
        // Read again: the restart may have opened another Camera.
        camera = camera(activity);
        controller.pause().stop();
        assertNotEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.drawable.pwroff, background(activity, R.id.button));
    }

    @Test
    public void grantedCameraRestartsTheActivity() {
        // Denied before start, so the activity asks for CAMERA while starting.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answers request code 1 with a grant; the activity then finishes and relaunches with its
        // own intent.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }
}
