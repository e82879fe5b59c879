/*
 * An announced channel with the number of frames that announced it. A channel that does not exist
 * in its band has no frequency.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class ChannelSwitchChannelCount {

    public abstract int newChannel();
    @Nullable public abstract Integer newFrequency();
    public abstract long frameCount();

    public static ChannelSwitchChannelCount create(int newChannel, @Nullable Integer newFrequency, long frameCount) {
        return new AutoValue_ChannelSwitchChannelCount(newChannel, newFrequency, frameCount);
    }

}
