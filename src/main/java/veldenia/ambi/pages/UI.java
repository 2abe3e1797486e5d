/*
 * Drives the app's page flow and status display: it opens, stacks and closes full-frame fragment
 * pages, keeps the floating help buttons attached to their containers, and updates the cloud and
 * gateway indicators. A Timer started in onStart calls run, and so tick, about once a second; tick
 * refreshes the indicators and, while nothing else holds the screen, tries one automatic action
 * per call: remote notices, a firmware reminder, a found device, an unpaired gateway, then opening
 * or listing the reachable networks. Flags such as m_pageOpening, m_allowAutoOpen, m_networksShown
 * and m_tickCount carry state between ticks, and returnToSplashScreen and resetAfterNavigation set
 * them back. The Lifecycle observer methods run in the activity's order: onCreate builds the
 * scanner page, onStart adds it and starts the timer, onStop stops the timer and closes dialogs,
 * and onDestroy drops the page and help state.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.barcodereader.barcode.BarcodeCaptureActivity;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.bluetooth.UpdateProcess;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.GatewayStatus;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.ColorSupport;
import veldenia.ambi.model.DeviceVariants.Variant;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.ambi.util.VersionParser;
import veldenia.regent.R;

import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A class managing showing/closing pages and general UI updates. Pages are
 * fragments being opened as "full frame". The page manager maintains the state
 * which pages are shown and which is focused.
 */
public class UI implements Runnable, LifecycleObserver {

	/**
	 * At most one callback is held at a time: startBarcodeScan stores it and handleActivityResult
	 * hands it the scanned value and then clears it.
	 */
	interface BarcodeCallback {
		/**
		 * Callback interface when a barcode is received
		 * 
		 * @param barcode the received bare code string or null if no value
		 *            was read
		 */
		void onBarcode(String barcode);
	}

	/**
	 * Static, so the uuid survives new UI instances; the constructor reloads it from the
	 * preferences and openNetwork writes it back to both places.
	 */
	public static String previousNetwork;

	public Drawable getBackground() {
		return m_Background;
	}

	/**
	 * Before copying, it lets the Bluetooth connector add reconnecting devices to the pending
	 * list, but only while the connector is in the foreground.
	 */
	public List<GatewayInfo> getNotifiedDevices() {
		if (m_bluetoothConnector != null && !m_bluetoothConnector.isInBackground()) {
			m_bluetoothConnector.collectReconnect(m_pendingNotifications, m_notifiedDevices);
		}
		// The copy is taken under the same lock that clearNotifications uses, so a caller can
		// iterate the result while the live list is cleared.
		synchronized (m_pendingNotifications) {
			return new ArrayList<GatewayInfo>(m_pendingNotifications);
		}
	}

	/**
	 * runOnUiThread lets a caller on any thread, such as a worker thread, have RefreshRunnable run
	 * on the main thread.
	 */
	public void refreshOnUiThread() {
		m_activity.runOnUiThread( new RefreshRunnable(this) );
	}

	private final SharedPreferences m_preferences;
	private WebView m_WebView;
	private final com.google.android.gms.analytics.Tracker m_Analytics;
	final CloudConnector m_CloudConnector;
	private final HueConnector m_HueConnector;
	private final BluetoothConnector m_bluetoothConnector;

	final Domain m_domain;
	MainPage m_mainPage;

	/**
	 * The active color dimmer bottom sheet, if active
	 */
	private DimmerView activeSheet;

	/**
	 * The color dimmer bottom sheet, if any. If this is not null it does not mean that it is the active one.
	 */
	private DimmerView m_ColorDimmer;
	Timer m_timer;
	private Drawable m_Background;

	final Casa m_activity;
	final androidx.fragment.app.FragmentManager m_fm;

	private int m_deviceCount;
	/**
	 * Devices waiting to be announced; the list object is also the lock shared by
	 * getNotifiedDevices and clearNotifications.
	 */
	private final ArrayList<GatewayInfo> m_pendingNotifications=new ArrayList<>();
	private final ArrayList<GatewayInfo> m_notifiedDevices=new ArrayList<>();

	private PageActionBar m_menuPanel;
	private DolphinNfcPage m_nfcPage;

	private UiUtils.DialogHandle m_dialog;

	private final Gcm m_Gcm;
	private boolean m_networksShown;
	private int m_networkCount;
	private Network2 m_latest_opened_network;
    private boolean m_allowAutoOpen;
    private boolean m_scanHelp_shown;
	private int m_hueGatewayCount;
	ScannerFragment m_scannerPage;
	private DeviceFoundPage m_deviceFoundPage;
	/**
	 * True while an automatic page is on its way; showDeviceFound and showHueGateway hold back
	 * while it is set, and onStart, returnToSplashScreen and resetAfterNavigation clear it.
	 */
	boolean m_pageOpening;
	boolean m_timer_running;
	TimerTask m_timerTask;
	/**
	 * Counts ticks in which the UI was idle; most automatic actions wait until it is above 3 so
	 * the screen can settle first, and returnToSplashScreen sets it back to 0.
	 */
	private int m_tickCount=0;
	private BarcodeCallback m_barcodeCallback;
	HelpFragment m_helpOverlay;
	/**
	 * Every help button the UI has created; each one's tag is the ViewGroup it belongs to, and
	 * findHelpView matches on that tag.
	 */
	final List<View> m_helpViews=new ArrayList<>();
	private boolean m_loginRetryAllowed;
	private ControlsView m_controlsPage;
	PopupFragment m_currentPage;

	/**
	 * The scanner is only added when nothing occupies the content frame, so a restart with a page
	 * already shown leaves that page in place; m_scannerPage is created in onCreate, which runs
	 * before onStart calls this.
	 */
	private void addScanner() {
		if( m_scannerPage!=null ) {
			androidx.fragment.app.Fragment cur =m_fm.findFragmentById(android.R.id.content);
			CasaLog.info(this + "addScanner cur " + cur + " scanner " + m_scannerPage);

			if (cur == null) {
				androidx.fragment.app.FragmentTransaction fragmentTransaction = UiUtils.beginTransaction(m_fm);
				fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
				fragmentTransaction.add(android.R.id.content,m_scannerPage,"scanner");
				fragmentTransaction.commit();
			}
			CasaLog.info(this + "addScanner done");
		}
	}

	/**
	 * Returns true while a device-found page exists, which makes tick skip the later automatic
	 * actions for that call.
	 */
	private boolean showDeviceFound() {
		if( m_bluetoothConnector!=null && !m_bluetoothConnector.isInBackground() && m_scannerPage!=null) {
			List<BluetoothGatewayDevice> devices = m_bluetoothConnector.getDevices();
			// The device count feeds the scanner's counter through updateScanner even when
			// notifications are disabled below.
			m_deviceCount = devices.size();
			updateScanner();

			// Do not show anything if device notifications are disabled
			if(m_domain.isDeviceNotificationDisabled()) {
				return false;
			}

			// With auto-assign on, the vendor can be taken from a nearby device before any page is
			// shown.
			if( m_activity.getClientInfo().isAutoAssign() ) {
				autoAssignNetwork(devices, m_bluetoothConnector);
			}

			// While a page is opening or the scanner is in background, only go on for a hidden device found page
			if(m_pageOpening || !m_scannerPage.isVisible()) {
				// While a page is opening, or when m_scannerPage.isVisible() is false, go on only if a
				// device found page exists and both its isVisible() and updateWindowBackground() are
				// false.
				if(m_deviceFoundPage == null || m_deviceFoundPage.isVisible() || m_deviceFoundPage.updateWindowBackground()) {
					return false;
				}
			}

			// Pending devices are collected again here, outside the lock held by
			// getNotifiedDevices and clearNotifications.
			m_bluetoothConnector.collectReconnect(m_pendingNotifications, m_notifiedDevices);
			// Needs a pending device and more than three idle ticks; markPending must then confirm
			// before any open dialog is closed.
			if(m_pendingNotifications.size()>0 && m_tickCount>3) {
				if(m_bluetoothConnector.markPending(m_pendingNotifications, m_notifiedDevices)) {
					dismissDialog();
					if (m_deviceFoundPage == null) {
						m_pageOpening = true;
						m_allowAutoOpen=false;
						// The page is only created while none exists; m_pageOpening and
						// m_allowAutoOpen stop later ticks from opening a second page or a network
						// on top of it.
						m_deviceFoundPage = (DeviceFoundPage) showPage("DeviceFoundPage", DeviceFoundPage.class, true, true, m_scannerPage, m_scannerPage.updateWindowBackground(), PopupFragment.createRect(400, 600));
					}
				}
			}
			// An existing page still returns true even when nothing new was pending, so tick stays
			// on it until resetAfterNavigation clears the reference.
			if( m_deviceFoundPage!=null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs only while the domain has no vendor yet (id below 0) and stops at the first device that
	 * qualifies, so the later ones in the list are not checked.
	 */
	private void autoAssignNetwork(List<? extends GatewayInfo> devices, BluetoothConnector connector) {
		if( m_domain.getVendorId()<0 ) {
			// Take the vendor of the first device whose network is loaded
			for( GatewayInfo info : devices ) {
				// The value connector.getRssi returns for the device is what is taken as the
				// vendor id here; only values above 0 for an enabled vendor on a loaded network
				// are used.
				int vendorId = connector.getRssi(info);
				if( vendorId>0 && info.getNetworkInfo()!=null && info.getNetworkInfo().isLoaded() && m_domain.isVendorEnabled(vendorId) ) {
					m_domain.setVendorId(vendorId);
					applyTheme(vendorId, true);
					return;
				}
			}
		}
	}

	/**
	 * Only for a visible main page whose selected network is a manager with its gateway visible
	 * over Bluetooth, and at most once per interval.
	 */
	private boolean showFirmwareUpdate() {
		if( m_mainPage!=null && m_mainPage.isVisible() ) {
			Network2 n = m_domain.getSelectedNetwork();
			if( n!=null && n.isManager() ) {
				long t= System.currentTimeMillis();
				if( n.getGatewayManager().isBluetoothVisible() ) {
					// 96 * 3600 * 1000 = 345,600,000 ms, which is four days; the time is saved
					// before the dialog opens, so "remind later" also waits four days.
					if((t-n.getLastUpdateNotify())>96*3600*1000L) {
						n.setLastUpdateNotify(t);
						UiUtils.showDialog(m_activity, "updateNotify", R.string.update_title, R.string.update_autoMessage, R.string.btn_updateFirmware, new ConfirmClickListener5(this), R.string.btn_remindLater, new NoOpClickListener(this));
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counts every discovered gateway for the scanner and offers the first unpaired one that has
	 * no reset pending.
	 */
	private boolean showHueGateway() {
		HueGateway result=null;
		if( m_pageOpening ) {
			return false;
		}
		if( m_bluetoothConnector!=null && !m_bluetoothConnector.isInBackground() && m_scannerPage!=null) {
			int gatewayCount = 0;

			if( m_HueConnector.isDiscoveryEnabled() ) {
				for (HueGateway hg : m_HueConnector.getGateways() ) {
					++gatewayCount;
					// The result==null test keeps the first match while the loop still counts all
					// gateways.
					if( hg.getStatus()== GatewayStatus.GatewayUnpaired && !hg.isResetPending() && result==null ) {
						result=hg;
					}
				}
			}
			m_hueGatewayCount=gatewayCount;
			updateScanner();

			// Do not show anything if device notifications are disabled
			if(m_domain.isDeviceNotificationDisabled()) {
				return false;
			}
			// setResetPending(true) marks the gateway so later ticks pass over it and the page is
			// not opened twice for it.
			if( m_tickCount>3 && result!=null ) {
				result.setResetPending(true);
				dismissDialog();
				m_allowAutoOpen=false;
				m_pageOpening = true;
				HueGatewayPage page = (HueGatewayPage) showPage("HueGatewayPage", HueGatewayPage.class, true, true, m_scannerPage,
						m_scannerPage.updateWindowBackground(), PopupFragment.createRect(400, 480));
				page.setup(result,null);
				return true;
			}
		}
		return false;
	}

	private void closeMainPage() {
		if( m_mainPage!=null ) {
			m_mainPage.updateWindowBackground();
			m_mainPage=null;
		}
	}

	/**
	 * The connector disconnects the pending devices before both lists are cleared, all under the
	 * list lock.
	 */
	private void clearNotifications() {
		synchronized (m_pendingNotifications) {
			if( m_bluetoothConnector!=null ) {
				m_bluetoothConnector.disconnectAll(m_pendingNotifications);
			}
			m_pendingNotifications.clear();
			m_notifiedDevices.clear();
			CasaLog.info(this + "usernotified cleared");
		}
	}
	/**
	 * Finds the controls fragment by tag and either reuses it while it is visible, re-attaches a
	 * detached one, or creates one the first time, then returns it.
	 */
	private ControlsView showControls() {
		final String TAG = "CasaControls";
		final androidx.fragment.app.Fragment hidden=m_fm.findFragmentByTag(TAG);
		final boolean isc=hidden instanceof ControlsView;

		// A visible instance is kept as it is, with no transaction and no change to the help
		// buttons.
		if( isc && hidden.isVisible() ) {
			m_controlsPage=(ControlsView)hidden;
		} else {
			final androidx.fragment.app.FragmentTransaction transaction = UiUtils.beginTransaction(m_fm);
			// A fragment found under the tag but not visible was detached by hideControls, so
			// attaching it brings back its existing state.
			if(isc) {
				transaction.attach(hidden);
				m_controlsPage =(ControlsView)hidden;
			} else {
				// Without a tagged fragment it attaches the last known instance, or creates and
				// adds one on the first call.
				if (m_controlsPage==null) {
					m_controlsPage = (ControlsView) PopupFragment.create(m_activity, ControlsView.class.getName(), null, null, null);
					transaction.add(0, m_controlsPage, TAG);
				} else {
					transaction.attach(m_controlsPage);
				}
			}
			transaction.commit();
			// The help buttons are taken off the screen while the controls are shown; hideControls
			// puts them back.
			removeHelpViews();
		}
		return m_controlsPage;
	}

	private boolean isControlsShowing() {
		return m_controlsPage!=null && !m_controlsPage.isViewHidden() && !m_controlsPage.isRemoving();
	}

	/**
	 * Dismiss errors, for example from a dialog whose window is gone, are swallowed, and the
	 * handle is always cleared.
	 */
	private void dismissDialog() {
		if( m_dialog!=null ) {
			try {
				m_dialog.dismiss();
			} catch(Exception e) {
			}
			m_dialog=null;
		}
	}

	/**
	 * One timer step; the indicators are updated on every call, and the automatic actions only run
	 * while the UI is idle.
	 */
	private void tick() {
		// The timer stops itself once the activity is ending or there is no Bluetooth connector,
		// so no step runs after teardown.
		if( m_timer==null || m_activity.isDestroyedOrFinishing() || m_bluetoothConnector==null ) {
			CasaLog.info("Thread still running");
			stopTimer();
			return;
		}
		m_Gcm.syncGcm();
		updateCloudIndicator();
		updateGatewayIndicator();
		// A sheet, help overlay, action menu, busy state, web view or the controls page pauses all
		// automatic actions, and the tick count does not grow meanwhile.
		if (!isBusy() && !isControlsShowing()) {
			++m_tickCount;

			// The checks run in priority order and the first that shows something ends the tick,
			// so at most one new dialog or page per tick.
			if( showRemoteNotices(m_bluetoothConnector.getInitData()) ) {
				return;
			}
			if( showFirmwareUpdate() ) {
				return;
			}
			if( showDeviceFound() ) {
				return;
			}
			if( showHueGateway() ) {
				return;
			}

			// Network auto-open is passed openEnabled=true only while the scanner is visible;
			// otherwise it only refreshes the network count.
			if( m_scannerPage!=null && m_scannerPage.isVisible() ) {
				m_scannerPage.registerFragment();
				autoOpenNetwork( true );
				if( m_tickCount>10 ) {
					showScanHelp();
				}
				updateScanner();
			} else {
				autoOpenNetwork( false );
			}
		}
	}

	/**
	 * Every throwable is logged instead of reaching the timer thread, and m_timer_running is
	 * cleared in finally whether tick succeeds or fails.
	 */
	@Override
	public void run() {
		try {
			tick();
		} catch (Throwable e) {
			CasaLog.error(this + " run: " + e, e);
		} finally {
			m_timer_running = false;
		}
	}

	/**
	 * Moves the resources to a vendor and language and re-reads the shared colors and the window
	 * background from them.
	 */
	public void changeTheme(int vendorId) {
		UiUtils.log("changeTheme "+vendorId);
		// A vendor that is not enabled falls back to the platform's code.
		if( !m_domain.isVendorEnabled(vendorId) ) {
			CasaLog.info("illegal vendor, force default theme");
			vendorId = m_activity.getPlatform().getCode();
		}
		final Resources res=m_activity.getResources();
		Configuration conf=res.getConfiguration();
		CasaLog.info( this+" configuration0 "+conf );
		// Storing vendorId + 800 in mcc selects resources through the configuration's mcc
		// qualifier, and lets applyTheme see a change by comparing mcc; for example vendor 3 gives
		// 803.
		conf.mcc=vendorId+800;
		final Locale loc=conf.locale;
		final String language=loc!=null ? loc.getLanguage() : null;
		final String ui_language=m_domain.getUiLanguage();
		// The locale is replaced only when the configured language differs from the one stored in
		// the domain; with no stored language, the default locale is used.
		if( !UiUtils.equalValues(language,ui_language) ) {
			conf.locale=ui_language!=null ? new Locale( ui_language) : Locale.getDefault();
		}
		CasaLog.info( this+" configuration1 "+conf );
		// The configuration must be updated before the color lookups below, which read the newly
		// selected resources.
		res.updateConfiguration(conf, null);

		// These static colors are shared through UiUtils, so each one is re-read after every theme
		// change and refreshColors is called when all are set.
		UiUtils.highlightColor=m_activity.getResources().getColor(R.color.highlightColor);
		UiUtils.highlightColorDark=m_activity.getResources().getColor(R.color.highlightColorDark);
		UiUtils.highlightColorTab=m_activity.getResources().getColor(R.color.highlightColorTab);
		UiUtils.tabGray=m_activity.getResources().getColor(R.color.tabgray);
		UiUtils.lightGray=m_activity.getResources().getColor(R.color.lightgray);
		UiUtils.red=m_activity.getResources().getColor(R.color.red);
		UiUtils.refreshColors();
		// The background is loaded last, from the resources of the new configuration.
		changeBackground(vendorId);
	}

	/**
	 * Captures mcc before changeTheme, so a real vendor change can be told apart from one that
	 * re-applies the same theme.
	 */
	public void applyTheme(int vendorId, boolean updateNetwork) {
		final Resources res=m_activity.getResources();
		final Configuration conf=res.getConfiguration();
		// Resources hands back its Configuration, which changeTheme edits in place, so only the
		// int copied here keeps the earlier mcc.
		final int old=conf.mcc;

		changeTheme(vendorId);
		recreateMenu();
		removeHelpViews();
		m_helpViews.clear();
		// Only a changed theme sends the user back to the splash screen, and only when
		// updateNetwork is set and the scanner exists.
		if( old!=conf.mcc ) {
			CasaLog.info(this+" changing theme");
			if( updateNetwork ) {
				if (m_scannerPage != null) {
					Network2 n = m_domain.getSelectedNetwork();
					// A demo network is swapped for a fresh one from createDemoNetwork; any other
					// selected network, including null, is passed on as it is.
					returnToSplashScreen((n != null && n.isDemo()) ? m_domain.createDemoNetwork() : n);
				}
			}
		}
	}

	/**
	 * Get the sheet to be shown. The active one is reused while it is showing.
	 * 
	 * @return the bottom sheet
	 */
	public DimmerView obtainSheet() {
		// When no sheet is showing, the single m_ColorDimmer is created once, wired to the
		// activity and reused for every later request.
		DimmerView activ=null;
		if( DimmerView.isShowing() ) {
			activ = activeSheet;
			if (activ != null) {
				return activ;
			}
		}
		if( m_ColorDimmer==null ) {
			m_ColorDimmer=new DimmerView();
			m_ColorDimmer.setCasa(m_activity);
		}
		// Help buttons are removed while the sheet is up; closeSheet re-attaches them.
		removeHelpViews();
		
		activeSheet=m_ColorDimmer;
		return activeSheet;
	}

	public DimmerView getActiveSheet() {
		return activeSheet;
	}

	public boolean isSpecialVendor() {
		return m_domain.isVendorIn(Variant.Easilite, Variant.Osram,Variant.RIDI);
	}

	boolean isLegacyVendor() {
		return m_domain.isVendorIn(Variant.Occhio,Variant.Reggiani,Variant.Hafele,Variant.Ligman,Variant.Sylvania);
	}
	boolean isSelectedHidden() {
		return true;
	}

	/**
	 * Does nothing while a timer exists, so repeated onStart calls never run two timers.
	 */
	private void startTimer() {
		if( m_timer!=null ) {
			return;
		}
		m_timer = new Timer();
		m_timerTask=new UiRefreshTask(this);
		// First run after 500 ms, then every 1000 ms.
		m_timer.schedule(m_timerTask, 500, 1000);
	}

	/**
	 * Cancels the task and the timer and sets both to null so a later startTimer can build new
	 * ones.
	 */
	private void stopTimer() {
		if (m_timerTask != null) {
			m_timerTask.cancel();
			m_timerTask = null;
		}
		if ( m_timer!=null ) {
			m_timer.purge();
			m_timer.cancel();
			m_timer = null;
		}
		m_timer_running=false;
		CasaLog.info( this+"stopTimer");
	}

	/**
	 * Maps the selected network's gateway state to the Bluetooth indicator; with no selected
	 * network the state counts as inactive.
	 */
	private void updateGatewayIndicator() {
		ConnectionIndicators statusbar = this.getStatusBar();

		int status_ids=-1;
		boolean isActive=false;
		// getSelectedNetwork is called twice, once for the null test and again for the state.
		GatewayState state=m_domain.getSelectedNetwork()!=null ? m_domain.getSelectedNetwork().getGatewayManager().getGatewayState() : GatewayState.GatewayStateInactive;
		switch(state) {
		case GatewayStateIdle:
		case GatewayStateAuthenticated:
		case GatewayStateInactive:
			break;
		case GatewayStateConnected:
			break;
		case GatewayStateSynchronizing:
			status_ids=R.string.indicator_synchronizing;
			isActive=true;
			break;
		case GatewayStateConnecting:
			status_ids=R.string.indicator_connecting;
			isActive=true;
			break;
		case GatewayStateAccessDenied:
			status_ids= R.string.indicator_accessDenied;
			break;
		case GatewayStateConflict:
			status_ids=R.string.indicator_networkOutOfDate;
			break;
		case GatewayStateDisconnected:
			status_ids=R.string.indicator_networkLost;
			break;
		// A state not listed returns early and leaves the indicator unchanged.
		default:
			return;
		}
		// Idle, authenticated, inactive and connected keep status_ids at -1 and hide the
		// indicator; only synchronizing and connecting show it as active.
		if( status_ids>0 ) {
			statusbar.showBluetooth(true, status_ids, isActive);
		} else {
			statusbar.showBluetooth(false, -1, isActive);
		}
	}

	/**
	 * Shows the cloud indicator while uploads are pending; the label is "communicating" only when
	 * not flushing and the network is available, otherwise "offline".
	 */
	private void updateCloudIndicator() {
		int pending=m_CloudConnector.countPending();
		int status_ids=R.string.indicator_offline;
		boolean flushing = m_CloudConnector.isFlushing();
		if( !flushing && m_CloudConnector.isNetworkAvailable() ) {
			status_ids=R.string.indicator_communicating;
		}
		boolean busy=(status_ids==R.string.indicator_communicating);
		ConnectionIndicators statusbar = getStatusBar();
		if( pending>0 ) {
			statusbar.showCloud(true, status_ids, busy);
		} else if( flushing ){
			m_CloudConnector.setFlushing(false);
			statusbar.showCloud(true, status_ids, false);
			statusbar.showIndicator(false,-1, false,7000);
		} else {
			statusbar.showCloud(false, -1, false);
		}
	}

	private synchronized ConnectionIndicators getStatusBar() {
		return ConnectionIndicators.getInstance(m_activity);
	}

	public synchronized SyncFeedback getSyncFeedback() {
		return SyncFeedback.getInstance(m_activity);
	}

	/**
	 * Opens the app's store page with ACTION_VIEW; if no activity can handle it, a toast is shown
	 * and the error printed.
	 */
	final void openPlayStore() {
		try {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=veldenia.ambi"));
			m_activity.startActivity(goToMarket);
		} catch (Exception e) {
			Toast.makeText(m_activity.getApplicationContext(),"Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Inflates a help button with no parent; the caller sets its container through attachHelpView.
	 */
	@SuppressLint("InflateParams") private View createHelpView() {
		final View help_v=m_activity.getLayoutInflater().inflate(R.layout.help, null);
		ImageView help=help_v.findViewById(R.id.help);
		UiUtils.setIcon(m_activity, help, R.drawable.icon_help, R.color.helpicon);
		final View container=help_v.findViewById(R.id.help_container);
		container.setOnClickListener(new HelpClickListener(this,help_v,container));
		return help_v;
	}

	/**
	 * The scanner counters are left alone during the first two idle ticks; devices and unpaired
	 * gateways are summed into one count.
	 */
	private void updateScanner() {
		if( m_tickCount>=2 ) {
			m_scannerPage.updateCounts(m_networkCount, m_deviceCount+m_hueGatewayCount);
		}
	}

	/**
	 * Sets the window background and keeps it in m_Background for getBackground.
	 */
	private void changeBackground(int vendorId) {
		UiUtils.log("changeBackground");
		Drawable d=UiUtils.loadDrawable((androidx.appcompat.app.AppCompatActivity) m_activity,R.drawable.background);
		UiUtils.log("changeBackground, background loaded");

		// When the plain background is a bitmap, background_image is loaded in its place.
		if( d instanceof BitmapDrawable ) {
			d = UiUtils.loadDrawable((androidx.appcompat.app.AppCompatActivity) m_activity, R.drawable.background_image);
			UiUtils.log("changeBackground, background image loaded");
		}
		// Only vendor 3 gets the crop, and only for a bitmap background.
		if( vendorId==3 ) {
	        if( d instanceof BitmapDrawable ) {
	        	CasaLog.info("bg "+d);
	    		Bitmap bm = (((BitmapDrawable)d).getBitmap());
	    		int width = bm.getWidth();
	    		int height = bm.getHeight();

	    		int W = m_activity.getResources().getDisplayMetrics().widthPixels;
	    		int H = m_activity.getResources().getDisplayMetrics().heightPixels;

	    		CasaLog.info("w="+width+" h="+height+" W="+W+" H="+H);
	    		// Crop the centre of the image to the screen size
	    		if(width>W || height>H) {
		    		// For a 1200×2000 bitmap on a 1080×1920 screen this copies from x=60, y=40 a
		    		// 1080×1920 area; for an 800×2000 bitmap it starts at x=0 and keeps the full
		    		// width of 800.
		    		Bitmap resizedbitmap1=Bitmap.createBitmap(bm, width>W ? (width-W)/2: 0, height>H ? (height-H)/2 : 0, width>W ? W: width, height>H ? H : height);
		    		d=new BitmapDrawable(m_activity.getResources(), resizedbitmap1);
	    		}
				UiUtils.log("changeBackground, background cropped");
	        }
        }
		// The same drawable goes to the window and to m_Background, so getBackground matches what
		// is on screen.
		m_activity.getWindow().setBackgroundDrawable(d);
		m_Background = d;
		UiUtils.log("changeBacground, done");
	}

	/**
	 * Keeps one help view per container: an older one registered for the same tag is dropped from
	 * the list first.
	 */
	private void registerHelpView(View help) {
		if(help !=null ) {
			final View old=findHelpView((ViewGroup)help.getTag());
			if (old!=null && old!=help) {
				m_helpViews.remove(old);
			}
			m_helpViews.add(help);
		}

	}
    /**
     * Unlike removeHelpViews, this also clears the tag and drops the view from m_helpViews, so it
     * will not be re-attached.
     */
    public void removeHelpView(ViewGroup v) {
    	if( v==null ) {
    		return;
    	}
        final View help_v=findHelpView(v);
        if( help_v!=null ) {
            v.removeView(help_v);
            help_v.setTag(null);
            m_helpViews.remove(help_v);
        }
	}
	/**
	 * Takes the buttons off screen but keeps them listed with their tags, so reattachHelpViews can
	 * put them back.
	 */
	public void removeHelpViews() {
		for( View v : m_helpViews ) {
			final ViewGroup container=(ViewGroup)v.getTag();
        	if(container!=null && container.indexOfChild(v)!=-1) {
        		container.removeView(v);
        	}
        }
	}
	/**
	 * Moves an existing help button to the front of its container, or creates one if the container
	 * has none.
	 */
	private void attachHelpToGroup(ViewGroup v) {
		if(v==null) {
			return;
		}
		// The right split pane takes the help button over from the main content view.
		if(v.getId()==R.id.split_right ) {
			removeHelpView(findContentView(android.R.id.content));
		}
		// An existing button is removed and attached again, which registers new listeners and tag
		// for it.
		final View help_v=findHelpView(v);
		if(help_v!=null) {
			removeHelpView(v);
			attachHelpView(v,help_v);
		} else {
			addHelpView(v);
		}
	}

	/**
	 * Does nothing when the container already has a button or when help is disabled in the domain.
	 */
	public void addHelpView(ViewGroup v) {
		if( v==null ) {
			return;
		}
		final View help_v=findHelpView(v);
		if(help_v!=null) {
			return;
		}
		if (m_domain!=null && !m_domain.isHelpDisabled()) {
			final View help_v1=createHelpView();
			attachHelpView(v,help_v1);
		}
	}
	/**
	 * Matches by identity on the tag, so a container that equals another but is not the same
	 * object is not found.
	 */
	private View findHelpView(ViewGroup v) {
		for(View help : m_helpViews) {
			final Object tag=help.getTag();
			if( tag==v ) {
				return help;
			}
		}
		return null;
	}
	/**
	 * Registers a layout listener and an attach runnable, then tags and records the view.
	 */
	private void attachHelpView(ViewGroup v,final View help_v) {
		v.addOnLayoutChangeListener(new HelpLayoutListener(this,help_v));
		UiUtils.attachListener( m_activity, help_v, new AddViewRunnable(this,v,help_v));
		// The tag must be set before registerHelpView, which reads it to find an older view for
		// the same container.
		help_v.setTag(v);
		registerHelpView(help_v);
	}

	/**
	 * Show or hide the help button depending on whether the page offers help.
	 * @param help_v the help view
	 * @param page the page the help view belongs to
	 */
	final void updateHelpButton(View help_v, PopupFragment page) {
		// A help view without a container part is left alone.
		final View container=help_v.findViewById(R.id.help_container);
		if( container==null ) {
			return;
		}
		// The container's tag remembers the page last applied, so a repeat call for the same page
		// returns at once.
		if( page==container.getTag() ) {
			return;
		}
		// Help counts as enabled when there is no domain at all.
		final boolean helpEnabled=!(m_domain!=null && m_domain.isHelpDisabled());
		if( page instanceof Refreshable ) {
			container.setTag(page);
			if( helpEnabled ) {
				help_v.setVisibility(View.VISIBLE);
				ImageView help=help_v.findViewById(R.id.help);
				UiUtils.setIcon(m_activity, help, R.drawable.icon_help, page instanceof ScannerFragment ? R.color.scannerhelpicon : R.color.helpicon);
				help.setVisibility(View.VISIBLE);
				help_v.bringToFront();
			}
		} else {
			container.setTag(null);
			if( helpEnabled ) {
				help_v.setVisibility(View.GONE);
			}
		}
	}

	// Reported by the keyboard watch of UiUtils.setupEditors: the help views make way for the
	// keyboard and come back once it is gone.
	public void onKeyboardShown() {
		removeHelpViews();
	}

	public void onKeyboardHidden() {
		reattachHelpViews();
	}

	/**
	 * Re-inserts each listed button at index 0 of its tagged parent if it is not there, with a
	 * listener that watches the next layout.
	 */
	public void reattachHelpViews() {
		for( View help_v : m_helpViews ) {
			final ViewGroup parent=(ViewGroup)help_v.getTag();
			if( parent!=null && parent.indexOfChild(help_v)==-1 ) {
				parent.addOnLayoutChangeListener(new HelpReattachListener(this,help_v));
				// A view still attached to another parent is not added, since a view can only have
				// one parent.
				if( help_v.getParent()==null ) {
					parent.addView(help_v, 0);
				}
			}
		}
	}

	/**
	 * Removing first makes the re-attach run for every listed button, not only those already off
	 * screen.
	 */
	public void refreshHelpViews() {
		removeHelpViews();
		reattachHelpViews();
	}

	/**
	 * Only hides when a sheet is active; activeSheet is cleared first so isBusy stops reporting a
	 * sheet right away.
	 */
	public void closeSheet() {
		if( m_ColorDimmer != null  && activeSheet!=null ) {
			activeSheet=null;
			m_ColorDimmer.hide();
			reattachHelpViews();
		}
	}

	/**
	 * Tries the network upgrade page for the current firmware protocol first; if that does not
	 * apply, it opens the update page for the first Bluetooth unit, and with no units it does
	 * nothing.
	 */
	void showNetworkUpdate(Network2 n) {
		View anchor=new View(m_activity);
		if( !showNetworkUpgrade(n, m_scannerPage, anchor,FirmwareProtocol.getCurrentValue()) ) {
			List<GatewayInfo> l = n.getGatewayManager().getBluetoothUnits();
			if (l.size() > 0) {
				GatewayInfo info = l.get(0);
				UpdateProcess process = new UpdateProcess(info, null, info.getCompatibility(), false, false);
				Rect rect = PopupFragment.createRect(320, 440);
				UpdatePage uf = (UpdatePage) showPage("UpdatePage", UpdatePage.class, true, true, m_scannerPage, new View(m_activity), rect);
				uf.setGateway(process);
			}
		}
	}

	/**
	 * Shown at most once per visit to the splash screen, and only when no networks, devices or
	 * gateways are found; returnToSplashScreen resets the flag.
	 */
	private void showScanHelp() {
        if( m_networkCount<=0 && m_deviceCount<=0 && m_hueGatewayCount<=0 && !m_scanHelp_shown ) {
        	m_scanHelp_shown=true;
			m_dialog=UiUtils.showDialog(m_activity, "scanHelp", R.string.scan_helpNoneFound, R.string.btn_ok, new NoOpClickListener2(this), R.string.btn_showDevices, new DevicesLabelClickListener(this));
	    }
	}

	/**
	 * Counts reachable local networks for the scanner and, when allowed, opens one of them, lists
	 * them, or retries a failed login.
	 */
	private void autoOpenNetwork(boolean openEnabled) {

		if( m_domain!=null && m_scannerPage!=null) {
			Network2 gateway_network=null;
			Network2 password_network=null;
			int count2=0;
			int count4=0;


			for (Network2 n : m_domain.getNetworksSnapshot()) {
				// Count the networks that are currently reachable
				if (n.isReachable() && n.isGatewayLocal()) {
					if (n.isLoaded()) {
						gateway_network = n;
						count2++;
					} else if (n.getStatus2() == NetworkStatus.NetworkStatusLoginFailed) {
						password_network = n;
						count4++;
					}
				}
			}
			// Loaded networks and networks with a failed login both count; for example two loaded
			// and one failed give 3 on the scanner.
			m_networkCount = count2+count4;
			updateScanner();
			Network2 toOpen = null;
			// Needs openEnabled, more than three idle ticks, auto-open allowed and the list not
			// shown yet; any opened page clears m_allowAutoOpen.
			if( openEnabled && m_tickCount>3 && m_allowAutoOpen && !m_networksShown ) {
	           CasaLog.info("preferlatest="+m_domain.isPreferPreviousNetwork()+" m_latestOpenedNetwork="+m_latest_opened_network+" m_previousNetwork="+ previousNetwork);
	           // When preferring the previous network, the stored uuid is looked up once and kept
	           // only if it is loaded and local; otherwise the latest network is forgotten.
	           if( m_domain.isPreferPreviousNetwork() ) {
	        	   // Check if the previos network is valid.
	        	   if( previousNetwork!=null ) {
	        		   if( m_latest_opened_network==null ) {
	        			   m_latest_opened_network = m_domain.findOrCreateNetwork(previousNetwork,false);
		        		   if( m_latest_opened_network != null && ( !m_latest_opened_network.isLoaded() || ! m_latest_opened_network.isGatewayLocal()) ) {
		        			   m_latest_opened_network=null;
		        		   }
	    	           }
	        	   }
	        	} else {
	        		m_latest_opened_network = null;
	        	}
	           CasaLog.info(" m_latest="+m_latest_opened_network+" fn="+gateway_network+" fpn="+password_network+" count="+m_networkCount);

	        	// More than one candidate and no preferred network opens the network list; the
	        	// anchor is null when the scanner has no view yet.
	        	if( m_networkCount>1 && m_latest_opened_network==null ) {
	        		dismissDialog();
	        		View contentView = m_scannerPage.getView();
	        		View anchor = contentView != null ? contentView.findViewById(R.id.networks_label) : null;
    				showNetworks( anchor, m_scannerPage );
	    		} else if( gateway_network!=null || m_latest_opened_network!=null ) {
					m_pageOpening=true;
					dismissDialog();
					// The preferred network wins over the last loaded one found: with found
					// network A and latest L, L is opened; with only A, A is opened.
					if( gateway_network==null ) {
						gateway_network=m_latest_opened_network;
					} else if( m_latest_opened_network!=null ) {
						gateway_network=m_latest_opened_network;
					}
		            openNetwork(gateway_network, false);
	        	} else if( password_network!=null && m_loginRetryAllowed) {
					// Retry the login once on a network whose login failed.
					m_loginRetryAllowed=false;
					m_pageOpening=true;
					dismissDialog();
					// m_loginRetryAllowed was cleared just above, so this path runs once per
					// onStart; the callback receives the network it checks.
					toOpen = password_network;
					if( toOpen!=null ) {
						toOpen.checkLogin(new NetworkConnectCallback(this, toOpen));
					}
	        	}
			}
		}
	}

	void setHelpOverlay(HelpFragment ho) {
		m_helpOverlay=ho;
	}

	HelpFragment getHelpOverlay() {
		return m_helpOverlay;
	}

	public PopupFragment getCurrentPage() {
		return m_currentPage;
	}

	/**
	 * Storing null removes all help buttons; a page whose container has no height yet is retried
	 * later by PageRefresher instead of attaching now.
	 */
	public void setCurrentPage(PopupFragment pf) {
		m_currentPage=pf;
		if (pf==null) {
			removeHelpViews();
		} else {
			Runnable task=new PageRefresher(this);
			// A container at height 0 has not been laid out, so the help button would have no size
			// to align to.
			if( pf.getContainer().getHeight()<=0 ) {
                UiUtils.postDelayed(m_activity, task,10);
            } else {
            	ViewGroup container = m_currentPage.getContainer();
                attachHelpToGroup(container);
                View help_v=findHelpView(container);
                if( help_v==null ){
                    return;
                }
                // The retry runnable is run once right away with the page and its help button.
                task=new RetryAttachRunnable(this,container,help_v,pf);
                task.run();
            }
		}
	}

	/**
	 * Returns true only when a dialog was shown; the update check comes first and the message of
	 * the day is only tried when no update dialog opened.
	 */
	private boolean showRemoteNotices(JSONObject json) {
		boolean res=false;
		if( json!=null && json.length()!=0 ){
			JSONObject update=json.optJSONObject("update");
			JSONObject motd=json.optJSONObject("motd");
			res = showUpdateDialog(update) || showMotd(motd);
		}
		return res;
	}
	/**
	 * Returns null when the activity has no window, so callers such as attachHelpToGroup get a
	 * null they already ignore.
	 */
	public ViewGroup findContentView(int mainContent) {
		Window w=m_activity.getWindow();
		if( w==null ){
			CasaLog.info("findContentView: window null");
			return null;
		}
		return (ViewGroup)w.findViewById(mainContent);
	}

	/**
	 * A message stays due until the domain's shown time equals its published time; the OK listener
	 * is given that time.
	 */
	private boolean showMotd(JSONObject motd) {
		if( motd!=null && motd.length()!=0 ) {
			final String subject=  motd.optString("subject",null);
			final String message=  motd.optString("message",null);
			final long time=motd.optLong("published");
			// optLong gives 0 when "published" is missing, so that value is compared like any
			// other.
			if( time!=m_domain.getShownMotd()) {
				UiUtils.showDialog(m_activity, "MOTD", subject, message, R.string.btn_ok, new ItemDeleteClickListener(this, time), -1, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the upgrade page for a manager network that supports the given protocol and returns
	 * true; otherwise it shows nothing.
	 */
	boolean showNetworkUpgrade(Network2 network, PopupFragment frag, View anchorView, int forProtocol) {
		if( network!=null && network.isManager() && network.supports(forProtocol) ) {
			Rect rect = PopupFragment.createRect(400, 600);
			NetworkUpgradePage uf = (NetworkUpgradePage) showPage("NetworkUpgradePage", NetworkUpgradePage.class, true, true, frag, anchorView, rect);
			uf.setNetwork(network);
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the update dialog when the app is older than the announced version or no version is
	 * given.
	 */
	public boolean showUpdateDialog(JSONObject update) {
		if( update!=null && update.length()!=0 ) {
			final String ver=  update.optString("version",null);
	
			// VersionParser.parse turns both strings into numbers; a newer app version or an equal
			// one shows nothing.
			if( ver==null || VersionParser.parse(m_activity.getAppVersion())<VersionParser.parse(ver)) {
				final boolean forced=  update.optBoolean("forced");
				// A forced update shows on every call; an optional one shows once per version,
				// since the version is stored before the dialog opens.
				if( forced || !UiUtils.equalValues(ver, m_domain.getShownUpgrade())) {
					if( ver!=null ) {
						m_domain.setShownUpgrade( ver);
					}
					final int title=forced ? R.string.app_update_forced_title : R.string.app_update_title;
					final int message= forced ? R.string.app_update_forced_message_android : R.string.app_update_message_android;
					// A forced update passes -1 in place of a cancel label.
					final int cancel=forced ? -1 : R.string.btn_cancel;
					androidx.appcompat.app.AlertDialog.Builder builder= UiUtils.buildAlert(m_activity, title, null, message, null, R.string.btn_goto_play_store, new DismissDialogClickListener(this), cancel, null);
					builder.setNeutralButton(R.string.btn_more_info, new JsonDialogClickListener(this, update) );
					UiUtils.showAlert(m_activity, "Update", builder, false);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds the page to its own fragment manager and container and returns it, so the caller can
	 * configure it after the commit.
	 */
	public androidx.fragment.app.Fragment showFragment(PopupFragment page, String tag, boolean addToBackStack, boolean animate) {
		final androidx.fragment.app.FragmentManager fm=page.getManager();
		final androidx.fragment.app.FragmentTransaction transaction = UiUtils.beginTransaction(fm);
		final PopupFragment opener=page.getParentPopup();
		// Slides only for a non-popup page that has no opener or goes on the back stack.
		if( animate && (opener==null || addToBackStack) && !page.isPopup() ) {
			transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
		}
		final androidx.fragment.app.Fragment cur=fm.findFragmentById(page.getContainerId());
		CasaLog.info("showFragment cur="+cur+" fragment="+page+" ispopup="+page.isPopup()+" fm="+fm+" id="+page.getContainerId());
		// The current page is detached when it is a PopupFragment, the new page is not a popup,
		// and the current one has no parent or the new page stays off the back stack.
		if( cur instanceof PopupFragment && !page.isPopup() && (((PopupFragment)cur).getParentPopup()==null || !addToBackStack) ) {
			transaction.detach(cur);
			CasaLog.info("showFragment detached "+cur);
		}
		transaction.add(page.getContainerId(), page, tag);
		if( addToBackStack ) {
			transaction.addToBackStack(tag);
		} else if( page.getParentPopup()!=null ) {
			// A page that has a parent but is not stacked clears the back stack first.
			UiUtils.resetBackStack(fm);
		}
		transaction.commit();
		return page;
	}

	/**
	 * Builds the fragment through PopupFragment.create from the class name, opener, anchor and
	 * size, then shows it under the tag.
	 */
	public androidx.fragment.app.Fragment showPage(String tag, Class c, boolean addToBackStack, boolean animate, PopupFragment opener, View anchor, Rect rect) {
		return showFragment(PopupFragment.create(m_activity, c.getName(), opener, anchor, rect), tag, addToBackStack, animate);
	}

	/**
	 * Marks the list as shown and blocks auto-open, so the next ticks do not open a network or the
	 * list again.
	 */
	public void showNetworks(View anchor, PopupFragment opener) {
		
		m_allowAutoOpen=false;
		m_networksShown=true;
		Rect rect=PopupFragment.createRect(400, 600);
		String title=UiUtils.getString(m_activity,R.string.networks_title);
		NetworkListPage sf=(NetworkListPage)showPage("showNetworks", NetworkListPage.class, true, true, opener, anchor, rect);
		sf.setup(title,m_scannerPage);
	}

	/**
	 * Remembers the network as the latest opened, connects its gateway, and shows it in the
	 * existing main page or in a new one.
	 */
	public void openNetwork(Network2 network, boolean autoConnect) {
		CasaLog.info(this+"openNetwork");
		m_latest_opened_network=network;
		m_allowAutoOpen=false;
		// Demo networks are never stored as the previous network, so they are not reopened by
		// uuid.
		if( !network.isDemo() ) {
			previousNetwork = network.getUuidValue();
			m_preferences.edit().putString("previousNetwork", previousNetwork).apply();
		}
		// Open the gateway connection.
		network.connectGateway();

		// An existing main page is reused and brought back to the top of the stack.
		if( getMainPage()!=null ) {
			getMainPage().setNetwork(network);
			returnToMainPage();
		} else {
			openMainPage(network,null, autoConnect);
		}
	}

	/**
	 * Refreshes the site, then shows it on the existing main page or pops one page before opening
	 * a new main page.
	 */
	public void openSite(Site site) {
		CasaLog.info(this+"openSite");
		site.refresh();
		if( getMainPage()!=null ) {
			getMainPage().setSite(site);
			returnToMainPage();
		} else {
			UiUtils.popPage(m_activity, (PopupFragment) null, (PopupFragment) null);
			openMainPage(null, site, true);
		}
	}

	/**
	 * The main page is shown off the back stack, so back does not return to the page under it.
	 */
	private void openMainPage(Network2 n, Site site, boolean animate) {
		if (m_activity.isDestroyed()) {
			return;
		}
		CasaLog.info("openMainPage");
		m_mainPage =(MainPage)showPage("mainPage", MainPage.class, false, animate, null, null, null);
		m_mainPage.setSelection(n,site);

	}

	/**
	 * Opens a fresh network from createDemoNetwork with autoConnect set.
	 */
	public void openLastNetwork() {
		m_allowAutoOpen=false;
		openNetwork(m_domain.createDemoNetwork(), true);
	}

	public boolean isNotOcchio() {
		return !isOcchio();
	}

	boolean isOcchio() {
		return m_domain.isVendorIn( Variant.Occhio );
	}
	boolean isOcchioVendor() {
		return m_domain.isVendorIn( Variant.Occhio );
	}

	public boolean isOcchioOrEasilite() {
		return m_domain.isVendorIn( Variant.Occhio, Variant.Easilite );
	}
	public boolean isActivityReady() {
		return m_activity.isTablet();
	}

	/**
	 * Calls the action bar's setHasEmbeddedTabs(false) through reflection, even when the method is
	 * not public; any failure is only logged.
	 */
	public static void markActionbarEmbedded(Object actionbar) {
		try {
			final Method set_has_embedded= actionbar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			set_has_embedded.setAccessible(true);
			set_has_embedded.invoke(actionbar, false);
		} catch (Exception e) {
			CasaLog.error( "Error marking actionbar embedded throws "+e, e);
		}
	}
	/**
	 * Method to tint ui objects.
	 * @param v view to hide/tint
	 * @param forAdvanced true if the view is hidden unless advanced views are allowed
	 */
	public void tintView(View v, boolean forAdvanced) {
		if(v==null) {
			return;
		}
		// For a group only the first child is tinted, and an empty group yields null, which the
		// null test ignores.
		if( v instanceof ViewGroup ) {
			tintView(((ViewGroup)v).getChildAt(0),forAdvanced);
			return;
		}
		// A view for advanced use under the vendor that isOcchio checks has its text cleared if it
		// is a TextView, otherwise it is hidden.
		if( forAdvanced && !isNotOcchio() ) {
			if (v instanceof TextView ) {
				UiUtils.clearText((TextView)v);
			} else {
				v.setVisibility(View.GONE);
			}
		} else
		if (m_domain.isVendorIn( Variant.Osram, Variant.Tridonic, Variant.Zumtobel, Variant.RIDI, Variant.Sylvania, Variant.SylvaniaDark, Variant.PRACHT)){
			// For the vendors listed, a TextView's start drawable or an ImageView gets the shared
			// icon filter.
			if (v instanceof TextView) {
				TextView textView = (TextView) v;
				Drawable[] compoundDrawables = textView.getCompoundDrawablesRelative();
				// mutate() gives this drawable its own state, so the filter does not change other
				// views that share the drawable.
				if( compoundDrawables!=null && compoundDrawables[0]!=null ) {
					compoundDrawables[0].mutate().setColorFilter(UiUtils.iconFilter);
				}
			} else if (v instanceof ImageView){
				ImageView iv=(ImageView)v;
				iv.setColorFilter(UiUtils.iconFilter);
			}
		}
	}

	public void tintViews(View[] views, boolean forAdvanced) {
		if( views!=null && views.length>0 ) {
			for( View v : views ) {
				tintView(v, forAdvanced);
			}
		}
	}

	public void setWebView(WebView webview) {
		m_WebView =webview;
	}

	public void setPageOpening(boolean pageOpening) {
		m_pageOpening = pageOpening;
	}

	public void sendGA(String screen) {
		if( m_Analytics!=null ) {
			Map map = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build();
			CasaLog.info("sendGA: screen="+screen+" params="+map);
			m_Analytics.setScreenName(screen);
			m_Analytics.send(map);
		}
	}
	
	void showSiteList(PopupFragment opener,boolean is_navigation,View anchor_view ) {
		showPage("SiteListPage", SiteListPage.class, is_navigation, true, opener, anchor_view, PopupFragment.createRect(400, 600));
	}

	public DolphinNfcPage getNfcPage() {
		return m_nfcPage;
	}

	/**
	 * Back is handled in order: web view history, the about page, visible controls, then the menu
	 * panel; false lets the activity handle it.
	 */
	public boolean handleBackKey(int keyCode) {
		CasaLog.info("onKeyDown "+keyCode);
		if( m_WebView !=null && keyCode==KeyEvent.KEYCODE_BACK) {
			if( m_WebView.canGoBack() ) {
				m_WebView.goBack();
				return true;
			}
			// An about page shown in the web view consumes back when its updateWindowBackground
			// returns false.
			if( m_WebView.getTag() instanceof AboutPage && !((AboutPage) m_WebView.getTag()).updateWindowBackground() ) {
				return true;
			}
		}

		// Controls are closed for any key code, not only back.
		final androidx.fragment.app.Fragment hidden=m_fm.findFragmentByTag("CasaControls");
		if( hidden!=null && hidden.isVisible() ) {
			hideControls();
			return true;
		}
		
		if(keyCode==KeyEvent.KEYCODE_BACK && m_menuPanel!=null && m_menuPanel.onBack() ) {
			return true;
		}
		return false;
	}
	public PageActionBar getMenuPanel() {
		return m_menuPanel;
	}

	/**
	 * Only detaches controls that are shown and not being removed, then brings back the help
	 * buttons.
	 */
	public void hideControls() {
		if( m_controlsPage!=null && !m_controlsPage.isViewHidden() && !m_controlsPage.isRemoving() ) {
			m_controlsPage.updateWindowBackground();
			androidx.fragment.app.FragmentTransaction transaction = UiUtils.beginTransaction(m_fm);
			transaction.detach(m_controlsPage);
			transaction.commit();
			reattachHelpViews();
		}
	}

	void showUserPage(PopupFragment anchor, boolean is_navigation, View anchorView) {
		showPage("UserPage", UserPage.class, is_navigation, true, anchor,anchorView,PopupFragment.createRect(400, 600));
	}

	/**
	 * Auto-open is blocked, and the page gets the latest opened network, which may be null.
	 */
	void showNearbyDevices(View anchor, PopupFragment opener) {
		m_allowAutoOpen=false;
		NearbyDevicesPage sf=(NearbyDevicesPage)showPage("NearbyDevicesPage", NearbyDevicesPage.class, true, true, opener, anchor, PopupFragment.createRect(400, 600));
		sf.setNetwork(m_latest_opened_network,null);
	}
	
	/**
	 * Any of these conditions pauses tick's automatic actions, including a web view merely being
	 * registered.
	 */
	public Boolean isBusy() {
		return activeSheet != null || m_helpOverlay != null || ActionMenuFragment.isShowing || UiUtils.hasBusyState() || m_WebView !=null;
	}
	
	/**
	 * Request code 10 ties the result to handleActivityResult.
	 */
	void startBarcodeScan(BarcodeCallback callback) {
		m_barcodeCallback=callback;
		final Intent intent1 = new Intent(m_activity, BarcodeCaptureActivity.class);
		m_activity.startActivityForResult(intent1, 10);
	}

	/**
	 * Dispatch the result of a barcode scan.
	 * @return true if the result belongs to a barcode scan
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 10 is consumed, even on failure, and the callback is dropped
		// afterwards.
		if( requestCode==10 ) {
			// Only result code 0 is read here; for it, a missing Barcode extra gives the callback
			// a null value.
			if( resultCode==0 ) {
				if( data!=null ) {
					Barcode barcode = (Barcode) data.getParcelableExtra("Barcode");
					String code;
					if( barcode!=null ) {
						code=barcode.displayValue;
					} else {
						code=null;
					}
					CasaLog.info("Barcode value: "+code);
					BarcodeCallback cb=m_barcodeCallback;
					if( cb!=null ) {
						cb.onBarcode(code);
					}
				} else {
					CasaLog.info("Barcode not read");
				}
			} else {
				CasaLog.info("Barcode failed: "+requestCode+" data: "+data);
			}
			// Clearing the callback keeps a later result from reaching a stale requester.
			m_barcodeCallback=null;
			return true;
		}
		return false;
	}

	/**
	 * Pops pages until the main page is on top, then shows its first tab.
	 */
	public void returnToMainPage() {
		if (m_mainPage == null || m_activity.isDestroyed()) {
			return;
		}
		CasaLog.info("returnToMainPage");
		m_mainPage.setTabIndex(0);
		PopupFragment cur;
		PopupFragment prev=null;

		// The loop also ends when a pop leaves the same page on top, which ends it when nothing
		// more can be popped.
		while( true ) {
			cur = (PopupFragment)m_fm.findFragmentById(android.R.id.content);
			if(m_mainPage==cur || cur==prev) {
				break;
			}
			UiUtils.popPage(m_activity, (PopupFragment) null, (PopupFragment) null);
			prev=cur;
        }
		// When popping does not reach the main page, the page left on top is replaced by it;
		// otherwise the tabs are rebuilt.
		if (cur!=m_mainPage) {
			androidx.fragment.app.FragmentTransaction fragmentTransaction = UiUtils.beginTransaction(m_fm);
			UiUtils.replacePage(fragmentTransaction, cur, m_mainPage);
			fragmentTransaction.commit();
		} else {
			m_mainPage.initTabs(true);
		}
	}

	/**
	 * Resets the automatic-flow state and shows the scanner, so tick starts over as after a fresh
	 * start.
	 */
	public void returnToSplashScreen(Network2 n) {
		CasaLog.info(this+"returnToSplashScreen "+n);
		if( m_scannerPage==null ) {
			return;
		}
		// Reset before the destroyed check, so the flags are fresh even when no fragment work
		// follows.
		m_allowAutoOpen = true;
		m_networksShown=false;

		m_pageOpening=false;
		m_scanHelp_shown=false;
		m_tickCount=0;
		// Only a reachable network is kept as the latest; a demo one is rebuilt and any other is
		// looked up again by its place index.
		m_latest_opened_network = (n != null && n.isReachable() ? (n.isDemo() ? m_domain.createDemoNetwork() : m_domain.findNetworkByIndex(n.getPlaceIndex())) : null);
		if (m_activity.isDestroyed()) {
			return;
		}
		if( m_fm==null ) {
			return;
		}
		// Pops as many times as the back stack had entries when counted.
		int backstack_count=m_fm.getBackStackEntryCount();
		while(backstack_count>0) {
			--backstack_count;
			UiUtils.popPage(m_activity, (PopupFragment) null, (PopupFragment) null);
		}

		androidx.fragment.app.Fragment cur = m_fm.findFragmentById(android.R.id.content);
		// When the scanner is already on top it is only reset to its root.
		if( cur instanceof ScannerFragment ) {
			CasaLog.info(this+"already splash screen");
			UiUtils.resetToRoot(m_scannerPage);
			return;
		}
		// Returning to the main page first leaves one page on top, which is then detached and
		// replaced by the scanner.
		returnToMainPage();
		cur=m_fm.findFragmentById(android.R.id.content);
		final androidx.fragment.app.FragmentTransaction fragmentTransaction = UiUtils.beginTransaction(m_fm);
		
		if (cur!=null) {
			fragmentTransaction.detach(cur);
			closeMainPage();
		}
		fragmentTransaction.attach(m_scannerPage);
		fragmentTransaction.commit();
	}

    /**
     * Passing both a null network and a null unit clears the NFC page reference without showing
     * anything.
     */
    void showNfcPage( Network2 n, Unit u, PopupFragment parent, boolean forScan) {
		if( n==null && u==null ) {
			m_nfcPage=null;
		} else {
			m_nfcPage = (DolphinNfcPage) showPage("DolphinNfcPage", DolphinNfcPage.class, true, true, parent, null, null);
			m_nfcPage.setDevice(n,u,forScan);
		}
	}

	/**
	 * Method to open a device page
	 * @param u unit to be opened or selected
	 * @param animate true to animate
	 */
	void openDevice(UnitState u, boolean animate, ResultListener setupListener) {
    	// No unit state, or one without units, opens nothing.
    	if( u ==null || u.getUnits().size()==0 ) return;
		// Under the vendor isOcchio checks, an animated open of a unit with no color support, no
		// sensor, nothing enabled and not multiple goes to the dimmer sheet, only when
		// u.containsAll(null) holds.
		if( animate && m_domain.isVendorIn( Variant.Occhio) && u.getStatus() == ColorSupport.ColorSupportNone && !u.hasSensor() && !u.hasEnabled() && !u.hasMultiple()) {
			if(u.containsAll(null)) {
				obtainSheet().setTarget(u);
			}
		}
		else {
			// Every other case closes the sheet and shows the controls page with the selection.
			closeSheet();
			ControlsView controls = showControls();
			controls.setSelection(u,setupListener);
		}
	}

	public MainPage getMainPage() {
		return m_mainPage;
	}

	public void showAboutPage() {
		AboutPage sf=(AboutPage)showPage("AboutPage", AboutPage.class, true, true, null, null, null);
		sf.setPageName(UiUtils.getString(m_activity, R.string.app_help_link));
	}

	/**
	 * The previous panel is passed to the new one, so it can be replaced after a theme change.
	 */
	public void recreateMenu() {
		m_menuPanel =new PageActionBar(m_activity, m_menuPanel, false);
	}
	
	/**
	 * Builds the generic help overlay; blocked Hue swaps the general and network texts and leaves
	 * out the WLAN item.
	 */
	public void showHelpPage() {
			HelpFragment hp=HelpFragment.newInstance(m_activity, null);
		if( m_domain.isHueBlocked() ) {
			hp.addIconItem(R.drawable.icon_info, R.string.help_main_general1_no_hue, UiUtils.helpIconFilter);
		} else  {
			hp.addIconItem(R.drawable.icon_info, R.string.help_main_general1, UiUtils.helpIconFilter);
			hp.addIconItem(R.drawable.icon_wlan, R.string.help_main_general3, UiUtils.helpIconFilter);
		}
		int resID=R.string.help_main_general4;
		if( m_domain.isHueBlocked() ) {
			resID = R.string.help_main_general4_no_hue;
		}
		hp.addIconItem(R.drawable.icon_network, resID, UiUtils.helpIconFilter);
		hp.addIconItem(R.drawable.icon_marker, R.string.help_main_general5, UiUtils.helpIconFilter);
		hp.addIconItem(R.drawable.icon_sharing, R.string.help_main_general6, UiUtils.helpIconFilter);
		hp.addIconItem(R.drawable.icon_signal, R.string.help_main_general7, UiUtils.helpIconFilter);
		hp.show(m_fm,"genericHelp");
	}

	public void resetNotifications() {
		clearNotifications();
	}

	public void updateStatusBar() {
		getStatusBar().clearViews();
	}

	@Override public String toString() {
		return "UI: ";
	}

	/**
	 * Called after a navigation ends, so auto-open and the device-found page can run again.
	 */
	public void resetAfterNavigation() {
		m_deviceFoundPage = null;
		m_pageOpening = false;
		m_allowAutoOpen = true;
	}

	@OnLifecycleEvent( Lifecycle.Event.ON_CREATE )
	public void onCreate() {
		// The theme is applied before the scanner page exists, so applyTheme skips the return to
		// the splash screen.
		this.applyTheme(m_domain.getVendorId(),true);
		// onStart relies on this page to fill the content frame.
		m_scannerPage=(ScannerFragment)PopupFragment.create(m_activity,ScannerFragment.class.getName(), null, null, null);
	}

	/**
	 * Clear the pending activity related objects like the page.
	 */
	@OnLifecycleEvent( Lifecycle.Event.ON_DESTROY )
	public void onDestroy() {
		// The help list is dropped so no view from the old activity is re-attached.
		m_helpViews.clear();
		clearNotifications();
		this.m_menuPanel=null;
		closeMainPage();
	}

	@OnLifecycleEvent( Lifecycle.Event.ON_START )
	public void onStart() {
		addScanner();
		getNotifiedDevices();
		// Each start allows one login retry and clears a page-opening flag left from before.
		m_loginRetryAllowed=true;
		m_pageOpening =false;
		// Removing before adding keeps the activity registered once across repeated starts.
		m_fm.removeOnBackStackChangedListener(m_activity);
		m_fm.addOnBackStackChangedListener(m_activity);

		// The timer is started before the gateways connect, so the indicators follow the
		// connection attempts.
		startTimer();

		if( m_domain.getSelectedNetwork()!=null) {
			m_domain.getSelectedNetwork().connectGateway();
		}
		if( m_domain.getSelectedProfile()!=null ) {
            for(Network2 n : m_domain.getSelectedProfile().getNetworks()) {
                n.connectGateway();
            }
        }

		new Thread(new PageRunnable(this)).start();
	}

	/**
	 * Stops the timer and closes dialogs and indicators, so nothing runs or shows while the
	 * activity is stopped.
	 */
	@OnLifecycleEvent( Lifecycle.Event.ON_STOP )
	public void onStop() {
		m_fm.removeOnBackStackChangedListener(m_activity);
		stopTimer();
		this.dismissDialog();
		ConnectionIndicators.dismissAll();
		SyncFeedback.release();
	}

	/**
	 * Method to set selected network from site.
	 * @param n selected network
	 * @param autoOpen return to the splash screen if the selection was cleared
	 */
	public void selectNetwork(Network2 n, boolean autoOpen) {
		// The call returns the previously selected network; a demo one has its state reset.
		Network2 old=m_domain.setSelectedNetwork(n);
        if( old!=null && old.isDemo() ) {
            old.resetState();
        }
        if( m_domain.getSelectedNetwork()==null && old!=null ) {
			if( autoOpen ) {
				// When clearing the selection with autoOpen, a non-local old network is not
				// carried to the splash screen.
				returnToSplashScreen(!old.isGatewayLocal() ? null : old);
			}
        }
        // A selected network clears the selected site; selectSite(null) does not call back here,
        // so the two methods stop after one round.
        if( m_domain.getSelectedNetwork()!=null ) {
            selectSite( null );
        }
	}

	/**
	 * Method to set selected site.
	 * @param site site to set as the selected site or null for None
	 */
	public void selectSite(Site site) {
		// A non-null site clears the network with autoOpen false, so that path never returns to
		// the splash screen.
		m_domain.setSelectedProfile(site);
		if(m_domain.getSelectedProfile()!=null) {
			selectNetwork(null,false);
		}
	}

	/**
	 * Stores the shared services and registers itself with the lifecycle, whose events then drive
	 * onCreate, onStart, onStop and onDestroy.
	 */
	public UI(Lifecycle lo, Casa activity, androidx.fragment.app.FragmentManager fm,
					   SharedPreferences sharedPref, Gcm gcm,
					   Domain sl, CloudConnector clc, BluetoothConnector bluetoothConnector, HueConnector hueConnector,
					   com.google.android.gms.analytics.Tracker tracker) {
		m_activity = activity;
		m_fm = fm;
		m_preferences = sharedPref;
		m_Gcm = gcm;
		m_domain = sl;
		m_CloudConnector = clc;
		m_bluetoothConnector = bluetoothConnector;
		m_HueConnector=hueConnector;
		m_Analytics = tracker;
		m_allowAutoOpen=true;
		m_loginRetryAllowed=true;

		// The current static value is the default, so a missing preference leaves it unchanged.
		previousNetwork=m_preferences.getString("previousNetwork", previousNetwork);

		// Registering comes last, so any lifecycle callback runs on a fully set up object.
		lo.addObserver(this);
    }
}
