/*
 * What, besides many distinct names, marks a client and domain pair as a DNS tunnel. Stored by
 * name in a finding's indicators.
 */
package app.tormera.core.ethernet.dns.tunnels;

public enum DnsTunnelIndicator {

    HIGH_ENTROPY,
    LONG_NAMES,
    UNUSUAL_RECORD_TYPES

}
