/*
 * A message sent to other cluster nodes: its type, parameters and whether the sending node
 * should process it too.
 */
package app.tormera.plugin.distributed.messaging;

import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class ClusterMessage {

    public abstract MessageType type();
    public abstract Map<String, Object> parameters();
    public abstract boolean includeSelf();

    public static ClusterMessage create(MessageType type, Map<String, Object> parameters, boolean includeSelf) {
        return new AutoValue_ClusterMessage(type, parameters, includeSelf);
    }

}
