-- 802.11 channel switch announcements as taps report them: the frames of a report interval that
-- announced the same switch of a BSSID, with the anomalies the tap found in them. The monitor adds
-- the outcome (did the access point follow?) and the signal strength judgement.
CREATE TABLE IF NOT EXISTS dot11_channel_switches (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    bssid TEXT NOT NULL,
    ssid TEXT,
    frame_type TEXT NOT NULL,
    announcement_type TEXT NOT NULL,
    switch_mode INTEGER NOT NULL,
    frequency INTEGER,
    new_operating_class INTEGER,
    new_channel INTEGER NOT NULL,
    new_frequency INTEGER,
    count_min INTEGER NOT NULL,
    count_max INTEGER NOT NULL,
    frame_count BIGINT NOT NULL,
    peak_frames_per_second INTEGER NOT NULL,
    timestamp_repetitions INTEGER NOT NULL DEFAULT 0,
    timestamp_mismatch_frames BIGINT NOT NULL DEFAULT 0,
    interleaved_beacons BIGINT NOT NULL DEFAULT 0,
    trailing_element_frames BIGINT NOT NULL DEFAULT 0,
    anomalies TEXT[] NOT NULL DEFAULT '{}',
    outcome TEXT,
    outcome_resolved_at TIMESTAMPTZ,
    signal_strength_min INTEGER,
    signal_strength_max INTEGER,
    signal_strength_average REAL,
    signal_histogram JSONB,
    signal_judged_at TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS dot11_channel_switches_tap_time ON dot11_channel_switches (tap_uuid, created_at);
CREATE INDEX IF NOT EXISTS dot11_channel_switches_bssid ON dot11_channel_switches (bssid);
