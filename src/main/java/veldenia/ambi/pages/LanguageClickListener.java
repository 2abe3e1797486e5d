/*
 * Closes the settings page and sets the UI language chosen by the tapped view's integer tag.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.Domain;
import veldenia.ambi.util.UiUtils;

import java.util.List;

class LanguageClickListener implements View.OnClickListener {
    LanguageClickListener(SettingsPage owner, List strings) {
        this.owner = owner;
        this.items = strings;
    }

    @Override
    public void onClick(View v) {
        UiUtils.closePage(owner.getCasa(), owner.getParentPopup(), owner);
        int which  = (Integer)v.getTag();
        Domain domain = owner.getCasa().getDomain();
        String lang = null;
        // Tag 0 passes null as the language. A tag n above 0 picks item n-1; for example, tag 2
        // selects items.get(1).
        if (which > 0) {
            lang = (String)items.get(which - 1);
        }
        domain.setUiLanguage(lang);
    }

    final SettingsPage owner;
    final List items;
}
