/*
 * What a user wrote down about a MAC address of a tenant: a name, a description and notes.
 */
package app.tormera.core.context.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class MacAddressContextEntry {

    public abstract String name();
    @Nullable public abstract String description();
    @Nullable public abstract String notes();

    public static MacAddressContextEntry create(String name, @Nullable String description, @Nullable String notes) {
        return new AutoValue_MacAddressContextEntry(name, description, notes);
    }

}
