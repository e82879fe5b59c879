/*
 * Defines the set of tags that classify histogram values; these constants carry no fields or
 * behavior.
 */
package app.tormera.core.rest.responses.shared;

public enum HistogramValueType {

    GENERIC,
    MACHINE_DATA,

    INTEGER,
    DOUBLE_DECIMAL2,

    DOT11_MAC,
    ETHERNET_MAC,
    ETHERNET_MAC_NO_INTERNAL,

    L4_ADDRESS,
    L4_ADDRESS_NO_PORT,

    INTERNAL_ADDRESS,

    L4_PORT,
    BYTES,

    DNS_TRANSACTION_LOG_LINK,

    DATETIME,

    ASSET_HOSTNAMES

}
