/*
 * Validates a requested registry change map against an allowed set of registry keys and their
 * constraints. Returns the changes as text values, or empty when any entry is rejected.
 */
package app.tormera.core.registry;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RegistryChangeValidator {

    public record Change(String key, String value) {
    }

    private final RegistryKey[] allowed;

    private RegistryChangeValidator(RegistryKey[] allowed) {
        this.allowed = allowed;
    }

    public static RegistryChangeValidator allowing(RegistryKey... keys) {
        return new RegistryChangeValidator(keys);
    }

    /**
     * Empty when a key is not allowed, a value is null or a constraint of the key rejects it.
     */
    public Optional<List<Change>> validate(Map<String, ?> change) {
        List<Change> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : change.entrySet()) {
            RegistryKey key = find(entry.getKey());
            if (key == null || entry.getValue() == null) {
                return Optional.empty();
            }
            String value = String.valueOf(entry.getValue());
            for (ConfigurationEntryConstraint c : key.constraints().orElse(List.of())) {
                if (!c.accepts(value)) {
                    return Optional.empty();
                }
            }
            result.add(new Change(key.key(), value));
        }
        return Optional.of(result);
    }

    private RegistryKey find(String name) {
        for (RegistryKey key : allowed) {
            if (key.key().equals(name)) {
                return key;
            }
        }
        return null;
    }

}
