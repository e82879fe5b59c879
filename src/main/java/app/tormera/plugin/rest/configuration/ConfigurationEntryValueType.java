/*
 * The value type of a configuration entry, telling the interface which input to show.
 */
package app.tormera.plugin.rest.configuration;

public enum ConfigurationEntryValueType {
    BOOLEAN,
    NUMBER
}
