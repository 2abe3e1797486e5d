/*
 * Shows the domain's networks as a list of tappable rows, optionally narrowed by a
 * NetworkPredicate, with add, login and demo entries above them. In setup and onStart the page
 * passes itself to domain.dispatchEvent, and in onStop to cancelEvent. Network callbacks either
 * post a full rebuild through scheduleUpdate or toggle one row's progress state. The refresh
 * button starts a chain through syncNext that handles one network per step, and the syncing flag
 * holds back rebuilds until the chain ends. Long press and the add entry open action menus whose
 * items come back to onClick by string-resource id and act on selectedView.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkGatewayState;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class NetworkListPage extends PopupFragment implements View.OnClickListener, View.OnLongClickListener, Refreshable
{
   /**
    * Filtered and sorted copy of the domain's networks. Rows are built from it, and removals edit
    * it directly.
    */
   private final ArrayList<Network2> networks = new ArrayList<Network2>();
   private Domain domain;
   private View.OnClickListener backListener;
   /**
    * Decides whether the demo entry is offered; onSetup recomputes it from the selected network.
    */
   private boolean showDemo;
   private String title;
   /**
    * True while a refresh chain runs. scheduleUpdate does nothing meanwhile, and the final
    * syncNext step clears it and schedules one rebuild.
    */
   private boolean syncing;
   /**
    * Row that an open action menu acts on. It is set by long press and by showFirmwareChoice and
    * is highlighted while set.
    */
   private View selectedView;
   private ActionMenuFragment firmwarePopup;
   /**
    * When set, only accepted networks are listed, long press is turned off, and the demo entry and
    * most help items are hidden.
    */
   private NetworkPredicate filter;

   public void updateWindowBackground()
   {
      showDemo = true;
   }

   @Override
   public void onNetworkAdded(Network2 network)
   {
      scheduleUpdate();
   }

   public void setFilter(NetworkPredicate targetFilter)
   {
      this.filter = targetFilter;
   }

   public void setup(String title, View.OnClickListener backListener)
   {
      this.title = title;
      this.backListener = backListener;
      this.showDemo = false;

      // domain is assigned only here, and onStart and onStop dereference it, so setup must come
      // first.
      domain = getCasa().getDomain();
      domain.dispatchEvent(this);
   }

   @Override
   public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      CasaLog.info(this + "onCreateView");
      View view = inflater.inflate(R.layout.network_list, container, false);
      return view;
   }

   @Override
   public void onNetworkWillUpdate(Network2 network)
   {
      // Unreachable networks lose their row at once. Reachable ones show a progress bar and a
      // disabled row while they update.
      if (network.isReachable() == false)
      {
         removeNetworkItem(network);
      }
      else
      {
         setNetworkSyncing(network, true);
      }
   }

   /**
    * Same split as onNetworkWillUpdate: unreachable networks are removed, reachable ones stop
    * showing progress.
    */
   @Override
   public void onNetworkSynced(Network2 network)
   {
      if (network.isReachable() == false)
      {
         removeNetworkItem(network);
      }
      else
      {
         setNetworkSyncing(network, false);
      }
   }

   @Override
   public void onNetworkChanged(Network2 network)
   {
      scheduleUpdate();
   }

   @Override
   public void onNetworkOnlineChanged(Network2 network)
   {
      scheduleUpdate();
   }

   @Override
   public void clearSelection()
   {
      selectedView.setSelected(false);
      selectedView = null;
   }

   @Override
   public void onNetworkRemoved(Network2 network)
   {
      scheduleUpdate();
   }

   @Override
   public boolean updateNavigation(boolean active)
   {
      // When the superclass declines, the bar is left alone and false is returned.
      if (!super.updateNavigation(active))
         return false;
      PageActionBar helper = getActionBarHelper();
      if (helper != null)
      {
         helper.setTitleText(title);
         helper.clearAll(false);
         // The back and refresh buttons carry the tags "back" and "refresh", which onClick
         // matches; the last argument true leaves refresh enabled.
         helper.setLeft(
               UiUtils.getString(getCasa(), R.string.btn_back),
               "back",
               UiUtils.getIcon(getCasa(), R.drawable.icon_back),
               NetworkListPage.this, Boolean.valueOf(true));
         helper.setRight(
               "",
               "refresh",
               UiUtils.getIcon(getCasa(), R.drawable.icon_sync),
               NetworkListPage.this, Boolean.valueOf(true));
      }
      return true;
   }

   @Override
   public void onStart()
   {
      super.onStart();
      domain.cancelEvent(this);
      domain.dispatchEvent(this);
   }

   @Override
   public void onStop()
   {
      super.onStop();
      domain.cancelEvent(this);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Reapplies the selected state to the row an action menu still refers to.
      if (selectedView != null)
         selectedView.setSelected(true);
   }

   /**
    * Rebuilds every row from the cached networks list. It does nothing before the view exists, so
    * a rebuild posted too early is dropped.
    */
   final void updateList()
   {
      View contentView = getView();
      if (contentView == null)
         return;

      ViewGroup list = (ViewGroup) getView().findViewById(R.id.network_list);
      CasaLog.info(this + "doUpdateList " + networks.size());

      list.removeAllViews();
      if (networks.size() > 0) {
         setEmptyState((ViewGroup)((ScrollView)contentView).getChildAt(0), true);
         // Loops over a copy of networks, so the loop is unaffected if the list changes meanwhile.
         for (Network2 network: new ArrayList<Network2>(networks)) {
            View child = createNetworkView(network);
            list.addView(child);
         }
      }
      else
      {
         setEmptyState((ViewGroup)((ScrollView)contentView).getChildAt(0), false);
      }
   }

   /**
    * One handler for the action bar buttons (by tag), the add, login and demo entries (by view
    * id), network rows (by Network2 tag) and action menu items (by string-resource id).
    */
   @Override
   @SuppressLint("ResourceType")
   public void onClick(View cell)
   {
      CasaLog.info(this + "onClick " + cell);
      if (cell.getTag() == "back")
      {
         UiUtils.closePage(getCasa(), getParentPopup(), NetworkListPage.this);
      }
      else if (cell.getTag() == "refresh")
      {
         refresh2();
      }
      else if (cell.getId() == R.id.networks_add)
      {
         showFirmwareChoice(cell);
      }
      else if (cell.getId() == R.id.networks_login)
      {
         login();
      }
      else if (cell.getId() == R.id.networks_demo)
      {
         // The demo network is created on the first tap only and kept as the tag, so later taps
         // reuse it.
         if (cell.getTag() == null)
         {
            cell.setTag(getCasa().getDomain().createDemoNetwork());
         }
         dispatchClick(cell);
      }
      else if (cell.getTag() instanceof Network2)
      {
         Network2 network = (Network2) cell.getTag();
         // Loaded networks go to backListener, and networks whose login failed prompt for login. A
         // tap on a network in any other state is ignored.
         if (network.getStatus2() == NetworkStatus.NetworkStatusLoaded)
         {
            dispatchClick(cell);
         }
         else if (network.getStatus2() == NetworkStatus.NetworkStatusLoginFailed)
         {
            tryLogin(network, cell);
         }
      }
      else
      {
         // Menu items use their string resource as view id, which is why ids are compared with
         // R.string values. They only act while a row is selected.
         if (selectedView != null)
         {
            if (cell.getId() == R.string.btn_delete)
            {
               showResetDialog(selectedView);
            }
            else if (cell.getId() == R.string.btn_forget)
            {
               confirmForget(selectedView);
            }
            else if (cell.getId() == R.string.btn_relogin)
            {
               Network2 network = (Network2) selectedView.getTag();
               if (network != null)
                  network.connect((ResultListener)null);
            }
            else if (cell.getId() == R.string.devices_firmwareRegular)
               openFirmwarePage(FirmwareGrade.FirmwareGradeRegular);
            else if (cell.getId() == R.string.devices_firmwareExtended)
               openFirmwarePage(FirmwareGrade.FirmwareGradeExtended);
         }
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      if (newConfig != null)
         super.onConfigurationChanged(newConfig);
   }

   @Override
   public boolean onLongClick(View view)
   {
      // Admins get Delete, and networks with an id get Forget and Relogin. A network with neither
      // gets no menu, but the press is still consumed by returning true.
      if (view.getTag() instanceof Network2)
      {
         Network2 network = (Network2) view.getTag();
         if (!network.isAdmin() && network.getId() == null) {
            return true;
         }
         ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
         if (network.isAdmin()) {
            menu.addItem(R.string.btn_delete, NetworkListPage.this);
         }
         if (network.getId() != null) {
            menu.addItem(R.string.btn_forget, NetworkListPage.this);
            menu.addItem(R.string.btn_relogin, NetworkListPage.this);
         }
         // Recorded so that the menu item clicks in onClick know which row to act on.
         selectedView = view;
         selectedView.setSelected(true);
         menu.showMenu(NetworkListPage.this, "Network", view);

         return true;
      }
      // Views that are not network rows leave the long press unhandled.
      return false;
   }

   /**
    * Rebuilds networks from the domain, keeping only accepted ones when a filter is set, then
    * sorts them by Network2's natural order.
    */
   final void loadNetworks()
   {
      networks.clear();
      List<Network2> result = getCasa().getDomain().getNetworks();
      if (filter != null)
      {
         for (Network2 network : result)
         {
            if (filter.accepts(network))
            {
               networks.add(network);
            }
         }
      }
      else
      {
         networks.addAll(result);
      }
      Collections.sort(networks);
   }

   @Override
   public void refresh()
   {
      // Shows a help sheet. The network item always appears; the sync, delete, create and login
      // items appear only when no filter is set.
      HelpFragment frag = HelpFragment.newInstance(getCasa(), getParentPopup());
      frag.addIconItem(
            R.drawable.icon_network,
            R.string.help_networks_list,
            UiUtils.iconFilter);
      if (filter == null)
      {
         frag.addIconItem(
               R.drawable.icon_sync,
               R.string.help_networks_sync,
               UiUtils.iconFilter);
         frag.addIconItem(
               android.R.drawable.ic_delete,
               R.string.help_networks_delete_android,
               (ColorFilter) null);
         frag.addIconItem(
               R.drawable.icon_add,
               R.string.help_networks_create,
               UiUtils.iconFilter);
         frag.addIconItem(
               R.drawable.icon_password,
               R.string.help_networks_login,
               UiUtils.iconFilter);
      }
      frag.show(getCasa().getSupportFragmentManager(), "NetworkListPageHelp");
   }

   private void login()
   {
      // Starts the domain's Bluetooth handling with no result listener.
      domain.handleBluetoothEvent((ResultListener) null);
   }

   /**
    * Handles the refresh button: marks syncing, requests discovery when it is enabled, shows
    * refresh disabled (last argument false), asks the domain to retry and refresh, then syncs each
    * network in turn.
    */
   private void refresh2()
   {
      syncing = true;
      if (getCasa().getHueConnector().isDiscoveryEnabled())
      {
         getCasa().getHueConnector().requestDiscovery(true);
      }
      PageActionBar helper = getActionBarHelper();
      if (helper != null)
      {
         helper.setRight(
               "",
               "refresh",
               UiUtils.getIcon(getCasa(), R.drawable.icon_sync),
               NetworkListPage.this, Boolean.valueOf(false));
      }
      domain.retryNotFoundFixtures();
      domain.refreshNetworkStates();
      // A copy is passed because syncNext removes items from the list it receives.
      syncNext(new ArrayList<Network2>(networks));
   }

   /**
    * A syncing row is disabled and shows a progress bar in place of its arrow. The detail text is
    * refreshed in both cases.
    */
   private void setItemSyncing(View cell, boolean syncing)
   {
      ProgressBar progress = (ProgressBar) cell
            .findViewById(R.id.network_item_activity);
      View image = cell.findViewById(R.id.network_item_arrow);
      if (syncing)
      {
         cell.setEnabled(false);
         progress.setVisibility(View.VISIBLE);
         image.setVisibility(View.GONE);
      }
      else
      {
         progress.setVisibility(View.GONE);
         image.setVisibility(View.VISIBLE);
         cell.setEnabled(true);
      }
      updateDetail(cell);
   }

   private void setEmptyState(ViewGroup parent, boolean full) {
      parent.getChildAt(0).setVisibility(full ? View.VISIBLE : View.GONE);
      parent.getChildAt(1).setVisibility(!full ? View.GONE : View.VISIBLE);
   }

   private void tryLogin(final Network2 network, final View cell)
   {
      network.requestLogin(new NetworkPickerCallback(NetworkListPage.this, cell));
   }

   /**
    * Does nothing when the network has no row on screen or the view does not exist yet.
    */
   private void setNetworkSyncing(final Network2 network, final boolean syncing)
   {
      View view = findNetworkView(network);
      if (view == null)
         return;
      CasaLog.info(this + " syncingNetwork " + network.name() + " "
            + syncing + " cell " + view);
      setItemSyncing(view, syncing);
   }

   private void openFirmwarePage(FirmwareGrade grade) {
      // Reached only through the firmware menu items in onClick, so firmwarePopup has already been
      // set by showFirmwareChoice.
      firmwarePopup.dismissMenu();
      NetworkPage page = (NetworkPage) getCasa().getUi().showPage("NetworkPage", NetworkPage.class, true, true, getParentPopup(), null, null);
      page.open(null, grade, NetworkPage.PageMode.NetworkPageModeAll, backListener);
   }

   /**
    * Syncs one network per call: it marks the network not found, fires networkWillUpdate for it
    * and connects it, handing the rest of the list to a SceneLoadCallback. An empty list ends the
    * refresh by clearing syncing, showing refresh enabled and scheduling a rebuild.
    */
   void syncNext(List<Network2> remaining)
   {
      if (remaining.size() > 0)
      {
         // remove(0) consumes the list it is given, which is why refresh2 passes a copy.
         final Network2 network = remaining.remove(0);
         network.markNotFound();
         network.fireEvent(EventType.networkWillUpdate, network);
         network.connect(new SceneLoadCallback(NetworkListPage.this, network,
               remaining));
      }
      else
      {
         syncing = false;
         PageActionBar helper = getActionBarHelper();
         if (helper != null)
         {
            helper.setRight("", "refresh",
                  UiUtils.getIcon(getCasa(), R.drawable.icon_sync), NetworkListPage.this, Boolean.valueOf(true));
         }
         scheduleUpdate();
      }
   }

   private void scheduleUpdate()
   {
      // While a refresh chain runs, rebuild requests are dropped. The rebuild itself is posted as
      // a RefreshRunnable2 to the UI thread.
      if (syncing == false)
      {
         getCasa().runOnUiThread(new RefreshRunnable2(NetworkListPage.this));
      }
   }

   private void showFirmwareChoice(View selection) {
      // Keeps the add entry as selectedView, because onClick handles the firmware menu items only
      // while a view is selected.
      selectedView = selection;
      selectedView.setSelected(true);
      firmwarePopup = ActionMenuFragment.newInstanceWithTitle(getCasa(), R.string.networks_selectFirmware);
      firmwarePopup.addItem(R.string.devices_firmwareRegular, NetworkListPage.this);
      firmwarePopup.addItem(R.string.devices_firmwareExtended, NetworkListPage.this);
      firmwarePopup.showMenu(NetworkListPage.this, "SelectNetworkType", selection);
   }

   void eraseNetwork(final View code)
   {
      Network2 network = (Network2) code.getTag();
      // The network is deleted through the cloud connector; CloudViewCallback gets the row to act
      // on the result.
      getCasa().getCloudConnector().deleteNetwork(network, new CloudViewCallback(NetworkListPage.this, code));
   }

   void removeNetwork(final View code)
   {
      Network2 network = (Network2) code.getTag();
      // Removes the network locally from the model, then from the cached list, then removes its
      // row.
      network.removeNetwork();
      networks.remove(network);
      removeNetworkView(code);
   }

   /**
    * Confirms deletion by making the user type a random code shown in the message.
    * PinCheckDialogListener gets the input field, the code, the network and the row.
    */
   void showResetDialog(final View code)
   {
      Network2 network = (Network2) code.getTag();
      LayoutInflater inflater = getCasa().getLayoutInflater();
      View dialogView = inflater.inflate(R.layout.dialog_reset_with_email, null);
      final EditText input = (EditText) dialogView.findViewById(R.id.resetemail);
      // Single-line numeric input, since the code is a number.
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      input.setSingleLine();
      UiUtils.prepareTextField(getCasa(), input);
      input.setText("");
      Random random = new Random(System.currentTimeMillis());
      // nextInt(1000) yields 0 to 999; for example, a code of 42 is shown to the user through
      // network_removeEnterCode.
      int pin = random.nextInt(1000);
      String info = UiUtils.getString(
            getCasa(),
            network.getId() != null ? R.string.network_removeWarningShared : R.string.network_removeWarningPrivate)
            + "\n\n"
            + UiUtils.formatString(getCasa(), R.string.network_removeEnterCode, new Object[] { Integer.valueOf(pin) });
      androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.createDialog(
            getCasa(),
            R.string.network_reallyRemove,
            null,
            -1,
            info,
            R.string.btn_yes,
            new PinCheckDialogListener(NetworkListPage.this, input, pin, network, code),
            R.string.btn_no,
            null);
      builder.setView(dialogView);
      UiUtils.showDialog(getCasa(), "deleteNetwork", builder, true);
   }

   @SuppressLint("SetTextI18n")
   private View createNetworkView(Network2 network)
   {
      View view = getCasa().getLayoutInflater().inflate(R.layout.network_item, null);
      // The Network2 tag is how clicks, findNetworkView and updateDetail get back to the network.
      view.setTag(network);
      view.setOnClickListener(this);
      // Long press menus are offered only in the unfiltered list.
      if (filter == null)
      {
         view.setLongClickable(true);
         view.setOnLongClickListener(this);
      }
      ImageView iconView = (ImageView) view.findViewById(R.id.network_item_icon);
      Resources res;
      int icon;
      // Icon choice: protected for a failed login, cloud when the gateway is enabled on another
      // device and not local, and otherwise the plain network icon.
      if (network.getStatus2() == NetworkStatus.NetworkStatusLoginFailed)
      {
         res = UiUtils.getResources(getCasa());
         icon = R.drawable.icon_protected;
      }
      else if (network.getGatewayState() == NetworkGatewayState.NetworkGatewayEnabledOnOtherDevice &&
            network.isGatewayLocal() == false)
      {
         res = UiUtils.getResources(getCasa());
         icon = R.drawable.icon_cloud;
      }
      else
      {
         res = UiUtils.getResources(getCasa());
         icon = R.drawable.icon_network;
      }
      iconView.setImageBitmap(BitmapFactory.decodeResource(res, icon));
      // Networks without a local gateway are drawn at half opacity.
      iconView.setAlpha(network.isGatewayLocal() ? 1f : 0.5f);
      getCasa().getUi().tintView(iconView, false);
      TextView labelView = (TextView) view.findViewById(R.id.network_item_label);
      // In offline mode, a star marks networks whose gateway manager has a Bluetooth gateway.
      labelView.setText(network.name() + (getCasa().getDomain().isOffline() && network.getGatewayManager().getBluetoothGateway() != null ? " ★" : ""));
      // Sets the first progress state, which also fills the detail text.
      setItemSyncing(view, network.isSyncRunning());
      return view;
   }

   private void removeNetworkView(View cell)
   {
      View contentView = getView();
      // Does nothing before the view exists.
      if (contentView == null)
         return;
      ViewGroup list = (ViewGroup) contentView.findViewById(R.id.network_list);
      list.removeView(cell);
   }

   private View findNetworkView(Network2 network)
   {
      View contentView = getView();
      if (contentView == null)
         return null;
      if (network == null)
         return null;
      ViewGroup list = (ViewGroup) contentView.findViewById(R.id.network_list);
      // findViewWithTag matches with equals on the tag, so it finds the row built for this
      // network. It returns null when there is no such row.
      View view = list.findViewWithTag(network);
      return view;
   }

   private void confirmForget(final View code)
   {
      // Yes hands the row to ForgetNetworkListener; No has no listener.
      UiUtils.showConfirmDialog(
            getCasa(),
            "deleteNetwork",
            UiUtils.getString(getCasa(), R.string.network_reallyForget),
            UiUtils.getString(getCasa(), R.string.network_forgetMessage),
            R.string.btn_yes,
            new ForgetNetworkListener(NetworkListPage.this, code),
            R.string.btn_no,
            null);
   }

   void dispatchClick(View view)
   {
      // Passes a chosen network row or the demo entry to the listener given in setup. Nothing
      // happens if none was given.
      if (backListener != null)
      {
         backListener.onClick(view);
      }
   }

   private void removeNetworkItem(Network2 network)
   {
      // The row is looked up before the list is edited, then detached from its actual parent. The
      // list entry is dropped even when there is no row.
      View view = findNetworkView(network);
      networks.remove(network);
      if (view != null)
      {
         ViewGroup parent = (ViewGroup) view.getParent();
         if (parent != null)
            parent.removeView(view);
      }
   }

   private void updateDetail(View cell) {
      Network2 network = (Network2) cell.getTag();
      TextView detail = (TextView)cell.findViewById(R.id.network_item_detail);
      // The detail shows the grade label and the unit count on two lines, formatted with
      // Locale.US.
      int count = network.getUnitList().size();
      detail.setText(String.format(Locale.US, "%s\n%s", network.getGrade().getLabel(getCasa()), UiUtils.formatUnitCount(getCasa(), count)));
      // A changed network that is not private shows the pending-sync text in place of the detail.
      if (network.isChanged() && network.getType() != NetworkType.NetworkTypePrivate)
      {
         detail.setText(R.string.networks_pendingSync);
      }
   }

   @Override
   void onSetup() {
      Network2 network = getCasa().getDomain().getSelectedNetwork();
      // The demo entry shows only when no network is selected or the selected one is not a demo,
      // and only when no filter is set.
      showDemo = ((network == null) || (network.isDemo() == false));
      // Expects the root view to be a ScrollView whose first child holds the entries and the list.
      View contentView = ((ScrollView) getView()).getChildAt(0);
      if (contentView != null) {
         final LinearLayout add = (LinearLayout) contentView.findViewById(R.id.networks_add);
         final LinearLayout login = (LinearLayout) contentView.findViewById(R.id.networks_login);
         final LinearLayout demo = (LinearLayout) contentView.findViewById(R.id.networks_demo);
         add.setOnClickListener(this);
         login.setOnClickListener(this);
         if (showDemo && filter == null)
         {
            demo.setOnClickListener(this);
            demo.setVisibility(View.VISIBLE);
         }
         else
         {
            demo.setVisibility(View.GONE);
         }

         // Tints the icons, which are the first children of the three entries; the demo icon sits
         // one layout deeper.
         getCasa().getUi().tintViews(new View[] { add.getChildAt(0),
                                                      login.getChildAt(0),
                                                      ((LinearLayout)demo.getChildAt(0)).getChildAt(0) }, true);

         // Networks are loaded first because updateList builds the rows from them.
         loadNetworks();
         updateList();
      }
      getCasa().getUi().setCurrentPage(this);
   };

   @Override
   public String toString()
   {
      // Prefix used at the start of this class's log lines.
      return "NetworkListPage: ";
   }
}
