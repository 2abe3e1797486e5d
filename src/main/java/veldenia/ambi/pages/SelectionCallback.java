package veldenia.ambi.pages;

class SelectionCallback implements ValueListener {

    final SceneSettingsPage page;

    SelectionCallback(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onValueChanged(int duration) {
        // The new duration is passed with a null scene to access$400.
        SceneSettingsPage.access$400(this.page, null, duration);

    }
}
