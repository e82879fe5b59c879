-- Ethernet DNS tunnels: the detector's findings and the tenants' exclusions. The queries they come
-- from are in dns_log (04-ethernet.sql).

-- A client address that queried many names under one domain (eTLD). indicators, names and
-- server_addresses are JSON lists of strings, record_types a JSON object of counts by type.
CREATE TABLE IF NOT EXISTS dns_tunnel_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    client_address INET NOT NULL,
    client_mac TEXT,
    domain TEXT NOT NULL,
    indicators JSONB NOT NULL DEFAULT '[]',
    query_count BIGINT NOT NULL DEFAULT 0,
    distinct_name_count BIGINT NOT NULL DEFAULT 0,
    negative_count BIGINT NOT NULL DEFAULT 0,
    average_entropy DOUBLE PRECISION NOT NULL DEFAULT 0,
    maximum_entropy DOUBLE PRECISION NOT NULL DEFAULT 0,
    average_name_length DOUBLE PRECISION NOT NULL DEFAULT 0,
    maximum_name_length INTEGER NOT NULL DEFAULT 0,
    record_types JSONB NOT NULL DEFAULT '{}',
    names JSONB NOT NULL DEFAULT '[]',
    server_addresses JSONB NOT NULL DEFAULT '[]',
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dns_tunnel_findings_tenant ON dns_tunnel_findings (organization_id, tenant_id, last_seen);

-- Pairs that are not reported: from client addresses in a CIDR and/or to a domain.
CREATE TABLE IF NOT EXISTS dns_tunnel_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    client_address_cidr TEXT,
    domain TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
