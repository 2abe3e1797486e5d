/*
 * Points PrimaryToolbar's four view fields at the views with ids toolbar, toolbarTitle, menuLeft
 * and menuRight inside the source view, and clears them again in unbind. findRequiredViewAsType
 * fails, naming the field, if a view is missing or has another type.
 */
package veldenia.ambi.core.view.toolbar;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.ambi.util.FontFitTextView;
import veldenia.regent.R;

public class PrimaryToolbar_ViewBinding implements Unbinder  {

    private PrimaryToolbar target;
    
    public PrimaryToolbar_ViewBinding(PrimaryToolbar target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", FontFitTextView.class);
        target.toolbarLeftMenu = Utils.findRequiredViewAsType(source, R.id.menuLeft, "field 'toolbarLeftMenu'", ToolbarMenu.class);
        target.toolbarRightMenu = Utils.findRequiredViewAsType(source, R.id.menuRight, "field 'toolbarRightMenu'", ToolbarMenu.class);
    }
    
    @Override
    public void unbind() {
        PrimaryToolbar primaryToolbar = target;
        
        // target is cleared before the fields, so a second unbind throws IllegalStateException
        // instead of running again.
        if (primaryToolbar == null) throw new IllegalStateException("Bindings already cleared.");

        target = null;

        primaryToolbar.toolbar = null;
        primaryToolbar.toolbarTitle = null;
        primaryToolbar.toolbarLeftMenu = null;
        primaryToolbar.toolbarRightMenu = null;
    }
}
