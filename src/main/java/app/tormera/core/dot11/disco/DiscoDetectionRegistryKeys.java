/*
 * Declares the per-tenant settings of the disconnection anomaly detection as registry keys: one
 * switch per detection, two options that ignore reason codes 6 and 7, and the minimum counts and
 * differences of the detections. Booleans get a simple boolean constraint, numbers a range
 * constraint with a default inside it. ALL lists every key, which the configuration endpoint
 * accepts.
 */
package app.tormera.core.dot11.disco;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

/**
 * Each key is built once, when the class is initialized, through booleanKey or numberKey. The two
 * helpers differ only in the constraint they attach. Both store the default in its string form and
 * pass false as the last argument of RegistryKey.create. Values are therefore read back as strings
 * and must be parsed by the caller, as KnownSSIDsThread does with Boolean.parseBoolean and
 * Integer.parseInt for its own keys.
 */
public class DiscoDetectionRegistryKeys {

    /**
     * The only boolean here that defaults to false; every other switch and option in this class
     * defaults to true.
     */
    public static final RegistryKey MONITORED_NETWORKS_ONLY = booleanKey(
            "dot11_disco_detection_monitored_networks_only", false);

    public static final RegistryKey UNPROTECTED_FRAME_ENABLED = booleanKey(
            "dot11_disco_detection_unprotected_frame_enabled", true);
    public static final RegistryKey UNPROTECTED_FRAME_IGNORE_MISSING_STATE = booleanKey(
            "dot11_disco_detection_unprotected_frame_ignore_missing_state", true);

    public static final RegistryKey MIRRORED_FRAMES_ENABLED = booleanKey(
            "dot11_disco_detection_mirrored_frames_enabled", true);

    public static final RegistryKey REPEATED_FRAMES_ENABLED = booleanKey(
            "dot11_disco_detection_repeated_frames_enabled", true);
    public static final RegistryKey REPEATED_FRAMES_IGNORE_MISSING_STATE = booleanKey(
            "dot11_disco_detection_repeated_frames_ignore_missing_state", true);
    /**
     * Accepts 2 through 100000 and defaults to 20. It is paired with
     * REPEATED_FRAMES_MINIMUM_FRAMES, which shares that range but defaults to 50.
     */
    public static final RegistryKey REPEATED_FRAMES_MINIMUM_SEQUENCE_NUMBERS = numberKey(
            "dot11_disco_detection_repeated_frames_minimum_sequence_numbers", 2, 100000, 20);
    public static final RegistryKey REPEATED_FRAMES_MINIMUM_FRAMES = numberKey(
            "dot11_disco_detection_repeated_frames_minimum_frames", 2, 100000, 50);

    public static final RegistryKey SIGNAL_MISMATCH_ENABLED = booleanKey(
            "dot11_disco_detection_signal_mismatch_enabled", true);
    /**
     * The only number key capped at 100 instead of 100000; its default of 15 lies inside 1..100.
     */
    public static final RegistryKey SIGNAL_MISMATCH_MINIMUM_DIFFERENCE = numberKey(
            "dot11_disco_detection_signal_mismatch_minimum_difference", 1, 100, 15);

    public static final RegistryKey AUTHENTICATION_FLOOD_ENABLED = booleanKey(
            "dot11_disco_detection_authentication_flood_enabled", true);
    public static final RegistryKey AUTHENTICATION_FLOOD_MINIMUM_TRANSMITTERS = numberKey(
            "dot11_disco_detection_authentication_flood_minimum_transmitters", 2, 100000, 25);

    public static final RegistryKey EAPOL_FLOOD_ENABLED = booleanKey(
            "dot11_disco_detection_eapol_flood_enabled", true);
    public static final RegistryKey EAPOL_FLOOD_MINIMUM_FRAMES = numberKey(
            "dot11_disco_detection_eapol_flood_minimum_frames", 2, 100000, 50);

    public static final RegistryKey EAP_FAILURE_ENABLED = booleanKey(
            "dot11_disco_detection_eap_failure_enabled", true);
    /**
     * Its lowest allowed value is 1, as for SIGNAL_MISMATCH_MINIMUM_DIFFERENCE, while the other
     * counts start at 2.
     */
    public static final RegistryKey EAP_FAILURE_MINIMUM_FAILURES = numberKey(
            "dot11_disco_detection_eap_failure_minimum_failures", 1, 100000, 10);

    /**
     * Only an on/off switch: no numeric key in this class goes with it.
     */
    public static final RegistryKey FRAME_OVERFLOW_ENABLED = booleanKey(
            "dot11_disco_detection_frame_overflow_enabled", true);

    /**
     * Holds all 17 keys declared above. A new key is only offered if it is also added here,
     * because a constant missing from this array is never listed.
     */
    public static final RegistryKey[] ALL = {
            MONITORED_NETWORKS_ONLY,
            UNPROTECTED_FRAME_ENABLED,
            UNPROTECTED_FRAME_IGNORE_MISSING_STATE,
            MIRRORED_FRAMES_ENABLED,
            REPEATED_FRAMES_ENABLED,
            REPEATED_FRAMES_IGNORE_MISSING_STATE,
            REPEATED_FRAMES_MINIMUM_SEQUENCE_NUMBERS,
            REPEATED_FRAMES_MINIMUM_FRAMES,
            SIGNAL_MISMATCH_ENABLED,
            SIGNAL_MISMATCH_MINIMUM_DIFFERENCE,
            AUTHENTICATION_FLOOD_ENABLED,
            AUTHENTICATION_FLOOD_MINIMUM_TRANSMITTERS,
            EAPOL_FLOOD_ENABLED,
            EAPOL_FLOOD_MINIMUM_FRAMES,
            EAP_FAILURE_ENABLED,
            EAP_FAILURE_MINIMUM_FAILURES,
            FRAME_OVERFLOW_ENABLED
    };

    /**
     * The double-brace initializer creates an anonymous ArrayList subclass holding exactly one
     * constraint. Optional.of wraps it, so the constraint list is always present and never empty.
     */
    private static RegistryKey booleanKey(final String key, final boolean defaultValue) {
        return RegistryKey.create(
                key,
                Optional.of(new ArrayList<>() {{
                    add(ConfigurationEntryConstraint.createSimpleBooleanConstraint());
                }}),
                Optional.of(String.valueOf(defaultValue)),
                false
        );
    }

    /**
     * Nothing here checks that defaultValue lies between min and max. Each call above keeps it
     * inside the range, for example 20 within 2..100000 and 10 within 1..100000.
     */
    private static RegistryKey numberKey(final String key, final int min, final int max, final int defaultValue) {
        return RegistryKey.create(
                key,
                Optional.of(new ArrayList<>() {{
                    add(ConfigurationEntryConstraint.createNumberRangeConstraint(min, max));
                }}),
                Optional.of(String.valueOf(defaultValue)),
                false
        );
    }

}
