/*
 * Writes each slider value into the owner's scene color, then refreshes the owner's fade subtitle.
 */
package veldenia.ambi.pages;

class SliderValueListener2 implements ValueListener
{
    final SceneDaylightSettingsPage owner;

    SliderValueListener2(SceneDaylightSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChanged(int value) {
        owner.scene.setColor(value);
        owner.updateFadeSubtitle();
    }
}
