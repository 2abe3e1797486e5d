/*
 * Builds a screen's root view: a ConstraintLayout that stacks a primary toolbar, a secondary
 * toolbar and an inflated content layout from top to bottom, with a help icon pinned to the
 * bottom-end corner. The Builder collects the content layout resource, the three visibility flags
 * and the icon tint. build() creates the configuration and inflates it at once, returning the
 * finished view. Visibility is applied after the constraints, so hidden toolbars become GONE and
 * the content moves up into their place.
 */
package veldenia.ambi.view.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Container für alle Haupt-Toolbar-Elemente.
 * Inflated Primary/Secondary Toolbars, das Inhalts-Layout und das Help-Icon.
 */
public class ToolbarLayout implements ToolbarConfig {

    /**
     * The builder leaves this 0 unless layoutResId is called; inflate passes it straight to
     * LayoutInflater.
     */
    private final int layoutResId;
    /**
     * All three flags default to false in the builder, so a toolbar or the icon shows only when
     * its setter is called with true.
     */
    private final boolean primaryVisible;
    private final boolean secondaryVisible;
    private final boolean helpVisible;
    /**
     * inflate() resolves this with ContextCompat.getColor even when the icon is hidden, unless it
     * is 0, in which case no color filter is applied.
     */
    @ColorRes
    private final int helpIconColor;

    private ToolbarLayout(@NonNull final Builder builder) {
        layoutResId = builder.layoutResId;
        primaryVisible = builder.primaryVisible;
        secondaryVisible = builder.secondaryVisible;
        helpVisible = builder.helpVisible;
        helpIconColor = builder.helpIconColor;
    }

    public View inflate(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container) {

        final Context context = inflater.getContext();

        // Root für alle Toolbar Container
        final ConstraintLayout layout = new ConstraintLayout(context);
        // The root needs an id because the constraints below refer to it through layout.getId().
        layout.setId(R.id.main_container);
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Primary Toolbar
        final FrameLayout primaryToolbar = new PrimaryToolbar(context);
        primaryToolbar.setId(R.id.toolbarPrimary);
        primaryToolbar.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Secondary Toolbar
        final FrameLayout secondaryToolbar = new SecondaryToolbar(context);
        secondaryToolbar.setId(R.id.toolbarSecondary);
        secondaryToolbar.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Inhalts-Layout
        final View autoContent = inflater.inflate(layoutResId, container, false);

        // Help-Icon: 24dp groß, 16dp Rand
        final int iconSize = UiUtils.dpToPx(context, 24.0F);
        final int margin = UiUtils.dpToPx(context, 16.0F);

        final ViewGroup.MarginLayoutParams iconLayoutParams = new ConstraintLayout.LayoutParams(
                iconSize,
                iconSize
        );
        iconLayoutParams.setMargins(margin, margin, margin, margin);

        final ImageView helpIcon = new ImageView(context);
        helpIcon.setId(R.id.helpIcon);
        helpIcon.setLayoutParams(iconLayoutParams);
        helpIcon.setImageDrawable(UiUtils.getDrawable(context, R.drawable.icon_help));
        if (helpIconColor != 0) {
            helpIcon.setColorFilter(ContextCompat.getColor(context, helpIconColor));
        }
        helpIcon.setBackground(UiUtils.getDrawable(context, R.drawable.helpmarkbg));

        // Add order sets drawing order, so the help icon, added last, draws above the content. All
        // four views must be children before clone copies their parameters.
        layout.addView(primaryToolbar);
        layout.addView(secondaryToolbar);
        layout.addView(autoContent);
        layout.addView(helpIcon);

        final ConstraintSet constraintSet = new ConstraintSet();
        // clone requires every child to carry an id, so the root view of the layout given to
        // layoutResId needs one as well.
        constraintSet.clone(layout);

        constraintSet.connect(
                primaryToolbar.getId(),
                ConstraintSet.TOP,
                layout.getId(),
                ConstraintSet.TOP
        );
        // Each connect chains one view under the previous one, so with both toolbars visible the
        // content starts below the secondary toolbar. A GONE toolbar collapses and pulls the views
        // beneath it up.
        constraintSet.connect(
                secondaryToolbar.getId(),
                ConstraintSet.TOP,
                primaryToolbar.getId(),
                ConstraintSet.BOTTOM
        );
        constraintSet.connect(
                autoContent.getId(),
                ConstraintSet.TOP,
                secondaryToolbar.getId(),
                ConstraintSet.BOTTOM
        );
        // AutoContent füllt den Rest des Containers
        constraintSet.connect(
                autoContent.getId(),
                ConstraintSet.BOTTOM,
                layout.getId(),
                ConstraintSet.BOTTOM
        );
        constraintSet.connect(
                autoContent.getId(),
                ConstraintSet.START,
                layout.getId(),
                ConstraintSet.START
        );
        constraintSet.connect(
                autoContent.getId(),
                ConstraintSet.END,
                layout.getId(),
                ConstraintSet.END
        );
        // HelpIcon unten am Ende verankert
        constraintSet.connect(
                helpIcon.getId(),
                ConstraintSet.BOTTOM,
                layout.getId(),
                ConstraintSet.BOTTOM
        );
        constraintSet.connect(
                helpIcon.getId(),
                ConstraintSet.END,
                layout.getId(),
                ConstraintSet.END
        );
        // applyTo writes the constraints back onto the children; connections made only in the set
        // have no effect before this call.
        constraintSet.applyTo(layout);

        // Set after applyTo. Hidden views are GONE rather than INVISIBLE, so they take no space.
        primaryToolbar.setVisibility(primaryVisible ? View.VISIBLE : View.GONE);
        secondaryToolbar.setVisibility(secondaryVisible ? View.VISIBLE : View.GONE);
        helpIcon.setVisibility(helpVisible ? View.VISIBLE : View.GONE);

        return layout;
    }

    /**
     * Builder für ToolbarLayout.
     * Zwingt zur Angabe notwendiger Parameter über den Konstruktor.
     */
    public static class Builder {

        /**
         * Kept for build(), which hands them to inflate. The group serves only as the parent for
         * the content's layout params and is not attached to.
         */
        private final LayoutInflater inflater;
        private final ViewGroup group;

        private int layoutResId;
        private boolean primaryVisible;
        private boolean secondaryVisible;
        private boolean helpVisible;
        @ColorRes
        private int helpIconColor;

        public Builder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup group) {
            this.inflater = inflater;
            this.group = group;
        }

        @NonNull
        public Builder layoutResId(@LayoutRes int resId) {
            layoutResId = resId;
            return this;
        }

        @NonNull
        public Builder primaryVisible(boolean visible) {
            primaryVisible = visible;
            return this;
        }

        @NonNull
        public Builder secondaryVisible(boolean visible) {
            secondaryVisible = visible;
            return this;
        }

        @NonNull
        public Builder helpVisible(boolean visible, @ColorRes int iconColorRes) {
            helpVisible = visible;
            helpIconColor = iconColorRes;
            return this;
        }

        @NonNull
        public View build() {
            // Each call builds a new configuration and a new view tree, so the builder can be
            // reused.
            return new ToolbarLayout(this).inflate(inflater, group);
        }
    }

}
