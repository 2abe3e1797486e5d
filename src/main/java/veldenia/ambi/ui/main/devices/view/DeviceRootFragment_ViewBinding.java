/*
 * Binds DeviceRootFragment's unitGrid view from the inflated layout and releases it again, on top
 * of the base fragment binding.
 */
package veldenia.ambi.ui.main.devices.view;

import android.view.View;
import android.widget.GridView;

import veldenia.ambi.ui.base.CasaFragmentV2_ViewBinding;
import veldenia.regent.R;

public class DeviceRootFragment_ViewBinding extends CasaFragmentV2_ViewBinding {
  private DeviceRootFragment root;

  public DeviceRootFragment_ViewBinding(DeviceRootFragment root, View view) {
    super(root, view);

    this.root = root;

    // A layout without R.id.unit_grid, or with a non-GridView under that id, makes this lookup
    // fail.
    root.unitGrid = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.unit_grid, "field 'unitGrid'", GridView.class);
  }

  @Override
  public void unbind() {
    DeviceRootFragment root = this.root;
    // Unbinding twice throws, because root is cleared on the first call.
    if (root == null) throw new IllegalStateException("Bindings already cleared.");
    this.root = null;

    root.unitGrid = null;

    super.unbind();
  }
}
