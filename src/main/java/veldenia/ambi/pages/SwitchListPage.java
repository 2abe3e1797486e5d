/*
 * Shows the selected network's switch units as a scrollable list of rows and keeps those rows in
 * step with network events. createChildView loads the sorted units and inflates either an
 * empty-state layout or the list layout; onSetup then fills the container with one Unit-tagged row
 * per unit, or wires the empty-state button and text. State changes rebind only the row found by
 * its Unit tag, while structural events such as units added or removed, network synced or changed,
 * and device found or lost call removeFromNavigation. The configMode flag, set by the search
 * action, makes removeFromNavigation return early.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.InputType;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.BatteryControl;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.FixtureType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

public class SwitchListPage extends SensorListPage implements Refreshable {

	/**
	 * Filled in createChildView and null until a network is selected; row building, the help items
	 * and every event filter test membership against it.
	 */
	private List<Unit> switchUnits;
	/**
	 * Set only by the search action and cleared at the start of every onClick; while true,
	 * removeFromNavigation returns without calling the superclass.
	 */
	boolean configMode;
	
	/**
	 * Does nothing without a Bluetooth gateway; otherwise installs an IdentifyCallback as the
	 * gateway listener, shows the identify message, and passes 10000 and a ResetFlagCallback to
	 * hideAfter.
	 */
	private void startIdentify() {
		if (network.getGatewayManager().getBluetoothGateway() != null) {
			CasaLog.info(this + " findInput");
			network.getGatewayManager().getBluetoothGateway().setListener(new IdentifyCallback(this));
			getCasa().getUi().getSyncFeedback().showMessage(UiUtils.getString(getCasa(), R.string.switches_identifyMessage));
			getCasa().getUi().getSyncFeedback().hideAfter(10000, new ResetFlagCallback(this));
		}
	}
	
	/**
	 * Starts a barcode scan whose result is delivered to a TextInputCallback bound to this page.
	 */
	final void bindDeviceList() {
		getCasa().getUi().startBarcodeScan(new TextInputCallback(this));
	}
	
	/**
	 * Units not in this page's list are ignored; listed ones open UnitPage in switch mode with the
	 * given input.
	 */
	void openUnitPage(InputType input, Unit u) {
		if (switchUnits.contains(u)) {
			UnitPage page = (UnitPage) getCasa().getUi().showPage("UnitPage", UnitPage.class, true, true, getParentPopup(), null, null);
			page.init(u, UnitPageMode.UnitPageModeSwitch, input);
		}
	}
	
	/**
	 * Reads the Unit from the view's tag. It runs again on an existing row from onUnitStateChanged.
	 */
	private void bindItemView(View view) {
		Unit unit = (Unit) view.getTag();
		RoundedImageView icon = view.findViewById(R.id.lamp_icon);
		// The icon is fully opaque when isOn reports the unit on and dimmed to a third otherwise.
		icon.setAlpha(isOn(unit) ? 1.0f : 0.33f);
		icon.setImageBitmap(unit.getBitmap());
		TextView label = view.findViewById(R.id.lamp_label);
		label.setText(unit.name());
		view.findViewById(R.id.lamp_version).setVisibility(View.GONE);
		view.findViewById(R.id.lamp_status).setVisibility(View.GONE);
		view.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
		TextView detail = view.findViewById(R.id.lamp_detail);
		ImageView batteryView = view.findViewById(R.id.switch_item_battery);
		ProgressBar signalView = view.findViewById(R.id.lamp_signal);
		BatteryControl batteryControl = unit.getFixture().getBatteryControl();
		// Exactly one indicator rule applies: profile fixtures show neither battery nor signal,
		// fixtures with battery control show only the battery, and the rest show signal only when
		// a device exists and is online.
		if (unit.getFixture().isProfileFixtureId()) {
			batteryView.setVisibility(View.GONE);
			signalView.setVisibility(View.GONE);
		} else if (batteryControl != null) {
			signalView.setVisibility(View.GONE);
			batteryView.setVisibility(View.VISIBLE);
			UnitPage.updateBatteryView(getCasa(), unit, batteryView, null);
		} else {
			batteryView.setVisibility(View.GONE);
			if (unit.getDevice() != null && unit.getDevice().isOnline()) {
				signalView.setVisibility(View.VISIBLE);
			} else {
				signalView.setVisibility(View.GONE);
			}
		}
		String detailText;
		// Battery switches show their level text, or an empty string when it is null; other
		// fixtures join, comma-separated, the descriptions of each assigned push button followed
		// by the rotary switch, skipping null actions and those of type None, so two assigned
		// buttons and an unassigned rotary give "A, B".
		if (unit.getFixture().getType() == FixtureType.FixtureTypeBatterySwitch) {
			detailText = unit.getLevelText() == null ? "" : unit.getLevelText().toString();
		} else {
			StringBuilder elements = new StringBuilder();
			if (unit.getFixture().hasPushButton()) {
				for (int i = 0; i < unit.getFixture().getPushButtonCount(); i++) {
					ControlAction action = unit.getPushButton(i);
					if (action != null && action.getType() != ControlActionType.ControlActionTypeNone) {
						if (elements.length() > 0) {
							elements.append(", ");
						}
						elements.append(action.getDescription());
					}
				}
			}
			if (unit.getFixture().hasRotarySwitch()) {
				ControlAction action = unit.getRotarySwitchOrCreate();
				if (action != null && action.getType() != ControlActionType.ControlActionTypeNone) {
					if (elements.length() > 0) {
						elements.append(", ");
					}
					elements.append(action.getDescription());
				}
			}
			detailText = elements.toString();
		}
		// An empty text hides the detail view and clears its text.
		if (detailText.length() > 0) {
			detail.setVisibility(View.VISIBLE);
			detail.setText(detailText);
		} else {
			detail.setText("");
			detail.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The outer layout carries the Unit as its tag. onClick and onUnitStateChanged's
	 * findViewWithTag rely on that tag.
	 */
	private View createSwitchRow(Unit unit) {
		LinearLayout layout = new LinearLayout(getCasa());
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
		ViewGroup view = (ViewGroup) getCasa().getLayoutInflater().inflate(R.layout.item, null);
		DeviceCell cell;
		// The cell is built from the device when one exists and is online, otherwise from the
		// fixture.
		if (unit.getDevice() != null && unit.getDevice().isOnline()) {
			cell = new DeviceCell(getCasa(), unit.getDevice(), view);
		} else {
			cell = new DeviceCell(getCasa(), unit.getFixture(), view);
		}
		// Each cell is collected in holders, which onSetup clears before rebuilding so cells from
		// earlier builds are not kept.
		holders.add(cell);
		layout.addView(view);
		layout.addView(UiUtils.createDivider(getCasa()));
		layout.setTag(unit);
		// Clicks and long clicks go to this page; onClick recognises a row by its Unit tag.
		layout.setOnClickListener(this);
		layout.setOnLongClickListener(this);
		// Binding must come after setTag because bindItemView reads the Unit back from the tag.
		bindItemView(layout);
		return layout;
	}
	
	private boolean isOn(Unit unit) {
		// Profile fixtures count as on when bit 0 of their first state byte is set, so 0x03 is on
		// and 0x02 is off; other units count as on when their device exists and is busy.
		if (unit.getFixture().isProfileFixtureId()) {
			return ((unit.getState().getByte(0)& 1) != 0);
		}
		return unit.getDevice() != null && unit.getDevice().isBusy();
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	void onSetup() {
		// Clears pendingRefresh before anything else, then stops if the view isn't created yet;
		// clearing holders and the container before adding one row per unit keeps repeated calls
		// from duplicating rows.
		pendingRefresh = false;
		View view = this.getView();
		if (view == null) {
			return;
		}
		holders.clear();
		if (network != null) {
			network.dispatchEvent(this);
		}
		if (switchUnits != null && switchUnits.size() > 0) {
			final LinearLayout container = view.findViewById(R.id.switch_container);
			container.removeAllViews();
			for (Unit unit : switchUnits) {
				container.addView(createSwitchRow(unit));
			}
			View dolphinButton = view.findViewById(R.id.add_dolphin);
			getCasa().getUi().tintView(dolphinButton, true);
			// The add button is hidden when there is no network, its capabilities aren't enabled,
			// or there is no UI; otherwise it is wired to onClick and its footer shown.
			if (network == null || !network.getCapabilities().isEnabled() || getCasa().getUi() == null) {
				MorePage.setRowVisibility(dolphinButton, false, 2);
			} else {
				dolphinButton.setOnClickListener(this);
				view.findViewById(R.id.dolphin_footer_android).setVisibility(View.VISIBLE);
			}
		} else {
			UiUtils.setupEmptyImage(getCasa(), (ImageView) view.findViewById(R.id.empty_wallswitch_image), false);
			if (network == null || !network.getCapabilities().isEnabled() || getCasa().getUi() == null) {
				view.findViewById(R.id.empty_wallswitch_button).setVisibility(View.GONE);
			} else {
				TextView button = view.findViewById(R.id.empty_wallswitch_button);
				button.setTextColor(UiUtils.getThemedResources(getCasa())
						.getColor(getCasa().getUi().isLegacyVendor() ? R.color.highlightColorDark
						: R.color.highlightColor));
				button.setOnClickListener(this);
				String footer = UiUtils.getString(getCasa(), R.string.dolphin_footer_android);
				String empty = footer;
				// On all platform variants but one, the empty-state text is the info string, three
				// line breaks and the footer; on that variant only the footer appears.
				if (getCasa().getPlatform() != DeviceVariants.Variant.Hafele) {
					empty = UiUtils.getString(getCasa(), R.string.switches_emptyInfo) + "\n\n\n" + footer;
				}
				((TextView) view.findViewById(R.id.empty_wallswitch_text)).setText(empty);
			}
		}
		updateWindowBackground();
	}
	
	@Override
	public void removeFromNavigation() {
		// While identification mode is on the call is ignored.
		if (configMode) {
			return;
		}
		super.removeFromNavigation();
	}
	
	@Override
	public void onDeviceLost(GatewayInfo card) {
		CasaLog.info(this + "deviceLost " + card);
		// Acts only when the page is attached, the list is loaded, and the card carries a network
		// contained in switchUnits.
		if (isAdded() && switchUnits != null && card != null && card.getNetwork() != null) {
			if (switchUnits.contains(card.getNetwork())) {
				removeFromNavigation();
			}
		}
	}
	
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
		CasaLog.info(this + " onCreateView");
		// The selected network and its units are read before inflating because the layout choice
		// depends on whether the list is empty; with no network, switchUnits keeps its previous
		// value (null on first creation).
		pendingRefresh = false;
		network = this.getCasa().getDomain().getSelectedNetwork();
		if (network != null) {
			switchUnits = network.getSortedUnits(true);
		}
		ScrollView scroller = new ScrollView(getCasa());
		scroller.setBackgroundColor(UiUtils.getThemedResources(getCasa())
				.getColor(R.color.lightbackground));
		scroller.addView(inflater.inflate((switchUnits == null || switchUnits.size() == 0) ? R.layout.empty_wallswitch : R.layout.switch_list_page, parent, false));
		// Fill viewport stretches the content to the scroll view's height when it is shorter, as
		// with the empty layout.
		scroller.setFillViewport(true);
		return scroller;
	}
	
	@Override
	public void onDeviceFound(GatewayInfo card) {
		CasaLog.info(this + "deviceFound " + card);
		// Same guard as onDeviceLost, leading to the same call.
		if (isAdded() && switchUnits != null && card != null && card.getNetwork() != null) {
			if (switchUnits.contains(card.getNetwork())) {
				removeFromNavigation();
			}
		}
	}
	
	@Override
	public void onUnitChanged(Unit u) {
		// A unit change is handled exactly like a state change, rebinding only that unit's row.
		onUnitStateChanged(u);
	}
	
	@Override
	public void onNetworkChanged(Network2 n) {
		// Reacts only to the currently selected network, compared by reference.
		if (isAdded() && switchUnits != null && n == getCasa().getDomain().getSelectedNetwork()) {
			removeFromNavigation();
		}
	}
	
	@Override
	public void onUnitStateChanged(Unit u) {
		// Rebinds in place rather than rebuilding: the row is found through its Unit tag, and a
		// listed unit with no row is skipped.
		if (isAdded() && switchUnits != null) {
			if (switchUnits.contains(u)) {
				View pageView = getView();
				if (pageView == null) {
					return;
				}
				LinearLayout switchContainer = pageView.findViewById(R.id.switch_container);
				View row = switchContainer.findViewWithTag(u);
				if (row != null) {
					bindItemView(row);
				}
			}
		}
	}
	
	@Override
	public void onUnitAdded(Unit u) {
		// Only a push switch not already listed triggers the call, since listed units already have
		// rows.
		if (isAdded() && switchUnits != null && u.isPushSwitch()) {
			if (!switchUnits.contains(u)) {
				removeFromNavigation();
			}
		}
	}
	
	@Override
	public void onUnitRemoved(Unit u) {
		// Only a listed unit's removal triggers the call.
		if (isAdded() && switchUnits != null && switchUnits.contains(u)) {
			removeFromNavigation();
		}
	}
	
	@Override
	public void onNetworkSynced(Network2 n) {
		// Same reference check on the selected network as onNetworkChanged.
		if (isAdded() && switchUnits != null && n == getCasa().getDomain().getSelectedNetwork()) {
			removeFromNavigation();
		}
	}
	
	@Override
	public boolean updateNavigation(boolean refresh) {
		// A pending refresh is passed to the superclass as a forced refresh; when it reports an
		// update, the bar is rebuilt with title and back button, plus the search button only when
		// a Bluetooth gateway exists, and the superclass result is returned.
		if (super.updateNavigation(refresh || pendingRefresh)) {
			PageActionBar bar = getActionBarHelper();
			if (bar != null) {
				bar.setTitle(UiUtils.getString(getCasa(), R.string.switches_title));
				bar.clearAll(false);
				bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getThemedDrawable(getCasa(), R.drawable.icon_back), this, true);
				if (network != null && network.getGatewayManager().getBluetoothGateway() != null) {
					bar.setRight("", "config", UiUtils.getThemedDrawable(getCasa(), R.drawable.icon_search), this, true);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onClick(View v) {
		CasaLog.info(this + "onClick " + v);
		// Buttons are told apart first by the action bar tags "back" and "config" compared by
		// reference with the literals, then by view id, then by a Unit tag on list rows; anything
		// else goes to the superclass.
		configMode = false;
		if (v.getTag() == "back") {
			UiUtils.navigateBack(getCasa(), getParentPopup(), this);
		} else if (v.getTag() == "config") {
			configMode = true;
			startIdentify();
		} else if (v.getId() == R.id.add_dolphin || v.getId() == R.id.empty_wallswitch_button) {
			ShowUnitCallback callback = new ShowUnitCallback(this);
			// Adding a switch needs the admin role, while opening a row below needs only the
			// manager role and is skipped without a network.
			network.requireRole(AccessRole.RoleAdmin, callback);
		} else if (v.getTag() instanceof Unit) {
			if (network != null) {
				network.requireRole(AccessRole.RoleManager, new UnitPageLauncher(this, v));
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void refresh() {
		// Help items depend on state: the two identify hints only with a Bluetooth gateway, the
		// battery hint always, and the delete hint only when switches exist.
		HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());
		if (network != null && network.getGatewayManager().getBluetoothGateway() != null) {
			help.addIconItem(R.drawable.icon_search, R.string.help_switches_identify, UiUtils.helpTint);
			help.addIconItem(R.drawable.icon_search, R.string.help_switches_identify2, UiUtils.helpTint);
		}
		help.addIconItem(R.drawable.icon_battery_full, R.string.help_switches_battery, UiUtils.helpTint);
		if (switchUnits != null && switchUnits.size() > 0) {
			help.addIconItem(R.drawable.icon_hold, R.string.help_switches_delete_android, UiUtils.helpTint);
		}
		help.show(getCasa().fragmentManager(), "SwitchListPage");
	}
	
	@Override
	public String toString() {
		// Serves as the prefix of every log line this page writes.
		return "SwitchListPage: ";
	}
}
