package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the clear icon of the group name field only while the field holds text. The name itself
 * is stored when editing is done, since every name change of the group closes its page.
 */
class GroupNameWatcher implements TextWatcher {
    final UnitGridPage page;

    GroupNameWatcher(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Index 2 of the compound drawables is the right-hand one, which holds the clear icon.
        Drawable clear = page.nameEdit != null ? page.nameEdit.getCompoundDrawables()[2] : null;
        if (clear != null)
            clear.setAlpha(text.length() > 0 ? 255 : 0);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}
}
