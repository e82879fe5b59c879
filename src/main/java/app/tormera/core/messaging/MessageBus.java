/*
 * Sends messages to the nodes of the cluster. This program runs as a single node, so the online
 * nodes are this node alone: a message that includes the sender is handed to this node's handlers
 * of its type, one that does not goes nowhere.
 */
package app.tormera.core.messaging;

import app.tormera.plugin.distributed.messaging.ClusterMessage;
import app.tormera.plugin.distributed.messaging.MessageType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MessageBus {

    private static final Logger LOG = LogManager.getLogger(MessageBus.class);

    private final Map<MessageType, List<Consumer<ClusterMessage>>> handlers = new ConcurrentHashMap<>();

    /**
     * Registers a handler of this node for messages of the type.
     */
    public void subscribe(MessageType type, Consumer<ClusterMessage> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Delivers the message to every online node. A failing handler is logged and the others still
     * get the message.
     */
    public void sendToAllOnlineNodes(ClusterMessage message) {
        if (!message.includeSelf()) {
            return;
        }
        for (Consumer<ClusterMessage> handler : handlers.getOrDefault(message.type(), List.of())) {
            try {
                handler.accept(message);
            } catch (Exception e) {
                LOG.error("Could not handle cluster message of type [{}].", message.type(), e);
            }
        }
    }

}
