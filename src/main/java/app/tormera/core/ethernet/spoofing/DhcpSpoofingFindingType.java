/*
 * What a DHCP spoofing finding is about: an untrusted server answering clients, or a trusted
 * server handing out a configuration that deviates from its baseline.
 */
package app.tormera.core.ethernet.spoofing;

public enum DhcpSpoofingFindingType {
    ROGUE_SERVER,
    PARAMETERS_CHANGED
}
