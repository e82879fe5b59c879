-- Core tables: registry, alerts, taps.
CREATE TABLE IF NOT EXISTS registry_value (
    registry_key TEXT PRIMARY KEY,
    value TEXT NOT NULL
);
