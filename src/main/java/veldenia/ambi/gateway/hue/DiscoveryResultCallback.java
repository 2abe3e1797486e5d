/*
 * Handles the cloud's answer to a lookup of a Hue bridge by MAC, binding each returned network to
 * a HueGateway. The first network reuses the discovering gateway unless one already serves it,
 * later ones get an extra HueGateway for the same MAC and URL, and networks unknown to the domain
 * are added to it. On failure or an empty list, the gateway's network is cleared only if it was
 * missing or of unknown type.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.model.StateListener;

import java.util.List;

class DiscoveryResultCallback implements ResultCallback {
    DiscoveryResultCallback(HueConnector connector, HueGateway gateway) {
        this.connector = connector;
        this.gateway = gateway;
    }

    @Override
    public void onResult(Result result, Object body) {
        // Resetting forceDiscovery here means a forced lookup is done once per request, whatever
        // the outcome.
        connector.forceDiscovery = false;
        if (result == Result.ResultOk && (body instanceof List)) {
            List<Network2> networks = (List<Network2>)body;

            if (!networks.isEmpty()) {
                HueGateway gw = null;

                for (Network2 n: networks) {
                    Network2 dn;
                    // The lookup, gateway choice and any addNetwork run while holding the domain's
                    // network list, so other code synchronized on that list cannot interleave.
                    synchronized (connector.domain.getNetworks()) {
                        // With false this may return null, which is handled below by adding the
                        // cloud's own Network2.
                        dn = connector.domain.findOrCreateNetwork(n.getUuidValue(), false);
                        HueGateway found = connector.findGateway(dn);
                        // Example with three networks: the first uses a gateway already bound to
                        // it or else this one, and the second and third each use their bound
                        // gateway or a fresh HueGateway added to the connector's list.
                        if (gw == null)
                            gw = (found == null) ?  gateway : found;
                        else if (found == null) {
                            gw = new HueGateway(connector, gateway.getMac(), gateway.getBaseUrl());
                            synchronized (connector.gateways) {
                                connector.gateways.add(gw);
                            }
                        } else gw = found;

                        // An unknown network is the cloud's object itself, added and given its
                        // deadline; a known one takes the cloud's MAC, id and type.
                        if (dn == null) {
                            dn = n;
                            connector.domain.addNetwork(dn);
                            dn.postDeadline();
                        }
                        else {
                            dn.setHueMac(n.getHueMac());
                            dn.setId(n.getId());
                            dn.setNetworkType(n.getType());
                        }
                    }

                    dn.setStateListener((StateListener) null);
                    gw.setNetwork(dn);
                }
                return;
            }
        }

        // Reached on any non-Ok result, a non-list body or an empty list; a network already
        // resolved to a known type is kept.
        if (gateway.getNetwork() == null || gateway.getNetwork().getType() == NetworkType.NetworkTypeUnknown) {
            gateway.setNetwork((Network2) null);
        }
    }

    final HueConnector connector;
    final HueGateway gateway;
}
