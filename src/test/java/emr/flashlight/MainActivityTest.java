package emr.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void grantCamera() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private ActivityController<MainActivity> start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(100);
        return controller;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String flashMode(MainActivity activity) {
        Camera camera = ReflectionHelpers.getField(activity, "myCamera");
        return camera.getParameters().getFlashMode();
    }

    private static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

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
        assertEquals(activity.getString(R.string.compasssupport), text(activity, R.id.degree));
    }

    @Test
    public void clockShowsTheTimeEverySecond() throws InterruptedException {
        long before = System.currentTimeMillis();
        MainActivity activity = start().get();
        String shown = text(activity, R.id.clocktxt);
        assertShowsTimeBetween(before, shown);
        Thread.sleep(1000); // the wall clock moves on, then a second of the main looper
        before = System.currentTimeMillis();
        idle(1000);
        assertNotEquals(shown, text(activity, R.id.clocktxt));
        assertShowsTimeBetween(before, text(activity, R.id.clocktxt));
    }

    private static void assertShowsTimeBetween(long before, String shown) {
        String first = DateFormat.format("h:mm:ss aa ", before).toString();
        String last = DateFormat.format("h:mm:ss aa ", System.currentTimeMillis()).toString();
        assertTrue(shown, shown.equals(first) || shown.equals(last));
    }

    // Settings

    @Test
    public void menuOpensTheSettingsWithTheirThreeSwitches() {
        MainActivity activity = start().get();
        menu(activity, R.id.preferences);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, next).setup().get();
        for (String key : new String[] {"StayOnPref", "STartTurnPref", "showNotifications"}) {
            assertFalse(key, ((SwitchPreference) settings.findPreference(key)).isChecked());
        }
    }

    @Test
    public void notificationOptionPostsAndCancelsTheNotification() {
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        preferences().edit().putBoolean("showNotifications", true).commit();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        preferences().edit().putBoolean("showNotifications", false).commit();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void startOnOptionLightsTheTorchAtStart() {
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
        controller.pause().stop();
        assertEquals("torch", flashMode(controller.get()));
    }
}
