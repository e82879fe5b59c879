/*
 * The internal networks of a tenant, learned from the baseline configurations of its trusted DHCP
 * servers (each router address with the subnet mask) and IPv6 routers (the advertised prefixes).
 * They are stored in ethernet_learned_networks.
 */
package app.tormera.core.ethernet;

import app.tormera.core.TormeraNode;

import java.util.UUID;

public class InternalAddresses {

    private static final String LEARNED = """
            SELECT network(set_masklen(r.value::inet, (32 - round(log(2, 4294967296
                    - ((s.baseline->>'subnet_mask')::inet - '0.0.0.0'::inet))))::int))::cidr AS network
            FROM spoofing_dhcp_servers s, jsonb_array_elements_text(s.baseline->'routers') r
            WHERE s.organization_id = :organization_id AND s.tenant_id = :tenant_id AND s.trusted
              AND s.protocol = 'DHCP' AND s.baseline->>'subnet_mask' IS NOT NULL
            UNION
            SELECT network(trim(p)::inet)::cidr
            FROM spoofing_dhcp_servers s, unnest(string_to_array(s.baseline->>'subnet_mask', ',')) p
            WHERE s.organization_id = :organization_id AND s.tenant_id = :tenant_id AND s.trusted
              AND s.protocol = 'RA'""";

    private final TormeraNode tormera;

    public InternalAddresses(TormeraNode tormera) {
        this.tormera = tormera;
    }

    // Stores the networks learned now and drops those no trusted server hands out any more.
    public void syncLearnedNetworks(UUID organizationId, UUID tenantId) {
        tormera.getDatabase().useTransaction(handle -> {
            handle.createUpdate("DELETE FROM ethernet_learned_networks WHERE organization_id = :organization_id " +
                            "AND tenant_id = :tenant_id AND network NOT IN (" + LEARNED + ")")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .execute();
            handle.createUpdate("INSERT INTO ethernet_learned_networks(organization_id, tenant_id, network) " +
                            "SELECT :organization_id, :tenant_id, network FROM (" + LEARNED + ") learned " +
                            "ON CONFLICT DO NOTHING")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .execute();
        });
    }

}
