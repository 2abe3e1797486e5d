/*
 * Builds a simpler bar than PrimaryToolbar: one toolbar and a single ToolbarMenu, bound by
 * ButterKnife from layout_toolbar_secondary during construction. setMenu replaces the menu's items
 * and skips entries that have neither icon nor title. The click listener is handed straight to
 * that menu.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import veldenia.regent.R;

import java.util.List;

public class SecondaryToolbar extends FrameLayout {

    Toolbar toolbar;
    
    ToolbarMenu toolbarMenu;

    public SecondaryToolbar(Context context) {
        super(context);

        initView(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.layout_toolbar_secondary, this, true));
    }
    
    /**
     * Clearing first makes repeated setMenu calls replace the items; a null list throws
     * NullPointerException in the loop.
     */
    private void fillMenu(ToolbarMenu menu, List<ToolbarItem> items) {
        menu.clearItems();
        
        for (ToolbarItem item : items) {
            if (item.hasContent()) {
                menu.addItem(item);
            }
        }
    }
    
    public void setMenu(List<ToolbarItem> items) {
        fillMenu(toolbarMenu, items);
    }

	public void setOnItemClickListener(ToolbarMenu.OnItemClickListener onRightIconClickListener) {
        toolbarMenu.setOnItemClickListener(onRightIconClickListener);
	}

	public void setToolbarBackground(Drawable drawable) {
		toolbar.setBackground(drawable);
	}
}
