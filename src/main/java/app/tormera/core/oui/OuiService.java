/*
 * Looks up the vendor of a MAC address by its OUI, the first three bytes, in the OUI table
 * shipped as the resource /oui.txt (one "XXXXXX<TAB>Vendor" line per OUI).
 */
package app.tormera.core.oui;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class OuiService {

    private static final Logger LOG = LogManager.getLogger(OuiService.class);

    private final Map<String, String> vendors = new HashMap<>();

    public OuiService() {
        try (InputStream in = OuiService.class.getResourceAsStream("/oui.txt")) {
            if (in == null) {
                LOG.warn("No OUI table found. MAC address vendors are not known.");
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] parts = line.split("\t", 2);
                if (line.startsWith("#") || parts.length != 2) {
                    continue;
                }
                vendors.put(parts[0].trim().toUpperCase(Locale.ROOT), parts[1].trim());
            }
        } catch (IOException e) {
            LOG.error("Could not read the OUI table.", e);
        }
    }

    /**
     * The vendor of the MAC address, written in any of the usual forms (AA:BB:CC:.., aa-bb-cc-..,
     * aabb.cc..). Empty for unknown OUIs and for anything that is not a MAC address.
     */
    public Optional<String> lookup(String mac) {
        if (mac == null) {
            return Optional.empty();
        }
        final String hex = mac.replaceAll("[:\\-.]", "").toUpperCase(Locale.ROOT);
        if (hex.length() < 6 || !hex.substring(0, 6).matches("[0-9A-F]{6}")) {
            return Optional.empty();
        }
        return Optional.ofNullable(vendors.get(hex.substring(0, 6)));
    }

}
