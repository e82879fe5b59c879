/*
 * Types of messages sent between cluster nodes.
 */
package app.tormera.plugin.distributed.messaging;

public enum MessageType {
    INVALIDATE_CACHE
}
