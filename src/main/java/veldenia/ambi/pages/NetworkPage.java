/*
 * Edits a network's general settings, sharing settings and, on extended-grade firmware, its
 * network keys. It works either on an existing network or on one the page creates. open() must run
 * first: it decides which sections are enabled and copies the network's values into fields, and
 * onSetup later binds those fields to the form views. Text watchers, toggles, pickers and
 * sub-pages write back into the fields, set the changed flag and call updateSaveState, which
 * revalidates and shows or hides the save button. Saving validates the form and copies the fields
 * into the network through applyToNetwork. Depending on the chosen and previous type it then
 * closes directly, asks for confirmation, or starts a NetworkUpdater, and the listener learns the
 * outcome from a view tag.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.ControlImage;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkMode;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A page with information about a Veldenia network.
 * <p>
 * If this page is opened in create mode the page creates a new network when the page is saved.
 * If not in create mode the page edits an existing network.
 * <p>
 * The page is opened in creation mode by passing in null for the {@link Network2}.
 * The listener receives a view whose tag is the {@link Network2} when the page is done, or
 * "cancel" when the page is cancelled.
 * <p>
 * In addition to the creating mode the page can operate in several modes.
 * <ul>
 * <li>{@link PageMode#NetworkPageModeAll} - The page can set the general and the sharing properties
 * of the network.
 * <li>{@link PageMode#NetworkPageModeSharing} - The page can set the sharing properties of the network.
 * <li>{@link PageMode#NetworkPageModeSettings} - The page can set the general properties of the network.
 * <li>{@link PageMode#NetworkPageModeExtendedUpgrade} - The page is used to change a regular network to
 * extended grade.
 * </ul>
 */
public class NetworkPage
    extends PopupFragment
    implements OnClickListener, TextWatcher, OnEditorActionListener, Refreshable,
               com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener,
               OnLongClickListener {
  // The modes available for editing a network. See the class comment for details.
  enum PageMode { NetworkPageModeAll, NetworkPageModeExtendedUpgrade, NetworkPageModeSettings,
      NetworkPageModeSharing }

  /**
   * Return {@code true} if validation succeeds for all fields.
   */
  private boolean canSave() {
    // Validate each of the fields
    if (!validateAll(true)) {
      return false;
    }

    // Validate keys if necessary
    if (sharingEnabled && firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
      // Key checks apply only when the sharing section is edited on extended firmware. Regular
      // firmware carries its credentials in the manager and guest password fields, which
      // validateAll has already checked.
      return checkAdminKeys();
    }

    return true;
  }

  /** Check that the network keys have passwords where required and that there is an admin key. */
  private boolean checkAdminKeys() {
    // Counts the network-type keys that carry the admin role; other key types are ignored for both
    // the count and the password check.
    int admins = 0;

    // Passwords are mandatory when creating, or when a private network is switched to another type.
    boolean mandatoryPw = creating || (network.getType() == NetworkType.NetworkTypePrivate
        && networkType != NetworkType.NetworkTypePrivate);
    // Only network-type entries are checked. The first one missing a required password opens the
    // key editor in direct-edit mode and aborts the save, so keys are corrected one at a time. A
    // private target type never fails here.
    for (KeyStore.KeyEntry k : keys.getEntries()) {
      if (k.getType() == KeyStore.KeyType.KeyTypeNetwork) {
        if (mandatoryPw && !UiUtils.hasText(k.getPassword())
            && networkType != NetworkType.NetworkTypePrivate) {
          editKey(k, true);
          return false;
        }
        if (k.getRole() == AccessRole.RoleAdmin) {
          admins++;
        }
      }
    }
    // A private target needs no admin key. For any other type at least one network key must have
    // the admin role: two keys that both have a lower role give admins 0 and block the save with
    // an alert.
    if (admins == 0 && networkType != NetworkType.NetworkTypePrivate) {
      UiUtils.showAlert(getCasa(), "AlertNeedAdminKey", R.string.network_needsOneAdminKey,
          R.string.btn_ok, null, -1, null);
      return false;
    }
    return true;
  }

  /**
   * Builds one row of the key list from the shared network_item layout, with its activity
   * indicator hidden. The entry is stored as the row tag, which onClick and onLongClick use to
   * find the key behind the row.
   */
  private View createKeyView(KeyStore.KeyEntry k) {
    LayoutInflater li = getCasa().getLayoutInflater();
    View kv = li.inflate(R.layout.network_item, null);
    kv.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
    kv.setTag(k);
    kv.setLongClickable(true);
    kv.setOnLongClickListener(this);
    kv.setOnClickListener(this);

    ImageView iv = (ImageView)kv.findViewById(R.id.network_item_icon);
    iv.setImageResource(R.drawable.icon_password);
    getCasa().getUi().tintView(iv, true);

    TextView tv = (TextView)kv.findViewById(R.id.network_item_label);
    tv.setText(k.getName());

    // The detail line is the role label plus at most one marker, chosen in this order: a key with
    // a password, else any key while creating, else the key whose id equals the network key id. A
    // key with a password therefore always shows the first marker, even when it is also the
    // network key.
    String s = AccessRole.getLabel(getCasa(), k.getRole());
    if (UiUtils.hasText(k.getPassword())) {
      s += " \u2605";
    } else if (creating) {
      s += " \u270E";
    } else if (k.getId() == network.getNetworkKeyId()) {
      s += " \u2713";
    }

    tv = (TextView)kv.findViewById(R.id.network_item_detail);
    tv.setText(s);
    return kv;
  }

  /**
   * Store the text into the matching field and return the stored value. Returns {@code null} if
   * the text belongs to none of the fields.
   */
  private String storeText(Editable text) {
    // Fields are matched by identity of the Editable that each EditText holds, not by content, so
    // two fields with equal text are still told apart. The returned String is the same reference
    // now held in the field, which is what validateField compares against.
    if (text == nameField.getText()) {
      networkName = text.toString();
      return networkName;
    }
    if (text == emailField.getText()) {
      email = text.toString();
      return email;
    }
    if (text == guestPasswordField.getText()) {
      guestPassword = text.toString();
      return guestPassword;
    }
    if (text == managerPasswordField.getText()) {
      managerPassword = text.toString();
      return managerPassword;
    }

    return null;
  }

  /**
   * Get a human readable name for a network type.
   */
  static String networkTypeName(Casa casa, NetworkType type) {
    // Demo shares the first label, and every other type is looked up by its enum ordinal, so the
    // string array must list labels in the enum's declaration order. An ordinal past the end of
    // the array gives an empty string rather than an exception.
    String[] networkTypes = UiUtils.getResources((androidx.appcompat.app.AppCompatActivity)casa)
                                .getStringArray(R.array.networktypes);
    int index = 0;

    if (type == NetworkType.NetworkTypeDemo) {
      index = 0;
    } else {
      index = type.ordinal();
    }
    if (index < networkTypes.length) {
      return networkTypes[index];
    }

    return "";
  }

  /**
   * Convey the icon information to the model and refresh the visible contents.
   */
  private void setIcon(Bitmap icon) {
    // A new image object is taken from the network and given the bitmap. It reaches the network
    // itself only through setIcon in applyToNetwork, and only when the general section is enabled.
    this.icon = network.createIcon();
    this.icon.setBitmap(icon);
    refreshIcon();
    changed = true;
    updateSaveState();
  }

  /**
   * Shows @param location on the map.
   */
  private void showLocation(Location l, boolean isMarkerNeededToBeCreated) {
    // Without a ready map nothing happens, not even storing the location. The callers are
    // onMapReady and onMyLocationChange, and both run only once a map exists.
    if (this.map == null) {
      return;
    }
    this.location = l;

    // A known location gets a draggable marker, and a MarkerDragListener bound to this page
    // follows the drags. For a live position fix the map is cleared instead, so no marker is
    // shown.
    if (isMarkerNeededToBeCreated) {
      MarkerOptions markerOptions = new MarkerOptions();
      markerOptions.draggable(true);
      markerOptions.position(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
      markerOptions.title(UiUtils.getString(getCasa(), R.string.network_location));
      this.map.addMarker(markerOptions);

      this.map.setOnMarkerDragListener(new MarkerDragListener(this));
    } else {
      this.map.clear();
    }

    CameraPosition.Builder b = new CameraPosition.Builder();
    b.target(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
    b.zoom(14f);
    CameraPosition cameraPosition = b.build();
    this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    // The my-location listener is removed after the first fix, so the camera centres once and
    // later fixes don't move it again.
    this.map.setOnMyLocationChangeListener((com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener)null);

    // Only the live-fix path turns on the done button here. showLocationPicker shows that button
    // turned off when no location was set beforehand.
    if (!isMarkerNeededToBeCreated) {
      PageActionBar actionBar = getActionBarHelper();
      if (actionBar != null) {
        actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
      }
    }
  }

  /**
   * Edit a key.
   *
   * @param key
   *          Key to edit
   * @param directEdit
   *          Show password if true. This allows for direct editing.
   */
  private void editKey(KeyStore.KeyEntry key, boolean directEdit) {
    // The keyboard is hidden before KeyPage is pushed. The page edits the working copy in keys,
    // not the network's key manager, and its changes come back through keys.isChanged() in
    // updateNavigation.
    UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());

    KeyPage keyPage = (KeyPage)getCasa().getUi()
        .showPage("KeyPage", KeyPage.class, true, true, getParentPopup(), null, null);
    keyPage.configure(keys, key, directEdit);
  }

  /**
   * Validate the field whose current value is @param text. Shows the error on the field if
   * showError is set.
   */
  private boolean validateField(String text, boolean showError) {
    // The rule to run is chosen by reference identity of text against the four stored strings, so
    // callers must pass one of those fields itself, as validateAll and afterTextChanged do. Any
    // other string returns false.
    boolean creatingOrChangingType = creating || networkType != network.getType();

    if (text == networkName) {
      // A name is required only when the general section is enabled, so an empty name passes in
      // sharing mode. Every failing branch hides the save button, even when showError is false.
      if (generalEnabled && networkName.length() == 0) {
        CasaLog.info(this + "no name");
        showSaveButton(false);
        if (showError) {
          nameField.setError(UiUtils.getString(getCasa(), R.string.placeholder_required));
          nameField.requestFocus();
        }
        return false;
      }
      nameField.setError(null);
      return true;
    }

    // A guest password is required only for the protected type on regular firmware, and only while
    // creating or changing the type. An existing protected network can be saved with this field
    // empty.
    if (text == guestPassword) {
      if (sharingEnabled && firmwareGrade == FirmwareGrade.FirmwareGradeRegular
          && creatingOrChangingType && guestPassword.length() == 0
          && networkType == NetworkType.NetworkTypeProtected) {
        CasaLog.info(this + "no guest pw");
        showSaveButton(false);
        if (showError) {
          guestPasswordField.setError(UiUtils.getString(getCasa(), R.string.placeholder_requiredPassword));
          guestPasswordField.requestFocus();
        }
        return false;
      }
      guestPasswordField.setError(null);
      return true;
    }

    // Email is required for every non-private type while sharing is edited, whatever the firmware
    // grade.
    if (text == email) {
      if (sharingEnabled && email.length() == 0 && networkType != NetworkType.NetworkTypePrivate) {
        CasaLog.info(this + "no email");
        showSaveButton(false);
        if (showError) {
          emailField.setError(UiUtils.getString(getCasa(), R.string.placeholder_requiredEmail));
          emailField.requestFocus();
        }
        return false;
      }
      emailField.setError(null);
      return true;
    }

    // The manager password follows the guest rule, but for every non-private type, and again only
    // on regular firmware.
    if (text == managerPassword) {
      if (sharingEnabled && firmwareGrade == FirmwareGrade.FirmwareGradeRegular
          && creatingOrChangingType && managerPassword.length() == 0
          && networkType != NetworkType.NetworkTypePrivate) {
        CasaLog.info(this + "no managerpw");
        showSaveButton(false);
        if (showError) {
          managerPasswordField.setError(UiUtils.getString(getCasa(), R.string.msg_enterAdminCredentials));
          managerPasswordField.requestFocus();
        }
        return false;
      }
      managerPasswordField.setError(null);
      return true;
    }

    return false;
  }

  /**
   * Create, and if validation checks pass, save Network and advise listener of the event.
   */
  private void createNetwork() {
    // canSave may show field errors or open a key editor. In either case nothing is created.
    if (!canSave()) {
      return;
    }

    CasaLog.info(this + "creating network");
    // Edits are applied before the domain adds the network, so the network is added already
    // carrying the new name, type and settings.
    applyToNetwork();

    getCasa().getDomain().addNetwork(network);
    // An icon picked on this page was written before the network had its place index: it is
    // written again into the folder of that index.
    if (icon != null) {
      icon.setBitmap(icon.getBitmapOrDefault(null));
    }
    network.prepare();
    // saveNetwork then finishes as for any save. For a private type it calls applyToNetwork a
    // second time with the same values.
    saveNetwork();
  }

  private int checkPermission(String permission) {
    // Permissions are always reported as granted
    return PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Clear the icon for the network and refresh the visible contents.
   */
  private void clearIcon() {
    // With icon null, a save in general mode stores a null icon on the network, and refreshIcon
    // shows the hint in place of the image.
    icon = null;
    changed = true;
    refreshIcon();
    updateSaveState();
  }

  /**
   * Close the network page and deliver the network to the listener.
   */
  final void close() {
    // The page is closed first, then the listener receives the network as the view tag. Cancel
    // passes null here instead.
    UiUtils.closePage(getCasa(), getParentPopup(), this);
    deliverResult(network);
  }

  /**
   * Store information and call create or update depending on mode.
   */
  private void onSave() {
    CasaLog.info(this + "onSave");
    UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());

    // creating is also true in the extended-upgrade mode, as set in open, so an upgrade goes
    // through createNetwork and adds the network to the domain.
    if (creating) {
      createNetwork();
    } else {
      updateNetwork();
    }
  }

  /**
   * Save the network. A shared network that becomes private is removed from the cloud after
   * confirmation.
   */
  private void saveNetwork() {
    // A private target with a cloud id whose stored type is not yet private needs confirmation.
    // ReloadClickListener handles the OK button, and this method returns without closing the page.
    if (networkType == NetworkType.NetworkTypePrivate) {
      if (network.getId() != null && network.getType() != NetworkType.NetworkTypePrivate) {
        UiUtils.confirmWithTitle(getCasa(), "removeNetworkFromCloud", networkName,
            UiUtils.getString(getCasa(), R.string.network_willBeRemovedFromCloud),
            R.string.btn_ok, new ReloadClickListener(this), R.string.btn_cancel, null);
      } else {
        // This branch covers a network without a cloud id or one already private. The edits are
        // applied locally, the working keys are emptied, and the page closes with the network.
        applyToNetwork();

        if (keys != null) {
          keys.clear();
        }

        close();
      }

      return;
    }

    // Otherwise, share either new network or modified network in cloud
    KeyStore gatewayKeys = null;
    // An extended upgrade empties the working keys and passes none to the updater. Otherwise keys
    // are passed only when keys.isChanged() reports an edit, so an unchanged list is not sent.
    if (pageMode == PageMode.NetworkPageModeExtendedUpgrade) {
      if (keys != null) {
        keys.clear();
      }
    } else {
      // Pass the keys only if they changed
      if (keys != null && keys.isChanged()) {
        gatewayKeys = keys;
      }
    }

    // The updater is started and this method returns. Its results go to GatewayResultListener and
    // ReloadCallback2, both bound to this page.
    new NetworkUpdater(network, new GatewayResultListener(this), gatewayKeys,
        new ReloadCallback2(this)).start();
  }

  private void takePhoto() {
    // preparePhotoIntent fills the intent and returns the file the camera writes to. The file is
    // kept so onActivityResult can read it and then delete it. The request code is the string
    // resource of the camera menu entry.
    Intent cameraIntent = new Intent();
    photoFile = UiUtils.preparePhotoIntent(getCasa(), cameraIntent);
    startActivityForResult(cameraIntent, R.string.lamp_useCamera);
  }

  private void pickImage() {
    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to images that can be opened
    // as a stream. The request code matches the gallery menu entry.
    Intent pickImage = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pickImage.setType("image/*");
    pickImage.addCategory(Intent.CATEGORY_OPENABLE);

    startActivityForResult(pickImage, R.string.lamp_useGallery);
  }

  /**
   * Show the network icon, or the hint when there is no icon.
   */
  private void refreshIcon() {
    // The image view and the hint are exclusive: one is visible at full alpha and the other is
    // gone at alpha 0. The bitmap passes through scaleBitmap with 300 before it is shown.
    Bitmap image = icon != null ? icon.getBitmapOrDefault(null) : null;

    if (image != null) {
      CasaLog.info(this + " refreshIcon " + image.getWidth() + " x " + image.getHeight());

      iconView.setImageBitmap(UiUtils.scaleBitmap(image, 300));
      iconHint.setAlpha(0);
      iconHint.setVisibility(View.GONE);
      iconView.setVisibility(View.VISIBLE);
      iconView.setAlpha(1);
    } else {
      iconView.setAlpha(0);
      iconView.setVisibility(View.GONE);
      iconHint.setVisibility(View.VISIBLE);
      iconHint.setAlpha(1);
    }
  }

  /**
   * Deliver the result of the {@link NetworkPage} to the listener.
   */
  private void deliverResult(Network2 networkId) {
    // Nothing is delivered when there is no listener. A null argument means cancel: the tag is the
    // string cancel, and the network is still attached under the network_closed key tag so the
    // listener can reach it.
    if (listener != null) {
      View view = new View(getCasa());
      if (networkId == null) {
        view.setTag("cancel");
        view.setTag(R.string.network_closed, this.network);
      } else {
        view.setTag(networkId);
      }
      listener.onClick(view);
    }
  }

  final void openDetails() {
    // Asks the cloud connector to delete this network. The outcome goes to an AclResultCallback
    // bound to this page.
    Casa casa = getCasa();
    casa.getCloudConnector().deleteNetwork(network, new AclResultCallback(this));
  }

  /**
   * Validate all the fields and display error message if desired.
   *
   * @return {@code true} if all the fields in the form are valid.
   */
  private boolean validateAll(boolean showError) {
    // The fields are reread first so validation sees the current text of all four. The && chain
    // stops at the first invalid field, in the order name, guest password, email, manager
    // password, so only that field gets the error and focus.
    readFields();
    return validateField(networkName, showError) && validateField(guestPassword, showError)
        && validateField(email, showError) && validateField(managerPassword, showError);
  }

  /**
   * Update our state to match the fields
   */
  private void readFields() {
    // Replaces all four stored strings with the current field text, whereas afterTextChanged
    // updates only the one edited field.
    networkName = nameField.getText().toString();
    guestPassword = guestPasswordField.getText().toString();
    email = emailField.getText().toString();
    managerPassword = managerPasswordField.getText().toString();
  }

  /**
   * Show or hide the save button in the action bar
   */
  private void showSaveButton(boolean show) {
    // The right button carries the tag save, which onClick routes to onSave. Nothing happens when
    // the page has no action bar.
    PageActionBar actionBar = getActionBarHelper();
    if (actionBar != null) {
      actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done), "save", null, NetworkPage.this, show);
    }
  }

  /**
   * Shows the map to pick the network location, centered on {@link #location} if it is set.
   */
  private void showLocationPicker() {
    // With a location set, the right button becomes a marker icon tagged locate, which recentres
    // on the user. Without one it is the done button, passed false until showLocation receives a
    // live fix. The left button is tagged back.
    PageActionBar actionBar = getActionBarHelper();
    if (actionBar != null) {
      if (location != null) {
        actionBar.setRight("", "locate", UiUtils.getDrawable(getCasa(),
            R.drawable.icon_marker), NetworkPage.this, true);
      } else {
        actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, NetworkPage.this,
            false);
      }
      actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back",
          UiUtils.getDrawable(getCasa(), R.drawable.icon_back), NetworkPage.this, true);
    }

    // The map fragment is added over the page's container on the back stack, and getMapAsync later
    // calls onMapReady on this page. When a location is stored, the camera starts on it at zoom
    // 14.
    androidx.fragment.app.FragmentTransaction fragmentTransaction = UiUtils.beginTransaction(getManager());
    GoogleMapOptions options = new GoogleMapOptions();
    options.zoomControlsEnabled(true);
    options.mapType(1);

    if (location != null) {
      options.camera(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
          14, 0, 0));
    }

    com.google.android.gms.maps.SupportMapFragment mapFragment = com.google.android.gms.maps.SupportMapFragment.newInstance(options);
    fragmentTransaction.add(getContainerId(), mapFragment);
    fragmentTransaction.addToBackStack((String)null);
    fragmentTransaction.commit();
    mapFragment.getMapAsync(this);
  }

  /**
   * Apply edited properties to Network.
   */
  final void applyToNetwork() {
    // Store settings that are part of the general tab
    if (generalEnabled) {
      // An empty name is stored as null, not as an empty string.
      network.setName(networkName.length() > 0 ? networkName : null);
      network.setIcon(icon);
      if (location != null) {
        // Coordinates keep one decimal: 60.24 becomes round(602.4) = 602, then 60.2. A null
        // location leaves the stored coordinates as they were.
        network.setLatitude(((double)Math.round(location.getLatitude() * 10)) / 10);
        network.setLongitude(((double)Math.round(location.getLongitude() * 10)) / 10);
      }
      network.setTimeZone(timeZone);
      network.setMode(networkMode);
      network.setShowNearby(showNearby);
      // allowPrototypes is written only while creating, matching onSetup, which wires the toggle
      // only in that case.
      if (creating) {
        network.setAllowPrototypes(allowPrototypes);
      }
    }

    // Store settings that are part of the sharing tab
    if (sharingEnabled) {
      network.setType(networkType);

      network.setEmail(email.length() > 0 ? email : null);
      // Manager and guest passwords are written only on regular firmware. Extended firmware uses
      // the key list that saveNetwork hands to the updater.
      if (firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
        network.setManagerPassword(managerPassword.length() > 0 ? managerPassword : null);
        network.setGuestPassword(guestPassword.length() > 0 ? guestPassword : null);
        // For every type except protected, the guest password just set is overwritten with a
        // single space, so the field's value is dropped.
        if (networkType != NetworkType.NetworkTypeProtected) {
          network.setGuestPassword(" ");
        }
      }
    }

    // Save channels if we are in creation mode
    if (generalEnabled && creating) {
      // The pickers hold channel minus one, so picker value 0 is stored as channel 1 and 38 as
      // channel 39.
      if (channel0Picker != null) {
        network.setChannelLow(channel0Picker.getValue() + 1);
      }
      if (channel1Picker != null) {
        network.setChannelHigh(channel1Picker.getValue() + 1);
      }
    }
  }

  /**
   * Sync the prototypes toggle with the stored value.
   */
  private void syncPrototypes() {
    if (allowPrototypes != prototypesToggle.isChecked()) {
      prototypesToggle.setChecked(allowPrototypes);
    }
  }

  /**
   * Updates location text field to contain latitude and longitude
   */
  private void updateLocationText() {
    // The text is left blank when both coordinates are exactly 0, as in open(). Locale.US keeps
    // the decimal point as '.', so 60.2 and 24.9 print as "60.2N 24.9E".
    if (location == null || (location.getLongitude() == 0 && location.getLatitude() == 0)) {
      locationText.setText("");
    } else {
      locationText.setText(String.format(Locale.US, "%.1f%c %.1f%c",
          location.getLatitude(), location.getLatitude() > 0 ? 'N' : 'S',
          location.getLongitude(), location.getLongitude() > 0 ? 'E' : 'W'));
    }
  }

  /**
   * Show the label of the network mode.
   */
  private void updateModeText() {
    // Labels are indexed by the mode's ordinal, so the three entries must follow NetworkMode's
    // declaration order. An ordinal above 2 would throw ArrayIndexOutOfBoundsException.
    int labels[] = { R.string.network_mode_2M, R.string.network_mode_1M, R.string.network_mode_250K };
    modeText.setText(labels[networkMode.ordinal()]);
  }

  /**
   * Store networkname and keys to gateway and advise listener of the event.
   */
  private void updateNetwork() {
    if (!canSave()) {
      return;
    }
    CasaLog.info(this + "updated network");

    saveNetwork();
  }

  /**
   * Adjust the page to match networkType. This method only changes things that can change when a
   * new network type is selected.
   */
  private void updateFormForType() {
    // Passwords are marked required only for a new network or a changed type, which matches
    // validateField. An existing network that keeps its type shows them as optional.
    boolean creatingOrChangingType = creating || networkType != network.getType();
    boolean showGuest = false, showAdmin = false;

    // Private, demo and unknown types hide both credential sections. Open and closed show only the
    // admin part. Protected shows both, and any other type shows the admin part with the hints
    // left unchanged.
    switch (networkType) {
      case NetworkTypePrivate:
      case NetworkTypeDemo:
      case NetworkTypeUnknown:
        showAdmin = false;
        showGuest = false;
        emailField.setHint(R.string.placeholder_optional);
        managerPasswordField.setHint(R.string.placeholder_optional);
        guestPasswordField.setHint(R.string.placeholder_optional);
        break;
      case NetworkTypeOpen:
        showAdmin = true;
        showGuest = false;
        emailField.setHint(R.string.placeholder_required);
        managerPasswordField.setHint(creatingOrChangingType ? R.string.placeholder_required : R.string.placeholder_optional);
        guestPasswordField.setHint(R.string.placeholder_optional);
        break;
      case NetworkTypeProtected:
        showAdmin = true;
        showGuest = true;
        emailField.setHint(R.string.placeholder_required);
        managerPasswordField.setHint(creatingOrChangingType ? R.string.placeholder_required : R.string.placeholder_optional);
        guestPasswordField.setHint(creatingOrChangingType ? R.string.placeholder_required : R.string.placeholder_optional);
        break;
      case NetworkTypeClosed:
        showAdmin = true;
        showGuest = false;
        emailField.setHint(R.string.placeholder_required);
        managerPasswordField.setHint(creatingOrChangingType ? R.string.placeholder_required : R.string.placeholder_optional);
        guestPasswordField.setHint(R.string.placeholder_optional);
        break;
      default:
        showAdmin = true;
        showGuest = false;
        break;
    }
    // The sharing footer is made visible for every type.
    pageView.findViewById(R.id.network_page_admin).setVisibility(showAdmin ? View.VISIBLE : View.GONE);
    pageView.findViewById(R.id.network_page_guest).setVisibility(showGuest ? View.VISIBLE : View.GONE);
    pageView.findViewById(R.id.network_page_sharing_footer).setVisibility(View.VISIBLE);

    // The regular and extended subsections are switched only when the admin part shows. For types
    // that hide it, they keep their previous visibility.
    if (showAdmin) {
      boolean showRegular = firmwareGrade == FirmwareGrade.FirmwareGradeRegular;
      pageView.findViewById(R.id.network_page_regular).setVisibility(showRegular ? View.VISIBLE : View.GONE);
      pageView.findViewById(R.id.network_page_extended).setVisibility(showRegular ? View.GONE : View.VISIBLE);
    }

    UiUtils.styleField(getCasa(), nameField);
    UiUtils.styleField(getCasa(), emailField);
    UiUtils.styleField(getCasa(), managerPasswordField);
    UiUtils.styleField(getCasa(), guestPasswordField);
  }

  /**
   * Update the keys table.
   */
  private void refreshKeys() {
    if (firmwareGrade == FirmwareGrade.FirmwareGradeExtended && keys != null) {
      View addButton = pageView.findViewById(R.id.network_page_addpw);
      // With ten or more network keys the add button loses its click handler and is dimmed. For
      // example, 10 keys give alpha 0.5 and no way to add an eleventh.
      if (keys.countNetworkKeys() >= 10) {
        addButton.setOnClickListener(null);
        addButton.setAlpha(0.5f);
      } else {
        addButton.setOnClickListener(this);
        addButton.setAlpha(1.0f);
      }

      ViewGroup container = (ViewGroup)pageView.findViewById(R.id.network_page_pw_container);
      // The list is rebuilt from scratch on every call, so removed entries disappear and the row
      // order follows keys.getEntries().
      container.removeAllViews();
      for (KeyStore.KeyEntry k : keys.getEntries()) {
        if (k.getType() == KeyStore.KeyType.KeyTypeNetwork) {
          container.addView(createKeyView(k));
        }
      }
    }
  }

  /**
   * Sync the nearby toggle with the stored value.
   */
  private void syncShowNearby() {
    if (showNearby != nearbyToggle.isChecked()) {
      nearbyToggle.setChecked(showNearby);
    }
  }

  /**
   * Show the name of the time zone, or of the default time zone if none is set.
   */
  final void updateTimeZoneText() {
    if (timeZone != null) {
      timeZoneText.setText(timeZone.getDisplayName());
    } else {
      timeZoneText.setText(TimeZone.getDefault().getDisplayName());
    }
  }

  /**
   * Update the state of the save button depending on the field values.
   */
  final void updateSaveState() {
    // The cancel button is set again each time because the map picker replaces the left button
    // with back.
    PageActionBar actionBar = getActionBarHelper();
    if (actionBar != null) {
      actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, NetworkPage.this, true);
    }

    boolean saveVisible;
    // A valid form shows save when creating or changed. An invalid form shows it only for an
    // existing network with changes, which overrides the hide done inside validateField. A new
    // network with an empty name therefore never shows save.
    if (validateAll(false)) {
      saveVisible = creating || changed;
    } else {
      saveVisible = !creating && changed;
    }
    showSaveButton(saveVisible);
  }

  /**
   * Change the camera position on the currently visible map to center on the users current
   * position.
   */
  private void zoomToUserLocation() {
    // Needs map to be set; it runs from onMapReady or from the locate button. setMyLocationEnabled
    // can throw, for example a SecurityException without location permission. The error is logged,
    // and the listener below is still registered.
    try {
      if (checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED && checkPermission(
          android.Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        return;
      }

      map.setMyLocationEnabled(true);
    } catch (Exception e) {
      CasaLog.error(this + " zoomToUserLocation failed " + e, e);
    }
    // The map's own location button is turned off and the page's locate button is used instead.
    // Position fixes arrive in onMyLocationChange.
    map.getUiSettings().setMyLocationButtonEnabled(false);
    map.setOnMyLocationChangeListener(this);
  }

  /**
   * Current text of the four form fields. validateField identifies each of them by reference.
   */
  private String networkName;
  private String guestPassword;
  private String email;
  private String managerPassword;
  private View pageView;
  private EditText nameField, emailField, managerPasswordField, guestPasswordField;
  private TextView typeText, modeText, timeZoneText, locationText;

  /**
   * Copied from the network in open. Extended grade enables the key list, and regular grade
   * enables the password fields.
   */
  private FirmwareGrade firmwareGrade;
  /**
   * Icon to store on save. null means the network gets no icon.
   */
  private ControlImage icon;
  boolean showNearby;
  NumberPicker channel1Picker;
  NumberPicker channel0Picker;
  ToggleButton nearbyToggle;
  /**
   * Chosen network position. It is null when unset, which open derives from both stored
   * coordinates being 0.
   */
  Location location;

  TimeZone timeZone;

  /**
   * Set by any edit. It drives save visibility in updateSaveState and the save entry in the help
   * sheet.
   */
  boolean changed;

  boolean allowPrototypes;
  ToggleButton prototypesToggle;

  /**
   * Working copy of the network's keys, made in open only for extended firmware and null
   * otherwise. It is rolled back on cancel.
   */
  KeyStore keys;
  /**
   * True for a new network and for the extended-upgrade mode.
   */
  private boolean creating;
  Network2 network;
  private File photoFile;
  private ImageView iconView;
  private TextView iconHint;
  /**
   * Key row chosen by long click. The delete menu item acts on it, and onResume highlights it
   * again.
   */
  private View selectedKeyView;
  private PageMode pageMode;
  private OnClickListener listener;
  private com.google.android.gms.maps.GoogleMap map;

  /**
   * Starts as private and is replaced in open by the network's type or by the open default.
   */
  NetworkType networkType = NetworkType.NetworkTypePrivate;
  private NetworkMode networkMode = NetworkMode.NetworkMode2M;

  /**
   * Set in open from the page mode. They gate validation, applyToNetwork, section visibility and
   * help entries.
   */
  private boolean sharingEnabled = false;
  private boolean generalEnabled = false;

  @Override
  public String toString() {
    // Log lines append directly to this prefix.
    return "NetworkPage: ";
  }

  /**
   * @return the current network mode.
   */
  public NetworkMode getNetworkMode() {
    return networkMode;
  }

  /**
   * @return the current network type.
   */
  public NetworkType getNetworkType() {
    return this.networkType;
  }

  @Override
  public void onMyLocationChange(Location location) {
    // A live fix is shown without a marker. That path also clears the map and turns on the done
    // button.
    showLocation(location, false);
    CasaLog.info("location " + location);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code tells readImageResult whether the camera or the gallery answered. The photo
    // file is deleted only after a successful read; on failure it is kept.
    Bitmap icon = UiUtils.readImageResult(getCasa(), requestCode, R.string.lamp_useCamera,
        R.string.lamp_useGallery, resultCode, data, photoFile, 200, true);
    if (icon != null) {
      setIcon(icon);

      // The photo file is not needed anymore
      UiUtils.deleteFile(photoFile);
      photoFile = null;
    }
  }

  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    CasaLog.info(this + "onCreateView");

    View view = inflater.inflate(R.layout.network_page, container, false);

    View generalView = view.findViewById(R.id.network_page_general);
    View sharingView = view.findViewById(R.id.network_page_sharing);
    View radioView = view.findViewById(R.id.network_page_radio);

    // Section visibility is set only when editing. A new network keeps the layout's own visibility
    // for all three sections.
    if (!creating) {
      generalView.setVisibility(generalEnabled ? View.VISIBLE : View.GONE);
      sharingView.setVisibility(sharingEnabled ? View.VISIBLE : View.GONE);
      radioView.setVisibility(generalEnabled ? View.VISIBLE : View.GONE);
    }

    // pageView keeps the inner layout, not the ScrollView, so every later findViewById searches
    // the form itself.
    ScrollView v = new ScrollView(getCasa());
    v.setBackgroundColor(UiUtils.getResources(getCasa())
                             .getColor(R.color.lightbackground));
    v.addView(view);
    this.pageView = view;
    UiUtils.setupPage(getCasa(), pageView, this);

    return v;
  }

  public void open(Network2 network, FirmwareGrade gatewayGrade, PageMode pageMode, OnClickListener listener) {
    this.pageMode = pageMode;
    // General settings are enabled in every mode except sharing, and sharing in every mode except
    // settings.
    generalEnabled = pageMode == PageMode.NetworkPageModeAll || pageMode == PageMode.NetworkPageModeExtendedUpgrade || pageMode == PageMode.NetworkPageModeSettings;
    sharingEnabled = pageMode == PageMode.NetworkPageModeAll || pageMode == PageMode.NetworkPageModeExtendedUpgrade || pageMode == PageMode.NetworkPageModeSharing;

    if (network == null) {
      // Create new network
      Network2 n = getCasa().getDomain().createNetwork();
      this.network = n;
      n.setGrade(gatewayGrade);
      n.setName(null);
      n.setTimeZone(TimeZone.getDefault());
      creating = true;
    } else {
      // Edit existing network
      this.network = network;
      // An existing network counts as being created in the upgrade mode, so its save goes through
      // createNetwork.
      creating = (pageMode == PageMode.NetworkPageModeExtendedUpgrade);
    }

    // The grade is read back from the network, so for a new network it equals gatewayGrade.
    this.firmwareGrade = this.network.getGrade();
    if (firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
      // The key copy is made only on extended firmware, and every key edit on this page works on
      // it.
      this.keys = this.network.getKeyManager().copyKeys();
    }
    this.listener = listener;

    // The upgrade mode starts as changed so its save button shows at once.
    changed = pageMode == PageMode.NetworkPageModeExtendedUpgrade;

    // Collect values from the network to be used for the editor
    this.icon = this.network.getIcon();
    // A new network defaults to the open type when both its owner and the domain have a user.
    // Otherwise the network's own type is kept.
    this.networkType = creating && (this.network.getOwner().getUser() != null) && (getCasa().getDomain().getUser() != null)
              ? NetworkType.NetworkTypeOpen : this.network.getType();
    this.networkMode = this.network.getMode();
    this.showNearby = this.network.isShowNearby();
    this.allowPrototypes = this.network.isAllowPrototypes();
    this.timeZone = this.network.getTimeZone();
    // Coordinates of exactly 0 and 0 mean that no location is set.
    this.location = (this.network.getLongitude() == 0 && this.network.getLatitude() == 0) ? null : new Location("gps");
    if (this.location != null) {
      this.location.setLongitude(this.network.getLongitude());
      this.location.setLatitude(this.network.getLatitude());
    }
    this.networkName = this.network.name();
    this.email = this.network.getEmail();
    this.managerPassword = this.network.getManagerPassword();
    this.guestPassword = this.network.getGuestPassword();
  }

  /**
   * Update the network mode
   */
  public void setNetworkMode(NetworkMode networkMode) {
    // Only a different mode marks the form changed and refreshes the label and the save state.
    if (networkMode != this.networkMode) {
      this.networkMode = networkMode;
      this.changed = true;
      updateModeText();
      updateSaveState();
    }
  }

  /**
   * Update the network type field.
   */
  public void setNetworkType(NetworkType networkType) {
    CasaLog.info(this + " setNetworkType " + networkType + " was " + this.networkType);

    if (networkType != this.networkType) {
      changed = true;
      this.networkType = networkType;
      typeText.setText(networkTypeName(getCasa(), networkType));

      // On extended firmware the working keys are reset for the new type, and updateFormForType
      // then shows the sections that type needs.
      if (firmwareGrade == FirmwareGrade.FirmwareGradeExtended && keys != null) {
        keys.initForNetworkType(this.networkType);
      }

      updateFormForType();

      updateSaveState();
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
    }
  }

  @Override
  public void onMapReady(com.google.android.gms.maps.GoogleMap m) {
    this.map = m;

    // With a stored location the map centres on it with a draggable marker. Without one it waits
    // for a live position.
    if (location != null) {
      showLocation(location, true);
    } else {
      zoomToUserLocation();
    }
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // storeText updates only the edited field's string, and validateField then refreshes that
    // field's error without moving focus. changed is set only while the page is resumed, so text
    // that arrives at other times updates the value without counting as an edit.
    String name = storeText(editable);
    validateField(name, false);
    if (isResumed()) {
      changed = true;
      updateSaveState();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void clearSelection() {
    if (selectedKeyView != null) {
      selectedKeyView.setSelected(false);
      selectedKeyView = null;
    }
  }

  @Override
  public boolean updateNavigation(boolean ready) {
    // Runs only when the base class reports that navigation is ready.
    if (super.updateNavigation(ready)) {
      PageActionBar actionBar = getActionBarHelper();
      if (actionBar != null) {
        actionBar.setTitle(creating ? R.string.network_addTitle : R.string.tab_settings_title);
        actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null,
            this, true);
      }
      // A key list changed in KeyPage marks the form changed here, so save can appear after
      // returning.
      if (firmwareGrade == FirmwareGrade.FirmwareGradeExtended && keys != null && keys.isChanged()) {
        changed = true;
      }

      updateSaveState();
      return true;
    }

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Keeps the long-pressed key row highlighted when the page resumes.
    if (selectedKeyView != null) {
      selectedKeyView.setSelected(true);
    }
  }

  @Override
  @SuppressLint("ResourceType")
  public void onClick(View view) {
    // Branch order matters: the delete menu item is checked first, and only while a key row is
    // selected. Menu items are recognised by the string resource id passed to addItem.
    if (selectedKeyView != null && view.getId() == R.string.btn_delete) {
      KeyStore.KeyEntry tag = (KeyStore.KeyEntry)selectedKeyView.getTag();
      if (tag != null && keys != null) {
        keys.removeEntry(tag);
        // changed is set and the list refreshed only when removeEntry actually changed the store.
        if (keys.isChanged()) {
          changed = true;
          refreshKeys();
          updateSaveState();
        }
      }
    } else if (firmwareGrade == FirmwareGrade.FirmwareGradeExtended && (view.getId() == R.id.network_page_addpw
                   || view.getTag() instanceof KeyStore.KeyEntry)) {
      // Make it possible to set the password right away for new keys
      KeyStore.KeyEntry key = (KeyStore.KeyEntry)view.getTag();
      // When the tag is null, as for a new key, the editor opens in direct-edit mode. Existing
      // keys open that way only while creating.
      editKey(key, creating || key == null);
    } else if (view == typeText) {
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      NetworkTypePage networkTypePage = (NetworkTypePage)getCasa().getUi()
          .showPage("NetworkTypePage", NetworkTypePage.class, true, true, getParentPopup(), null, null);
      networkTypePage.setSelector(this);
    } else if (view == modeText) {
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      NetworkModePage networkModePage = (NetworkModePage)getCasa().getUi()
          .showPage("NetworkModePage", NetworkModePage.class, true, true, getParentPopup(), null, null);
      networkModePage.setNetworkMode(this);
    } else if (view == timeZoneText) {
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      showTimeZoneDialog();
    } else if (view.getId() == R.id.network_page_showNearby_container) {
      // Tapping the row container flips the toggle rather than the stored flag.
      nearbyToggle.setChecked(!showNearby);
    } else if (view.getId() == R.id.network_page_allowPrototypes_container) {
      prototypesToggle.setChecked(!allowPrototypes);
    } else if (view == nearbyToggle) {
      showNearby = nearbyToggle.isChecked();
      syncShowNearby();
      changed = true;
      updateSaveState();
    } else if (view == prototypesToggle) {
      allowPrototypes = prototypesToggle.isChecked();
      syncPrototypes();
      changed = true;
      updateSaveState();
    } else if (view == locationText) {
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      showLocationPicker();
    } else if (view.getTag() == "locate") {
      zoomToUserLocation();
    } else if (view.getTag() == "back") {
      // Back leaves the map without markLocationChanged, so changed is not set and the location
      // text is not refreshed.
      updateSaveState();

      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      UiUtils.closePage(getCasa(), getParentPopup(), this);
    } else if (view.getTag() == "cancel") {
      // Cancel rolls back the working key copy and delivers null, which deliverResult turns into
      // the cancel tag.
      UiUtils.hideKeyboard(pageView, getCasa(), getParentPopup());
      UiUtils.closePage(getCasa(), getParentPopup(), this);

      if (keys != null) {
        keys.rollback();
      }

      deliverResult(null);
    } else if (view.getTag() == "done") {
      // Done counts a set location as a change before the save state is recomputed and the map
      // page closes.
      markLocationChanged();
      updateSaveState();

      UiUtils.closePage(getCasa(), getParentPopup(), this);
    } else if ((view.getId() == R.id.network_page_icon)
               || (view.getId() == R.id.network_page_icon_view)
               || (view.getId() == R.id.network_page_icon_container)) {
      // The delete entry is offered only when an icon exists, and the camera entry only when the
      // device has a camera.
      ActionMenuFragment a = ActionMenuFragment.newInstance(getCasa());

      // Camera might not be available
      if (getCasa().hasCamera()) {
        a.addItem(R.string.lamp_useCamera, this);
      }
      a.addItem(R.string.lamp_useGallery, this);

      // Deleting is only offered when there is an icon
      if (icon != null) {
        a.addItem(R.string.lamp_deleteIcon, this);
      }
      a.showMenu(this, "NetworkIcon", view);
    } else if (view.getId() == R.string.lamp_useGallery) {
      pickImage();
    } else if (view.getId() == R.string.lamp_useCamera) {
      takePhoto();
    } else if (view.getId() == R.string.lamp_deleteIcon) {
      clearIcon();
    } else if (view.getTag() == "save") {
      onSave();
    }
  }
  private void markLocationChanged() {
    // A null location, as when no position was set, leaves the form unchanged.
    if (location != null) {
      changed = true;
      updateLocationText();
    }
  }
  private void showTimeZoneDialog() {
    // Offers only the device's current time zone. Yes hands it to TimeZoneClickListener, and no
    // does nothing.
    TimeZone d = TimeZone.getDefault();
    UiUtils.confirm(getCasa(), "setTimeZone", UiUtils.formatString(getCasa(), R.string.network_timeZoneSetToCurrent, new Object[] { d.getDisplayName() }),
        R.string.btn_yes, new TimeZoneClickListener(this, d), R.string.btn_no, null);
  }

  @Override
  public boolean onEditorAction(TextView view, int id, KeyEvent key) {
    CasaLog.info(this + "textView=" + view + " i=" + id + " keyEvent=" + key);

    // Done on the keyboard runs full validation with error display. Returning false leaves the
    // event unconsumed, so the editor's default action still runs.
    if (id == EditorInfo.IME_ACTION_DONE) {
      validateAll(true);
    }

    return false;
  }

  @Override
  public boolean onLongClick(View view) {
    Object key = view.getTag();

    // Only key rows react. The row stays selected until clearSelection, and the delete item finds
    // it through selectedKeyView.
    if (key instanceof KeyStore.KeyEntry) {
      ActionMenuFragment a = ActionMenuFragment.newInstance(getCasa());
      KeyStore.KeyEntry k = (KeyStore.KeyEntry)view.getTag();

      a.addItem(R.string.btn_delete, this);
      selectedKeyView = view;
      selectedKeyView.setSelected(true);
      a.showMenu(this, "KeyEntry", view);
      return true;
    }

    return false;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  void onSetup() {
    // Does nothing before createChildView has stored pageView.
    if (pageView == null) {
      return;
    }

    ((TextView)pageView.findViewById(R.id.network_page_firmware_text)).setText(network.getGrade() == FirmwareGrade.FirmwareGradeExtended
        ? R.string.devices_firmwareExtended
        : R.string.devices_firmwareRegular);
    nameField = (EditText)pageView.findViewById(R.id.network_page_name);
    emailField = (EditText)pageView.findViewById(R.id.network_page_email);
    managerPasswordField = (EditText)pageView.findViewById(R.id.network_page_managerpw);
    guestPasswordField = (EditText)pageView.findViewById(R.id.network_page_guestpassword);
    typeText = (TextView)pageView.findViewById(R.id.network_page_type_text);
    typeText.setOnClickListener(this);
    TextView modeLabel = (TextView)pageView.findViewById(R.id.network_page_mode_label);
    modeText = (TextView)pageView.findViewById(R.id.network_page_mode_text);

    View showFrequencies = pageView.findViewById(R.id.network_page_frequencies_show);
    View setFrequencies = pageView.findViewById(R.id.network_page_frequencies_set);
    View frequencyTitle = pageView.findViewById(R.id.network_page_frequencies_title);

    prototypesToggle = (ToggleButton)pageView.findViewById(R.id.network_page_allowPrototypes);
    View prototypesContainer = (View)prototypesToggle.getParent();

    // The prototypes row shows only when utility is enabled on extended firmware. It is editable
    // only while creating.
    boolean showPrototypes = getCasa().getDomain().isUtilityEnabled();
    if (showPrototypes && network.getGrade() == FirmwareGrade.FirmwareGradeExtended) {
      MorePage.setRowVisibility(prototypesContainer, true, 0);

      // Make it possible to change prototypes when creating the network
      if (creating) {
        prototypesToggle.setOnCheckedChangeListener(new CompoundCheckListener(this));
        ((View)prototypesToggle.getParent()).setOnClickListener(this);
      }
    } else {
      MorePage.setRowVisibility(prototypesContainer, false, 0);
    }

    if (creating) {
      showFrequencies.setVisibility(View.GONE);
      frequencyTitle.setVisibility(View.VISIBLE);
      setFrequencies.setVisibility(View.VISIBLE);

      modeText.setOnClickListener(this);

      channel0Picker = (NumberPicker)setFrequencies.findViewById(R.id.network_page_ch0);
      channel1Picker = (NumberPicker)setFrequencies.findViewById(R.id.network_page_ch1);

      // We use the same detailed771Formatter for both pickers
      final ChannelFormatter detailed771Formatter = new ChannelFormatter(this);

      // Both pickers share one OnValueChanged listener
      NumberPickerLinkListener linkListener = new NumberPickerLinkListener(this);

      // Generate a label for each available channel so that the user sees the channel that will
      // be used. The channel values are stored one higher than the picker values.
      String values[] = new String[39];
      // Labels for values 0 to 38 come from the same formatter that the pickers use, giving 39
      // entries that cover the picker range.
      for (int i = 0; i < values.length; i++) {
        values[i] = detailed771Formatter.format(i);
      }

      for (NumberPicker p : new NumberPicker[] { channel0Picker, channel1Picker }) {
        p.setFormatter(detailed771Formatter);
        p.setMinValue(0);
        p.setMaxValue(38);
        p.setDisplayedValues(values);
        // Stored channels are one higher than picker values, so channel 1 shows as picker value 0.
        p.setValue((p == channel0Picker ? network.getChannelLow() : network.getChannelHigh()) - 1);
        p.setOnValueChangedListener(linkListener);
      }
    } else {
      showFrequencies.setVisibility(View.VISIBLE);
      frequencyTitle.setVisibility(View.GONE);
      setFrequencies.setVisibility(View.GONE);

      // Editing an existing network turns off mode changes: modeText gets no click handler, loses
      // its drawables and is greyed.
      modeText.setCompoundDrawables(null, null, null, null);
      modeText.setTextColor(UiUtils.disabledTextColor);
      UiUtils.disableLabel(modeLabel);

      TextView showLabel = (TextView)showFrequencies
                               .findViewById(R.id.network_page_frequencies_show_label);
      TextView showText = (TextView)showFrequencies
                              .findViewById(R.id.network_page_frequencies_show_text);
      UiUtils.disableLabel(showLabel);
      showText.setTextColor(UiUtils.disabledTextColor);
      // Each channel is shown as 2401 plus twice the channel. For example, channels 5 and 20 print
      // as 2411, 2441 Mhz.
      showText.setText(String.format(Locale.US,
          "%d, %d Mhz",
          2401 + network.getChannelLow() * 2,
          2401 + network.getChannelHigh() * 2));
      // A visible prototypes row is dimmed here because it cannot be changed outside creation.
      if (prototypesContainer.getVisibility() == View.VISIBLE) {
        prototypesContainer.setAlpha(0.5f);
      }
    }

    nearbyToggle = (ToggleButton)pageView.findViewById(R.id.network_page_showNearby);
    nearbyToggle.setOnCheckedChangeListener(new CheckedChangeListener2(this));
    ((View)nearbyToggle.getParent()).setOnClickListener(this);

    timeZoneText = (TextView)pageView.findViewById(R.id.network_page_timezone_text);
    timeZoneText.setOnClickListener(this);
    locationText = (TextView)pageView.findViewById(R.id.network_page_location_text);
    locationText.setOnClickListener(this);

    nameField.setHint(R.string.placeholder_required);
    // The watchers are added before the fields get their initial text, so the setText calls below
    // also reach afterTextChanged.
    nameField.addTextChangedListener(this);
    emailField.addTextChangedListener(this);
    managerPasswordField.addTextChangedListener(this);
    guestPasswordField.addTextChangedListener(this);
    nameField.setOnEditorActionListener(this);
    emailField.setOnEditorActionListener(this);
    managerPasswordField.setOnEditorActionListener(this);
    guestPasswordField.setOnEditorActionListener(this);
    nameField.setFocusableInTouchMode(true);
    emailField.setFocusableInTouchMode(true);
    managerPasswordField.setFocusableInTouchMode(true);
    guestPasswordField.setFocusableInTouchMode(true);

    if (networkName != null) {
      nameField.setText(networkName);
    }
    if (email != null) {
      emailField.setText(email);
    }
    if (managerPassword != null) {
      managerPasswordField.setText(managerPassword);
    }
    if (guestPassword != null) {
      guestPasswordField.setText(guestPassword);
    }

    typeText.setText(networkTypeName(getCasa(), networkType));
    iconView = (ImageView)pageView.findViewById(R.id.network_page_icon_view);
    iconHint = (TextView)pageView.findViewById(R.id.network_page_icon);
    ViewGroup iconContainer = (ViewGroup)pageView.findViewById(R.id.network_page_icon_container);
    // When the domain is offline, the icon row is hidden and no icon handlers are set.
    if (!getCasa().getDomain().isOffline()) {
      iconContainer.setOnClickListener(this);
      iconView.setOnClickListener(this);
      iconHint.setOnClickListener(this);
    } else {
      MorePage.setRowVisibility(iconContainer, false, 0);
    }

    // The displays are refreshed only after the views above are bound, since each of them reads
    // those views.
    refreshIcon();
    updateModeText();
    updateTimeZoneText();
    updateLocationText();
    updateFormForType();
    syncShowNearby();
    syncPrototypes();
    refreshKeys();

    int[] labels = {
        R.id.network_page_name_label,
        R.id.network_page_showNearby_label,
        R.id.network_page_timezone_label,
        R.id.network_page_location_label,
        R.id.network_page_mode_label,
        R.id.network_page_type_label,
        R.id.network_page_guestpassword_label,
        R.id.network_page_email_label,
        R.id.network_page_managerpw_label,
        R.id.network_page_icon_label,
        R.id.network_page_frequencies_show_label,
        R.id.network_page_allowPrototypes_label,
        R.id.network_page_firmware_label
    };
    // i and j move together, so views2s matches labels index by index before the whole array is
    // tinted in one call.
    View[] views2s = new View[labels.length];
    int count = labels.length;
    for (int i = 0, j = 0; i < count; i++, j++) {
      int i2 = labels[i];
      views2s[j] = pageView.findViewById(i2);
    }
    getCasa().getUi()
        .tintViews(views2s, true);
  }

  @Override
  public void refresh() {
    // Builds the help sheet from the same flags as the form: the save entry appears only when
    // changed, and each section's entries only when that section is enabled.
    HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());

    if (changed) {
      help.addTextItem(R.string.btn_save, R.string.help_network_done);
    }

    help.addTextItem(R.string.btn_cancel, R.string.help_network_cancel);

    if (generalEnabled) {
      help.addIconItem(R.drawable.icon_name, R.string.help_network_name,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_network, R.string.help_network_icon,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_signal, R.string.help_network_nearby,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_clock, R.string.help_network_timeZone,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_marker, R.string.help_network_location,
          UiUtils.helpTint);

      help.addIconItem(R.drawable.icon_network, R.string.help_network_mode,
          UiUtils.helpTint);
    }
    if (sharingEnabled) {
      help.addIconItem(R.drawable.icon_sharing, R.string.help_network_sharing,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_admin, R.string.help_network_admin,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_email, R.string.help_network_adminEmail,
          UiUtils.helpTint);
      help.addIconItem(R.drawable.icon_password, R.string.help_network_recovery,
          UiUtils.helpTint);
    }
    help.show(getCasa().fragmentManager(), "NetworkPageHelp");
  }
}
