/*
 * Sets the named scene's brightness to the telegram's level; a telegram naming no scene found in
 * the model is ignored.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;
import veldenia.ambi.model.Scene2;

class SceneHandler implements CommandHandler {
    final BackendGateway gateway;
    SceneHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) { Scene2 s = telegram.getScene(gateway.model); if (s != null) { s.setBrightness(telegram.getLevel()); } }
}
