-- Building plans of tenant locations: floors, their shapes, infrastructure devices with their
-- BSSIDs, connections between devices and tap attachments. A tap's floor and position are kept in
-- the taps table.

-- Revision and north of the building of a location.
CREATE TABLE IF NOT EXISTS location_buildings (
    location_id UUID PRIMARY KEY,
    revision BIGINT NOT NULL DEFAULT 0,
    north DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS location_floors (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    location_id UUID NOT NULL,
    number BIGINT NOT NULL,
    name TEXT,
    ceiling_height REAL NOT NULL,
    path_loss_exponent REAL NOT NULL,
    layout_floor_id UUID,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS location_floors_location ON location_floors (location_id);

CREATE TABLE IF NOT EXISTS location_floor_shapes (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    floor_id UUID NOT NULL REFERENCES location_floors (uuid) ON DELETE CASCADE,
    kind TEXT NOT NULL,
    outdoor_type TEXT,
    name TEXT,
    closed BOOLEAN NOT NULL,
    path_loss_exponent REAL,
    points JSONB NOT NULL,
    room_use TEXT,
    color TEXT,
    landmark_type TEXT
);
CREATE INDEX IF NOT EXISTS location_floor_shapes_floor ON location_floor_shapes (floor_id);

CREATE TABLE IF NOT EXISTS location_infrastructure (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    location_id UUID NOT NULL,
    floor_id UUID NOT NULL,
    device_type TEXT NOT NULL,
    type_label TEXT,
    name TEXT NOT NULL,
    mac_address TEXT,
    x DOUBLE PRECISION NOT NULL,
    y DOUBLE PRECISION NOT NULL,
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS location_infrastructure_location ON location_infrastructure (location_id);

CREATE TABLE IF NOT EXISTS location_infrastructure_bssids (
    infrastructure_id UUID NOT NULL REFERENCES location_infrastructure (uuid) ON DELETE CASCADE,
    bssid TEXT NOT NULL,
    PRIMARY KEY (infrastructure_id, bssid)
);

CREATE TABLE IF NOT EXISTS location_connections (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    location_id UUID NOT NULL,
    infrastructure_a_id UUID NOT NULL,
    infrastructure_b_id UUID NOT NULL,
    speed_mbps INTEGER
);
CREATE INDEX IF NOT EXISTS location_connections_location ON location_connections (location_id);

-- A tap hangs on a device or on a connection.
CREATE TABLE IF NOT EXISTS location_tap_attachments (
    tap_uuid UUID PRIMARY KEY,
    location_id UUID NOT NULL,
    attachment_type TEXT NOT NULL,
    infrastructure_id UUID,
    connection_id UUID
);
CREATE INDEX IF NOT EXISTS location_tap_attachments_location ON location_tap_attachments (location_id);

-- The path loss estimate and the BSSID lookup read recorded BSSIDs (06-dot11.sql) by address.
CREATE INDEX IF NOT EXISTS dot11_bssids_bssid_time ON dot11_bssids (bssid, created_at);
