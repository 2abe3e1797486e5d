/*
 * Wraps a Network2 as a NetworkConfiguration and adds nothing to the base class.
 */
package veldenia.ambi.gateway.bluetooth.command;

import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.model.Network2;

public class NetworkSession extends NetworkConfiguration {

	public NetworkSession(Network2 network) {
		super(network);
	}

}
