/*
 * Declares the registry keys for per-tenant asset identity settings: duplicate, change and
 * successor detection groups, plus one retention setting. Each key is built by one of two private
 * helpers. Each helper attaches a single constraint, either boolean or an integer range, and
 * stores the default as its string form. ALL gathers every key into one array for code that needs
 * to walk them.
 */
package app.tormera.core.assets.identity;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

public class AssetIdentityRegistryKeys {

    /**
     * Builds a key whose only constraint is the simple boolean one. The default becomes its string
     * form, so true is stored as "true". The double-brace initializer creates an anonymous
     * ArrayList subclass holding exactly that one constraint.
     */
    private static RegistryKey booleanKey(String key, boolean default_value) {
        return RegistryKey.create(key, Optional.of(new ArrayList<ConfigurationEntryConstraint>() {{
            add(ConfigurationEntryConstraint.createSimpleBooleanConstraint());
        }}), Optional.of(String.valueOf(default_value)), false);
    }

    /**
     * Builds a key whose value must lie in the integer range from min_value to max_value. For
     * DUPLICATE_WINDOW_MINUTES that range is 1 to 1440, with "15" as the default. The default is
     * not compared against the range here, so when editing a key, keep its default inside its own
     * bounds.
     */
    private static RegistryKey numberKey(String key, int min_value, int max_value, int default_value) {
        return RegistryKey.create(key, Optional.of(new ArrayList<ConfigurationEntryConstraint>() {{
            add(ConfigurationEntryConstraint.createNumberRangeConstraint(min_value, max_value));
        }}), Optional.of(String.valueOf(default_value)), false);
    }

    public static final RegistryKey DUPLICATE_DETECTION_ENABLED = booleanKey("assets_identity_duplicate_detection_enabled", true);
    public static final RegistryKey DUPLICATE_WINDOW_MINUTES = numberKey("assets_identity_duplicate_window_minutes", 1, 1440, 15);
    public static final RegistryKey DUPLICATE_MINIMUM_SESSIONS = numberKey("assets_identity_duplicate_minimum_sessions", 1, 100000, 3);
    public static final RegistryKey DUPLICATE_REQUIRE_STRONG_DIFFERENCE = booleanKey("assets_identity_duplicate_require_strong_difference", true);
    public static final RegistryKey DUPLICATE_ALERT_ON_NEW = booleanKey("assets_identity_duplicate_alert_on_new", false);

    public static final RegistryKey CHANGE_DETECTION_ENABLED = booleanKey("assets_identity_change_detection_enabled", true);
    public static final RegistryKey CHANGE_WINDOW_HOURS = numberKey("assets_identity_change_window_hours", 1, 720, 24);
    /**
     * This is the only numeric key whose lower bound is 0 rather than 1, so a minimum asset age of
     * zero hours is accepted.
     */
    public static final RegistryKey CHANGE_MINIMUM_ASSET_AGE_HOURS = numberKey("assets_identity_change_minimum_asset_age_hours", 0, 8760, 24);
    public static final RegistryKey CHANGE_SCORE_THRESHOLD = numberKey("assets_identity_change_score_threshold", 1, 500, 50);
    public static final RegistryKey CHANGE_ALERT_ON_NEW = booleanKey("assets_identity_change_alert_on_new", false);

    public static final RegistryKey SUCCESSOR_DETECTION_ENABLED = booleanKey("assets_identity_successor_detection_enabled", true);
    public static final RegistryKey SUCCESSOR_LOOKBACK_HOURS = numberKey("assets_identity_successor_lookback_hours", 1, 720, 72);
    public static final RegistryKey SUCCESSOR_QUIET_MINUTES = numberKey("assets_identity_successor_quiet_minutes", 1, 10080, 30);
    public static final RegistryKey SUCCESSOR_MINIMUM_CONFIDENCE = numberKey("assets_identity_successor_minimum_confidence", 1, 100, 50);
    public static final RegistryKey SUCCESSOR_ALERT_ON_NEW = booleanKey("assets_identity_successor_alert_on_new", false);

    public static final RegistryKey RETENTION_TIME_DAYS = numberKey("assets_identity_retention_time_days", 1, 3650, 365);

    /**
     * Holds all 16 keys declared above. A new key that is not also added here is left out wherever
     * ALL is used.
     */
    public static final RegistryKey[] ALL = new RegistryKey[]{
            DUPLICATE_DETECTION_ENABLED, DUPLICATE_WINDOW_MINUTES, DUPLICATE_MINIMUM_SESSIONS,
            DUPLICATE_REQUIRE_STRONG_DIFFERENCE, DUPLICATE_ALERT_ON_NEW,

            CHANGE_DETECTION_ENABLED, CHANGE_WINDOW_HOURS, CHANGE_MINIMUM_ASSET_AGE_HOURS,
            CHANGE_SCORE_THRESHOLD, CHANGE_ALERT_ON_NEW,

            SUCCESSOR_DETECTION_ENABLED, SUCCESSOR_LOOKBACK_HOURS, SUCCESSOR_QUIET_MINUTES,
            SUCCESSOR_MINIMUM_CONFIDENCE, SUCCESSOR_ALERT_ON_NEW,

            RETENTION_TIME_DAYS
    };

}
