/*
 * Answers whether a subsystem is enabled for a tenant. Nothing in this node turns subsystems
 * off, so every subsystem is enabled.
 */
package app.tormera.core.registry;

import app.tormera.plugin.Subsystem;

import java.util.UUID;

public class Subsystems {

    public boolean isEnabled(Subsystem subsystem, UUID organizationId, UUID tenantId) {
        return true;
    }

}
