/*
 * Binds a list row's views to either a gateway device or a standalone fixture, and stores itself
 * in the row's tag so cellOf can find it from the view. The device constructor and setDevice take
 * the fixture from the device's scene and run bindFixture, then bindDevice. bindFixture fills the
 * icon, label and model detail. bindDevice then sets colors, the banner, the transfer or update
 * icon, the version, the pairing status and the signal bar. startAnimation and stopAnimation blink
 * the status color and rebind when the blinking ends.
 */
package veldenia.ambi.pages;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.CompatibilityStatus;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Locale;

/**
 * List cell showing either a device or a fixture.
 */
public class DeviceCell {
    /**
     * Reused by setDevice to test whether the row is on screen, so no Rect is allocated per call.
     */
    private final Rect visibleRect = new Rect();

    private final Casa casa;

    private final ImageView iconView;
    private final TextView labelView;
    private final TextView detailView;
    private final TextView statusView;
    private final TextView versionView;
    private final ProgressBar signalBar;
    private final ImageView updateIcon;
    private final TextView bannerView;

    /**
     * The layout's label color, captured before any grey is applied, so bindDevice can restore it
     * for devices that are not ignored.
     */
    private final int defaultTextColor;

    private final ViewGroup container;
    private final ObjectAnimator blinkAnimator;

    // Set when this cell shows a device.
    private GatewayInfo device;
    // Fixture of the device, or the fixture shown on its own.
    private Fixture fixture;

    /**
     * While true, bindDevice leaves the status text color to the blink animator instead of setting
     * it.
     */
    private boolean animating;

    private DeviceCell(Casa casa, ViewGroup container) {
        this.casa = casa;
        this.container = container;

        // findViewById returns null for ids this layout lacks, so the optional views are checked
        // before use.
        this.iconView = this.container.findViewById(R.id.lamp_icon);
        this.labelView = this.container.findViewById(R.id.lamp_label);
        this.detailView = this.container.findViewById(R.id.lamp_detail);
        this.statusView = this.container.findViewById(R.id.lamp_status);
        this.versionView = this.container.findViewById(R.id.lamp_version);
        this.signalBar = this.container.findViewById(R.id.lamp_signal);
        this.updateIcon = this.container.findViewById(R.id.lamp_update);
        if (updateIcon != null) {
            updateIcon.setVisibility(View.INVISIBLE);
        }
        this.bannerView = this.container.findViewById(R.id.lamp_banner);
        if (bannerView != null) {
            bannerView.setVisibility(View.INVISIBLE);
        }
        if (this.signalBar != null) {
            // updateProgress multiplies signal quality by this max, so a quality of 0.5 shows as
            // 30 of 60.
            this.signalBar.setMax(60);
        }

        defaultTextColor = labelView.getCurrentTextColor();

        // Storing the cell as the tag lets cellOf recover it from the row view.
        this.container.setTag(this);

        // Made only when the layout has an update icon. It moves the status text color from the
        // highlight color to grey over 400 ms and restarts indefinitely until ended.
        if (this.updateIcon != null) {
            blinkAnimator = ObjectAnimator.ofObject(statusView, "textColor", new ArgbEvaluator(),
                    Integer.valueOf(UiUtils.HIGHLIGHT_COLOR), Integer.valueOf(0xff888888));
            blinkAnimator.setDuration(400);
            blinkAnimator.setRepeatCount(-1);
        } else
            blinkAnimator = null;

        if (versionView != null)
            versionView.setTextColor(0xff888888);
    }

    DeviceCell(Casa casa, GatewayInfo device, ViewGroup container) {
        this(casa, container);
        this.device = device;
        // setDevice below sets device and fixture again and passes forceRebind true, so the row is
        // bound even when off screen.
        this.fixture = this.device.getScene();
        setDevice(this.device, true);
    }

    DeviceCell(Casa casa, Fixture fixture, ViewGroup container) {
        this(casa, container);
        this.fixture = fixture;
        bindFixture();
    }

    /**
     * Returns null for a null view or for one whose tag is not a DeviceCell.
     */
    public static DeviceCell cellOf(View cell) {
        if (cell != null && cell.getTag() instanceof DeviceCell)
            return (DeviceCell) cell.getTag();
        return null;
    }

    private void updateDetail(boolean fwLoaded) {
        if (detailView != null) {
            // Shows the fixture model once it is loaded, otherwise a single space. The detail text
            // is always grey.
            UiUtils.setText(getCasa(), detailView, -1, fwLoaded ? fixture.getModel() : " ");
            detailView.setTextColor(0xff888888);
        }
    }

    private Casa getCasa() {
        return casa;
    }

    private void bindFixture() {
        if (fixture != null && iconView != null)
            iconView.setImageBitmap(fixture.getBitmap());
        boolean fwLoaded = fixture != null && fixture.isLoaded();
        if (labelView != null) {
            // The label uses the device's network name first, then the loaded fixture's model,
            // then the device name. A standalone fixture that is not loaded gets an empty label.
            String lbl = "";
            if (device != null && device.getNetwork() != null)
                lbl = device.getNetwork().name();
            else {
                if (fwLoaded)
                    lbl = fixture.getModel();
                else if (device != null)
                    lbl = device.name();
            }
            UiUtils.setText(getCasa(), labelView, -1, lbl);
        }
        updateDetail(fwLoaded);
        // A standalone fixture has no signal or status, so both views are removed from the layout.
        if (device == null) {
            if (signalBar != null)
                signalBar.setVisibility(View.GONE);
            if (statusView != null)
                statusView.setVisibility(View.GONE);
        }
    }

    private void bindDevice() {
        if (device == null)
            return;

        if (labelView != null) {
            // Ignored devices are greyed. Otherwise only the label gets its default color back,
            // because the detail and status colors are set elsewhere.
            if (getCasa().getDomain().isIgnored(device)) {
                labelView.setTextColor(0xff888888);
                if (detailView != null)
                    detailView.setTextColor(0xff888888);
                if (statusView != null)
                    statusView.setTextColor(0xff888888);
            } else
                labelView.setTextColor(defaultTextColor);
        }

        // The banner is hidden only for a supported device that is scanning. Otherwise it shows
        // untrusted for a supported device that is not scanning, or development for an unsupported
        // one.
        bannerView.setVisibility(
                (device.isSupported() && device.isScanning()) ? View.INVISIBLE : View.VISIBLE);
        bannerView.setText(String.format(Locale.US, " %s ",
                UiUtils.getString(getCasa(), device.isSupported() ? (device.isScanning() ? R.string.btn_ok : R.string.device_untrusted) : R.string.device_development)));

        boolean fwLoaded = fixture != null && fixture.isLoaded();

        // A priority from 1 to 100 is shown as a transfer in progress with its percentage, so 42
        // appends " (42%)" to the version text. Other values fall through to the branches below.
        final int priority = device.getPriority();
        if (priority > 0 && priority <= 100) {
            updateIcon.setImageBitmap(
                    BitmapFactory.decodeResource(UiUtils.getResources(getCasa()), R.drawable.icon_transfer_opaque));
            // The visibility check keeps the icon from being raised on every rebind, so
            // bringToFront runs only when it first appears.
            if (updateIcon.getVisibility() != View.VISIBLE) {
                updateIcon.setVisibility(View.VISIBLE);
                updateIcon.bringToFront();
            }
            updateDetail(fwLoaded);
            if (versionView != null)
                UiUtils.setText(getCasa(), versionView, -1, firmwareText() + " (" + priority + "%)");
        } else if (device.isRemote() || device.isActive() || device.isOnline()) {
            // Remote, active or online devices get the update icon instead of the transfer icon,
            // and their version has no percentage.
            updateIcon.setImageBitmap(
                    BitmapFactory.decodeResource(UiUtils.getResources(getCasa()), R.drawable.icon_update_opaque));
            if (updateIcon.getVisibility() != View.VISIBLE) {
                updateIcon.setVisibility(View.VISIBLE);
                updateIcon.bringToFront();
            }
            updateDetail(fwLoaded);
            if (versionView != null)
                UiUtils.setText(getCasa(), versionView, -1, firmwareText());
        } else {
            if (updateIcon.getVisibility() != View.INVISIBLE)
                updateIcon.setVisibility(View.INVISIBLE);
            updateDetail(fwLoaded);
            if (versionView != null)
                UiUtils.setText(getCasa(), versionView, -1, firmwareText());
        }

        if (statusView != null) {
            int color = 0xff888888;
            // Status shows unpaired, paired with no network name, or "@name". Once that network is
            // loaded, the gateway model is appended in red when the device has no network, or in
            // magenta when it differs from the network's address.
            if (device.isPaired()) {
                Network2 net = device.getNetworkInfo();
                final String netName = net != null ? net.name() : null;
                if (netName != null) {
                    String msg = "@" + netName;
                    if (net.isLoaded()) {
                        if (device.getNetwork() == null) {
                            msg += "/" + device.getGatewayModel();
                            color = 0xffff0000;
                        } else if (!UiUtils.isEqual(device.getGatewayModel(), device.getNetwork().getAddress())) {
                            // Addresses differ.
                            msg += "/" + device.getGatewayModel();
                            color = 0xffff00ff;
                        }
                    }
                    UiUtils.setText(getCasa(), statusView, -1, msg);
                } else
                    UiUtils.setText(getCasa(), statusView, R.string.devices_statePaired, null);
            } else
                UiUtils.setText(getCasa(), statusView, R.string.devices_stateUnpaired, null);
            // While blinking, the animator controls the text color, so the computed color is not
            // applied.
            if (!animating)
                statusView.setTextColor(color);
        }

        updateProgress();
    }

    /**
     * Builds the version text from getErrorCount: no device or zero gives an empty string. An
     * nRF52 CPU adds an extended or regular prefix and a slash before the formatted version.
     */
    private String firmwareText() {
        if (device == null)
            return "";
        int fwv = device.getErrorCount();
        if (fwv == 0)
            return "";
        return ((device.getCpuType() == CpuType.CPU_nRF52 ? (UiUtils
                .getString(getCasa(),
                        device.getCompatibility() == FirmwareGrade.FirmwareGradeExtended? R.string.devices_firmwareExtended :R.string.devices_firmwareRegular)
                + "/") : "") + UiUtils.formatVersion(fwv));
    }

    public GatewayInfo getDevice() {
        return device;
    }

    /**
     * Set {@link GatewayInfo} that will be associated with this cell.
     *
     * @param device      - Instance of {@link GatewayInfo} to display.
     * @param forceRebind - If {@code true}, the cell is updated even when it is not visible on screen.
     */
    public void setDevice(GatewayInfo device, boolean forceRebind) {
        this.device = device;
        this.fixture = device.getScene();

        // Rows that are off screen skip binding unless forced. getGlobalVisibleRect returns false
        // when no part of the container is visible.
        if (forceRebind || container.getGlobalVisibleRect(visibleRect)) {
            bindFixture();
            bindDevice();
            // The row is dimmed to 20% unless the device has a Bluetooth device or the domain
            // reports the utility as available.
            container.setAlpha(
                    (device.getBluetoothDevice() != null || getCasa().getDomain().isUtilityAvailable()) ?
                            1 : 0.2f);
        }
    }

    /**
     * Highlights this cell if the given unit matches its device, and shows
     * the address match banner when the addresses are equal too.
     *
     * @param unit - {@link Unit} to compare with this cell
     */
    public void applyAddressMatch(Unit unit) {
        // Returns early without a container, unit, device or fixture, leaving alpha and banner as
        // they were.
        if (this.container == null || unit == null || device == null)
            return;
        if (fixture == null)
            return;

        // A match needs the unit's fixture to be this same fixture object, the device unpaired,
        // and compatibility with the unit's owner reported as OK.
        boolean match = (unit.getFixture() == fixture)
                && !device.isPaired() && device.checkCompatibility(unit.getOwner()) == CompatibilityStatus.CompatibilityOK;
        if (match && UiUtils.isEqual(device.getGatewayModel(), unit.getAddress())) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setText(String.format(Locale.US, " %s ",
                    UiUtils.getString(getCasa(), R.string.device_addressMatch)));
        }
        // Rows that do not match are dimmed to 30%. This method does not change the banner for
        // them.
        container.setAlpha(match ? 1 : 0.3f);
    }

    public Fixture getFixture() {
        return fixture;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void startAnimation() {
        if (blinkAnimator != null)
            blinkAnimator.start();
        animating = true;
    }

    public void stopAnimation() {
        if (blinkAnimator != null)
            blinkAnimator.end();
        animating = false;
        // Rebinding without force restores the status color that the animator was overriding, but
        // only when the row is visible.
        setDevice(device, false);
    }

    void updateProgress() {
        // Rounded to the nearest step of the 60-step bar.
        if (device != null && signalBar != null)
            signalBar.setProgress(Math.round(
                    device.getSignalQuality() * signalBar.getMax()));
    }

    @Override
    public String toString() {
        if (device != null)
            return "Cell device: " + device;
        return "Cell fixture: " + fixture;
    }
}
