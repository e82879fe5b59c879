/*
 * The monitoring subsystems a tenant can have: 802.11 (WiFi) and Ethernet.
 */
package app.tormera.plugin;

public enum Subsystem {
    DOT11,
    ETHERNET
}
