-- 802.11 monitoring: the known networks list that the known SSIDs monitor fills with SSIDs that
-- dwelled in range (pending while neither approved nor ignored), with the taps to alert at and
-- when each was last evaluated. 10-briefing.sql reads the same table.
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
ALTER TABLE dot11_known_networks ADD COLUMN IF NOT EXISTS alert_taps UUID[] NOT NULL DEFAULT '{}';
ALTER TABLE dot11_known_networks ADD COLUMN IF NOT EXISTS evaluated_at TIMESTAMPTZ;
CREATE UNIQUE INDEX IF NOT EXISTS dot11_known_networks_ssid ON dot11_known_networks (organization_id, tenant_id, ssid);
