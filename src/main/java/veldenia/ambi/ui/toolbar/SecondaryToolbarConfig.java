/*
 * Holds the background, menu items and optional click listener that CasaFragmentV2 applies to its
 * secondary toolbar. getListener reports a null listener as an absent Optional.
 */
package veldenia.ambi.ui.toolbar;

import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;

import veldenia.ambi.core.view.toolbar.ToolbarItem;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;

import java.util.List;

public class SecondaryToolbarConfig {
    private Drawable background;
    private ToolbarMenu.OnItemClickListener listener;
    private List<ToolbarItem> menu;

    public Drawable getBackground() {
        return this.background;
    }

    public Optional<ToolbarMenu.OnItemClickListener> getListener() {
        return Optional.fromNullable(this.listener);
    }

    public List<ToolbarItem> getMenu() {
        return this.menu;
    }
}
