/*
 * The kinds of attributes recorded per asset in assets_attributes (the dimension column holds the
 * constant's name): TCP/IP stack traits, DHCP and DHCPv6 client traits, TLS client fingerprints,
 * NTP, discovered roles and the protocols and inbound ports the asset uses or serves.
 */
package app.tormera.core.assets.profile;

public enum AssetAttributeDimension {
    TCP_STACK,
    TCP_SERVER_FINGERPRINT,
    SOURCE_PORT_RANGE,
    IP_ID_BEHAVIOR,
    TCP_TIMESTAMP_RATE,
    DHCP_FINGERPRINT,
    DHCP_VENDOR_CLASS,
    DHCP_CLIENT_IDENTIFIER,
    DHCP_PARAMETER_REQUEST_LIST,
    DHCP6_FINGERPRINT,
    DHCP6_CLIENT_DUID,
    JA4,
    NTP_CLIENT_VERSION,
    ROLE,
    NAME_RESOLUTION_PROTOCOL,
    PROTOCOL_CLIENT,
    PROTOCOL_SERVER,
    INBOUND_PORT,
    INBOUND_PORT_PROTOCOL
}
