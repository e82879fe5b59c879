/*
 * A tap of a tenant: the sensor that records and delivers data. Its position is optional: a
 * location, a floor of that location and x/y coordinates on the floor.
 */
package app.tormera.core.taps;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

import java.util.UUID;

@AutoValue
public abstract class Tap {

    public abstract UUID uuid();
    public abstract String name();
    @Nullable public abstract DateTime lastReport();
    @Nullable public abstract UUID locationId();
    @Nullable public abstract UUID floorId();
    @Nullable public abstract Double x();
    @Nullable public abstract Double y();

    public static Tap create(UUID uuid,
                             String name,
                             @Nullable DateTime lastReport,
                             @Nullable UUID locationId,
                             @Nullable UUID floorId,
                             @Nullable Double x,
                             @Nullable Double y) {
        return new AutoValue_Tap(uuid, name, lastReport, locationId, floorId, x, y);
    }

}
