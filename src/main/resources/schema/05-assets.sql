-- Assets: devices of tenants known by their MAC address, what taps recorded about them (sessions,
-- attributes, hostnames, addresses, activity, communication), their tags, the identity findings and
-- the exclusions that the asset profile lists.

-- TCP, UDP and ICMP sessions as taps record them; a session can span several rows
-- (untimed_session_key). ICMP sessions have no ports.
CREATE TABLE IF NOT EXISTS l4_sessions (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    l4_type TEXT NOT NULL,
    untimed_session_key TEXT,
    source_mac TEXT,
    source_address INET NOT NULL,
    source_port INTEGER,
    destination_address INET NOT NULL,
    destination_port INTEGER,
    bytes_rx_count BIGINT,
    bytes_tx_count BIGINT,
    fingerprint TEXT,
    signature TEXT,
    ip_hop_distance INTEGER,
    start_time TIMESTAMPTZ NOT NULL,
    most_recent_segment_time TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS l4_sessions_tap_start ON l4_sessions (tap_uuid, start_time);
CREATE INDEX IF NOT EXISTS l4_sessions_source_mac ON l4_sessions (source_mac);

CREATE TABLE IF NOT EXISTS tls_sessions (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    source_mac TEXT,
    version TEXT,
    server_leaf_self_signed BOOLEAN,
    chain_trusted BOOLEAN,
    established_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS tls_sessions_source_mac ON tls_sessions (source_mac, established_at);

CREATE TABLE IF NOT EXISTS assets (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (organization_id, tenant_id, mac)
);

CREATE TABLE IF NOT EXISTS assets_tags (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL
);

CREATE TABLE IF NOT EXISTS assets_tag_assignments (
    asset_id BIGINT NOT NULL REFERENCES assets (id) ON DELETE CASCADE,
    tag_id BIGINT NOT NULL REFERENCES assets_tags (id) ON DELETE CASCADE,
    PRIMARY KEY (asset_id, tag_id)
);

CREATE TABLE IF NOT EXISTS assets_hostnames (
    id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES assets (id) ON DELETE CASCADE,
    hostname TEXT NOT NULL,
    source TEXT,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_hostnames_asset ON assets_hostnames (asset_id);

CREATE TABLE IF NOT EXISTS assets_ip_addresses (
    id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES assets (id) ON DELETE CASCADE,
    address INET NOT NULL,
    source TEXT,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_ip_addresses_asset ON assets_ip_addresses (asset_id);

-- A value of a dimension (AssetAttributeDimension) observed for a MAC address.
CREATE TABLE IF NOT EXISTS assets_attributes (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    dimension TEXT NOT NULL,
    value TEXT NOT NULL,
    count BIGINT NOT NULL DEFAULT 0,
    bytes BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_attributes_mac ON assets_attributes (organization_id, tenant_id, mac, dimension);

-- Activity counters of a MAC address per time bucket.
CREATE TABLE IF NOT EXISTS assets_activity (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    bucket TIMESTAMPTZ NOT NULL,
    arp_packets BIGINT NOT NULL DEFAULT 0,
    ndp_messages BIGINT NOT NULL DEFAULT 0,
    dhcp_transactions BIGINT NOT NULL DEFAULT 0,
    dns_queries BIGINT NOT NULL DEFAULT 0,
    tcp_sessions BIGINT NOT NULL DEFAULT 0,
    udp_sessions BIGINT NOT NULL DEFAULT 0,
    bytes_rx BIGINT NOT NULL DEFAULT 0,
    bytes_tx BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (organization_id, tenant_id, mac, bucket)
);

-- Peers of a MAC address per day.
CREATE TABLE IF NOT EXISTS assets_communication (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    bucket DATE NOT NULL,
    direction TEXT NOT NULL,
    l4_type TEXT NOT NULL,
    peer_type TEXT NOT NULL,
    peer_key TEXT NOT NULL,
    peer_mac TEXT,
    peer_address INET,
    peer_asn_number INTEGER,
    peer_asn_name TEXT,
    peer_country_code TEXT,
    peer_city TEXT,
    peer_latitude DOUBLE PRECISION,
    peer_longitude DOUBLE PRECISION,
    port INTEGER NOT NULL,
    protocol TEXT NOT NULL,
    sessions BIGINT NOT NULL DEFAULT 0,
    bytes_rx BIGINT NOT NULL DEFAULT 0,
    bytes_tx BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_communication_mac ON assets_communication (organization_id, tenant_id, mac, bucket);

CREATE TABLE IF NOT EXISTS assets_identity_duplicate_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    stacks JSONB NOT NULL,
    stack_count INTEGER NOT NULL,
    session_count BIGINT NOT NULL,
    tap_uuids UUID[] NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_identity_duplicate_findings_tenant ON assets_identity_duplicate_findings (organization_id, tenant_id, last_seen);

CREATE TABLE IF NOT EXISTS assets_identity_change_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac TEXT NOT NULL,
    score INTEGER NOT NULL,
    changes JSONB NOT NULL,
    previous_fingerprint TEXT,
    new_fingerprint TEXT,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS assets_identity_change_findings_tenant ON assets_identity_change_findings (organization_id, tenant_id, last_seen);

-- A MAC address change: the predecessor MAC address went quiet and the successor took over.
CREATE TABLE IF NOT EXISTS assets_links (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    predecessor_mac TEXT NOT NULL,
    successor_mac TEXT NOT NULL,
    confidence INTEGER NOT NULL,
    status TEXT NOT NULL,
    detected_at TIMESTAMPTZ NOT NULL
);

-- Exclusions: mac_pattern is a MAC address or a prefix ending in "*"; identity_type limits an
-- asset identity exclusion to one detection (AssetIdentityType), NULL for all.
CREATE TABLE IF NOT EXISTS assets_identity_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    mac_pattern TEXT NOT NULL,
    identity_type TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS dhcp_fingerprint_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    mac_pattern TEXT NOT NULL,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS beacon_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    source_mac TEXT,
    source_cidr TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS icmp_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    source_mac TEXT,
    source_cidr TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ
);

-- Beacon and ICMP findings as the asset profile counts them.
CREATE TABLE IF NOT EXISTS beacons (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    classification TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS beacon_sources (
    id BIGSERIAL PRIMARY KEY,
    beacon_id BIGINT NOT NULL REFERENCES beacons (id) ON DELETE CASCADE,
    source_mac TEXT,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS icmp_tunnels (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    source_mac TEXT,
    destination_mac TEXT,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS icmp_traceroutes (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    source_mac TEXT,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS icmp_redirects (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    sender_mac TEXT,
    target_mac TEXT,
    last_seen TIMESTAMPTZ NOT NULL
);
