package veldenia.ambi.pages;

import android.view.View;

import veldenia.regent.R;

class BeaconLongClickListener implements View.OnLongClickListener {
    final BeaconSetupPage page;

    BeaconLongClickListener(final BeaconSetupPage page) {
        this.page = page;
    }

    @Override
    public boolean onLongClick(View view) {
        // Only a beacon with a scene offers delete, which clears the scene. Returning false leaves
        // the long press unconsumed.
        if (this.page.beacon.getScene() != null) {
            ActionMenuFragment menu = ActionMenuFragment.newInstance(this.page.getCasa());
            menu.addItem(R.string.btn_delete, this.page);
            menu.showMenu(this.page, "BeaconSetup", view);
            return true;
        } else {
            return false;
        }
    }
}
