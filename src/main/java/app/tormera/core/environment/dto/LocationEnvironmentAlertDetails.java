/*
 * One environmental alert at a location, as issued by its sender. severity is one of Unknown,
 * Minor, Moderate, Severe and Extreme.
 */
package app.tormera.core.environment.dto;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

public record LocationEnvironmentAlertDetails(@Nullable String event,
                                              @Nullable String severity,
                                              @Nullable String certainty,
                                              @Nullable String urgency,
                                              @Nullable String headline,
                                              @Nullable String description,
                                              @Nullable String senderName,
                                              @Nullable DateTime effective,
                                              @Nullable DateTime expires,
                                              @Nullable DateTime ends) {
}
