/*
 * Request body for changing a location of a tenant: the new name, an optional description and
 * optional latitude and longitude. Jackson builds it through create().
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotEmpty;

@Schema(description = "Body for changing the name, description and coordinates of a location.")
@AutoValue
public abstract class UpdateTenantLocationRequest {

    @NotEmpty
    public abstract String name();

    /**
     * An empty string is kept as given here; this class does no conversion.
     */
    @Nullable
    public abstract String description();

    /**
     * Latitude and longitude are independent, so either may be present without the other.
     */
    @Nullable
    public abstract Double latitude();

    @Nullable
    public abstract Double longitude();

    @JsonCreator
    public static UpdateTenantLocationRequest create(
            @Schema(description = "Name of the location.", requiredMode = Schema.RequiredMode.REQUIRED)
            @JsonProperty("name") @NotEmpty String name,
            @Schema(description = "Description of the location. An empty description is stored as none.")
            @JsonProperty("description") @Nullable String description,
            @Schema(description = "Latitude of the location.")
            @JsonProperty("latitude") @Nullable Double latitude,
            @Schema(description = "Longitude of the location.")
            @JsonProperty("longitude") @Nullable Double longitude
    ) {
        // Goes through the builder, so a missing name fails at the name(null) call instead of
        // producing an object.
        return builder()
                .name(name)
                .description(description)
                .latitude(latitude)
                .longitude(longitude)
                .build();
    }

    /**
     * Each call returns a new, unshared builder.
     */
    public static Builder builder() {
        return new AutoValue_UpdateTenantLocationRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(@NotEmpty String name);
        public abstract Builder description(@Nullable String description);
        public abstract Builder latitude(@Nullable Double latitude);
        public abstract Builder longitude(@Nullable Double longitude);
        /**
         * Throws IllegalStateException if name was never set; the three nullable properties stay
         * null unless set.
         */
        public abstract UpdateTenantLocationRequest build();
    }

}
