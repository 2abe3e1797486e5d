/*
 * Lists the sensor units of the selected network, either for browsing and management or, after
 * configure supplies a callback, as a picker that returns up to maxSelection units.
 * createChildView loads and filters the units and picks an empty or a list layout. onSetup then
 * builds one cell per unit, registers for network events and starts a one-second timer that
 * advances every cell's progress. Events for this network either rebind one cell or call
 * removeFromNavigation, which is deferred through pendingRefresh while the page is not on top.
 * onHide unregisters and stops the timer.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.ControlNode;
import veldenia.ambi.model.DaylightMode;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.PresenceStatus;
import veldenia.ambi.model.SubFixture;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorListPage extends PopupFragment implements Runnable, View.OnClickListener, View.OnLongClickListener
{
	Network2 network;
	private List<Unit> sensors;
	private View selectedView;

	/**
	 * Selected units in the order they were picked; the oldest is dropped first when the cap is
	 * exceeded.
	 */
	private final List<Unit> selected = new ArrayList<Unit>();
	private int maxSelection;
	private ItemListCallback selectionListener;

	BluetoothConnector connector;
	private DaylightMode daylightMode;

	/**
	 * One cell per listed sensor, rebuilt in onSetup and advanced on each timer tick.
	 */
	final List<DeviceCell> holders = new ArrayList<DeviceCell>();
	private Timer timer;
	TimerTask timerTask;
	boolean refreshing;
	/**
	 * Set when a rebuild is requested while another page is on top, so the next updateNavigation
	 * forces a refresh.
	 */
	boolean pendingRefresh;

	final void scheduleRefresh()
	{
		this.getCasa().runOnUiThread(new SensorRefreshRunnable(this));
	}

	// starts the periodic refresh of the sensor cells
	void updateWindowBackground()
	{
		// Only one timer runs at a time. cancelTimer clears it, so a later onSetup starts a new
		// one that fires at once and then every 1000 ms.
		if (this.timer != null)
		{
			return;
		}

		this.timer = new Timer();
		this.timerTask = new SensorRefreshTask(this);
		this.timer.schedule(this.timerTask, 0L, 1000L);
	}

	@Override
	@SuppressLint("SetTextI18n")
	void onSetup()
	{
		this.pendingRefresh = false;

		View contentView = this.getView();
		if (contentView == null)
		{
			return;
		}

		if (this.network != null)
		{
			// This registration is undone in onHide through cancelEvent.
			this.network.registerEventListener(this);
		}

		// Old cells are dropped before rebuilding; otherwise the timer would keep advancing cells
		// that are no longer shown.
		this.holders.clear();

		// sensor settings require an extended firmware grade and a gateway
		boolean canSetup = this.network != null && this.network.getMode().isEnabled();
		boolean isSensorSetup = canSetup && this.network.getGatewayManager().getBluetoothGateway() != null
				&& this.network.getGrade() == FirmwareGrade.FirmwareGradeExtended;

		// remove all old sensors
		if (this.sensors != null && this.sensors.size() > 0)
		{
			// sensor_container exists only in the list layout, which createChildView picks under
			// the same non-empty test.
			LinearLayout source = (LinearLayout) contentView.findViewById(R.id.sensor_container);
			source.removeAllViews();

			for (Unit unit : this.sensors)
			{
				View sensorItem = this.createSensorItem(unit);
				source.addView(sensorItem);
			}

			View button = contentView.findViewById(R.id.add_dolphin);

			this.getCasa().getUi().tintView(button, true);
			if (!isSensorSetup)
			{
				MorePage.setRowVisibility(button, false, 2);
			}
			else
			{
				button.setOnClickListener(this);
				contentView.findViewById(R.id.dolphin_footer_android).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// empty sensor list
			UiUtils.setupEmptyImage(this.getCasa(), (ImageView) contentView.findViewById(R.id.empty_sensor_image), true);

			if (!isSensorSetup)
			{
				// hide sensor setup button
				contentView.findViewById(R.id.empty_sensor_button).setVisibility(View.GONE);
			}
			else
			{
				TextView button = (TextView) contentView.findViewById(R.id.empty_sensor_button);
				button.setTextColor(UiUtils.getResources(this.getCasa()).getColor(this.getCasa().getUi().isLegacyVendor() ? R.color.highlightColorDark : R.color.highlightColor));

				button.setOnClickListener(this);

				String dolphin = UiUtils.getString(this.getCasa(), R.string.dolphin_sensor_footer_android);
				String info;

				// On this platform variant the empty text shows only the footer string.
				if (this.getCasa().getPlatform() == DeviceVariants.Variant.Hafele)
				{
					info = dolphin;
				}
				else
				{
					info = UiUtils.getString(this.getCasa(), R.string.sensors_emptyInfo) + "\n\n\n" + dolphin;
				}

				TextView tv = (TextView) contentView.findViewById(R.id.empty_sensor_text);
				tv.setText(info);
			}
		}

		// The timer starts for both the empty and the list layout.
		this.updateWindowBackground();
	}

	@Override
	public void removeFromNavigation()
	{
		// Off the top of the stack the rebuild is only recorded, and updateNavigation later forces
		// it.
		if (this.isTopOfStack())
		{
			super.removeFromNavigation();
		}
		else
		{
			this.pendingRefresh = true;
		}
	}

	@Override
	public boolean updateNavigation(boolean force)
	{
		if (super.updateNavigation(force || this.pendingRefresh))
		{
			PageActionBar title = this.getActionBarHelper();
			if (title != null)
			{
				title.setTitleText(UiUtils.getString(this.getCasa(), R.string.more_sensors));

				title.clearAll(false);

				// Picker mode gets cancel and done buttons; browsing mode gets a back button.
				if (this.selectionListener != null)
				{
					title.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_cancel), "cancel", null, this, true);
					title.setRight(UiUtils.getString(this.getCasa(), R.string.btn_done_android), "done", null, this, true);
				}
				else
				{
					title.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(this.getCasa(), R.drawable.icon_back), this, true);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public void onHide()
	{
		super.onHide();

		if (this.network != null)
		{
			this.network.cancelEvent(this);
		}

		this.cancelTimer();
	}

	private void cancelTimer()
	{
		// The task and the timer are both cancelled and nulled, which also stops run from updating
		// cells on a late tick.
		if (this.timerTask != null)
		{
			this.timerTask.cancel();
			this.timerTask = null;
		}

		if (this.timer != null)
		{
			this.timer.purge();
			this.timer.cancel();
			this.timer = null;
		}

		this.refreshing = false;
	}

	@Override
	public void onClick(View v)
	{
		CasaLog.info(this + "onClick " + v);

		// Tags are compared by reference, so only the same interned string literals match.
		if (v.getTag() == "back" || v.getTag() == "cancel")
		{
			UiUtils.closePage(this.getCasa(), this.getParentPopup(), this);
		}
		else if (v.getTag() == "done")
		{
			if (this.selectionListener != null)
			{
				// The live selected list is handed over, not a copy, before the page closes.
				this.selectionListener.onItemsLoaded(this.selected);
			}
			UiUtils.closePage(this.getCasa(), this.getParentPopup(), this);
		}
		else if (v.getId() == R.id.add_dolphin || v.getId() == R.id.empty_sensor_button)
		{
			// set up sensors
			ConnectCallback callback = new ConnectCallback(this);
			// Sensor setup runs through a ConnectCallback behind the admin role check.
			this.network.requireRole(AccessRole.RoleAdmin, callback);
		}
		else
		{
			if (v.getTag() instanceof Unit)
			{
				if (this.selectionListener != null)
				{
					Unit unit = (Unit) v.getTag();

					if (this.selected.contains(unit))
					{
						this.selected.remove(unit);
					}
					else
					{
						this.selected.add(unit);
						// Example: with maxSelection 2 and [A, B] selected, tapping C gives [A, B,
						// C]. A is then removed, and its sibling cell, found by tag, is rebound to
						// hide its check. With maxSelection 0, every added unit is dropped at
						// once.
						while (this.selected.size() > this.maxSelection)
						{
							Unit first = this.selected.remove(0);

							// clear first selected
							View other = ((View) v.getParent()).findViewWithTag(first);

							if (other != null)
							{
								this.bindSensorView(other, false);
							}
						}
					}

					this.bindSensorView(v, false);
				}
				else if (this.network != null)
				{
					// Outside picker mode, opening a sensor goes through the manager role check.
					this.network.requireRole(AccessRole.RoleManager, new SensorUnitOpener(this, v));
				}
			}

			// menu item was pressed
			if (this.selectedView != null && this.selectedView.getTag() instanceof Unit)
			{
				Unit unit = (Unit) this.selectedView.getTag();

				// Action menu clicks are told apart by comparing the view id with the string
				// resources given to addItem in onLongClick.
				int id = v.getId();

				if (id == R.string.btn_delete)
				{
					// Deleting acts directly on the owner, while unpairing goes through an admin
					// role check.
					unit.getOwner().removeUnit(unit);
				}
				else if (id == R.string.btn_unpair)
				{
					this.network.requireRole(AccessRole.RoleAdmin, new SensorSelectionCallback(this, unit));
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		CasaLog.info(this + "onLongClick " + v);

		if (v.getTag() instanceof Unit)
		{
            // Non-admins get no menu; returning false leaves the press unconsumed.
            if (!this.network.isAdmin())
            {
                return false;
            }

			Unit unit = (Unit) v.getTag();

			// keep view selected
			this.selectedView = v;
			this.selectedView.setSelected(true);

			ActionMenuFragment menu = ActionMenuFragment.newInstance(this.getCasa());
			// Unpair is offered while the unit's gateway info reports busy; delete is offered
			// otherwise.
			menu.addItem(this.hasConnectedDevice(unit) ? R.string.btn_unpair : R.string.btn_delete, this);
			menu.showMenu(this, "Sensor", v);
			return true;
		}

		return false;
	}

	boolean hasConnectedDevice(Unit unit)
	{
		GatewayInfo info = unit.getDevice();
		// False when the unit has no gateway info.
		return info != null && info.isBusy();
	}

	private View createSensorItem(Unit unit)
	{
		LinearLayout sensorContainer = new LinearLayout(this.getCasa());
		sensorContainer.setOrientation(LinearLayout.VERTICAL);
		sensorContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = this.getCasa().getLayoutInflater();
		// The row is inflated without a parent; the container below supplies its layout
		// parameters.
		ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.item, null);

		// A cell is built from the unit's device, which is its own node while no gateway info is
		// set.
		DeviceCell holder = new DeviceCell(this.getCasa(), unit.getDevice(), itemView);

		this.holders.add(holder);

		sensorContainer.addView(itemView);

		View footerView = UiUtils.createDivider(this.getCasa());
		sensorContainer.addView(footerView);

		// The unit tag ties the row to its unit for clicks and binding, and for findViewWithTag
		// lookups in onUnitStateChanged and the selection trim.
		sensorContainer.setTag(unit);

		sensorContainer.setOnClickListener(this);

		// Long-press menus exist only in browsing mode.
		if (this.selectionListener == null)
		{
			sensorContainer.setOnLongClickListener(this);
		}

		this.bindSensorView(sensorContainer, true);

		return sensorContainer;
	}

	private void bindSensorView(View view, boolean forceRefresh)
	{
		Unit unit = (Unit) view.getTag();

		// icon
		RoundedImageView icon = (RoundedImageView) view.findViewById(R.id.lamp_icon);
		// Sensors that are off are dimmed to a third of full opacity.
		icon.setAlpha(this.isSensorOn(unit) ? 1f : 0.33f);
		icon.setImageBitmap(unit.getBitmap());
		// main label
		((TextView) view.findViewById(R.id.lamp_label)).setText(unit.name());

		// sub-action
		TextView detail = (TextView) view.findViewById(R.id.lamp_detail);

		// prioritize presence
		ControlAction action = unit.getPresenceSensorOrCreate();
		// The presence action is searched in this order: the presence sensor, push buttons 0 to 3,
		// then the smart switch. The first presence type wins. If none matches, action ends as
		// null and the detail line is hidden.
		ControlActionType type = action != null ? action.getType() : ControlActionType.ControlActionTypeNone;
		if (!type.isPresenceType())
		{
			for (int i = 0; i < 4; ++i)
			{
				action = unit.getPushButton(i);
				type = action != null ? action.getType() : ControlActionType.ControlActionTypeNone;
				if (type.isPresenceType())
				{
					break;
				}
			}

			if (!type.isPresenceType())
			{
				action = unit.getSmartSwitch();
				type = action != null ? action.getType() : ControlActionType.ControlActionTypeNone;

				if (!type.isPresenceType())
				{
					action = null;
				}
			}
		}

		String upper = "";
		if (type.isPresenceType() && action != null)
		{
			String name = action.getDescription();
			if (UiUtils.hasText(name))
			{
				// The title variant depends on the action class: 2 for SubFixture, 1 for
				// ControlNode and 0 otherwise. The detail line reads as that title, a colon and
				// the description.
				String src = UiUtils.getString(this.getCasa(), type.getTitleRes(action instanceof SubFixture ? 2 : (action instanceof ControlNode ? 1 : 0)));

				upper = src + ": " + name;
			}
		}

		if (upper.length() > 0)
		{
			detail.setVisibility(View.VISIBLE);
			detail.setText(upper);
		}
		else
		{
			detail.setVisibility(View.GONE);
		}

		View version = view.findViewById(R.id.lamp_version);
		version.setVisibility(View.GONE);

		int level = unit.getOutputLevel();

		// console status
		TextView status = (TextView) view.findViewById(R.id.lamp_status);
		// The status line appears only for a positive output level.
		if (level > 0)
		{
			status.setVisibility(View.VISIBLE);
			status.setText(unit.getLevelText());
		}
		else
		{
			status.setVisibility(View.GONE);
		}
		// end status

		PresenceStatus presence = unit.getPresenceStatus();
		ImageView priority = (ImageView) view.findViewById(R.id.lamp_pri);
		switch (presence)
		{
		case PresenceStatusNone:
			priority.setVisibility(View.GONE);
			break;

		case PresenceStatusActivity:
			priority.setVisibility(View.VISIBLE);
			priority.setAlpha(1.0f);
			priority.bringToFront();
			break;

		case PresenceStatusLingering:
			priority.setVisibility(View.VISIBLE);
			priority.setAlpha(0.33f);
			priority.bringToFront();
			break;

		// Other presence statuses leave the icon as it was.
		default:
			break;
		}

		ImageView arrow = (ImageView) view.findViewById(R.id.item_arrow);
		arrow.setVisibility(View.VISIBLE);

		if (this.selectionListener != null)
		{
			// The checkmark drawable is set only on the first bind; mutate keeps its color filter
			// from reaching other users of the same drawable.
			if (forceRefresh)
			{
				Drawable checked = UiUtils.getDrawable(this.getCasa(), R.drawable.icon_checked).mutate();
				checked.setColorFilter(UiUtils.highlightFilter);
				arrow.setImageDrawable(checked);
			}

			// Unselected rows use INVISIBLE, so the arrow keeps its space.
			arrow.setVisibility(this.selected.contains(unit) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private boolean isSensorOn(Unit unit)
	{
		return unit.isOn();
	}

	// on timer
	@Override
	public void run()
	{
		try
		{
			// Cells are updated only while the timer exists. Any Throwable is logged, and
			// refreshing is cleared in every case.
			if (this.timer != null)
			{

				for (DeviceCell dc : this.holders)
				{
					dc.updateProgress();
				}
			}
			else
			{
				CasaLog.info(this + "timer thread still running");
			}
		}
		catch (Throwable t)
		{
			CasaLog.error(this + " run: " + t, t);
		}
		finally
		{
			this.refreshing = false;
		}
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle b)
	{
		CasaLog.info(this + " onCreateView");
		this.pendingRefresh = false;
		
		// The network and connector are read anew each time the view is created.
		this.network = this.getCasa().getDomain().getSelectedNetwork();
		this.connector = this.getCasa().getBluetoothConnector();
		if (this.network != null)
		{
			this.sensors = this.network.getSortedFixtures(true);

			// filter
			if (this.selectionListener != null)
			{
				List<Unit> others = new ArrayList<Unit>();
				for (Unit other : this.sensors)
				{
					// In picker mode, only units with a lux control are kept. In pass-through mode,
					// that control must also report a level (maximum 255) rather than lux.
					if (other.getFixture().getLuxControl() != null && !(this.daylightMode == DaylightMode.DaylightModePassThrough && !other.getFixture().isDefaultOwnerSlot()))
					{
						others.add(other);
					}
				}

				CasaLog.info("filttered sensors " + others.size() + " from " + this.sensors.size());
				this.sensors = others;
			}
		}
		View contentView;
		// A missing network or an empty filtered list selects the empty layout.
		if (this.sensors == null || this.sensors.size() == 0)
		{
			contentView = inflater.inflate(R.layout.empty_sensor, parent, false);
		}
		else
		{
			contentView = inflater.inflate(R.layout.sensor_list_page, parent, false);
		}

		ScrollView result = new ScrollView(this.getCasa());
		result.setBackgroundColor(UiUtils.getResources(this.getCasa()).getColor(R.color.lightbackground));

		result.addView(contentView);
		// Fill viewport lets short content stretch to the page height.
		result.setFillViewport(true);

		return result;
	}

	/**
	 * Must be called before the view is created, since createChildView filters by the callback and
	 * the daylight mode. A null list starts with nothing selected.
	 */
	public void configure(List<Unit> selectedFixtures, int maxSensors, ItemListCallback callback, DaylightMode mode)
	{
		this.selected.clear();
		if (selectedFixtures != null)
		{
			this.selected.addAll(selectedFixtures);
		}

		this.maxSelection = maxSensors;

		this.selectionListener = callback;

		this.daylightMode = mode;
	}

	@Override
	public void onUnitChanged(Unit unit)
	{
		this.onUnitStateChanged(unit);
	}

	@Override
	public void onNetworkChanged(Network2 network)
	{
		// Changes to the selected network, once sensors are loaded, rebuild the page.
		if (this.isAdded() && this.sensors != null && network == this.getCasa().getDomain().getSelectedNetwork())
		{
			this.removeFromNavigation();
		}
	}

	@Override
	public void onNetworkSynced(Network2 network)
	{
		if (this.isAdded() && this.sensors != null && network == this.getCasa().getDomain().getSelectedNetwork())
		{
			this.removeFromNavigation();
		}
	}

	@Override
	public void onUnitStateChanged(Unit unit)
	{
		if (this.isForeignSensor(unit))
		{
			return;
		}

		// A state change only rebinds the existing cell instead of rebuilding the page.
		if (this.sensors.contains(unit))
		{
			View parent = this.getView();
			if (parent == null)
			{
				return;
			}

			LinearLayout source = (LinearLayout) parent.findViewById(R.id.sensor_container);
			View sensorView = source.findViewWithTag(unit);
			if (sensorView != null)
			{
				this.bindSensorView(sensorView, false);
			}
		}
	}

	@Override
	public void onUnitRemoved(Unit unit)
	{
		if (this.isForeignSensor(unit))
		{
			return;
		}

		if (this.sensors.contains(unit))
		{
			this.removeFromNavigation();
		}
	}

	@Override
	public void clearSelection()
	{
		if (this.selectedView != null)
		{
			this.selectedView.setSelected(false);
			this.selectedView = null;
		}
	}

	@Override
	public void onUnitAdded(Unit sensor)
	{
		if (this.isForeignSensor(sensor))
		{
			return;
		}

		// A new unit with controls that is not yet listed triggers a rebuild.
		if (sensor.hasControls() && !this.sensors.contains(sensor))
		{
			this.removeFromNavigation();
		}
	}

	@Override
	public void onDeviceFound(GatewayInfo device)
	{
		CasaLog.info(this + "deviceFound " + device);
		if (device != null && !this.isForeignSensor(device.getNetwork()))
		{
			// The device's network unit is looked up among the listed sensors, and a match
			// triggers a rebuild.
			if (this.sensors.contains(device.getNetwork()))
			{
				this.removeFromNavigation();
			}
		}
	}

	@Override
	public void onDeviceLost(GatewayInfo device)
	{
		CasaLog.info(this + "deviceLost " + device);
		if (device != null && !this.isForeignSensor(device.getNetwork()))
		{
			if (this.sensors.contains(device.getNetwork()))
			{
				this.removeFromNavigation();
			}
		}
	}

	private boolean isForeignSensor(Unit device)
	{
		// True when the page is not added, sensors are not loaded, the unit is null, no network is
		// set, or the unit belongs to another network. A false result therefore means sensors is
		// non-null for the callers' contains checks.
		return !(this.isAdded() && this.sensors != null && device != null && this.network != null && this.network == device.getOwner());
	}

	@Override
	public String toString()
	{
		// Used as the prefix of this page's log messages.
		return "SensorListPage: ";
	}

}
