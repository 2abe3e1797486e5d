/*
 * Drives the scanner start screen, a popup that shows network, device and site entries with
 * counts, warning lines for missing Bluetooth, Wi-Fi or connection, a variant banner, and a
 * settings button. createChildView inflates the layout and rescales views sized to the menu width.
 * It also hides the content and clears viewReady until a layout listener runs. onSetup then finds,
 * styles and wires every child view. registerFragment and updateCounts do nothing while viewReady
 * is false. Once it is true, they refresh warnings, username, banner and counts from the
 * activity's domain. onClick routes each tapped entry to the matching page of the activity's UI.
 */
package veldenia.ambi.pages;

import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ScannerFragment extends PopupFragment implements View.OnClickListener, Refreshable {
    private ConnectivityManager connectivityManager;
    private TextView networksCountView;
    private TextView devicesCountView;
    private TextView sitesCountView;
    private ImageView settingsButton;

    private TextView wifiInfoView;
    private TextView cloudInfoView;
    private TextView bluetoothInfoView;
    private TextView usernameView;

    private TextView bannerLabel;

    /**
     * This holds a count of connected devices, not an on or off flag. A value of 0 shows the
     * Bluetooth warning.
     */
    private int bluetoothState;
    private boolean lastWifiConnected;
    private boolean wifiConnected;
    private boolean connected;
    private LinearLayout warningsLayout;
    /**
     * It is package-visible and set to false in initContentView. registerFragment and updateCounts
     * return early until it is true.
     */
    boolean viewReady;
    /**
     * It starts true so the logo fades in only on the first onSetup of this instance.
     */
    private boolean animateLogo;

    public ScannerFragment() {
        animateLogo = true;
    }

    private void updateBanner() {
        String bannerTitle;
        int bannerColor;
        boolean bannerVisible;
        boolean diagnosticMode = getCasa().getDomain().isDemo();
        // Demo mode wins over the DEBUG flag. When neither holds, the banner is emptied and set to
        // GONE, so it takes no space.
        if (diagnosticMode) {
            bannerTitle = "Diagnostic";
            bannerColor = 0xff800080;
            bannerVisible = true;
        } else if (CloudConnector.DEBUG) {
            bannerTitle = "Beta";
            bannerColor = 0xffff0000;
            bannerVisible = true;
        } else {
            bannerTitle = "";
            bannerColor = 0xffffffff;
            bannerVisible = false;
        }
        bannerLabel.setText(bannerTitle);
        bannerLabel.setTextColor(0xffffffff);
        bannerLabel.setBackgroundColor(bannerColor);
        bannerLabel.setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
    }

    private void updateNetworkState() {
        // The device count is refreshed before the null check. Without a connectivity manager, the
        // Wi-Fi and connection flags keep their last values.
        bluetoothState = getCasa().getConnectedDeviceCount();
        if (connectivityManager == null)
            return;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi counts only when the active network is both of Wi-Fi type and connected. A null
        // active network clears both flags.
        wifiConnected = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected());
        connected = (networkInfo != null && networkInfo.isConnected());
    }

    private void styleIcon(ImageView view) {
        // When isNotOcchio is false, every entry icon is hidden and not styled.
        if (!getCasa().getUi().isNotOcchio()) {
            view.setVisibility(View.GONE);
            return;
        }
        // With a multiply of 0 and an add of the tint color, the filter paints every pixel in the
        // tint color while alpha is kept.
        LightingColorFilter overlay = new LightingColorFilter(0x00000000, UiUtils.getResources(getCasa()).getColor(R.color.scannertint2));
        view.setColorFilter(overlay);

        // The size is read from the view as it is now, which may still be 0 before layout. The
        // rounded-rectangle background then takes its size from the view's bounds.
        int dX = Math.round(view.getWidth());
        int dY = Math.round(view.getHeight());
        GradientDrawable shape = (GradientDrawable) new GradientDrawable().mutate();
        shape.setSize(dX, dY);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(UiUtils.getResources(getCasa()).getColor(R.color.scannericonbg));
        shape.setCornerRadius(100.0f);
        view.setBackground(shape);
    }

    private void styleLabel(TextView view) {
        int color = UiUtils.getResources(getCasa()).getColor(R.color.scannertint);
        view.setTextColor(color);
        // Labels use 24 dp on tablets and 20 dp elsewhere.
        float fontSize = getCasa().isTablet() ? 24 : 20;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    private void setCountText(TextView view, int count) {
        if (view == null) {
            return;
        }
        String countText = "";
        // A count of 0 or less clears the text and sets INVISIBLE, so the view keeps its space and
        // the row does not shift.
        if (count > 0) {
            countText = String.valueOf(count);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
        view.setText(countText);
    }

    private void tintDrawable(TextView view, LightingColorFilter overlay) {
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        // Only the start drawable is tinted, so each warning view needs one in that slot. mutate
        // keeps the filter off other users of the same drawable.
        drawables[0].mutate().setColorFilter(overlay);
    }

    /**
     * This returns the same view it is given. Only views whose layout width equals normalWidth are
     * changed, and the result is applied once at the end if anything changed.
     */
    private View scaleWidth(View view, int normalWidth) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are handled first and on their own, so a child sized to the menu width is
            // scaled even when its parent is not.
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                scaleWidth(viewGroup.getChildAt(i), normalWidth);
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams.width != normalWidth)
            return view;

        boolean dirty = false;
        if (getCasa().isTablet()) {
            dirty = true;
            // On tablets, matching widths grow by 5/3. For example, 300 px becomes 500 px.
            float newWidth = layoutParams.width * 5.0f / 3.0f;
            layoutParams.width = Math.round(newWidth);
            if (view.getId() == R.id.veldenia) {
                // For the logo, the height grows by 5/3 when it also equals the menu width and by
                // 4/3 otherwise. For example, a height of 150 becomes 200.
                float factor = layoutParams.height != normalWidth ? 4.0f : 5.0f;
                float newHeight = layoutParams.height * factor / 3.0f;
                layoutParams.height = Math.round(newHeight);
            }
        }

        if (view.getId() == R.id.veldenia) {
            if (getCasa().getDomain().isVendorIn(DeviceVariants.Variant.Occhio)) {
                dirty = true;
                // This adds 18 dp to the logo width and shifts the logo right by a third of it. At
                // density 2, the width grows by 36 px and the shift is 12 px.
                int add = Math.round(18 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
                layoutParams.width += add;
                view.setTranslationX(add / 3);
            }
        }

        if (view.getId() == R.id.veldenia) {
            if (getCasa().getDomain().isVendorIn(DeviceVariants.Variant.Lightnet)) {
                ((ViewGroup.MarginLayoutParams)layoutParams).topMargin = 0;
                int screenHeight = UiUtils.getResources(getCasa()).getDisplayMetrics().heightPixels;
                // The logo is capped at a third of the screen height and is drawn with a
                // hand-built crop matrix instead of its scale type.
                if (layoutParams.height > screenHeight / 3 && view instanceof ImageView) {
                    layoutParams.height = screenHeight / 3;
                    ImageView imageView = (ImageView) view;
                    // fitcrop view
                    {
                        int dstWidth = layoutParams.width;
                        int dstHeight = layoutParams.height;
                        int srcWidth = imageView.getDrawable().getIntrinsicWidth();
                        int srcHeight = imageView.getDrawable().getIntrinsicHeight();

                        float scale;
                        float dx = 0, dy = 0;
                        // When the source is wider in proportion than the target, it is scaled to
                        // the target height and centered across. Otherwise it is scaled to the
                        // target width.
                        if (srcWidth * dstHeight > dstWidth * srcHeight) {
                            scale = dstHeight / (float) srcHeight;
                            dx = (dstWidth - srcWidth * scale) * 0.5f;
                        } else {
                            scale = dstWidth / (float) srcWidth;
                            // In the width-fit case, the image is aligned to the bottom. For a
                            // 600x400 target and a 300x300 source, the scale is 2, the scaled
                            // height is 600 and dy is -200, so the top 200 px are cropped.
                            dy = dstHeight - srcHeight * scale;
                        }

                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        // The offsets are rounded to whole pixels before translating.
                        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                        imageView.setImageMatrix(matrix);

                        dirty = true;
                    }
                }
            }
        }


        // The params are written back only when a change was made.
        if (dirty)
            view.setLayoutParams(layoutParams);
        return view;
    }

    private View initContentView(View view, int normalWidth) {
        viewReady = false;
        View contentView = view.findViewById(R.id.scanner_content);
        // The content stays hidden until the layout listener added next has run.
        contentView.setVisibility(View.INVISIBLE);
        contentView.addOnLayoutChangeListener(new PageLayoutListener(this));
        
        view = scaleWidth(view, normalWidth);
        return view;
    }

    @Override
    void onSetup() {
        // Navigation state is reset, and the window's content background is made transparent
        // before the children are wired.
        getCasa().getUi().resetAfterNavigation();
        Window window = getCasa().getWindow();
        if (window != null) {
            ViewGroup rootView = (ViewGroup) window.findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.transparent));
            }
        }

        // Site buttons and the username show only where sites are enabled.
        View siteButtons = getView().findViewById(R.id.sitebuttons);
        siteButtons.setVisibility(getCasa().getDomain().isSiteEnabled() ? View.VISIBLE : View.GONE);

        View helpLinkd = getView().findViewById(R.id.helLinkContainer);
        helpLinkd.setVisibility(getCasa().getDomain().isHelpLinkEnabled() ? View.VISIBLE : View.GONE);

        usernameView = (TextView) getView().findViewById(R.id.username);
        usernameView.setVisibility(getCasa().getDomain().isSiteEnabled() ? View.VISIBLE : View.GONE);
        ((LinearLayout) getView().findViewById(R.id.networks)).setOnClickListener(this);
        ((LinearLayout) getView().findViewById(R.id.devices)).setOnClickListener(this);
        ((LinearLayout) getView().findViewById(R.id.demo)).setOnClickListener(this);
        ((LinearLayout) getView().findViewById(R.id.account)).setOnClickListener(this);
        ((LinearLayout) getView().findViewById(R.id.site)).setOnClickListener(this);
        ((LinearLayout) getView().findViewById(R.id.helpLink)).setOnClickListener(this);
        View logoView = getView().findViewById(R.id.veldenia);

        // The fade runs 3 s after a 200 ms delay and keeps the final opacity. The flag then drops
        // so later setups skip it.
        if (animateLogo) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(3000);
            animation.setStartOffset(200);
            animation.setFillAfter(true);
            logoView.startAnimation(animation);
            animateLogo = false;
        }

        networksCountView = (TextView) getView().findViewById(R.id.networksCount);
        devicesCountView = (TextView) getView().findViewById(R.id.devicesCount);
        sitesCountView = (TextView) getView().findViewById(R.id.sitesCount);

        ImageView networks = (ImageView) getView().findViewById(R.id.networks_icon);
        ImageView devices = (ImageView) getView().findViewById(R.id.devices_icon);
        ImageView demo = (ImageView) getView().findViewById(R.id.demo_icon);
        ImageView account = (ImageView) getView().findViewById(R.id.account_icon);
        ImageView site = (ImageView) getView().findViewById(R.id.site_icon);
        ImageView helpLink = (ImageView) getView().findViewById(R.id.helpLink_icon);
        styleIcon(networks);
        styleIcon(devices);
        styleIcon(demo);
        styleIcon(account);
        styleIcon(site);
        styleIcon(helpLink);

        settingsButton = (ImageView)getView().findViewById(R.id.app_settings_button);
        settingsButton.setVisibility(View.VISIBLE);
        UiUtils.setTintedIcon(getCasa(), settingsButton, R.drawable.icon_app_settings, R.color.scannerhelpicon);
        settingsButton.setOnClickListener(this);

        TextView networksLabel = (TextView) getView().findViewById(R.id.networks_label);
        TextView devicesLabel = (TextView) getView().findViewById(R.id.devices_label);
        TextView demoLabel = (TextView) getView().findViewById(R.id.demo_label);
        TextView accountLabel = (TextView) getView().findViewById(R.id.account_label);
        TextView siteLabel = (TextView) getView().findViewById(R.id.site_label);
        TextView helpLinkLabel = (TextView) getView().findViewById(R.id.helpLink_label);
        styleLabel(networksLabel);
        styleLabel(devicesLabel);
        styleLabel(demoLabel);
        styleLabel(accountLabel);
        styleLabel(siteLabel);
        styleLabel(helpLinkLabel);

        // The Bluetooth warning text is built from the app's own label.
        String botherUserText = getCasa().getApplicationInfo().loadLabel(getCasa().getPackageManager()).toString();
        warningsLayout = (LinearLayout) getView().findViewById(R.id.scanner_warnings);
        bluetoothInfoView = (TextView) getView().findViewById(R.id.bluetoothInfo);
        bluetoothInfoView.setText(UiUtils.formatString(getCasa(), R.string.scan_bluetoothOff, botherUserText));
        wifiInfoView = (TextView) getView().findViewById(R.id.wifiInfo);
        cloudInfoView = (TextView) getView().findViewById(R.id.cloudInfo);
        {
            // All three warning icons share one error-colored filter, applied through
            // tintDrawable.
            LightingColorFilter overlay = new LightingColorFilter(0x00000000, UiUtils.getResources(getCasa()).getColor(R.color.scannererror));
            tintDrawable(bluetoothInfoView, overlay);
            tintDrawable(wifiInfoView, overlay);
            tintDrawable(cloudInfoView, overlay);
        }

        bannerLabel = (TextView) getView().findViewById(R.id.banner);

        ImageView vendorLogo = (ImageView) getView().findViewById(R.id.vendor_logo);

        // The vendor logo shows only when the vendor id is that variant's code. When the
        // username is visible too, a listener adjusts layout against it.
        int sbc = getCasa().getDomain().getVendorId();
        if (sbc == DeviceVariants.Variant.Ansell.getCode()) {
            vendorLogo.setVisibility(View.VISIBLE);
            if (usernameView.getVisibility() == View.VISIBLE) {
                usernameView.addOnLayoutChangeListener(new ScannerPaddingListener(this, vendorLogo));
            }
        }

        // This comes last because updateBanner needs bannerLabel, which is assigned just above.
        updateBanner();
    }

    @Override
    public boolean allowsDismiss() {
        return true;
    }

    /**
     * When getView() returns null, the grandparent of the devices count view is used. The devices label
     * is returned only if isVisible() holds and the label is at least partly on screen. Otherwise a new
     * detached View is returned, so callers never get null.
     */
    View updateWindowBackground() {
        View background = getView();
        if (background == null && devicesCountView != null) {
            // This walks two levels up from the devices count view to reach a root when the
            // fragment has no view.
            background = (View) devicesCountView.getParent().getParent();
        }

        if (background != null && isVisible()) {
            View devicesLabel = background.findViewById(R.id.devices_label);
            if (devicesLabel != null && devicesLabel.getGlobalVisibleRect(new Rect()))
                return devicesLabel;
        }

        return new View(getCasa());
    }

    /**
     * This can run before onSetup has finished only if viewReady is already true, since it uses
     * views that onSetup assigns.
     */
    public void registerFragment() {
        if (!viewReady)
            return;
        updateNetworkState();

        // The connector's waiting-for-Wi-Fi flag is cleared only on a change from disconnected to
        // connected Wi-Fi, not on every call while connected.
        if (wifiConnected && !lastWifiConnected) {
            if (getCasa().getHueConnector().isWaitingForWifi()) {
                getCasa().getHueConnector().setWaitingForWifi(false);
            }
        }
        // The current state is stored so the next call can detect that change.
        lastWifiConnected = wifiConnected;

        // Offline mode counts as having Wi-Fi. The warnings hide only with a connected device,
        // Wi-Fi and a connection. Otherwise each line shows for its own missing item.
        boolean hasWifi = getCasa().getDomain().isOffline() || wifiConnected;
        if (bluetoothState > 0 && hasWifi && connected) {
            warningsLayout.setVisibility(View.INVISIBLE);
        } else {
            warningsLayout.setVisibility(View.VISIBLE);
            bluetoothInfoView.setVisibility(bluetoothState == 0 ? View.VISIBLE : View.INVISIBLE);
            wifiInfoView.setVisibility(hasWifi ? View.INVISIBLE : View.VISIBLE);
            cloudInfoView.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
        }


        // The username changes only when there is an account with a first name. Otherwise the old
        // text stays.
        UserAccount account = getCasa().getDomain().getUser();
        if (account != null) {
            if (account.getFirstName() != null) {
                usernameView.setText(account.getFirstName());
            }
        }
        // The banner is updated again because the demo state of the domain can change between
        // calls.
        updateBanner();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(toString() + "onCreateView");
        // The menu width in pixels is the marker value; scaleWidth adjusts only views laid out at
        // exactly this width.
        int normalWidth = UiUtils.getResources(getCasa()).getDimensionPixelSize(R.dimen.menuwidth);
        View view = inflater.inflate(R.layout.scanner, container, false);
        view = initContentView(view, normalWidth);
        return view;
    }

    public void updateCounts(int networks, int devices) {
        if (!viewReady)
            return;
        setCountText(networksCountView, networks);
        setCountText(devicesCountView, devices);
        // The site count is the size of getSiteProfiles.
        setCountText(sitesCountView, getCasa().getDomain().getSiteProfiles().size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is passed null instead of the saved bundle, so no saved state is handed
        // up.
        super.onCreate(null);
        connectivityManager = getCasa().getConnectivityManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CasaLog.info(toString() + "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean updateNavigation(boolean forcePush) {
        // While a help overlay is shown, navigation is not updated and super is not called.
        if (getCasa().getUi().getHelpOverlay() != null)
            return false;
        if (super.updateNavigation(forcePush)) {
            PageActionBar helper = getActionBarHelper();
            if (helper != null) {
                helper.reset();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The settings button is matched by identity first, then entries by id. A view tagged with
        // a Network2 closes this page and opens that network.
        if (view == settingsButton) {
            getCasa().getUi().showPage("SettingsPage", SettingsPage.class, true, true, this, view, PopupFragment.createRect(400, 600));
        } else if (view.getId() == R.id.devices) {
            getCasa().getUi().showNearbyDevices(view.findViewById(R.id.devices_label), this);
        } else if (view.getId() == R.id.networks) {
            getCasa().getUi().showNetworks(view.findViewById(R.id.networks_label), this);
        } else if (view.getId() == R.id.demo) {
            // The demo entry is disabled before the last network opens, so further taps on it are
            // ignored while it stays disabled.
            view.setEnabled(false);
            getCasa().getUi().openLastNetwork();
        } else if (view.getId() == R.id.account) {
            getCasa().getUi().showUserPage(this, true, view.findViewById(R.id.account_label));
        } else if (view.getId() == R.id.site) {
            getCasa().getUi().showSiteList(this, true, view.findViewById(R.id.site_label));
        } else if (view.getId() == R.id.helpLink) {
            getCasa().getUi().showAboutPage();
        } else if (view.getTag() instanceof Network2) {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
            getCasa().getUi().openNetwork((Network2) view.getTag(), true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, this page is taken out of navigation.
        removeFromNavigation();
    }

    @Override
    public void refresh() {
        // Refreshing this page opens the help page instead of reloading its own content.
        getCasa().getUi().showHelpPage();
    }

    @Override
    public String toString() {
        return "Scanner Fragment: ";
    }
}
