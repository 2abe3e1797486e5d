/*
 * Sets the telegram target's brightness to the level the telegram carries.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;

class WhiteHandler implements CommandHandler {
    final BackendGateway gateway;
    WhiteHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { telegram.resolveTarget(gateway.model).setBrightness(telegram.getLevel()); }
}
