/*
 * Holds the icon, label and status views of one gateway row and fills them from a HueGateway. The
 * constructor finds the views, tags the root with the holder so that from() can recover it from
 * the view, and then binds. bind can be called again to show another gateway in the same row.
 */
package veldenia.ambi.pages;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class LampViewHolder {
    private final Casa activity;
    private HueGateway gateway;
    private final ViewGroup root;
    private final ImageView icon;
    private final TextView label;
    private final TextView status;

    /**
     * Returns null for a null view or a view whose tag is not a holder.
     */
    public static LampViewHolder from(View parent) {
        if (parent != null && parent.getTag() instanceof LampViewHolder) {
            return (LampViewHolder)parent.getTag();
        }
        return null;
    }

    public LampViewHolder(Casa activity, HueGateway hg, ViewGroup parent) {
        this.activity = activity;
        this.gateway = hg;
        root = parent;
        icon = (ImageView)root.findViewById(R.id.lamp_icon);
        label = (TextView)root.findViewById(R.id.lamp_label);
        status = (TextView)root.findViewById(R.id.lamp_status);
        // The tag is set before the first bind, so from() works for this row from then on.
        root.setTag(this);
        bind(gateway);
    }

    private Casa getActivity() {
        return activity;
    }

    public HueGateway getGateway() {
        return gateway;
    }

    /**
     * Needs a non-null gateway. The icon is the alert image when the gateway has failed and the
     * WLAN image otherwise, tinted after it is set. The label shows the MAC. The status shows the
     * paired type's enum name in black, or the unpaired string in light gray when there is no
     * paired type.
     */
    public void bind(HueGateway hg) {
        gateway = hg;

        if(gateway.hasFailed()) {
            icon.setImageBitmap(BitmapFactory.decodeResource(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity)getActivity()), R.drawable.icon_alert));
        }else{
            icon.setImageBitmap(BitmapFactory.decodeResource(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity)getActivity()), R.drawable.icon_wlan));
        }

        getActivity().getUi().tintView(icon, false);
        UiUtils.setText(getActivity(), label, -1, gateway.getMac());

        if (gateway.getPairedType() != null) {
            UiUtils.setText(getActivity(), status, -1, gateway.getPairedType().name());
            status.setTextColor(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity)getActivity()).getColor(R.color.black));
        } else {
            UiUtils.setText(getActivity(), status, R.string.devices_unpairedGateway, null);
            status.setTextColor(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity)getActivity()).getColor(R.color.lightgray));
        }

    }

    public ViewGroup getRoot() {
        return root;
    }

    public String toString() {
        return "Gateway: " + gateway;
    }

}
