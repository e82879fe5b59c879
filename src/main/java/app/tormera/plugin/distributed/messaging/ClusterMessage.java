/*
 * A message sent to other cluster nodes: its type, parameters and whether the sending node
 * should process it too.
 */
package app.tormera.plugin.distributed.messaging;

import java.util.Map;

public record ClusterMessage(MessageType type, Map<String, Object> parameters, boolean includeSelf) {

    public static ClusterMessage create(MessageType type, Map<String, Object> parameters, boolean includeSelf) {
        return new ClusterMessage(type, parameters, includeSelf);
    }

}
