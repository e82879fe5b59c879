-- 802.11: the monitored networks of a tenant with their BSSIDs and channels, what taps store of
-- the access points, SSIDs and channels they recorded, of disconnection, connection and
-- overflowing frames, and the disconnection anomalies the detection finds in them.

CREATE TABLE IF NOT EXISTS dot11_monitored_networks (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE DEFAULT gen_random_uuid(),
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    ssid TEXT NOT NULL,
    is_enabled BOOLEAN NOT NULL DEFAULT true,
    enabled_unexpected_bssid BOOLEAN NOT NULL DEFAULT true,
    enabled_unexpected_channel BOOLEAN NOT NULL DEFAULT true,
    enabled_unexpected_security_suites BOOLEAN NOT NULL DEFAULT true,
    enabled_unexpected_fingerprint BOOLEAN NOT NULL DEFAULT true,
    enabled_unexpected_signal_tracks BOOLEAN NOT NULL DEFAULT true,
    enabled_disco_monitor BOOLEAN NOT NULL DEFAULT true,
    enabled_channel_switch_monitor BOOLEAN NOT NULL DEFAULT true,
    enabled_multiple_channels BOOLEAN NOT NULL DEFAULT true,
    enabled_similar_looking_ssid BOOLEAN NOT NULL DEFAULT true,
    enabled_ssid_substring BOOLEAN NOT NULL DEFAULT true,
    enabled_client_monitoring BOOLEAN NOT NULL DEFAULT true,
    enabled_client_eventing BOOLEAN NOT NULL DEFAULT true,
    detection_config_channel_switch_burst_threshold INTEGER NOT NULL DEFAULT 50,
    detection_config_channel_switch_disabled_rules TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS dot11_monitored_networks_tenant ON dot11_monitored_networks (organization_id, tenant_id);

CREATE TABLE IF NOT EXISTS dot11_monitored_networks_bssids (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE DEFAULT gen_random_uuid(),
    monitored_network_id BIGINT NOT NULL REFERENCES dot11_monitored_networks (id) ON DELETE CASCADE,
    bssid TEXT NOT NULL,
    fingerprint_resolution TEXT NOT NULL DEFAULT 'HIGH'
);
CREATE INDEX IF NOT EXISTS dot11_monitored_networks_bssids_network ON dot11_monitored_networks_bssids (monitored_network_id);

CREATE TABLE IF NOT EXISTS dot11_monitored_networks_channels (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE DEFAULT gen_random_uuid(),
    monitored_network_id BIGINT NOT NULL REFERENCES dot11_monitored_networks (id) ON DELETE CASCADE,
    frequency BIGINT NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_monitored_networks_channels_network ON dot11_monitored_networks_channels (monitored_network_id);

-- Access points a tap recorded in a report interval, the SSIDs each advertised (with security
-- settings and WPS) and the channels each SSID was heard on, with the beacons' signal strength.
CREATE TABLE IF NOT EXISTS dot11_bssids (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    bssid TEXT NOT NULL,
    signal_strength_average REAL,
    created_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_bssids_tap_time ON dot11_bssids (tap_uuid, created_at);

CREATE TABLE IF NOT EXISTS dot11_ssids (
    id BIGSERIAL PRIMARY KEY,
    bssid_id BIGINT NOT NULL REFERENCES dot11_bssids (id) ON DELETE CASCADE,
    ssid TEXT,
    security_settings JSONB NOT NULL DEFAULT '[]',
    has_wps BOOLEAN[] NOT NULL DEFAULT '{}'
);
ALTER TABLE dot11_ssids ADD COLUMN IF NOT EXISTS security_settings JSONB NOT NULL DEFAULT '[]';
ALTER TABLE dot11_ssids ADD COLUMN IF NOT EXISTS has_wps BOOLEAN[] NOT NULL DEFAULT '{}';
CREATE INDEX IF NOT EXISTS dot11_ssids_bssid ON dot11_ssids (bssid_id);

CREATE TABLE IF NOT EXISTS dot11_channels (
    id BIGSERIAL PRIMARY KEY,
    ssid_id BIGINT NOT NULL REFERENCES dot11_ssids (id) ON DELETE CASCADE,
    frequency INTEGER NOT NULL,
    frame_count BIGINT NOT NULL,
    signal_strength_average REAL
);
CREATE INDEX IF NOT EXISTS dot11_channels_ssid ON dot11_channels (ssid_id);

-- Deauthentication and disassociation frames of a station pair in a report interval.
CREATE TABLE IF NOT EXISTS dot11_disco_frames (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    disco_type TEXT NOT NULL,
    bssid TEXT NOT NULL,
    transmitter TEXT NOT NULL,
    receiver TEXT NOT NULL,
    reason_code INTEGER,
    is_protected BOOLEAN NOT NULL DEFAULT false,
    integrity_frames BIGINT NOT NULL DEFAULT 0,
    order_frames BIGINT NOT NULL DEFAULT 0,
    frequency INTEGER,
    frame_count BIGINT NOT NULL,
    retry_frames BIGINT NOT NULL DEFAULT 0,
    pair_sequence_numbers INTEGER NOT NULL DEFAULT 0,
    signal_strength_average REAL,
    signal_histogram JSONB,
    first_seen TIMESTAMPTZ,
    last_seen TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_disco_frames_tap_time ON dot11_disco_frames (tap_uuid, created_at);

-- Authentication, (re)association, EAPOL and EAP failure frames of a station pair.
CREATE TABLE IF NOT EXISTS dot11_connection_frames (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    frame_type TEXT NOT NULL,
    bssid TEXT NOT NULL,
    transmitter TEXT NOT NULL,
    receiver TEXT NOT NULL,
    algorithm INTEGER,
    transaction INTEGER,
    status_code INTEGER,
    frequency INTEGER,
    signal_strength_average REAL,
    frame_count BIGINT NOT NULL,
    retry_frames BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    created_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_connection_frames_tap_time ON dot11_connection_frames (tap_uuid, created_at);

-- Frames of an access point that a tap could not keep apart because there were too many.
CREATE TABLE IF NOT EXISTS dot11_frame_overflows (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    bssid TEXT NOT NULL,
    frame_type TEXT NOT NULL,
    frame_count BIGINT NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    created_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_frame_overflows_tap_time ON dot11_frame_overflows (tap_uuid, created_at);

CREATE TABLE IF NOT EXISTS dot11_disco_anomalies (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE DEFAULT gen_random_uuid(),
    tap_uuid UUID NOT NULL,
    anomaly_type TEXT NOT NULL,
    bssid TEXT NOT NULL,
    client TEXT,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    evaluated_until TIMESTAMPTZ NOT NULL,
    frame_count BIGINT NOT NULL,
    frames_from_bssid BIGINT NOT NULL,
    peak INTEGER,
    threshold INTEGER,
    signal_strength DOUBLE PRECISION,
    reference_signal_strength DOUBLE PRECISION,
    reason_codes INTEGER[] NOT NULL DEFAULT '{}',
    frame_types TEXT[] NOT NULL DEFAULT '{}',
    sample_clients TEXT[] NOT NULL DEFAULT '{}',
    created_at TIMESTAMPTZ NOT NULL,
    updated_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_disco_anomalies_key ON dot11_disco_anomalies (tap_uuid, bssid, anomaly_type, last_seen);
CREATE INDEX IF NOT EXISTS dot11_disco_anomalies_time ON dot11_disco_anomalies (last_seen, first_seen);
