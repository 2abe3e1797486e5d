/*
 * Writes each new slider value into the scene condition as its fade time, then has the settings
 * page rebind that row's fade display.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.SceneCondition;

class SliderCallback2 implements ValueListener {
    final SceneSettingsPage owner;
    final SceneCondition item;
    final View view;

    SliderCallback2(SceneSettingsPage owner, SceneCondition item, View view) {
        this.owner = owner;
        this.item = item;
        this.view = view;
    }

    @Override
    public void onValueChanged(int value) {
        item.setFadeTime(value);
        owner.bindFadeValue(view);
    }
}
