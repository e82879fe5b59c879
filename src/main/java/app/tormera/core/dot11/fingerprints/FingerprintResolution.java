/*
 * How much of a fingerprint is compared. HIGH hashes every parameter; MEDIUM leaves out the
 * capabilities that firmware updates tend to change; LOW keeps only the infrastructure type and
 * the security setup. Stored by name (monitored BSSIDs) and iterated in declaration order.
 */
package app.tormera.core.dot11.fingerprints;

import java.util.EnumSet;
import java.util.Set;

public enum FingerprintResolution {

    HIGH("High", EnumSet.noneOf(FingerprintParameter.class)),
    MEDIUM("Medium", EnumSet.of(
            FingerprintParameter.HT_CAPABILITIES,
            FingerprintParameter.EXTENDED_CAPABILITIES)),
    LOW("Low", EnumSet.complementOf(EnumSet.of(
            FingerprintParameter.INFRASTRUCTURE_TYPE,
            FingerprintParameter.PRIVACY,
            FingerprintParameter.SECURITY)));

    private final String title;
    private final Set<FingerprintParameter> excluded;

    FingerprintResolution(String title, Set<FingerprintParameter> excluded) {
        this.title = title;
        this.excluded = excluded;
    }

    public String title() {
        return title;
    }

    /** Parameters this resolution leaves out, in declaration order. */
    public Set<FingerprintParameter> excluded() {
        return excluded;
    }

    public boolean includes(FingerprintParameter parameter) {
        return !excluded.contains(parameter);
    }

}
