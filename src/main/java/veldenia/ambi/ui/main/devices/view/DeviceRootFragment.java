/*
 * Fragment that shows the device grid page. It gets its DevicePresenter through a ViewModel
 * factory and sets up a toolbar with a group action and an edit action in the overflow. It binds
 * the presenter to itself once its view exists. The grid field is filled by view binding from the
 * page layout.
 */
package veldenia.ambi.ui.main.devices.view;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.lifecycle.ViewModelProviders;

import com.google.common.base.Optional;

import veldenia.ambi.core.view.toolbar.ToolbarItem;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;
import veldenia.ambi.di.dagger.factory.ViewModelFactory;
import veldenia.ambi.ui.base.CasaFragmentV2;
import veldenia.ambi.ui.main.devices.presenter.DevicePresenter;
import veldenia.ambi.ui.toolbar.PrimaryToolbarConfig;
import veldenia.ambi.util.CasaLog;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceRootFragment extends CasaFragmentV2<DevicePresenter> implements
    DeviceView, ToolbarMenu.OnItemClickListener {

  private final ViewModelFactory viewModelFactory;

  GridView unitGrid;

  public DeviceRootFragment(ViewModelFactory viewModelFactory) {
    this.viewModelFactory = viewModelFactory;
  }

  @Override
  protected DevicePresenter createViewModel() {
    // ViewModelProviders keeps one DevicePresenter for this fragment's scope and builds it with
    // the injected factory only when none exists yet.
    return ViewModelProviders.of(this, viewModelFactory).get(DevicePresenter.class);
  }

  @Override
  protected Optional<PrimaryToolbarConfig> getPrimaryToolbarConfig() {
    List<ToolbarItem> items = new ArrayList<>();
    List<ToolbarItem> overflow = new ArrayList<>();
    overflow.add(new ToolbarItem(R.id.action_edit, getString(R.string.btn_edit_android), null, "edit"));
    items.add(new ToolbarItem(R.id.action_group, getString(R.string.btn_group), null, "group"));

    PrimaryToolbarConfig.Builder builder = new PrimaryToolbarConfig.Builder(requireContext(), false);
    builder.setTitleRes(R.string.tab_lamps_title);
    builder.setItems(items);
    builder.setOverflowItems(overflow);
    // Clicks on either toolbar item come back to onItemClick with that item's id.
    builder.setItemListener(this);
    return Optional.of(builder.build());
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.unit_grid_page;
  }

  @Override
  public void onItemClick(View view, int itemId) {
    switch (itemId) {
      case R.id.action_edit:
        break;
      case R.id.action_group:
        break;
      default:
        // Any other id is only logged, with the fragment's string joined straight onto the message
        // text.
        CasaLog.info(this + "Unknown item clicked with id = " + itemId);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding passes the view's lifecycle owner, not the fragment, so lifecycle callbacks follow
    // the view.
    getViewModel().bind(this, getViewLifecycleOwner());
  }
}
