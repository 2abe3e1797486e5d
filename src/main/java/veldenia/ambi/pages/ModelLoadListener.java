package veldenia.ambi.pages;

import veldenia.ambi.model.Fixture;

/**
 * Listener that stores the selected fixture on the pairing page.
 */
class ModelLoadListener implements FixturePicker.ProfileSelectionListener {
    final PairingPage fragment;

    ModelLoadListener(PairingPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelected(Fixture model) {
        // The picked fixture is stored in appearance before access$800 is called with false.
        this.fragment.appearance = model;
        PairingPage.access$800(this.fragment, false);
    }
}
