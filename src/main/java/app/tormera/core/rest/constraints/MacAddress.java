/*
 * Bean validation constraint for a MAC address or BSSID in request bodies: six pairs of hex
 * digits separated by colons, in either case, for example "00:C0:CA:B1:1E:A3". A null value is
 * valid; combine with NotNull where a value is required.
 */
package app.tormera.core.rest.constraints;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Constraint(validatedBy = MacAddressValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
public @interface MacAddress {

    String message() default "must be a MAC address like 00:C0:CA:B1:1E:A3";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

}
