/*
 * One stored detection alert: a row of detection_alerts. The detection type and subsystem are the
 * stored names, so an alert of a type that no longer exists can still be read.
 */
package app.tormera.core.detection.alerts.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

import java.util.UUID;

@AutoValue
public abstract class DetectionAlertEntry {

    public abstract long id();
    public abstract UUID uuid();
    @Nullable public abstract UUID dot11MonitoredNetworkId();
    public abstract String detectionType();
    public abstract String subsystem();
    public abstract String details();
    public abstract DateTime createdAt();
    public abstract DateTime lastSeen();

    public static DetectionAlertEntry create(long id,
                                             UUID uuid,
                                             @Nullable UUID dot11MonitoredNetworkId,
                                             String detectionType,
                                             String subsystem,
                                             String details,
                                             DateTime createdAt,
                                             DateTime lastSeen) {
        return new AutoValue_DetectionAlertEntry(id, uuid, dot11MonitoredNetworkId, detectionType, subsystem,
                details, createdAt, lastSeen);
    }

}
