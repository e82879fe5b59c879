-- Ethernet: what taps record of ARP, NDP, DHCP, name resolution and DNS traffic, and the spoofing
-- detectors' servers, findings, victims and exclusions.

-- ARP packets as taps record them. operation is 'Request' or 'Reply'; MACs are upper case.
CREATE TABLE IF NOT EXISTS arp_packets (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    operation TEXT NOT NULL,
    arp_sender_mac TEXT NOT NULL,
    arp_sender_address INET NOT NULL,
    arp_target_mac TEXT NOT NULL,
    arp_target_address INET NOT NULL,
    timestamp TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS arp_packets_tap_time ON arp_packets (tap_uuid, timestamp);

-- NDP messages (ROUTER_SOLICITATION, NEIGHBOR_SOLICITATION, NEIGHBOR_ADVERTISEMENT), aggregated by
-- the tap: equal messages are one row with packet_count and first/last seen.
CREATE TABLE IF NOT EXISTS ndp_messages (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    message_type TEXT NOT NULL,
    source_mac TEXT,
    destination_mac TEXT,
    source_address INET,
    destination_address INET,
    hop_limit INTEGER,
    target_address INET,
    source_link_layer_address TEXT,
    target_link_layer_address TEXT,
    router BOOLEAN,
    solicited BOOLEAN,
    overrides BOOLEAN,
    packet_count BIGINT NOT NULL DEFAULT 1,
    first_seen TIMESTAMPTZ(3) NOT NULL,
    last_seen TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS ndp_messages_tap_time ON ndp_messages (tap_uuid, last_seen);

-- IPv6 router advertisements, aggregated like ndp_messages. prefixes is a JSON list of
-- {"prefix", "prefix_length", ...}; dns_servers and dns_search_list are JSON lists of strings.
CREATE TABLE IF NOT EXISTS ndp_router_advertisements (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    source_mac TEXT,
    destination_mac TEXT,
    source_address INET,
    destination_address INET,
    hop_limit INTEGER,
    source_link_layer_address TEXT,
    current_hop_limit INTEGER,
    managed BOOLEAN,
    other_configuration BOOLEAN,
    preference TEXT,
    router_lifetime BIGINT,
    reachable_time BIGINT,
    retransmit_timer BIGINT,
    mtu BIGINT,
    prefixes JSONB NOT NULL DEFAULT '[]',
    routes JSONB NOT NULL DEFAULT '[]',
    dns_servers JSONB NOT NULL DEFAULT '[]',
    dns_servers_lifetime BIGINT,
    dns_search_list JSONB NOT NULL DEFAULT '[]',
    packet_count BIGINT NOT NULL DEFAULT 1,
    first_seen TIMESTAMPTZ(3) NOT NULL,
    last_seen TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS ndp_router_advertisements_tap_time ON ndp_router_advertisements (tap_uuid, last_seen);

-- DHCP (ip_version 4) and DHCPv6 (6) transactions. server_responses is the JSON list of server
-- responses (see DHCPServerResponseEntry).
CREATE TABLE IF NOT EXISTS dhcp_transactions (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    transaction_id BIGINT NOT NULL,
    ip_version INTEGER NOT NULL DEFAULT 4,
    client_mac TEXT,
    server_responses JSONB NOT NULL DEFAULT '[]',
    selected_server_address TEXT,
    first_packet TIMESTAMPTZ(3) NOT NULL,
    latest_packet TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS dhcp_transactions_tap_time ON dhcp_transactions (tap_uuid, latest_packet);

-- LLMNR, NBTNS and MDNS responses per responder and name. answer_addresses is a JSON list of
-- strings, victims a JSON list of {"mac", "address", "count", "first_seen", "last_seen"}.
CREATE TABLE IF NOT EXISTS name_resolution_responses (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    protocol TEXT NOT NULL,
    responder_mac TEXT NOT NULL,
    responder_address INET,
    name TEXT NOT NULL,
    answer_addresses JSONB NOT NULL DEFAULT '[]',
    response_count BIGINT NOT NULL DEFAULT 0,
    unicast_count BIGINT NOT NULL DEFAULT 0,
    victims JSONB NOT NULL DEFAULT '[]',
    first_seen TIMESTAMPTZ(3) NOT NULL,
    last_seen TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS name_resolution_responses_tap_time ON name_resolution_responses (tap_uuid, last_seen);

-- DNS queries and responses (dns_type 'query' or 'response'), one row per question or answer
-- value. Read by the DNS spoofing and the DNS tunnel detectors.
CREATE TABLE IF NOT EXISTS dns_log (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    transaction_id INTEGER,
    client_address INET,
    client_address_is_multicast BOOLEAN NOT NULL DEFAULT false,
    client_port INTEGER,
    client_mac TEXT,
    server_address INET,
    server_address_is_multicast BOOLEAN NOT NULL DEFAULT false,
    server_port INTEGER,
    server_mac TEXT,
    dns_type TEXT NOT NULL,
    data_type TEXT,
    data_value TEXT,
    data_value_etld TEXT,
    data_value_entropy REAL,
    response_code TEXT,
    timestamp TIMESTAMPTZ(3) NOT NULL
);
CREATE INDEX IF NOT EXISTS dns_log_tap_time ON dns_log (tap_uuid, timestamp);

-- ARP and NDP spoofing findings and their victims.
CREATE TABLE IF NOT EXISTS spoofing_arp_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    address TEXT NOT NULL,
    spoofer_mac TEXT NOT NULL,
    owner_mac TEXT NOT NULL,
    claim_count BIGINT NOT NULL DEFAULT 0,
    reply_count BIGINT NOT NULL DEFAULT 0,
    unsolicited_count BIGINT NOT NULL DEFAULT 0,
    broadcast_count BIGINT NOT NULL DEFAULT 0,
    owner_claim_count BIGINT NOT NULL DEFAULT 0,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS spoofing_arp_findings_tenant ON spoofing_arp_findings (organization_id, tenant_id, last_seen);

CREATE TABLE IF NOT EXISTS spoofing_arp_victims (
    id BIGSERIAL PRIMARY KEY,
    finding_id BIGINT NOT NULL REFERENCES spoofing_arp_findings (id) ON DELETE CASCADE,
    mac TEXT NOT NULL,
    address TEXT,
    packet_count BIGINT NOT NULL DEFAULT 0,
    unsolicited_count BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (finding_id, mac)
);

-- DHCP and DHCPv6 servers and IPv6 routers (protocol DHCP, DHCP6 or RA). baseline and latest are
-- JSON of DhcpOfferedParameters.
CREATE TABLE IF NOT EXISTS spoofing_dhcp_servers (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    protocol TEXT NOT NULL,
    mac TEXT NOT NULL,
    address TEXT NOT NULL,
    server_identifier TEXT,
    trusted BOOLEAN NOT NULL,
    trust_source TEXT,
    baseline JSONB,
    latest JSONB,
    response_count BIGINT NOT NULL DEFAULT 0,
    offer_count BIGINT NOT NULL DEFAULT 0,
    ack_count BIGINT NOT NULL DEFAULT 0,
    transaction_count BIGINT NOT NULL DEFAULT 0,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (organization_id, tenant_id, protocol, mac, address)
);

CREATE TABLE IF NOT EXISTS spoofing_dhcp_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    finding_type TEXT NOT NULL,
    protocol TEXT NOT NULL,
    server_mac TEXT NOT NULL,
    server_address TEXT NOT NULL,
    server_identifier TEXT,
    offered JSONB,
    expected JSONB,
    response_count BIGINT NOT NULL DEFAULT 0,
    offer_count BIGINT NOT NULL DEFAULT 0,
    ack_count BIGINT NOT NULL DEFAULT 0,
    transaction_count BIGINT NOT NULL DEFAULT 0,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS spoofing_dhcp_findings_tenant ON spoofing_dhcp_findings (organization_id, tenant_id, last_seen);

CREATE TABLE IF NOT EXISTS spoofing_dhcp_victims (
    id BIGSERIAL PRIMARY KEY,
    finding_id BIGINT NOT NULL REFERENCES spoofing_dhcp_findings (id) ON DELETE CASCADE,
    mac TEXT NOT NULL,
    assigned_address TEXT,
    transaction_count BIGINT NOT NULL DEFAULT 0,
    lease_count BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (finding_id, mac)
);

-- Per tenant: how far the DHCP detector judged, and its learning periods.
CREATE TABLE IF NOT EXISTS spoofing_dhcp_state (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    processed_until TIMESTAMPTZ,
    learning_started_at TIMESTAMPTZ,
    learning_ended_at TIMESTAMPTZ,
    ipv6_learning_started_at TIMESTAMPTZ,
    PRIMARY KEY (organization_id, tenant_id)
);

-- Networks learned from the configurations of trusted DHCP servers and IPv6 routers.
CREATE TABLE IF NOT EXISTS ethernet_learned_networks (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    network CIDR NOT NULL,
    learned_at TIMESTAMPTZ NOT NULL DEFAULT NOW(),
    PRIMARY KEY (organization_id, tenant_id, network)
);

-- Name resolution poisoning findings and their victims.
CREATE TABLE IF NOT EXISTS spoofing_nameres_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    responder_mac TEXT NOT NULL,
    responder_addresses TEXT[] NOT NULL DEFAULT '{}',
    protocols TEXT[] NOT NULL DEFAULT '{}',
    names TEXT[] NOT NULL DEFAULT '{}',
    response_count BIGINT NOT NULL DEFAULT 0,
    unicast_count BIGINT NOT NULL DEFAULT 0,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS spoofing_nameres_findings_tenant ON spoofing_nameres_findings (organization_id, tenant_id, last_seen);

CREATE TABLE IF NOT EXISTS spoofing_nameres_victims (
    id BIGSERIAL PRIMARY KEY,
    finding_id BIGINT NOT NULL REFERENCES spoofing_nameres_findings (id) ON DELETE CASCADE,
    mac TEXT NOT NULL,
    address TEXT,
    names TEXT[] NOT NULL DEFAULT '{}',
    response_count BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (finding_id, mac)
);

-- DNS spoofing findings and their victims.
CREATE TABLE IF NOT EXISTS spoofing_dns_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    server_address TEXT NOT NULL,
    spoofer_mac TEXT NOT NULL,
    owner_mac TEXT NOT NULL,
    forged_count BIGINT NOT NULL DEFAULT 0,
    won_count BIGINT NOT NULL DEFAULT 0,
    unanswered_count BIGINT NOT NULL DEFAULT 0,
    names TEXT[] NOT NULL DEFAULT '{}',
    answers TEXT[] NOT NULL DEFAULT '{}',
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);
CREATE INDEX IF NOT EXISTS spoofing_dns_findings_tenant ON spoofing_dns_findings (organization_id, tenant_id, last_seen);

CREATE TABLE IF NOT EXISTS spoofing_dns_victims (
    id BIGSERIAL PRIMARY KEY,
    finding_id BIGINT NOT NULL REFERENCES spoofing_dns_findings (id) ON DELETE CASCADE,
    mac TEXT NOT NULL,
    address TEXT,
    names TEXT[] NOT NULL DEFAULT '{}',
    forged_count BIGINT NOT NULL DEFAULT 0,
    won_count BIGINT NOT NULL DEFAULT 0,
    unanswered_count BIGINT NOT NULL DEFAULT 0,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    UNIQUE (finding_id, mac)
);

-- Spoofing that is not reported: by a MAC and/or from addresses in a CIDR, of one spoofing_type
-- (ARP, DHCP, NAME_RESOLUTION, DNS) or, when NULL, of all.
CREATE TABLE IF NOT EXISTS spoofing_exclusions (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL UNIQUE,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT true,
    spoofing_type TEXT,
    mac TEXT,
    address_cidr TEXT,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_matched_at TIMESTAMPTZ,
    created_at TIMESTAMPTZ NOT NULL DEFAULT NOW()
);
