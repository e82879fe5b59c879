/*
 * Rules on which sightings make up asset profiles.
 */
package app.tormera.core.assets.profile;

import jakarta.annotation.Nullable;

import java.util.regex.Pattern;

public class AssetProfileBatch {

    private static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}$");

    /**
     * True for the MAC address of a single device: six octets, not all zero, and not a group
     * (multicast or broadcast) address, whose first octet has its lowest bit set.
     */
    public static boolean isUsableMac(@Nullable final String mac) {
        if (mac == null || !MAC.matcher(mac).matches()) {
            return false;
        }
        if (mac.replaceAll("[:-]", "").matches("0+")) {
            return false;
        }
        return (Integer.parseInt(mac.substring(0, 2), 16) & 1) == 0;
    }

}
