/*
 * A registry configuration key: its name, optional value constraints, optional default value and
 * whether a change only takes effect after a restart.
 */
package app.tormera.plugin;

import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.List;
import java.util.Optional;

public record RegistryKey(String key,
                          Optional<List<ConfigurationEntryConstraint>> constraints,
                          Optional<String> defaultValue,
                          boolean requiresRestart) {

    public static RegistryKey create(String key,
                                     Optional<List<ConfigurationEntryConstraint>> constraints,
                                     Optional<String> defaultValue,
                                     boolean requiresRestart) {
        return new RegistryKey(key, constraints, defaultValue, requiresRestart);
    }

}
