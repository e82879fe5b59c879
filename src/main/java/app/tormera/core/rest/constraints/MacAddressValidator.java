/*
 * Checks values annotated with MacAddress: six colon-separated pairs of hex digits.
 */
package app.tormera.core.rest.constraints;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

public class MacAddressValidator implements ConstraintValidator<MacAddress, String> {

    /**
     * Anchored at both ends, so "00:c0:ca:b1:1e:a3" matches, while dashes, twelve bare digits or a
     * seventh pair do not.
     */
    private static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // A null value passes, so presence must be checked separately.
        return value == null || MAC.matcher(value).matches();
    }

}
