/*
 * Popup page that lists the selectable network modes as rows built in code, one per entry of the
 * networkmodes string array. Each row shows a title, an info line, an optional icon column and a
 * check mark for the network page's current mode. A tap on a row goes to NetworkModeClickListener,
 * which closes this page and passes the chosen mode back through the networkMode field. The only
 * action bar button is back, which closes the page through the same closePage call. setNetworkMode
 * must be called before onSetup, because setup reads the current mode from that page.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.model.NetworkMode;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class NetworkModePage extends PopupFragment implements View.OnClickListener {
    /**
     * The network page that supplies the current mode for the check mark and receives the chosen
     * mode. It is set through setNetworkMode and read both in onSetup and by every row's click
     * listener.
     */
    NetworkPage networkMode;

    @SuppressLint("SetTextI18n")
    @Override
    void onSetup() {
        View view = getView();
        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        LinearLayout container = view.findViewById(R.id.network_mode_list);
        // Clearing first means a repeated setup replaces the rows instead of adding a second set.
        container.removeAllViews();
        // Each array entry becomes one row plus one separator, so the array order must follow the
        // NetworkMode ordinals.
        String[] names = UiUtils.getResources(this.getCasa()).getStringArray(R.array.networkmodes);
        int counter = 0;
        for (String name : names) {
            // Each name maps to the ordinal equal to its index, so three names give 0, 1, 2.
            NetworkMode mode = NetworkMode.fromOrdinal(counter);
            LinearLayout row = new LinearLayout(getCasa());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackground(UiUtils.getDrawable(this.getCasa(), R.drawable.list_item_background));
            // applyDimension converts dp to pixels for this display. For example, 90 dp at density
            // 2.0 gives a minimum row height of 180 px.
            row.setMinimumHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics())));
            int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics()));
            // The left padding is 0 when isNotOcchio is true, which is also when the icon column
            // is added below; otherwise it is twice the 8 dp step. The top and bottom get 8 dp and
            // the right gets 0.
            row.setPadding(this.getCasa().getUi().isNotOcchio() ? 0 : padding * 2, padding, 0, padding);
            LinearLayout iconContainer = new LinearLayout(getCasa());
            iconContainer.setOrientation(LinearLayout.VERTICAL);
            iconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            iconContainer.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getCasa());
            icon.setMinimumWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics())));
            int imgPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics()));
            icon.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
            iconContainer.addView(icon);
            // The icon column is attached and tinted only when isNotOcchio is true. Otherwise the
            // icon is built and given an image but never added to the row.
            if (this.getCasa().getUi().isNotOcchio()) {
                row.addView(iconContainer);
                this.getCasa().getUi().tintView(icon, false);
            }

            LinearLayout textContainer = new LinearLayout(getCasa());
            // Weight 1 lets the text column take the width left over between the icon and check
            // columns.
            textContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            TextView title = new TextView(getCasa());
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            title.setTextColor(UiUtils.getResources(this.getCasa()).getColor(R.color.black));
            title.setCompoundDrawablePadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics())));
            title.setText(name);
            textContainer.addView(title);
            TextView info = new TextView(getCasa());
            info.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            info.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            info.setTextColor(UiUtils.getResources(this.getCasa()).getColor(R.color.listtext));
            textContainer.addView(info);
            row.addView(textContainer);
            // The info text is chosen by mode. A mode with no case here leaves the info line
            // empty.
            switch(mode) {
                case NetworkMode1M:
                    info.setText(R.string.network_mode_1M_info);
                    break;
                case NetworkMode250K:
                    info.setText(R.string.network_mode_250K_info);
                    break;
                case NetworkMode2M:
                    info.setText(R.string.network_mode_2M_info);
            }

            icon.setImageDrawable(UiUtils.getDrawable(this.getCasa(), R.drawable.icon_network));
            row.setTag(mode);
            // Each row gets its own NetworkModeClickListener, which reads the mode tag set just
            // above.
            row.setOnClickListener(new NetworkModeClickListener(this));
            // The row is added to the list before its check column is appended. The order on
            // screen is icon, text, check.
            container.addView(row);
            LinearLayout checkContainer = new LinearLayout(getCasa());
            checkContainer.setOrientation(LinearLayout.VERTICAL);
            checkContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            checkContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Every row gets a check view with the same 60 dp minimum width and padding as the
            // icon; it stays empty unless the row's mode is the current one.
            ImageView check = new ImageView(getCasa());
            check.setMinimumWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, UiUtils.getResources(this.getCasa()).getDisplayMetrics())));
            check.setPadding(imgPadding, imgPadding, imgPadding, imgPadding);
            // Only the row whose mode equals the network page's current mode gets a check.
            // mutate keeps the accent color filter from reaching other users of the same drawable.
            if (mode == this.networkMode.getNetworkMode()) {
                Drawable drawable = UiUtils.getDrawable(this.getCasa(), R.drawable.icon_checked).mutate();
                drawable.setColorFilter(UiUtils.accentFilter);
                check.setImageDrawable(drawable);
            }

            checkContainer.addView(check);
            row.addView(checkContainer);
            // A separator 1 px high in dark gray follows each row, the last one included.
            View separator = new View(getCasa());
            separator.setBackgroundColor(UiUtils.getResources(this.getCasa()).getColor(android.R.color.darker_gray));
            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            separator.setMinimumHeight(1);
            container.addView(separator);
            ++counter;
        }

    }

    /**
     * Stores the network page, not a mode value. onSetup and the row listeners dereference it, so
     * it must be set first.
     */
    public void setNetworkMode(NetworkPage mode) {
        this.networkMode = mode;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        return inflater.inflate(R.layout.network_mode_page, container, false);
    }

    @Override
    public boolean updateNavigation(boolean navigatingTo) {
        if (super.updateNavigation(navigatingTo)) {
            PageActionBar actionBar = this.getActionBarHelper();
            if (actionBar != null) {
                actionBar.setBackgroundRes(R.string.network_mode);
                actionBar.clearAll(false);
                actionBar.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(this.getCasa(), R.drawable.icon_back), this, true);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled here, and it closes the page the same way a mode
        // selection does.
        if (view.getTag() == "back") {
            UiUtils.closePage(this.getCasa(), this.getParentPopup(), this);
        }

    }
}
