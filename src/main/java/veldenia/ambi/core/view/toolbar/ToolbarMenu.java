/*
 * Lays toolbar items out as a horizontal row of small LinearLayouts, each holding a label, an icon
 * or both, coloured by enabled state. addItem builds each item view, and clicks on enabled items
 * reach one OnItemClickListener with the view id. The menu's gravity, read from theme attributes,
 * decides whether icons sit after or before the text. onMeasure runs the normal measure and then
 * spreads any leftover width evenly over the children.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatImageView;

import veldenia.ambi.AppStyleables;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ToolbarMenu extends LinearLayout {

	private OnItemClickListener onItemClickListener;
	
    /**
     * Only an exact END value changes icon placement; any other value behaves like START.
     */
    private int gravity = Gravity.START;
    
    public interface OnItemClickListener {
    	/**
    	 * position receives the clicked view's id, which createItemView takes from
    	 * ToolbarItem.getId, not the child index.
    	 */
    	void onItemClick(View view, int position);
    }
    
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The listener is read at click time, so setting it after items are added still works;
            // with none set, clicks do nothing.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, view.getId());
            }
        }
    }

	public ToolbarMenu(Context context) {
		super(context);

        readAttributes(context, null, 0);
	}

	public ToolbarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        readAttributes(context, attrs, 0);
    }

    public ToolbarMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }
	
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        Resources.Theme theme = context.getTheme();
        
        // attrs is null from the one-argument constructor; the style and theme then supply the
        // value, or the START default applies.
        TypedArray a = theme.obtainStyledAttributes(attrs, AppStyleables.ToolbarMenu, defStyle, 0);
        
        try {
            // the gravity attribute is the first entry of the styleable
            gravity = a.getInteger(0, Gravity.START);
        } finally {
            a.recycle();
        }
    }
    
	private LinearLayout createItemView(ToolbarItem item) {
		LinearLayout view = new LinearLayout(getContext()); 
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		view.setLayoutParams(p);
		view.setGravity(item.getGravity());
		view.setId(item.getId());
		view.setTag(item.getTag());
		
        // Holds a colour resource id, not a colour; it is resolved later for both the label colour
        // and the icon tint.
        int textColor = item.isEnabled() ? R.color.navenabled : R.color.navdisabled;
        
        if (!TextUtils.isEmpty(item.getTitle())) {
            TextView textView = new AppCompatTextView(getContext());
        	textView.setLayoutParams(new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.WRAP_CONTENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT));
        	textView.setTextColor(getResources().getColor(textColor));
        	textView.setTextSize(18);

        	textView.setText(item.getTitle());
            
            view.addView(textView);
        }
        
        if (item.getIcon().isPresent()) {
        	int iconSize = UiUtils.dpToPx(getContext(), 18);
        	int iconMargin = UiUtils.dpToPx(getContext(), 4);
        	
        	AppCompatImageView imageView = new AppCompatImageView(getContext());
        	imageView.setLayoutParams(new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.WRAP_CONTENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT));
        	
        	Drawable iconDrawable = item.getIcon().get();
        	iconDrawable.setBounds(0, 0, iconSize, iconSize);
        	
        	// mutate gives this drawable its own state, so other users of the same resource keep
        	// their tint. A LightingColorFilter that multiplies by 0 and adds the colour paints
        	// every pixel in the item colour and keeps its alpha.
        	iconDrawable.mutate().setColorFilter(new LightingColorFilter(0x000000, getResources().getColor(textColor)));
        	
            imageView.setPadding(iconMargin, iconMargin, iconMargin, iconMargin);
            imageView.setImageDrawable(iconDrawable);
        	
            // With END gravity the icon is appended after the title; otherwise it goes in at index
            // 0, before the title.
            view.addView(imageView, isEndGravity() ? -1 : 0);
        }

		return view;
	}
	
	public void addItem(ToolbarItem item) {
		LinearLayout layout = createItemView(item);
		
		// Disabled items still show, in the disabled colour, but get no click listener.
		if (item.isEnabled()) {
		    layout.setOnClickListener(new ButtonClickListener());
		}
		
		// Passing true for preventRequestLayout adds the child without asking for a new layout, so
		// the row only updates on a later layout pass.
		addViewInLayout(layout, -1, layout.getLayoutParams(), true);
	}
	
	public boolean isEndGravity() {
	    return (gravity == Gravity.END);
	}

    public void clearItems() {
		removeAllViews();
	}

    public final OnItemClickListener getOnItemClickListener() {
    	return onItemClickListener;
    }

	public void setOnItemClickListener(OnItemClickListener listener) {
	    this.onItemClickListener = listener;
	}

	/**
	 * GONE children are skipped; the sum is the width the visible row needs, including its margins
	 * and the menu's horizontal padding.
	 */
	private int getChildViewWidth() {
		int totalWidth = 0;
		
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			
			if (v == null || v.getVisibility() == View.GONE) {
				continue;
			}
			
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)v.getLayoutParams();
			
			totalWidth += v.getMeasuredWidth() + (p.leftMargin + p.rightMargin);
		}
		
		totalWidth += (getPaddingLeft() + getPaddingRight());
		
		return totalWidth; 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int totalWidth = getMeasuredWidth();
		
		int childViewWidth = getChildViewWidth();
		
		// When the children already need more than the measured width, the standard layout is
		// kept.
		if (childViewWidth > totalWidth)
			return;
		
		// A single child keeps its natural width. Example: a measured width of 300 and children
		// needing 240 give a diff of 60. With three children, divide is 20, and each is remeasured
		// 20px wider at its old height. The divisor counts GONE children too, although the loop
		// skips them.
		if (getChildCount() > 1) {
			int diff = totalWidth - childViewWidth;
			int divide = Math.round((float)diff / (float)getChildCount());
			
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				
				if (v == null || v.getVisibility() == View.GONE)
					continue;
				
				v.measure(MeasureSpec.makeMeasureSpec(v.getMeasuredWidth() + divide, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
		}
	}
}
