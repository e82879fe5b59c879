/*
 * One offload feature of a capture's network interface and whether it is on.
 */
package app.tormera.core.taps;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class CaptureOffload {

    public abstract String name();
    public abstract boolean isEnabled();

    public static CaptureOffload create(String name, boolean isEnabled) {
        return new AutoValue_CaptureOffload(name, isEnabled);
    }

}
