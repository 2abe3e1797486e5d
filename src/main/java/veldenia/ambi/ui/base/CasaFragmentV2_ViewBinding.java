/*
 * Binds the three view fields of a CasaFragmentV2 to views found by id in its root view, and sets
 * them back to null on unbind.
 */
package veldenia.ambi.ui.base;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.regent.R;

public class CasaFragmentV2_ViewBinding implements Unbinder {
  private CasaFragmentV2 target;

  public CasaFragmentV2_ViewBinding(CasaFragmentV2 target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the quoted field if the id is missing
    // or the view has another type.
    target.primaryToolbar = Utils.findRequiredViewAsType(source, R.id.toolbarPrimary, "field 'primaryToolbar'", PrimaryToolbar.class);
    target.secondaryToolbar = Utils.findRequiredViewAsType(source, R.id.toolbarSecondary, "field 'secondaryToolbar'", SecondaryToolbar.class);
    target.help = Utils.findRequiredViewAsType(source, R.id.helpIcon, "field 'help'", ImageView.class);
  }

  @Override
  public void unbind() {
    CasaFragmentV2 target = this.target;
    // target is cleared first, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.primaryToolbar = null;
    target.secondaryToolbar = null;
    target.help = null;
  }
}
