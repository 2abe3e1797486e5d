package veldenia.ambi.pages;

class SelectionCallback implements ValueListener {

    final SceneSettingsPage page;

    SelectionCallback(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onValueChanged(int duration) {
        // The new duration is added as a wait step (a step with no scene).
        this.page.addNewStep(null, duration);

    }
}
