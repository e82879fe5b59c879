/*
 * One attribute of a detection alert: a key and its value, a row of detection_alert_attributes.
 */
package app.tormera.core.detection.alerts.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class DetectionAlertAttributeEntry {

    public abstract String key();
    @Nullable public abstract String value();

    public static DetectionAlertAttributeEntry create(String key, @Nullable String value) {
        return new AutoValue_DetectionAlertAttributeEntry(key, value);
    }

}
