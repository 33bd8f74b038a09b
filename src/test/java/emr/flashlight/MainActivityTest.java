package emr.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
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
}
