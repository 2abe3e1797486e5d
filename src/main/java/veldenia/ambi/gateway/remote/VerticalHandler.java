/*
 * Sets the telegram target's aux level to the level the telegram carries.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;

class VerticalHandler implements CommandHandler {
    final BackendGateway gateway;
    VerticalHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { telegram.resolveTarget(gateway.model).setAuxLevel(telegram.getLevel()); }
}
