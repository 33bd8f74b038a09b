/*
 * Clock calls both on the main thread, the minute tick right after that instant's second tick.
 */
package emr.flashlight;

import android.text.format.Time;

/**
 * Receives the ticks of a {@link Clock}: every second, and once more when a new minute starts.
 */
public interface OnClockTickListner {

    void OnSecondTick(Time current);

    void OnMinuteTick(Time current);
}
