/*
 * A registry configuration key: its name, optional value constraints, optional default value and
 * whether a change only takes effect after a restart.
 */
package app.tormera.plugin;

import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;

@AutoValue
public abstract class RegistryKey {

    public abstract String key();
    public abstract Optional<List<ConfigurationEntryConstraint>> constraints();
    public abstract Optional<String> defaultValue();
    public abstract boolean requiresRestart();

    public static RegistryKey create(String key,
                                     Optional<List<ConfigurationEntryConstraint>> constraints,
                                     Optional<String> defaultValue,
                                     boolean requiresRestart) {
        return new AutoValue_RegistryKey(key, constraints, defaultValue, requiresRestart);
    }

}
