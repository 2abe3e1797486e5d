/*
 * When a result arrives, refreshes one scene row's detail label by giving the held SceneRef and
 * that row's TextView to setStepLabel.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.TextView;

import veldenia.regent.R;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.SceneRef;

class SceneDetailCallback implements ResultListener {

    final SceneSettingsPage owner;
    final SceneRef scene;
    final View view;

    SceneDetailCallback(SceneSettingsPage owner, SceneRef scene, View view) {
        this.owner = owner;
        this.scene = scene;
        this.view = view;
    }

    @Override
    public void onResult(boolean result) {
        // Runs whatever the result value, so the label is refreshed after a failure too.
        owner.setStepLabel(scene, (TextView) view.findViewById(R.id.scene_list_item_detail));
    }

}
