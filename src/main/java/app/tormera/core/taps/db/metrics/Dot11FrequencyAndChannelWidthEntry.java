/*
 * A frequency (MHz) that a tap scans and the channel widths it scans there.
 */
package app.tormera.core.taps.db.metrics;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class Dot11FrequencyAndChannelWidthEntry {

    public abstract int frequency();
    public abstract List<String> channelWidths();

    public static Dot11FrequencyAndChannelWidthEntry create(int frequency, List<String> channelWidths) {
        return new AutoValue_Dot11FrequencyAndChannelWidthEntry(frequency, channelWidths);
    }

}
