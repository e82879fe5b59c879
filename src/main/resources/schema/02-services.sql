-- Core services: taps, their late deliveries and the detectors' replays of them, detection alerts,
-- MAC address context and tenant quotas.

-- Taps of tenants. A deleted tap keeps its row with deleted set.
CREATE TABLE IF NOT EXISTS taps (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    description TEXT,
    remote_address TEXT,
    last_report TIMESTAMPTZ,
    location_id UUID,
    floor_id UUID,
    x DOUBLE PRECISION,
    y DOUBLE PRECISION,
    deleted BOOLEAN NOT NULL DEFAULT false,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS taps_tenant ON taps (organization_id, tenant_id);
CREATE INDEX IF NOT EXISTS taps_location ON taps (location_id);

-- Recorded time that a tap delivers late. ends_at grows while the tap delivers; delivered is set
-- once it delivered all of it.
CREATE TABLE IF NOT EXISTS tap_backfills (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    starts_at TIMESTAMPTZ NOT NULL,
    ends_at TIMESTAMPTZ NOT NULL,
    delivered BOOLEAN NOT NULL DEFAULT false,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS tap_backfills_tap ON tap_backfills (tap_uuid);

-- Each detector's position in each backfill.
CREATE TABLE IF NOT EXISTS detection_replays (
    replay_name TEXT NOT NULL,
    backfill_id BIGINT NOT NULL REFERENCES tap_backfills (id) ON DELETE CASCADE,
    position TIMESTAMPTZ NOT NULL,
    finished BOOLEAN NOT NULL DEFAULT false,
    PRIMARY KEY (replay_name, backfill_id)
);

CREATE TABLE IF NOT EXISTS detection_alerts (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    dot11_monitored_network_id UUID,
    tenant_location_id UUID,
    detection_type TEXT NOT NULL,
    subsystem TEXT NOT NULL,
    details TEXT NOT NULL,
    created_at TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    is_resolved BOOLEAN NOT NULL DEFAULT false,
    resolved_at TIMESTAMPTZ
);
CREATE INDEX IF NOT EXISTS detection_alerts_tenant ON detection_alerts (organization_id, tenant_id, last_seen);
CREATE INDEX IF NOT EXISTS detection_alerts_network ON detection_alerts (dot11_monitored_network_id);

CREATE TABLE IF NOT EXISTS detection_alert_attributes (
    id BIGSERIAL PRIMARY KEY,
    detection_alert_id BIGINT NOT NULL REFERENCES detection_alerts (id) ON DELETE CASCADE,
    attribute_key TEXT NOT NULL,
    attribute_value TEXT,
    UNIQUE (detection_alert_id, attribute_key)
);
CREATE INDEX IF NOT EXISTS detection_alert_attributes_value ON detection_alert_attributes (attribute_value);

-- Every time an alert was raised, the first time included.
CREATE TABLE IF NOT EXISTS detection_alert_timeline (
    id BIGSERIAL PRIMARY KEY,
    detection_alert_id BIGINT NOT NULL REFERENCES detection_alerts (id) ON DELETE CASCADE,
    seen_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS detection_alert_timeline_alert ON detection_alert_timeline (detection_alert_id);

CREATE TABLE IF NOT EXISTS context_mac_addresses (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    mac_address TEXT NOT NULL,
    name TEXT NOT NULL,
    description TEXT,
    notes TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    UNIQUE (organization_id, tenant_id, mac_address)
);

-- The largest number of things of a type (QuotaType) a tenant may have. No row: no limit.
CREATE TABLE IF NOT EXISTS tenant_quotas (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    quota_type TEXT NOT NULL,
    quota BIGINT NOT NULL,
    PRIMARY KEY (organization_id, tenant_id, quota_type)
);
