-- Ethernet reconnaissance: the recon detector's scans and the tenants' exclusions. The detector
-- reads l4_sessions (05-assets.sql; l4_type TCP, UDP or ICMP), arp_packets and dns_log
-- (04-ethernet.sql).

-- A scan (scan_type PORT_SCAN, HOST_SWEEP, ARP_SWEEP, DNS_SWEEP, SLOW_SCAN or FINGERPRINTING) from a
-- source. target_address is the scanned host of a port scan or fingerprinting.
CREATE TABLE IF NOT EXISTS recon_scans (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    scan_type TEXT NOT NULL,
    protocol TEXT NOT NULL,
    source_address INET NOT NULL,
    source_mac TEXT,
    target_address INET,
    target_count BIGINT NOT NULL,
    port_count BIGINT NOT NULL,
    attempts BIGINT NOT NULL,
    failed BIGINT NOT NULL,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS recon_scans_tenant ON recon_scans (organization_id, tenant_id, last_seen);

-- Sources whose scans are not reported: by MAC and/or from addresses in a CIDR.
CREATE TABLE IF NOT EXISTS recon_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    source_mac TEXT,
    source_cidr TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
