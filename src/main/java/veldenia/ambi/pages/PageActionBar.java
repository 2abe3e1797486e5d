/*
 * Drives a page action bar built on a custom layout with a title, left and right texts, a second
 * right text and four images. When not transparent it drives the activity's support bar; when
 * transparent it acts as its own bar, and its layout must be inflated by attachToContainer before
 * any setter runs. Setters fill a slot and hide or collapse the slots sharing its place, and reset
 * blanks everything. Back handling keeps a global listener for this bar and a local one pushed
 * onto the menu panel's bar; onBack tries the local one first.
 */
package veldenia.ambi.pages;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class PageActionBar extends ActionBar
{
	/**
	 * Set only by the setCustomView override, which the constructor calls with R.layout.actionbar;
	 * attachToContainer inflates it.
	 */
	private int layoutRes;

	private final AppCompatActivity activity;
	private final ActionBar bar;
	private final Drawable background;
	/**
	 * Global is this bar's back-type listener. Local is set on this bar by a transparent bar
	 * through the menu panel, and onBack prefers it.
	 */
	private View.OnClickListener globalListener, localListener;
	/**
	 * Tags handed to the listener as the clicked view's tag, such as "back".
	 */
	private String globalTag, localTag;
	private View customView;
    	/**
    	 * Looked up on first use by ensureTitle and reused afterwards.
    	 */
    	private TextView titleView;
    	/**
    	 * True between reset and the next resetBackground call.
    	 */
    	private boolean needsReset;
	/**
	 * True when attached to a container other than actionBarContainer; setListener then stores
	 * nothing and notifyBackPressed does nothing.
	 */
	private boolean notInContainer;
	/**
	 * The activity's support bar, kept even for a transparent bar so that size and visibility
	 * calls reach the real bar.
	 */
	private final ActionBar defaultBar;

    /**
     * A null title shows as empty text, and ensureTitle also makes the title visible.
     */
    public void setTitleText(String title)
    {
        ensureTitle();
        if (title != null)
		titleView.setText(title);
        else
		titleView.setText("");
    }

    final AppCompatActivity getActivity() { return activity; }

    /**
     * When transparent, bar is this instance, so the calls below reach the overrides in this
     * class: setDisplayOptions and setIcon do nothing, setCustomView only records the layout and setBackgroundDrawable ignores the drawable. Otherwise
     * they go to the activity's bar. baseActionBar is not read.
     */
    public PageActionBar(AppCompatActivity activity, PageActionBar baseActionBar, boolean transparent)
    {
		this.activity = activity;
		defaultBar = activity.getSupportActionBar();

		bar = transparent ? this : defaultBar;
		// The background differs by mode and is reused whenever resetBackground restores it.
		background = UiUtils.getDrawable(getActivity(), transparent ? R.drawable.secondaryactionbarbg: R.drawable.actionbarbg);
		bar.setDisplayOptions(16);

		bar.setIcon(android.R.color.transparent);
		bar.setCustomView(R.layout.actionbar);
		bar.setBackgroundDrawable(background);
    }

    void attachToContainer(ViewGroup container)
    {
		// Needs layoutRes from the constructor. Until this runs, getCustomView() returns null on a transparent
		// bar, so every findViewById lookup through it fails.
		customView = getActivity().getLayoutInflater().inflate(this.layoutRes, container);
		container.setBackground(background);
		customView.setOnTouchListener(new ConsumeTouchListener(this));
		notInContainer = container.getId() != R.id.actionBarContainer;
    }

	/**
	 * Sets the title text from the string resource res; no background is touched.
	 */
	public void setBackgroundRes(int res)
    {
        setTitleText(UiUtils.getString(getActivity(),res));
    }

    /**
     * Shows text with an optional icon and tints both by enabled state using the navenabled or
     * navdisabled colour, then wires the click listener and tag.
     */
    private void showText(TextView view, String text, String tag, Drawable icon, View.OnClickListener clickListener, boolean enabled)
    {
	// Restores the background if reset blanked it.
	resetBackground();
	if (icon != null)
	{
			// The icon is a square the height of the text: a 42 px text size gives 42 x 42 bounds.
			int size = (int)view.getTextSize();
			icon.setBounds(0, 0, size, size);
			// Multiplying by 0 and adding the colour paints every pixel in that colour. mutate
			// keeps the tint off other users of the same drawable state.
			if (enabled)
				icon.mutate().setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getActivity()).getColor(R.color.navenabled)));
			else
				icon.mutate().setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getActivity()).getColor(R.color.navdisabled)));

	        // End gravity puts the icon after the text; otherwise it goes before the text.
	        if ((view.getGravity() & Gravity.END) == Gravity.END)
	            view.setCompoundDrawables(null, null, icon, null);
		else
	            view.setCompoundDrawables(icon, null, null, null);
	}
	else
	{
		// With no icon, any icon left from an earlier call is also removed.
		view.setCompoundDrawables(null, null, null, null);
	}

	view.setEnabled(enabled);
	view.setTextColor(enabled ? UiUtils.getResources(getActivity()).getColor(R.color.navenabled) : UiUtils.getResources(getActivity()).getColor(R.color.navdisabled));
	view.setText(text);
	view.setVisibility(View.VISIBLE);
	view.setOnClickListener(clickListener);
	view.setTag(tag);
    }

    private void showImage(ImageView view, String tag, Drawable image, View.OnClickListener clickListener, boolean enabled)
    {
	resetBackground();
	if (image != null)
	{
		if (enabled)
			image.mutate().setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getActivity()).getColor(R.color.navenabled)));
		else
			image.mutate().setColorFilter(new LightingColorFilter(0, UiUtils.getResources(getActivity()).getColor(R.color.navdisabled)));
	}
	// A null image empties the view but still makes it visible, with the listener and tag set.
	view.setImageDrawable(image);
	view.setEnabled(enabled);
	view.setVisibility(View.VISIBLE);
	view.setOnClickListener(clickListener);
	view.setTag(tag);
    }

    /**
     * A clear value of true collapses the view to GONE so it takes no space; false keeps its space
     * as INVISIBLE.
     */
    private void clearText(TextView view, boolean clear)
    {
	view.setText("");
	view.setVisibility(clear ? View.GONE : View.INVISIBLE);
	view.setOnClickListener(null);
	view.setCompoundDrawables(null, null, null, null);
	view.setTag(null);
    }

    /**
     * Blanks the left text but keeps its space and leaves the listeners as they are.
     */
    final void clearLeft()
    {
	TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
	clearText(left, false);
    }

    private void hideImage(ImageView view)
    {
	view.setVisibility(View.GONE);
	view.setOnClickListener(null);
	view.setImageDrawable(null);
	view.setTag(null);
    }

    /**
     * Marks the left text as the back button and registers the listener under the "back" tag for
     * onBack and notifyBackPressed.
     */
    void setBackListener(View.OnClickListener listener)
    {
	TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
	left.setTag("back");
	setListener(listener, "back");
    }

    /**
     * Records listener and tag as the global back handler. On a transparent bar the same pair is
     * also stored as the local handler of the menu panel's bar, so a null pair clears it there. On
     * a normal bar a null pair also clears this bar's local handler.
     */
    void setListener(View.OnClickListener listener, String tag)
    {
	// Bars outside actionBarContainer never take part in back handling.
	if (notInContainer)
	{
		return;
	}
	else
	{
		globalListener = listener;
		globalTag = tag;

		if (bar == this)
		{
			if (getActivity() instanceof Casa)
			{
				// Only a Casa activity has a menu panel; other activities get the global handler
				// only.
				PageActionBar actionBar = ((Casa) getActivity()).getUi().getMenuPanel();
				if (actionBar != null)
				{
					actionBar.localListener = listener;
					actionBar.localTag = tag;
				}
			}
		}
		else if (listener == null && tag == null) // detach local listener
		{
			localListener = null;
			localTag = null;
		}
	}
    }

	/**
	 * getHeight, show and hide forward to the activity's bar; setBackgroundDrawable, setDisplayOptions
	 * and setIcon are ignored. getCustomView returns the inflated layout and getDisplayOptions
	 * always returns 0.
	 */
	@Override
	public int getHeight() { return defaultBar.getHeight(); }

	@Override
	public View getCustomView() { return customView; }

	@Override
	public void show() { defaultBar.show(); }

	@Override
	public void setBackgroundDrawable(Drawable drawable) { }

	@Override
	public int getDisplayOptions() { return 0; }

	@Override
	public void hide() { defaultBar.hide(); }

	@Override
	public void setCustomView(int resId) { this.layoutRes = resId; }

	@Override
	public void setDisplayOptions(int options) { }

	@Override
	public void setIcon(int colorId) { }

	// The titles go to the bar's title view; the other ActionBar members are not used on a page's own
	// bar: they do nothing.
	@Override public void setCustomView(View view) { }
	@Override public void setCustomView(View view, LayoutParams layoutParams) { }
	@Override public void setIcon(Drawable icon) { }
	@Override public void setLogo(int resId) { }
	@Override public void setLogo(Drawable logo) { }
	@Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) { }
	@Override public void setSelectedNavigationItem(int position) { }
	@Override public int getSelectedNavigationIndex() { return -1; }
	@Override public int getNavigationItemCount() { return 0; }
	@Override public void setTitle(CharSequence title) { setTitleText(title != null ? title.toString() : null); }
	/**
	 * Routes to setBackgroundRes, which sets the title text.
	 */
	@Override public void setTitle(int resId) { setBackgroundRes(resId); }
	@Override public void setSubtitle(CharSequence subtitle) { }
	@Override public void setSubtitle(int resId) { }
	@Override public void setDisplayOptions(int options, int mask) { }
	@Override public void setDisplayUseLogoEnabled(boolean useLogo) { }
	@Override public void setDisplayShowHomeEnabled(boolean showHome) { }
	@Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { }
	@Override public void setDisplayShowTitleEnabled(boolean showTitle) { }
	@Override public void setDisplayShowCustomEnabled(boolean showCustom) { }
	@Override public CharSequence getTitle() { return null; }
	@Override public CharSequence getSubtitle() { return null; }
	@Override public int getNavigationMode() { return NAVIGATION_MODE_STANDARD; }
	@Override public void setNavigationMode(int mode) { }
	@Override public Tab newTab() { return null; }
	@Override public void addTab(Tab tab) { }
	@Override public void addTab(Tab tab, boolean setSelected) { }
	@Override public void addTab(Tab tab, int position) { }
	@Override public void addTab(Tab tab, int position, boolean setSelected) { }
	@Override public void removeTab(Tab tab) { }
	@Override public void removeTabAt(int position) { }
	@Override public void removeAllTabs() { }
	@Override public void selectTab(Tab tab) { }
	@Override public Tab getSelectedTab() { return null; }
	@Override public Tab getTabAt(int index) { return null; }
	@Override public int getTabCount() { return 0; }
	@Override public boolean isShowing() { return defaultBar.isShowing(); }
	@Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) { }
	@Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) { }

	/**
	 * Blanks the bar and sets needsReset, so the next showText or showImage restores the
	 * background. On a transparent bar the setBackgroundDrawable call does nothing.
	 */
	public void reset()
	{
		bar.setBackgroundDrawable(UiUtils.getDrawable(getActivity(), android.R.color.transparent));
		setTitleText(null);
		clearAll(false);
		needsReset = true;
	}

	/**
	 * Empties every slot and clears the back handlers through setListener(null, null).
	 * removeBackground decides whether the left and right texts collapse or keep their space, and
	 * the second right text always collapses.
	 */
	public void clearAll(boolean removeBackground)
	{
		TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
		clearText(left, removeBackground);
		ImageView leftImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftFirstImage);
		hideImage(leftImage);
		ImageView leftSecondImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftSecondImage);
		hideImage(leftSecondImage);

		TextView text = (TextView) bar.getCustomView().findViewById(R.id.actionBarRight);
		clearText(text, removeBackground);
		ImageView firstImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightFirstImage);
		hideImage(firstImage);
		ImageView secondImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightSecondImage);
		hideImage(secondImage);
		TextView secondText = (TextView) bar.getCustomView().findViewById(R.id.actionBarRightSecondText);
		clearText(secondText, true);
		setListener(null, null);
	}

	/**
	 * tag is the shown text and title becomes the view tag. A null tag clears the text and the
	 * handlers. Otherwise both left images are hidden, and the listener becomes the back handler
	 * only for the titles back, close, cancel and list; any other title clears it. enabled must
	 * not be null, because it is unboxed.
	 */
	public void setLeft(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);

		if (tag != null)
		{
			// hide image
			ImageView firstImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftFirstImage);
			hideImage(firstImage);
			ImageView secondImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftSecondImage);
			hideImage(secondImage);

			showText(left, tag, title, icon, listener, enabled);
			if (!"back".equals(title) && !"close".equals(title) && !"cancel".equals(title) && !"list".equals(title))
				setListener(null, null);
			else
				setListener(listener, title);
		}
		else
		{
			setListener(null, null);
			clearText(left, false);
		}
	}

	/**
	 * Uses the same slot logic as setLeft for the right text, but leaves back handlers untouched,
	 * and a null tag keeps the text's space.
	 */
	public void setRight(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		TextView right = (TextView) bar.getCustomView().findViewById(R.id.actionBarRight);

		if (tag != null)
		{
			// hide images
			ImageView firstImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightFirstImage);
			hideImage(firstImage);
			ImageView secondImage = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightSecondImage);
			hideImage(secondImage);

			showText(right, tag, title, icon, listener, enabled);
		}
		else
		{
			clearText(right, false);
		}
	}

	/**
	 * A non-empty tag with no icon shows the second right text, and any other non-null tag shows
	 * the second right image tagged with title. Both cases collapse the first right text. A null
	 * tag hides only the image and leaves the second text as it is.
	 */
	public void setRightSecond(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarRight);
		TextView right = (TextView) bar.getCustomView().findViewById(R.id.actionBarRightSecondText);
		ImageView image = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightSecondImage);

		if (tag != null)
		{
			// For example, tag "Edit" with no icon shows text, while tag "" with an icon shows the
			// image.
			if (tag.length() > 0 && icon == null)
			{
				clearText(left, true);
				hideImage(image);
				showText(right, tag, title, null, listener, enabled);
			}
			else
			{
				clearText(left, true);
				clearText(right, true);
				showImage(image, title, icon, listener, enabled);
			}
		}
		else
		{
			hideImage(image);
		}
	}

	/**
	 * A non-null tag collapses the left text and shows the first left image. The tag argument only
	 * chooses show or hide; the view's tag is title.
	 */
	public void setLeftIcon(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
		ImageView image = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftFirstImage);

		
		if (tag != null)
		{
			 clearText(left, true);
			 showImage(image, title, icon, listener, enabled);
		}
		else
		{
			hideImage(image);
		}
	}

	/**
	 * Works like setLeftIcon for the second left image; the first image is left as it is.
	 */
	public void setLeftSecondIcon(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		 TextView left = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
		ImageView image = (ImageView) bar.getCustomView().findViewById(R.id.actionBarLeftSecondImage);

		
		if (tag != null)
		{
			clearText(left, true);
			showImage(image, title, icon, listener, enabled);
		}
		else
		{
			hideImage(image);
		}
	}

	/**
	 * Works like setLeftIcon on the right side: it collapses the right text and shows the first
	 * right image.
	 */
	public void setRightIcon(String tag, String title, Drawable icon, View.OnClickListener listener, Boolean enabled)
	{
		 TextView right = (TextView) bar.getCustomView().findViewById(R.id.actionBarRight);
		ImageView image = (ImageView) bar.getCustomView().findViewById(R.id.actionBarRightFirstImage);

		
		if (tag != null)
		{
			 clearText(right, true);
			 showImage(image, title, icon, listener, enabled);
		}
		else
		{
			hideImage(image);
		}
	}

    /**
     * Reapplies the stored background once per reset.
     */
    private void resetBackground()
    {
        if (needsReset)
        {
            needsReset = false;
            bar.setBackgroundDrawable(background);
        }
    }

    /**
     * Caches the title view on the first call, so the custom view must already exist. A
     * transparent bar also uses the secondaryactionbartitle colour.
     */
    private void ensureTitle()
    {
        if (titleView == null)
		titleView = (TextView) bar.getCustomView().findViewById(R.id.actionBarTitle);

        titleView.setVisibility(View.VISIBLE);
        if (bar == this)
		titleView.setTextColor(UiUtils.getResources(getActivity()).getColor(R.color.secondaryactionbartitle));
    }

    public ActionBar getBar() { return bar; }

    /**
     * Runs the back handler and reports whether one existed. A local listener with a tag is called
     * with a temporary View carrying that tag. Otherwise the global listener is called with the
     * left text view, which gets globalTag when it has no tag of its own. With neither handler it
     * returns false.
     */
    boolean onBack()
    {
			CasaLog.info(this + " onBack local="+localListener+" global="+globalListener);
        // prefer local app bar navigation if available
        View backView;
        View.OnClickListener backClick = localListener;
        if (backClick != null && localTag != null)
        {
            // The throwaway View only carries the tag, which is what listeners such as
            // NetworkConfigurePage.onClick check.
            backView = new View(getActivity());
            backView.setTag(localTag);
        }
        else
        {
            backView = (TextView) bar.getCustomView().findViewById(R.id.actionBarLeft);
            if (backView != null && globalListener != null)
            {
                if (backView.getTag() == null && globalTag != null)
                {
                    backView.setTag(globalTag);
                }

                backClick = globalListener;
            }
            else
            {
		return false;
            }
        }

        backClick.onClick(backView);
        return true;
    }

    /**
     * For a transparent bar in its container whose global listener is a PopupFragment, posts a
     * DeferredNavigationRunnable on the domain handler instead of navigating at once. The page's
     * pendingUpdate flag blocks a second post while it stays set, so repeated presses queue one
     * navigation. The activity must be a Casa here.
     */
    void notifyBackPressed()
    {
        if (bar == this && !notInContainer)
        {
            View.OnClickListener backClick = globalListener;
            if (backClick instanceof PopupFragment)
            {
                PopupFragment backPage = (PopupFragment)backClick;
                if (backPage.pendingUpdate)
                {
                    return;
                }

                backPage.pendingUpdate = true;

                ((Casa) getActivity()).getDomain().getHandler().post(new DeferredNavigationRunnable(this, backPage));
            }
        }
    }
}
