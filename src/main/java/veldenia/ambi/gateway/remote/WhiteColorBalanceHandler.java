/*
 * Sets the telegram target's tertiary level to the level the telegram carries.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;

class WhiteColorBalanceHandler implements CommandHandler {
    final BackendGateway gateway;
    WhiteColorBalanceHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { telegram.resolveTarget(gateway.model).setTertiaryLevel(telegram.getLevel()); }
}
