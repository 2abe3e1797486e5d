/*
 * Updates a scene row in the event page after a level change has been sent, and marks the event
 * page as changed when the scene's level has moved.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.SceneRef;
import veldenia.regent.R;

class EventItemResultListener implements ResultListener {
    final EventPage outer;
    final float originalValue;
    final SceneRef item;
    final View view;
    /**
     * The original value is the level captured when the listener was created; onResult compares
     * against it.
     */
    EventItemResultListener(EventPage _outer, final float _originalValue, final SceneRef _item, final View _view) {
        outer = _outer;
        originalValue = _originalValue;
        item = _item;
        view = _view;
    }
    @Override
    public void onResult(boolean success) {
        // refresh the level text once the level differs from the original one
        if (originalValue != item.getLevel()) {
            outer.setPercentText(item, (TextView) view.findViewById(R.id.scene_list_item_detail));
            // Setting the event page's changed flag and refreshing its button lets the edit be
            // saved.
            outer.changed = true;
            outer.updateDoneButton();
        }
    }
}
