/*
 * The compiled form of an asset identity exclusion: tells whether a MAC address falls under it.
 * create() throws IllegalArgumentException for an exclusion whose MAC pattern does not parse.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.util.MacPattern;

public class AssetIdentityExclusionMatcher {

    private final MacPattern mac;

    private AssetIdentityExclusionMatcher(final MacPattern mac) {
        this.mac = mac;
    }

    public static AssetIdentityExclusionMatcher create(final AssetIdentityExclusionEntry exclusion) {
        return new AssetIdentityExclusionMatcher(MacPattern.parse(exclusion.macPattern()));
    }

    public boolean matchesMac(final String mac) {
        return this.mac.matches(mac);
    }

}
