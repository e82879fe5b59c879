-- Briefing and search: the management records that the search reads (monitors, dashboards and
-- their displays, event actions, nodes) and the 802.11 frequencies that each tap scans.
CREATE TABLE IF NOT EXISTS monitors (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    type TEXT NOT NULL,
    name TEXT NOT NULL,
    description TEXT,
    enabled BOOLEAN NOT NULL DEFAULT true,
    status TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS dashboards (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    description TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS dashboard_displays (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    last_seen_at TIMESTAMPTZ
);

-- An event action without organization is global.
CREATE TABLE IF NOT EXISTS event_actions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID,
    name TEXT NOT NULL,
    description TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS nodes (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    name TEXT NOT NULL,
    version TEXT,
    last_seen TIMESTAMPTZ,
    deleted BOOLEAN NOT NULL DEFAULT false
);

-- The frequencies (MHz) a tap scans, each with the channel widths it scans there.
CREATE TABLE IF NOT EXISTS tap_dot11_frequencies (
    tap_uuid UUID NOT NULL,
    frequency INTEGER NOT NULL,
    channel_widths TEXT[] NOT NULL DEFAULT '{}',
    PRIMARY KEY (tap_uuid, frequency)
);

-- Approval lists of 802.11: SSIDs seen in range, BSSIDs that hide their network name, and the
-- clients of monitored networks. A row is pending while neither approved nor ignored.
CREATE TABLE IF NOT EXISTS dot11_known_networks (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    ssid TEXT NOT NULL,
    is_approved BOOLEAN NOT NULL DEFAULT false,
    is_ignored BOOLEAN NOT NULL DEFAULT false,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_known_networks_tenant ON dot11_known_networks (organization_id, tenant_id);

CREATE TABLE IF NOT EXISTS dot11_hidden_access_points (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    bssid TEXT NOT NULL,
    is_approved BOOLEAN NOT NULL DEFAULT false,
    is_ignored BOOLEAN NOT NULL DEFAULT false,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_hidden_access_points_tenant ON dot11_hidden_access_points (organization_id, tenant_id);

CREATE TABLE IF NOT EXISTS dot11_known_clients (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    monitored_network_id BIGINT NOT NULL,
    mac TEXT NOT NULL,
    is_approved BOOLEAN NOT NULL DEFAULT false,
    is_ignored BOOLEAN NOT NULL DEFAULT false,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_known_clients_network ON dot11_known_clients (monitored_network_id);

-- What a monitored network expects besides its BSSIDs and channels: security suites and, per
-- BSSID, fingerprints.
CREATE TABLE IF NOT EXISTS dot11_monitored_networks_security_suites (
    id BIGSERIAL PRIMARY KEY,
    monitored_network_id BIGINT NOT NULL,
    uuid UUID NOT NULL UNIQUE,
    suites TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_monitored_networks_security_suites_network ON dot11_monitored_networks_security_suites (monitored_network_id);

CREATE TABLE IF NOT EXISTS dot11_monitored_networks_fingerprints (
    id BIGSERIAL PRIMARY KEY,
    monitored_network_bssid_id BIGINT NOT NULL,
    uuid UUID NOT NULL UNIQUE,
    fingerprint TEXT NOT NULL,
    parameters TEXT,
    frame_types INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS dot11_monitored_networks_fingerprints_bssid ON dot11_monitored_networks_fingerprints (monitored_network_bssid_id);
