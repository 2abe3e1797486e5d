/*
 * Wraps a ResultListener so the scene view is rebound to its scene, container, grid page and
 * current selection before the caller hears the outcome. The outcome passes through unchanged.
 */
package veldenia.ambi.pages;

import android.view.ViewGroup;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Scene2;

class ChainedCallback implements ResultListener {
    final ResultListener callback;
    final ViewGroup container;
    final SceneGridPage holder;
    final Scene2 scene;
    final SceneView page;

    ChainedCallback(SceneView sceneView, Scene2 scene2, ViewGroup viewGroup, SceneGridPage sceneGridPage, ResultListener resultListener) {
        this.page = sceneView;
        this.scene = scene2;
        this.container = viewGroup;
        this.holder = sceneGridPage;
        this.callback = resultListener;
    }

    @Override
    public void onResult(boolean ok) {
        // The rebind happens for success and failure alike; a null outer listener means only the
        // rebind runs.
        this.page.bind(this.scene, this.container, this.holder, this.page.selected);
        if (this.callback != null) {
            this.callback.onResult(ok);
        }
    }
}
