/*
 * The kinds of spoofing that the detectors find. An exclusion may apply to one kind only.
 */
package app.tormera.core.ethernet.spoofing;

public enum SpoofingType {
    ARP,
    DHCP,
    NAME_RESOLUTION,
    DNS
}
