/*
 * Drives a once-per-second loop on the main looper. The constructor posts a Runnable that reposts
 * itself; each run builds a Time from the wall clock, passes it to every listener, and adds a
 * minute tick whenever the minute field has changed.
 */
package emr.flashlight;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks every second on the main thread from the moment it is created, handing the current time
 * to each listener, and tells them too when a new minute starts.
 */
public class Clock {

    private final List<OnClockTickListner> listners = new ArrayList<>();
    private final Handler handler;
    /**
     * -1 means no run has happened yet, so the very first tick never reports a minute change.
     */
    private int lastMinute = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Read once so the delay below lines up with the same instant: at now % 1000 = 250,
            // the next run comes 750 ms later.
            long now = System.currentTimeMillis();
            Time current = new Time();
            current.set(now);
            for (OnClockTickListner listner : listners) {
                listner.OnSecondTick(current);
            }
            if (lastMinute != -1 && current.minute != lastMinute) {
                for (OnClockTickListner listner : listners) {
                    listner.OnMinuteTick(current);
                }
            }
            lastMinute = current.minute;
            // wait for the start of the next second
            handler.postDelayed(this, 1000 - now % 1000);
        }
    };

    public Clock(Context context) {
        handler = new Handler(context.getMainLooper());
        handler.post(tick);
    }

    public void AddClockTickListner(OnClockTickListner listner) {
        listners.add(listner);
    }
}
