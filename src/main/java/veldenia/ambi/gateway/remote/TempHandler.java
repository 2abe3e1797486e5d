/*
 * Sets the telegram target's temperature to the payload's temp value, 0 when absent.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;

class TempHandler implements CommandHandler {
    final BackendGateway gateway;
    TempHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { telegram.resolveTarget(gateway.model).setTemperature(telegram.getPayload().optInt("temp", 0)); }
}
