/*
 * Runs MainActivity inside Robolectric as a standalone program. main hands this class to
 * JUnitCore, and its one test prepares the simulated device, launches the activity and feeds it a
 * battery broadcast and a compass reading. It then advances the main looper, prints four view
 * texts and renders the window to a PNG. The permission, compass feature and sensor are registered
 * before the activity is built.
 */
package emr.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. It starts MainActivity as Android's launcher would, with
 * CAMERA granted, a battery at 80% and a compass pointing at 45 degrees, lets the clock tick,
 * prints what the screen shows and saves a picture of it as target/screen.png.
 * Run it with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Exit status 1 marks any failure, whose stack trace is printed first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the build so the activity has no camera permission to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.sensor.compass", true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Sticky, so a receiver registered earlier or later still sees it; level 80 of scale 100
        // is 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The first value is the heading: 45 degrees, which the activity shows as North East.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass).setValues(new float[] {45, 0, 0}).build());
        // Three simulated seconds of the main looper let the clock's reposted ticks and the queued
        // view updates run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + toolbar.getTitle());
        System.out.println("clock:   " + text(activity, R.id.clocktxt));
        System.out.println("battery: " + text(activity, R.id.batteryTxt));
        System.out.println("heading: " + text(activity, R.id.degree));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; if target is missing the stream
        // fails and the test fails with it.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
