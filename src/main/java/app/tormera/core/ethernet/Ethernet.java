/*
 * The Ethernet subsystem of the node: the services that the Ethernet detectors and reports reach
 * through TormeraNode.getEthernet().
 */
package app.tormera.core.ethernet;

import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.dns.tunnels.DnsTunnels;
import app.tormera.core.ethernet.ndp.NDP;

public class Ethernet {

    private final TormeraNode tormera;

    // ----- spoofing (h9a) -----

    // ----- DNS tunnels, NDP (h9b) -----
    private final DnsTunnels dnsTunnels;
    private final NDP ndp;

    public Ethernet(TormeraNode tormera) {
        this.tormera = tormera;
        // ----- spoofing (h9a): creation -----
        // ----- DNS tunnels, NDP (h9b): creation -----
        this.dnsTunnels = new DnsTunnels(tormera);
        this.ndp = new NDP(this);
    }

    public TormeraNode getTormera() {
        return tormera;
    }

    // ----- spoofing (h9a): accessors -----

    // ----- DNS tunnels, NDP (h9b): accessors -----
    public DnsTunnels dnsTunnels() {
        return dnsTunnels;
    }

    public NDP ndp() {
        return ndp;
    }

}
