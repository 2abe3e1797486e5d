/*
 * Shows a popup list of actions applied to a whole network: clearing smart switches, setting unit
 * startup modes, storing each online unit's current state in its first mode, and pinging the
 * Bluetooth gateway. setNetwork must be called before onSetup, because onSetup reads the network's
 * gateway manager while wiring rows. onClick matches each row's view id against actionIds, the
 * row's position picks the case in runAction, and the page then navigates back.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene;
import veldenia.ambi.model.SmartSwitch;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitStartupMode;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

public class NetworkConfigurePage extends PopupFragment implements View.OnClickListener
{
	private Network2 network;

	/**
	 * Position in this array is the runAction index: 0 clears smart switches, 1 and 2 set the last
	 * or default startup mode, 3 saves states into first modes, and 4 pings Bluetooth.
	 */
	private final int[] actionIds = { // order is significant !
            R.id.action_disable_smart_switch,
            R.id.action_startup_in_last_mode,
            R.id.action_startup_in_default_mode,
            R.id.action_set_default_modes,
            R.id.action_reset_network,
    };

    @Override
    void onSetup()
    {
        View view = getView();
        // With no view yet there are no rows to wire.
        if (view == null)
            return;
        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        for (int id: actionIds)
        {
            LinearLayout actionLayout = (LinearLayout) view.findViewById(id);
            // Without a Bluetooth gateway the reset row gets no listener or tint and is passed to
            // MorePage.setRowVisibility with false.
            if (id == R.id.action_reset_network && network.getGatewayManager().getBluetoothGateway() == null)
            {
                MorePage.setRowVisibility(actionLayout, false, 0);
            }
            else
            {
                actionLayout.setOnClickListener(this);
                getCasa().getUi().tintView(actionLayout.getChildAt(0), true);
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CasaLog.info(this+"onCreateView");
        ScrollView scroll = new ScrollView(getCasa());
        scroll.addView(inflater.inflate(R.layout.network_configure_page, container, false));
        // Fill viewport stretches the content to the scroll view's height when the content is
        // shorter.
        scroll.setFillViewport(true);

        return scroll;
    }

    public void setNetwork(Network2 network)
    {
        this.network = network;
    }

    @Override
    public boolean updateNavigation(boolean pushed)
    {
        // The bar is changed only when the superclass reports the navigation as handled, and that
        // result is returned.
        if (super.updateNavigation(pushed))
        {
            PageActionBar pageActionBar = getActionBarHelper();
            if (pageActionBar != null)
            {
                pageActionBar.setBackgroundRes(R.string.network_configure_title);
                // The button text is the back label. "back" becomes the view tag and, through
                // setLeft, registers this page as the bar's back listener.
                pageActionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return  true;
        }
        return false;
    }

    private void runAction(int idx)
    {
        if (network == null)
            return;
        // Index 4 acts on the gateway, not on units.
        if (idx == 4)
        {
            network.getGatewayManager().pingBluetooth();
        }
        else
        {
            for (Unit unit: network.copyUnits())
            {
                switch (idx)
                {
                    case 0:
                    {
                        unit.setSmartSwitch(new SmartSwitch(unit, ControlActionType.ControlActionTypeNone));
                        break;
                    }
                    case 1:
                    {
                        unit.setStartupMode(UnitStartupMode.UnitStartupModeLast);
                        break;
                    }
                    case 2:
                    {
                        unit.setStartupMode(UnitStartupMode.UnitStartupModeDefault);
                        break;
                    }
                    case 3:
                    {
                        // Only online units with at least one mode are changed; a null or empty
                        // modes list leaves the unit as it is.
                        if (unit.isOnline())
                        {
                            List<Scene> modes = unit.getModes();
                            if (modes != null && modes.size() > 0)
                                unit.getModes().get(0).setState(unit.getState());
                        }
                        break;
                    }
                }
            }
        }
    }

    public void onClick(View source)
    {
            Object tag = source.getTag();
            // This is an identity comparison, so only the same String object as the "back" literal
            // matches.
            if (tag == "back")
            {
                UiUtils.navigateTo(getCasa(), getParentPopup(), this);
                return;
            }
            // Ids not in actionIds do nothing and leave the page open.
            for (int i = 0; i < actionIds.length; ++i)
            {
                if (actionIds[i] == source.getId())
                {
                    runAction(i);
                    UiUtils.navigateTo(getCasa(), getParentPopup(), this);
                    return;
                }
            }
    }

    @Override
    public String toString()
    {
        return "NetworkConfigurePage: ";
    }
}
