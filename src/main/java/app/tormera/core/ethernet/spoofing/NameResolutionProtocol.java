/*
 * The name resolution protocols whose responders are judged, as stored in
 * name_resolution_responses.protocol, each with its name for people.
 */
package app.tormera.core.ethernet.spoofing;

public enum NameResolutionProtocol {

    LLMNR("LLMNR"),
    NBTNS("NBT-NS"),
    MDNS("mDNS");

    private final String humanReadable;

    NameResolutionProtocol(String humanReadable) {
        this.humanReadable = humanReadable;
    }

    public String getHumanReadable() {
        return humanReadable;
    }

}
