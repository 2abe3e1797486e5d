/*
 * Adds a device to a network by reading an NFC tag. While the page is resumed it holds foreground
 * NFC dispatch, and each tag passed to handleNfcTag is opened as MIFARE Ultralight: some pages are
 * read, some are rewritten, and a code string built from them goes to the network's
 * addDeviceByCode. setDevice must be called before a tag arrives. sensorMode switches the help
 * text, title, command bytes, page addresses, version threshold and code prefix. onStop clears
 * that state and calls the UI's showNfcPage with null arguments.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkMode;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class DolphinNfcPage extends PopupFragment implements View.OnClickListener {

    /**
     * The network the device is added to; handleNfcTag proceeds only when it is set and its mode
     * reports isFast.
     */
    private Network2 device;
    /**
     * Optional group; when it is set, setDevice replaces the network with the group's owner.
     */
    private Unit group;
    private boolean sensorMode;

    /**
     * Called from onStop, so a later showing starts without a network, a group or the sensor
     * variant.
     */
    private void resetState() {
        this.device = null;
        this.group = null;
        this.sensorMode = false;
        this.getCasa().getUi().showNfcPage(null, null, this.getParentPopup(), false);
    }

    /**
     * All failure paths use this OK alert; only the message id differs.
     */
    private void showError(int message) {
        UiUtils.showAlert(this.getCasa(), "DolphinError", message, R.string.btn_ok, new DialogRefreshListener(this), -1, null);
    }

    /**
     * Reads sensorMode when setup runs, so setDevice must come first for the sensor help text to
     * show.
     */
    @Override
    @SuppressLint("SetTextI18n")
    void onSetup() {
        View view = this.getView();
        view.setBackgroundColor(UiUtils.getResources(this.getCasa()).getColor(R.color.lightbackground));
        ((TextView)view.findViewById(R.id.dolphin_nfc_help)).setText(this.sensorMode?R.string.dolphin_sensor_nfc_help_android:R.string.dolphin_nfc_help_android);
    }

    /**
     * Null tags and tags that are not Ultralight are ignored silently. A missing or non-fast
     * network gets the not-supported alert. Any exception while talking to the tag, including a
     * hex parse failure, closes the tag and shows the generic failure alert.
     */
    public void handleNfcTag(Tag tag) {
        CasaLog.info(this + " tag: " + tag);
        if (tag != null) {
            MifareUltralight ultralight;
            if ((ultralight = MifareUltralight.get(tag)) != null) {
                CasaLog.info(this + " mfu: " + ultralight);
                if (this.device != null && this.device.getMode().isFast()) {
                    String pageData;
                    String pages1317_1A;
                    try {
                        ultralight.connect();
                        // command sent to the tag before its pages are read
                        byte[] fe = new byte[]{0x1B, 0, 0, (byte) (sensorMode ? 0xE5 : 0xE2), (byte) (sensorMode ? 0 : 0x15)};
                        ultralight.transceive(fe);
                        if (!sensorMode) {
                            // readPages returns four pages, which is 16 bytes, so pageData holds
                            // 32 hex characters at two per byte; the substrings below index into
                            // that.
                            pageData = UiUtils.toHex(ultralight.readPages(6));
                            pages1317_1A = "pages 6-9: " + pageData;
                        } else {
                            pageData = UiUtils.toHex(ultralight.readPages(28));
                            pages1317_1A = "pages 1C-1F " + pageData;
                        }
                        CasaLog.info(pages1317_1A);
                        // Pages 10 to 13 are read in both modes. Their bytes 2 and 3 give the
                        // version, and on the non-sensor new-format path bytes 8 to 15 give the id
                        // and the number.
                        byte[] addrmap = ultralight.readPages(10);
                        CasaLog.info("pages 10-13: " + UiUtils.toHex(addrmap));
                        String key;
                        // On a non-sensor tag whose bytes 10-11 or 12-15 of pages 6-9 differ from
                        // the fixed hex values, the key comes from pages 16-19, byte 1 of page 10
                        // is set to 1, and the id and number stay from pages 6-9.
                        if (!sensorMode && (!pageData.substring(20, 24).equals("03da") || !pageData.substring(24, 32).equals("00000000"))) {
                            key = UiUtils.toHex(ultralight.readPages(16));
                            byte[] newAddrmap = new byte[4];
                            // writePage writes exactly one 4-byte page, so only the first page of
                            // the 16 bytes read is copied and changed.
                            System.arraycopy(addrmap, 0, newAddrmap, 0, newAddrmap.length);
                            newAddrmap[1] = 1;
                            ultralight.writePage(10, newAddrmap);
                            ultralight.close();
                        } else {
                            byte[] extdata;
                            if (sensorMode) {
                                // Sensor tags have no page 14 data, so extAdd starts as all zeros.
                                extdata = null;
                            } else {
                                extdata = ultralight.readPages(14);
                            }
                            // In sensor mode this read of pages 0x24-0x27 only feeds the log line.
                            CasaLog.info(!sensorMode ? "pages 14-17: " + UiUtils.toHex(extdata) : "p 0x24-0x27: " + UiUtils.toHex(ultralight.readPages(36)));
                            if (!sensorMode) {
                                // From here on, the non-sensor id and number come from pages 10-13
                                // instead of pages 6-9.
                                pageData = UiUtils.toHex(addrmap);
                            }
                            // bytes 2 and 3 hold the device version as two ASCII digits
                            int version = (addrmap[3] & 255) - 48 + 10 * ((addrmap[2] & 255) - 48);
                            CasaLog.info("device version: " + new String(addrmap, 0, 4) + ", v=" + version);
                            // Example: bytes '0' and '7' (48 and 55) give 7 + 10 * 0 = 7, which is
                            // new format for both variants; '0' and '5' give 5, which is new
                            // format only for sensors, whose threshold is 2 instead of 7.
                            boolean newFormat = version >= (sensorMode ? 2 : 7);
                            // Only 2M mode rejects old-format devices; other modes continue with
                            // the 16 flag left off.
                            if (this.device.getMode() == NetworkMode.NetworkMode2M && !newFormat) {
                                ultralight.close();
                                this.showError(sensorMode ? R.string.dolphin_sensor_2m_not_supported_android : R.string.dolphin_2m_not_supported_android);
                                return;
                            }

                            // The key is 32 hex characters taken from pages 32-35 for sensors or
                            // 20-23 otherwise.
                            key = UiUtils.toHex(ultralight.readPages(sensorMode ? 32 : 20));
                            byte[] extAdd = new byte[4];
                            // Non-sensor tags keep bytes 2 and 3 of page 14 as they were read.
                            if (extdata != null) System.arraycopy(extdata, 0, extAdd, 0, extAdd.length);
                            // low byte and high byte are the two channels
                            short channels = this.device.getChannels();
                            int channel1 = channels & 255;
                            int channel2 = channels >> 8 & 255;
                            // A zero in either byte means a single channel; for example 0x0005
                            // gives channel1 5 and channel2 0.
                            boolean single_channel = channel1 == 0 || channel2 == 0;
                            extAdd[0] = 32;
                            // The flag byte is 2, plus 1 for a single channel, plus 16 for 2M with
                            // the new format, so a single channel in 2M new format gives 19.
                            extAdd[1] = (byte) (2 + (single_channel ? 1 : 0) + ((this.device.getMode() == NetworkMode.NetworkMode2M && newFormat) ? 16 : 0));
                            if (!sensorMode) {
                                CasaLog.info("written1 page 14: " + UiUtils.toHex(extAdd));
                                ultralight.writePage(14, extAdd);
                                CasaLog.info("written page 14: " + UiUtils.toHex(extAdd));
                                // The same array is reused for the channel page, so byte 3 is
                                // cleared after page 14 is written.
                                extAdd[3] = 0;
                            } else {
                                // Sensors skip page 14, so the flag byte is kept in byte 3 of the
                                // channel page before bytes 0 and 1 are overwritten.
                                extAdd[3] = extAdd[1];
                            }
                            // Channels are stored with 39 added: a single channel 5 is written as
                            // 44 with byte 1 zero, and 0x0305 gives channel1 5 and channel2 3,
                            // written as 44 and 42.
                            if (single_channel) {
                                extAdd[0] = (byte) (channel1 == 0 ? channel2 : channel1);
                                extAdd[0] = (byte) (39 + extAdd[0]);
                                extAdd[1] = 0;
                            } else {
                                extAdd[0] = (byte) channel1;
                                extAdd[0] = (byte) (39 + extAdd[0]);
                                extAdd[1] = (byte) channel2;
                                extAdd[1] = (byte) (39 + extAdd[1]);
                            }
                            extAdd[2] = 0;
                            ultralight.writePage(sensorMode ? 0x41 : 24, extAdd);
                            CasaLog.info("written page " + (sensorMode ? "0x41: " : "24: ") + UiUtils.toHex(extAdd));
                            if (sensorMode) {
                                byte[] lastAddr = new byte[]{0, 0, 2, 0};
                                ultralight.writePage(0x49, lastAddr);
                                CasaLog.info("written page 0x49 " + UiUtils.toHex(lastAddr));
                            }
                            ultralight.close();
                            CasaLog.info("new format: " + "addrcount=" + pageData + " channels=" + UiUtils.toHex(extAdd));
                        }

                        // The id is 8 hex characters: bytes 0-3 of pages 28-31 for sensors,
                        // otherwise bytes 8-11 of whichever page block pageData holds.
                        String id = sensorMode ? pageData.substring(0, 8) : pageData.substring(16, 24);
                        // Gives prefix, "ID", the 8-character id, "OOB" and the 32-character key,
                        // in that order.
                        String dmcCode =
                            new StringBuilder()
                                .append(sensorMode ? "EMDCB" : "PTM215B")
                                .append("ID")
                                .append(id)
                                .append("OOB")
                                .append(key).toString();
                        CasaLog.info("dmcCode id: " + id);
                        // For non-sensor tags the number is parsed as hex from the last 4 bytes of
                        // pageData; sensors pass 0.
                        this.device.addDeviceByCode(dmcCode, sensorMode ? 0 : Integer.parseInt(pageData.substring(24, 32), 16), this.group, sensorMode);
                        // Only a completed add leaves the page; after an error the page stays open
                        // for another tag.
                        UiUtils.returnToPage(this.getCasa(), this.getParentPopup(), this);
                    } catch (Exception e) {
                        CasaLog.error("handle nfc tag: " + e, e);
                        // A close failure is only logged, so the failure alert still shows.
                        try {
                            ultralight.close();
                        } catch (IOException closeError) {
                            CasaLog.error("close nfc tag: " + closeError, closeError);
                        }
                        this.showError(R.string.dolphin_failed_android);
                    }
                } else {
                    this.showError(sensorMode ? R.string.dolphin_sensor_not_supported_android : R.string.dolphin_not_supported_android);
                }
            }
        }
    }

    /**
     * When a group is given, its owner overwrites network2, so network2 may be null in that case.
     */
    public void setDevice(final Network2 network2, final Unit unit, final boolean sensorMode) {
        this.device = network2;
        this.group = unit;
        this.sensorMode = sensorMode;
        if (this.group != null) {
            this.device = this.group.getOwner();
        }

    }

    @Override
    public View createChildView(final LayoutInflater lf, final ViewGroup vg, final Bundle bundle) {
        CasaLog.info(this + "onCreateView ");
        return lf.inflate(R.layout.dolphin_nfc_page, vg, false);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(null);
        NfcAdapter nfcAdapter;
        // Without an adapter nothing happens; an adapter that is switched off opens the system NFC
        // settings screen.
        if ((nfcAdapter = this.getCasa().getNfcAdapter()) != null && !nfcAdapter.isEnabled()) {
            this.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }

    }

    @Override
    public boolean updateNavigation(final boolean animated) {
        // Action bar items are set only when the base class reports that navigation was updated;
        // the back button carries the "back" tag that onClick checks.
        if (super.updateNavigation(animated)) {
            PageActionBar actionBar;
            if ((actionBar = this.getActionBarHelper()) != null) {
                actionBar.setBackgroundRes(this.sensorMode ? R.string.dolphin_sensor_add : R.string.dolphin_add);
                actionBar.clearAll(false);
                actionBar.setLeft(UiUtils.getString(this.getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(this.getCasa(), R.drawable.icon_back), this, Boolean.valueOf(true));
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.resetState();
    }

    @Override
    public void onPause() {
        // Pairs with onResume; Android allows foreground dispatch only while the activity is in
        // the foreground, so it is released on every pause.
        super.onPause();
        NfcAdapter nfcAdapter = this.getCasa().getNfcAdapter();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this.getCasa());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = this.getCasa().getNfcAdapter();
        if (nfcAdapter != null) {
            // With FLAG_ACTIVITY_SINGLE_TOP the tag intent reaches the running
            // activity. Null filters and tech lists dispatch every tag.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getCasa(), 0, (new Intent(this.getCasa(), this.getCasa().getClass())).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this.getCasa(), pendingIntent, null, null);
            CasaLog.info("enabled foreground dispatch nfc");
        }

    }

    @Override
    public void onClick(View view) {
        // Only the back button reacts, returning to the parent popup without adding a device.
        if (view.getTag() == "back") {
            UiUtils.returnToPage(this.getCasa(), this.getParentPopup(), this);
        }

    }

    /**
     * Serves as the prefix of this page's log lines and tells the two variants apart.
     */
    @Override
    public String toString() {
        return this.sensorMode ? "DolphinSensorNfcPage: " : "DolphinNfcPage: ";
    }
}
