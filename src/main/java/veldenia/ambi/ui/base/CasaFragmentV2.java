package veldenia.ambi.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.A;

import b.a.b.a.d_2;

import veldenia.ambi.view.toolbar.ToolbarLayout;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.ui.toolbar.PrimaryToolbarConfig;
import veldenia.ambi.ui.toolbar.SecondaryToolbarConfig;
import veldenia.regent.R;

/**
 * Whether a toolbar or the help icon exists is fixed in createView from the presence checks. The
 * update methods later fill in only toolbars that are visible.
 */
public abstract class CasaFragmentV2<T extends A> extends BaseViewModelFragment<T> {
    ImageView help;
    PrimaryToolbar primaryToolbar;
    SecondaryToolbar secondaryToolbar;

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void updatePrimaryToolbar() {
        d_2<PrimaryToolbarConfig> config = getPrimaryToolbarConfig();
        // A config that only becomes present after createView built the toolbar hidden is never
        // applied, so subclasses should return consistent configs.
        if (config.c() && isVisible(primaryToolbar)) {
            PrimaryToolbarConfig conf = config.b();
            primaryToolbar.setToolbarBackground(conf.getIcon());
            primaryToolbar.setToolbarTitle(conf.getTitle());
            primaryToolbar.setMenuItems(conf.getItems(), conf.getOverflowItems());
            // With no listener the toolbar keeps any listener set earlier; it is not cleared.
            if (conf.getItemListener().c()) {
                primaryToolbar.setOnItemClickListener(conf.getItemListener().b());
            }
        }
    }

    private void updateSecondaryToolbar() {
        d_2<SecondaryToolbarConfig> config = getSecondaryToolbarConfig();
        if (config.c() && isVisible(secondaryToolbar)) {
            SecondaryToolbarConfig conf = config.b();
            secondaryToolbar.setToolbarBackground(conf.getBackground());
            secondaryToolbar.setMenu(conf.getMenu());
            if (conf.getListener().c()) {
                secondaryToolbar.setOnItemClickListener(conf.getListener().b());
            }
        }
    }

    protected d_2<Object> getHelpCondition() {
        return d_2.a();
    }

    protected abstract d_2<PrimaryToolbarConfig> getPrimaryToolbarConfig();

    protected d_2<SecondaryToolbarConfig> getSecondaryToolbarConfig() {
        return d_2.a();
    }

    protected abstract int getLayoutResId();

    protected int getHelpIconColor() {
        return R.color.helpicon;
    }

    /**
     * Needs help to be bound, so it is valid only after the view is created.
     */
    public void updateHelpIcon() {
        if (getHelpCondition().c()) {
            help.setVisibility(View.VISIBLE);
            // TODO: Implement clicking on help icon
            help.setOnClickListener(l -> {});
        } else {
            help.setVisibility(View.GONE);
        }
    }

    public void updateToolbars() {
        updatePrimaryToolbar();
        updateSecondaryToolbar();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        ToolbarLayout.Builder builder = new ToolbarLayout.Builder(inflater, container);
        builder.setLayoutResId(getLayoutResId());
        builder.setPrimaryVisible(getPrimaryToolbarConfig().c());
        builder.setSecondaryVisible(getSecondaryToolbarConfig().c());
        builder.setHelp(getHelpCondition().c(), getHelpIconColor());
        return builder.build();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        updateToolbars();
        updateHelpIcon();
    }


}
