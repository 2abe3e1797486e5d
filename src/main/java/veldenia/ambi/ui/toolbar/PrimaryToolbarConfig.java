/*
 * Describes the primary toolbar: a background drawable, a title, an optional item listener, and
 * the normal and overflow item lists. Builder collects these values, and CasaFragmentV2 reads them
 * through the getters to set up its PrimaryToolbar.
 */
package veldenia.ambi.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;

import veldenia.ambi.core.view.toolbar.ToolbarItem;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Collections;
import java.util.List;

public class PrimaryToolbarConfig {
    private final Drawable icon;
    private final String title;
    private ToolbarMenu.OnItemClickListener itemListener;
    private final List<ToolbarItem> items;
    private final List<ToolbarItem> overflowItems;

    private PrimaryToolbarConfig(Drawable icon, String title, ToolbarMenu.OnItemClickListener onItemClickListener, List<ToolbarItem> items, List<ToolbarItem> overflowItems) {
        this.icon = icon;
        this.title = title;
        this.itemListener = onItemClickListener;
        this.items = items;
        this.overflowItems = overflowItems;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * Wraps the listener anew on each call; a null listener is passed to Optional.fromNullable as is.
     */
    public Optional<ToolbarMenu.OnItemClickListener> getItemListener() {
        return Optional.fromNullable(this.itemListener);
    }

    public List<ToolbarItem> getItems() {
        return this.items;
    }

    public List<ToolbarItem> getOverflowItems() {
        return this.overflowItems;
    }

    public String getTitle() {
        return this.title;
    }

    public static class Builder {
        private final Context context;
        private Drawable background;
        private ToolbarMenu.OnItemClickListener itemListener;
        private String title;
        private List<ToolbarItem> items;
        private List<ToolbarItem> overflowItems;

        public Builder(Context context, boolean withSecondary) {
            this.context = context;
            // The background is chosen once here: the secondary-style drawable when withSecondary
            // is true, otherwise the plain one. No builder method changes it later.
            this.background = UiUtils.getDrawable(context, withSecondary ? R.drawable.secondaryactionbarbg : R.drawable.actionbarbg);
            // Both lists start empty, so a config built without setItems or setOverflowItems has
            // empty menus rather than null lists. Title and listener stay null unless set.
            this.items = Collections.emptyList();
            this.overflowItems = Collections.emptyList();
        }

        public Builder setTitleRes(int res) {
            // The resource is turned into a string at once with the builder's context, and a later
            // setTitle replaces it.
            setTitle(context.getString(res));
            return this;
        }

        public Builder setItemListener(ToolbarMenu.OnItemClickListener itemListener) {
            this.itemListener = itemListener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(List<ToolbarItem> items) {
            // The list is stored as given, not copied, so later changes to it also show in any
            // config built from this builder. Passing null replaces the empty default with null.
            this.items = items;
            return this;
        }

        public PrimaryToolbarConfig build() {
            // The builder's background becomes the config's icon field, which CasaFragmentV2
            // passes to setToolbarBackground.
            return new PrimaryToolbarConfig(
                background,
                title,
                itemListener,
                items,
                overflowItems);
        }

        public Builder setOverflowItems(List<ToolbarItem> tuple) {
            overflowItems = tuple;
            return this;
        }
    }
}
