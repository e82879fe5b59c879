/*
 * The Ethernet subsystem of the node: the services that the Ethernet detectors and reports reach
 * through TormeraNode.getEthernet().
 */
package app.tormera.core.ethernet;

import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.dns.tunnels.DnsTunnels;
import app.tormera.core.ethernet.ndp.NDP;
import app.tormera.core.ethernet.spoofing.Spoofing;

/**
 * Each service is built once in the constructor, and the accessors return those same instances, so
 * every caller shares them.
 */
public class Ethernet {

    private final TormeraNode tormera;

    private final Spoofing spoofing;
    private final InternalAddresses internalAddresses;

    private final DnsTunnels dnsTunnels;
    private final NDP ndp;

    public Ethernet(TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = new Spoofing(tormera);
        this.internalAddresses = new InternalAddresses(tormera);
        this.dnsTunnels = new DnsTunnels(tormera);
        // NDP takes this Ethernet rather than the node and is created last, so spoofing,
        // internalAddresses and dnsTunnels are already assigned when it receives this instance.
        this.ndp = new NDP(this);
    }

    /**
     * Returns the node passed to the constructor, which NDP can reach through the instance it
     * holds.
     */
    public TormeraNode getTormera() {
        return tormera;
    }

    public Spoofing spoofing() {
        return spoofing;
    }

    public InternalAddresses internalAddresses() {
        return internalAddresses;
    }

    public DnsTunnels dnsTunnels() {
        return dnsTunnels;
    }

    public NDP ndp() {
        return ndp;
    }

}
