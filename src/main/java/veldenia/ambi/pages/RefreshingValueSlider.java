/*
 * Scene light whose level changes also make the owning interval picker show its done button, after
 * the base class applies the change.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.SceneLight;
import veldenia.ambi.model.SceneRef;

class RefreshingValueSlider extends SceneLight {
    final IntervalPickerPage owner;

    RefreshingValueSlider(IntervalPickerPage owner, SceneRef sceneRef) {
        super(sceneRef);
        this.owner = owner;
    }

    @Override
    public void applyLevel(float diff) {
        super.applyLevel(diff);
        owner.showDoneButton();
    }
}
