/*
 * Builds the REST comparison of two fingerprints from their decoded parameters. between walks
 * every FingerprintParameter, compares the raw bytes of each side, and decodes fields only for
 * parameters whose bytes differ. It then walks every FingerprintResolution, pairing both sides'
 * fingerprints with the result of left.matches(right, resolution). unknown skips all decoding and
 * returns empty lists and a null shareable. The static methods keep no shared state between calls.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import app.tormera.core.dot11.fingerprints.FingerprintParameter;
import app.tormera.core.dot11.fingerprints.FingerprintParameterDecoder;
import app.tormera.core.dot11.fingerprints.FingerprintParameters;
import app.tormera.core.dot11.fingerprints.FingerprintResolution;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds the comparison response of two fingerprints: decodes the per-parameter fields, marks the differing
 * ones, pairs the resolutions, and renders the shareable form.
 */
public class FingerprintComparisons {

    /**
     * An empty comparison, for when either side is unknown.
     */
    public static FingerprintComparisonResponse unknown(final String leftFingerprint,
                                                        final String rightFingerprint,
                                                        final boolean leftKnown,
                                                        final boolean rightKnown) {
        // The given fingerprints and known flags pass through unchanged, so the caller decides
        // which side is unknown. Both lists are empty and shareable is null, which matches what
        // the response types allow.
        return FingerprintComparisonResponse.create(
                leftFingerprint, rightFingerprint, leftKnown, rightKnown, List.of(), List.of(), null
        );
    }

    /**
     * Output order follows the declaration order of FingerprintParameter and
     * FingerprintResolution, because values() is iterated directly.
     */
    public static FingerprintComparisonResponse between(final FingerprintParameters left,
                                                        final FingerprintParameters right) {
        List<FingerprintParameterComparisonResponse> parameters = Lists.newArrayList();

        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            byte[] leftValue = left.value(parameter);
            byte[] rightValue = right.value(parameter);
            // Arrays.equals counts two null arrays as equal and a null array against a non-null
            // one as different, so a parameter missing on one side is marked as differing.
            boolean differs = !Arrays.equals(leftValue, rightValue);

            List<FingerprintFieldComparisonResponse> differingFields = Lists.newArrayList();
            // Fields are decoded only when the bytes differ, so an identical parameter always gets
            // an empty differing_fields list.
            if (differs) {
                Map<String, String> leftFields = fingerprintFields(parameter, leftValue);
                Map<String, String> rightFields = fingerprintFields(parameter, rightValue);

                // The linked set keeps the left side's field order and appends names that only the
                // right side has, so the output order does not change between calls.
                Set<String> names = Sets.newLinkedHashSet(leftFields.keySet());
                names.addAll(rightFields.keySet());

                for (String name : names) {
                    // Objects.equals treats a field that is absent on one side as null. For
                    // example, left {a=1} and right {} yields the entry (a, "1", null).
                    if (!Objects.equals(leftFields.get(name), rightFields.get(name))) {
                        differingFields.add(FingerprintFieldComparisonResponse.create(
                                name, leftFields.get(name), rightFields.get(name)
                        ));
                    }
                }
            }

            parameters.add(FingerprintParameterComparisonResponse.create(
                    parameter.id(),
                    parameter.title(),
                    differs,
                    left.hexValue(parameter),
                    right.hexValue(parameter),
                    FingerprintParameterDecoder.summary(parameter, leftValue),
                    FingerprintParameterDecoder.summary(parameter, rightValue),
                    differingFields
            ));
        }

        List<FingerprintResolutionComparisonResponse> resolutions = Lists.newArrayList();
        for (FingerprintResolution resolution : FingerprintResolution.values()) {
            resolutions.add(FingerprintResolutionComparisonResponse.create(
                    resolution.name(),
                    resolution.title(),
                    left.fingerprint(resolution),
                    right.fingerprint(resolution),
                    left.matches(right, resolution),
                    resolution.excluded().stream().map(FingerprintComparisons::reference).toList()
            ));
        }

        // The top-level fingerprints are the HIGH resolution of each side. Both known flags are
        // true here. The shareable text is the left line, a newline, then the right line.
        return FingerprintComparisonResponse.create(
                left.fingerprint(FingerprintResolution.HIGH),
                right.fingerprint(FingerprintResolution.HIGH),
                true,
                true,
                parameters,
                resolutions,
                left.shareable() + "\n" + right.shareable()
        );
    }

    private static FingerprintParameterReferenceResponse reference(final FingerprintParameter parameter) {
        return FingerprintParameterReferenceResponse.create(parameter.id(), parameter.title());
    }

    /**
     * The linked map keeps the decoder's field order. putIfAbsent keeps the first value when the
     * decoder yields the same field name twice, so later duplicates are dropped rather than
     * overwriting it.
     */
    private static Map<String, String> fingerprintFields(final FingerprintParameter parameter, final byte[] value) {
        Map<String, String> fields = Maps.newLinkedHashMap();
        for (FingerprintParameterDecoder.Field field : FingerprintParameterDecoder.fields(parameter, value)) {
            fields.putIfAbsent(field.name(), field.value());
        }
        return fields;
    }

}
