/*
 * Holds the fixed data for one toolbar entry: id, title, optional icon, tag, horizontal alignment
 * and enabled flag. The shorter constructors default to Alignment.START and enabled true.
 * ToolbarMenu turns these values into a view, and the toolbars call hasContent to drop entries
 * that would show nothing.
 */
package veldenia.ambi.core.view.toolbar;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.google.common.base.Optional;

public class ToolbarItem {

    /**
     * Each constant carries the android.view.Gravity value that ToolbarMenu applies to the item's
     * layout; for example, MIDDLE centres the content horizontally.
     */
    public enum Alignment {
        START(Gravity.START),
        MIDDLE(Gravity.CENTER_HORIZONTAL),
        END(Gravity.END);

        private final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }
    }
    
    private final int id;
    private final String title;
    private final Drawable icon;
    private final String tag;
    private final Alignment alignment;
    private final boolean enabled;

    public ToolbarItem(int id, String title, Drawable icon, String tag) {
        this(id, title, icon, tag, Alignment.START);
    }
    
    public ToolbarItem(int id, String title, Drawable icon, String tag, Alignment alignment) {
        this(id, title, icon, tag, alignment, true);
    }

    public ToolbarItem(int id, String title, Drawable icon, String tag, Alignment alignment, boolean enabled) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.tag = tag;
        this.alignment = alignment;
        this.enabled = enabled;
    }

	/**
	 * A null icon becomes an absent Optional, so callers test isPresent instead of checking for
	 * null.
	 */
	public Optional<Drawable> getIcon() {
	    return Optional.fromNullable(icon);
	}
	
	public int getId() {
	    return id;
	}

	public int getGravity() {
	    return alignment.getGravity();
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
	    return title;
	}

	public boolean isEnabled() {
	    return enabled;
	}

    /**
     * True when an icon is set or the title is neither null nor empty; an item that has only a tag
     * counts as empty.
     */
    public boolean hasContent() {
        return getIcon().isPresent() || !TextUtils.isEmpty(getTitle());
    }
}
