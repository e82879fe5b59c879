/*
 * One prefix of a router advertisement's prefixes JSON column: the prefix address and its length.
 */
package app.tormera.core.ethernet.ndp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * Unknown keys in a stored prefix object are ignored, so extra fields in the prefixes JSON do not
 * fail deserialization.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class NdpPrefix {

    /**
     * Null when the JSON object has no prefix key or holds null for it.
     */
    @Nullable
    public abstract String prefix();

    /**
     * Read from prefix_length; as a primitive, a missing key becomes 0 under Jackson's default
     * settings.
     */
    public abstract int prefixLength();

    @JsonCreator
    public static NdpPrefix create(@JsonProperty("prefix") @Nullable String prefix,
                                   @JsonProperty("prefix_length") int prefixLength) {
        return new AutoValue_NdpPrefix(prefix, prefixLength);
    }

}
