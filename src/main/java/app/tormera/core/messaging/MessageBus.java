/*
 * Sends messages to the nodes of the cluster. This program runs as a single node, so the online
 * nodes are this node alone, and no part of it holds a cache that a message could invalidate: a
 * message that includes the sender is logged as handled here, one that does not goes nowhere.
 */
package app.tormera.core.messaging;

import app.tormera.plugin.distributed.messaging.ClusterMessage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageBus {

    private static final Logger LOG = LogManager.getLogger(MessageBus.class);

    public void sendToAllOnlineNodes(ClusterMessage message) {
        if (message.includeSelf()) {
            LOG.debug("Cluster message of type [{}] handled by this node.", message.type());
        }
    }

}
