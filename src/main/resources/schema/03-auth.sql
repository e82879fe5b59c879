-- Authentication: organizations, their tenants, the tenants' locations and the users with their
-- API tokens (stored as SHA-256 hex) and feature permissions.
CREATE TABLE IF NOT EXISTS auth_organizations (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    name TEXT NOT NULL,
    description TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS auth_tenants (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL REFERENCES auth_organizations (uuid) ON DELETE CASCADE,
    name TEXT NOT NULL,
    description TEXT,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);

CREATE TABLE IF NOT EXISTS auth_tenants_locations (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL REFERENCES auth_tenants (uuid) ON DELETE CASCADE,
    name TEXT NOT NULL,
    description TEXT,
    latitude DOUBLE PRECISION,
    longitude DOUBLE PRECISION,
    environmental_alert_eventing_enabled BOOLEAN NOT NULL DEFAULT FALSE,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
CREATE INDEX IF NOT EXISTS auth_tenants_locations_tenant ON auth_tenants_locations (organization_id, tenant_id);

-- A super administrator has neither organization nor tenant; an organization administrator has
-- an organization only; any other user has both.
CREATE TABLE IF NOT EXISTS auth_users (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID REFERENCES auth_organizations (uuid) ON DELETE CASCADE,
    tenant_id UUID REFERENCES auth_tenants (uuid) ON DELETE CASCADE,
    name TEXT NOT NULL,
    email TEXT NOT NULL UNIQUE,
    is_superadmin BOOLEAN NOT NULL DEFAULT FALSE,
    is_orgadmin BOOLEAN NOT NULL DEFAULT FALSE,
    permissions TEXT[] NOT NULL DEFAULT '{}',
    token_hash TEXT UNIQUE,
    last_activity TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    updated_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
