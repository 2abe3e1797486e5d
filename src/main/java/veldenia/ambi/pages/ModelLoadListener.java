package veldenia.ambi.pages;

import veldenia.ambi.model.Fixture;

/**
 * Listener that stores the selected fixture on the pairing page.
 */
class ModelLoadListener implements AppearanceSelectionPage.SelectionListener {
    final PairingPage fragment;

    ModelLoadListener(PairingPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelected(Fixture model) {
        // The picked fixture is stored in appearance before the page's view is updated.
        this.fragment.appearance = model;
        this.fragment.updateView(false);
    }
}
