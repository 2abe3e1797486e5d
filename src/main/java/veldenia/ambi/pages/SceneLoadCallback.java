/*
 * Passes a state change on to the UI thread by running a NetworkSyncRunnable built from this
 * object, whose fields it can reach.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.StateListener;

class SceneLoadCallback implements StateListener
{
    final NetworkListPage owner;
    final Network2 sceneModel;
    final List scenes;

    SceneLoadCallback(NetworkListPage owner, Network2 sceneModel, List scenes)
    {
        this.owner = owner;
        this.sceneModel = sceneModel;
        this.scenes = scenes;
    }

    @Override
    public void onStateChanged(boolean b)
    {
        NetworkListPage owner = this.owner;

        // The boolean flag is not read, so every change posts the same work.
        owner.getCasa().runOnUiThread(new NetworkSyncRunnable(this));
    }
}
