/*
 * Assigns SecondaryToolbar's toolbar and toolbarMenu from the views with ids toolbar and
 * secondaryToolbarMenu, failing if either is missing or of the wrong type. unbind nulls both
 * fields again.
 */
package veldenia.ambi.core.view.toolbar;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.regent.R;

public class SecondaryToolbar_ViewBinding implements Unbinder {

    private SecondaryToolbar target;
    
    public SecondaryToolbar_ViewBinding(SecondaryToolbar target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarMenu = Utils.findRequiredViewAsType(source, R.id.secondaryToolbarMenu, "field 'toolbarMenu'", ToolbarMenu.class);
    }
    
    @Override
    public void unbind() {
        SecondaryToolbar secondaryToolbar = target;
        
        // Clearing target first makes a repeated unbind throw instead of repeating.
        if (secondaryToolbar == null) throw new IllegalStateException("Bindings already cleared.");

        target = null;

        secondaryToolbar.toolbar = null;
        secondaryToolbar.toolbarMenu = null;
    }
}
