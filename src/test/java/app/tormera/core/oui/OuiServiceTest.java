/*
 * Checks OuiService.lookup on a MAC written with colons, with lower-case dashes and in dotted
 * groups of four, and that an unlisted prefix or non-MAC text gives an empty Optional.
 */
package app.tormera.core.oui;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OuiServiceTest {

    @Test
    void looksUpVendorsInTheUsualFormsAndNothingElse() {
        OuiService oui = new OuiService();
        assertEquals(Optional.of("Raspberry Pi Foundation"), oui.lookup("B8:27:EB:12:34:56"));
        assertEquals(Optional.of("Raspberry Pi Foundation"), oui.lookup("b8-27-eb-12-34-56"));
        assertEquals(Optional.of("Cisco Systems"), oui.lookup("0000.0c12.3456"));
        assertEquals(Optional.empty(), oui.lookup("02:00:00:00:00:01"));
        assertEquals(Optional.empty(), oui.lookup("not a mac"));
    }

}
