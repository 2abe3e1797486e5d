/*
 * Fragment base that wraps a subclass layout in a ToolbarLayout with a primary toolbar, an
 * optional secondary toolbar and a help icon. createView decides what is visible from whether the
 * subclass returns a primary config, a secondary config and a help condition. The base
 * onCreateView then binds help, primaryToolbar and secondaryToolbar. After that, onViewCreated
 * fills the visible toolbars from the configs and shows or hides the help icon. The config getters
 * are called again on each update, so a subclass should answer the same way each time; otherwise
 * the toolbar contents may not match what was made visible.
 */
package veldenia.ambi.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;

import veldenia.ambi.view.toolbar.ToolbarLayout;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.ui.toolbar.PrimaryToolbarConfig;
import veldenia.ambi.ui.toolbar.SecondaryToolbarConfig;
import veldenia.regent.R;

public abstract class CasaFragmentV2<T extends ViewModel> extends BaseViewModelFragment<T> {
    ImageView help;
    PrimaryToolbar primaryToolbar;
    SecondaryToolbar secondaryToolbar;

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void updatePrimaryToolbar() {
        Optional<PrimaryToolbarConfig> config = getPrimaryToolbarConfig();
        // A toolbar is filled only when a config is present and the toolbar is visible. createView
        // asks for the toolbar to be visible when a config was present at build time.
        if (config.isPresent() && isVisible(primaryToolbar)) {
            PrimaryToolbarConfig conf = config.get();
            primaryToolbar.setToolbarBackground(conf.getIcon());
            primaryToolbar.setToolbarTitle(conf.getTitle());
            primaryToolbar.setMenuItems(conf.getItems(), conf.getOverflowItems());
            // If the config has no listener, any listener already set on the toolbar stays as it
            // was.
            if (conf.getItemListener().isPresent()) {
                primaryToolbar.setOnItemClickListener(conf.getItemListener().get());
            }
        }
    }

    private void updateSecondaryToolbar() {
        Optional<SecondaryToolbarConfig> config = getSecondaryToolbarConfig();
        if (config.isPresent() && isVisible(secondaryToolbar)) {
            SecondaryToolbarConfig conf = config.get();
            secondaryToolbar.setToolbarBackground(conf.getBackground());
            secondaryToolbar.setMenu(conf.getMenu());
            if (conf.getListener().isPresent()) {
                secondaryToolbar.setOnItemClickListener(conf.getListener().get());
            }
        }
    }

    /**
     * Absent by default, which hides the help icon; a subclass returns any present value to show
     * it.
     */
    protected Optional<Object> getHelpCondition() {
        return Optional.absent();
    }

    protected abstract Optional<PrimaryToolbarConfig> getPrimaryToolbarConfig();

    protected Optional<SecondaryToolbarConfig> getSecondaryToolbarConfig() {
        return Optional.absent();
    }

    protected abstract int getLayoutResId();

    protected int getHelpIconColor() {
        return R.color.helpicon;
    }

    public void updateHelpIcon() {
        if (getHelpCondition().isPresent()) {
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
        builder.layoutResId(getLayoutResId());
        builder.primaryVisible(getPrimaryToolbarConfig().isPresent());
        builder.secondaryVisible(getSecondaryToolbarConfig().isPresent());
        builder.helpVisible(getHelpCondition().isPresent(), getHelpIconColor());
        return builder.build();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateToolbars();
        updateHelpIcon();
    }


}
