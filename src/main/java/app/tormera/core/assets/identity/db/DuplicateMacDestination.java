/*
 * One destination that a TCP stack of a duplicate MAC address talked to in the window: address and
 * port, with the number of sessions and the bytes of those sessions.
 */
package app.tormera.core.assets.identity.db;

public record DuplicateMacDestination(String address, int port, long sessions, long bytes) {
}
