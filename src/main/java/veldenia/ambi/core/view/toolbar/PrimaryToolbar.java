/*
 * Builds a top bar from the inflated layout_toolbar_primary layout, which holds a toolbar, a
 * fitted title and a left and a right ToolbarMenu. ButterKnife.bind fills the four package-private
 * fields in the constructor, and every setter relies on that. setMenuItems rebuilds both menus
 * from item lists, and setOnItemClickListener gives both sides one shared listener.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import veldenia.ambi.util.FontFitTextView;
import veldenia.regent.R;

import java.util.List;

public class PrimaryToolbar extends FrameLayout {

    /**
     * Assigned by ButterKnife through PrimaryToolbar_ViewBinding; it stays package-private so the
     * binding can write it.
     */
    Toolbar toolbar;
    
    FontFitTextView toolbarTitle;
    
    ToolbarMenu toolbarLeftMenu;
    
    ToolbarMenu toolbarRightMenu;

    public PrimaryToolbar(Context context) {
        super(context);

        initView(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.layout_toolbar_primary, this, true));
    }
    
    /**
     * Clearing first means each call replaces the items instead of appending. Items with neither
     * icon nor title are dropped, and a null list throws in the loop.
     */
    private void fillMenu(ToolbarMenu menu, List<ToolbarItem> items) {
        menu.clearItems();
        
        for (ToolbarItem item : items) {
            if (item.hasContent()) {
                menu.addItem(item);
            }
        }
    }
    
    public void setMenuItems(List<ToolbarItem> leftItems, List<ToolbarItem> rightItems) {
        fillMenu(toolbarLeftMenu, leftItems);
        fillMenu(toolbarRightMenu, rightItems);
    }

	public void setOnItemClickListener(ToolbarMenu.OnItemClickListener onItemClickListener) {
        toolbarLeftMenu.setOnItemClickListener(onItemClickListener);
		toolbarRightMenu.setOnItemClickListener(onItemClickListener);
	}

	public void setToolbarBackground(Drawable drawable) {
		toolbar.setBackground(drawable);
	}

	public void setToolbarTitle(CharSequence title) {
		// A null or empty title is ignored, so the previous text stays on screen.
		if (!TextUtils.isEmpty(title))
			toolbarTitle.setText(title);
	}
}
