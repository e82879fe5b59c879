/*
 * A MAC address with a number of frames.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Dot11MacFrameCount {

    public abstract String mac();
    public abstract long frameCount();

    public static Dot11MacFrameCount create(String mac, long frameCount) {
        return new AutoValue_Dot11MacFrameCount(mac, frameCount);
    }

}
