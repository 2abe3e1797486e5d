/*
 * Shows a form to create a site or edit an existing one, with name and address fields, a save or
 * create button, a delete button and a help sheet. setUserAndSite clears earlier state and sets
 * isNew when no site is given. createChildView inflates the layout once and onSetup binds the
 * fields; text edits set dirty and update the save button. Saving sends the site to the cloud
 * connector with a CloudResultCallback. The site's role controls editing, saving and deleting, and
 * the save button is left unchanged while the domain is offline.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Page for adding/editing a site.
 */
public class SitePage extends PopupFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, Refreshable {

	Site site;
	boolean isNew;

	private View rootView;

	private EditText nameInput;
	private EditText addressInput;
	/**
	 * Set by text edits and cleared when save is pressed; the button is active only while dirty
	 * and the name is non-empty.
	 */
	private boolean dirty;
	private UserAccount user;
	
	/**
	 * Change visibility and enablement of the save button.
	 */
	private void updateSaveButton() {
		Casa main = getCasa();
		// Because && binds tighter than ||, new sites skip the role check, so a null site is never
		// dereferenced here; an existing site without RoleManager gets no save button.
		if (main.getDomain().isOffline() || !isNew && !site.getRole().includes(AccessRole.RoleManager)) {
		    return;    			
		}

        int button = this.isNew ? R.string.btn_create : R.string.btn_save;
	    // Example: a new site with dirty true and an empty name shows Create, but disabled.
	    boolean active = dirty && nameInput.length() > 0;
		
		PageActionBar bh = getActionBarHelper();
		if(bh != null) {
    		bh.setRight(UiUtils.getString(getCasa(), button), "save", null, this, active);
		}
	}

	/**
	 * Show delete site dialog.
	 */
	private void showDeleteDialog() {
		LayoutInflater inflater = getCasa().getLayoutInflater();
		// OK is bound to a RenameClickListener given this page and the password field; Cancel has
		// no listener.
		View view = inflater.inflate(R.layout.dialog_password, null);
		EditText edit = (EditText) view.findViewById(R.id.password);
		UiUtils.styleEditText(getCasa(), edit);
		edit.setHint(R.string.placeholder_requiredPassword);

		AlertDialog.Builder builder = UiUtils.createAlert(getCasa(), -1, 
		        UiUtils.formatString(getCasa(), R.string.msg_deleteSite, new Object[]{site.getName()}),
		        R.string.msg_enterUserPassword,
		        null, 
		        R.string.btn_ok, new RenameClickListener(this, edit),
		        R.string.btn_cancel, null);

		builder.setView(view);
		UiUtils.showDialog(getCasa(), "DeleteSite", builder, true);
	}

	/**
	 * Reset the fields
	 */
	private void resetFields() {
	    // Dropping the cached views makes createChildView inflate afresh and lets onSetup bind
	    // again.
	    user = null;
		rootView = null;
		nameInput = null;
		addressInput = null;
		dirty = false;
		isNew = false;
	}

	/**
	 * Save site fields.
	 */
	private void saveSite() {
		String name = nameInput.getText().toString();
		String address = addressInput.getText().toString();
		
		// An invalid name sends nothing, and since onClick already cleared dirty, the button stays
		// inactive until the next edit.
		if(UiUtils.isValidName(name)) {
			if(site == null || isNew) {
				// A new site gets a fresh object from the domain; an existing site is changed in
				// place.
				site = getCasa().getDomain().createProfile();
			}
			site.setName(name);
			site.setAddress(address);

	        CloudResultCallback callback = new CloudResultCallback(this);
	        if (isNew) {
    			getCasa().getCloudConnector().createSite(site, callback);
	        } else {
    			getCasa().getCloudConnector().modifySite(site, callback);
	        }
		}
	}

	/**
	 * Setup listeners for view.
	 * @param v - View
	 * @param buttons - List of button ids
	 */
	private void setupButtons(View v, int[] buttons) {
		for (int id : buttons) {
			TextView view = (TextView) v.findViewById(id);
			view.setOnClickListener(this);
			getCasa().getUi().tintView(view, true);

			// The views at index-1 and index+1 share the delete button's visibility, so the layout
			// must place a view on each side; they are shown only for an existing site whose role
			// includes RoleAdmin.
			if (id == R.id.site_page_delete) {
				int v1 = isNew || site == null || !site.getRole().includes(AccessRole.RoleAdmin) ? View.GONE : View.VISIBLE;
				ViewGroup parent = (ViewGroup) view.getParent();
				int v2 = parent.indexOfChild(view);
				view.setVisibility(v1);
				parent.getChildAt(v2+1).setVisibility(v1);
				parent.getChildAt(v2-1).setVisibility(v1);
			}
		}
	}

	/**
	 * Setup fields.
	 * @param v - View
	 * @param fields - List of field ids
	 */
	private void setupFields(View v, int[] fields) {
		for (int id : fields) {
			EditText edit = (EditText) v.findViewById(id);
			edit.setHint(R.string.placeholder_optional);
			UiUtils.styleEditText(getCasa(), edit);
			// Text is cleared first so a reused view keeps nothing stale; the switch then fills in
			// the site's values.
			edit.setText("");
			
			switch (id) {
			case R.id.site_page_name:
    			nameInput = edit;
    			if (site != null) {
        			nameInput.setText(site.getName());
    			}
    			nameInput.setHint(R.string.placeholder_required);
                break;

			case R.id.site_page_address:
                addressInput = edit;
                addressInput.setHint(R.string.placeholder_optional);
                if (site != null) {
                    addressInput.setText(site.getAddress());
                }
                break;

			}

			// Read-only fields get no listeners, so they never set dirty; listeners are added
			// after the text is filled in, so loading values does not set dirty either.
			if (!isNew && (site == null || !site.getRole().includes(AccessRole.RoleManager))) {
				edit.setEnabled(false);
			} else {
				edit.addTextChangedListener(this);
				edit.setOnEditorActionListener(this);
			}
		}
	}

	/**
	 * Show a simple alert box.
	 * @param resource - Text resource
	 */
	void showAlert(int resource) {
		UiUtils.hideProgress();
		UiUtils.showAlert(getCasa(), "SitePageAlert", resource, R.string.btn_ok, null, -1, null);
	}

	@Override
	void onSetup() {
		View v = getView();
		if(v == null) {
			return;
		}

		// nameInput stays null until setupFields runs, and resetFields clears it, so binding
		// happens once per fresh view.
		if (nameInput == null) {
			int[] fields = {R.id.site_page_name, R.id.site_page_address};
			setupFields(v, fields);
			
			int[] buttons = {R.id.site_page_delete, R.id.site_page_name_label, R.id.site_page_address_label};
			setupButtons(v, buttons);
		}
	}

	public void setUserAndSite(UserAccount user, Site site) {
		resetFields();

		this.user = user;
		this.site = site;
		this.isNew = site == null;
	}

	@Override
	public void afterTextChanged(Editable s) {
		dirty = true;
		updateSaveButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CasaLog.info(this + "onCreateView");
		// The inflated view is reused until resetFields clears it.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.site_page, container, false);
			UiUtils.initView(getCasa(), rootView, this);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// resetFields would clear isNew and user, so they are saved and restored; views and dirty
		// are dropped so the next view starts clean.
		boolean wasNew = isNew;
		UserAccount currentUser = user;
		resetFields();
		isNew = wasNew;
		user = currentUser;
	}

	@Override
	public boolean updateNavigation(boolean animated) {
		if(super.updateNavigation(animated)) {
			PageActionBar actionBarHelper = getActionBarHelper();
			if(actionBarHelper != null) {
				// clearAll removes the save button too, so updateSaveButton reapplies it below.
				actionBarHelper.clearAll(false);
				actionBarHelper.setTitle(isNew ? R.string.site_addTitle : R.string.tab_site_title);
				actionBarHelper.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
			}
			updateSaveButton();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
	}

	@Override
	public void onClick(View v) {
		UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());

		// Tags are compared by reference, which works because the same string literals were passed
		// to setLeft and setRight.
		if(v.getTag() == "back") {
			UiUtils.closePage(getCasa(), getParentPopup(), this);

		} else if(v.getTag() == "save") {
			// Clearing dirty first makes updateSaveButton show the button inactive while the
			// request is sent.
			dirty = false;
			updateSaveButton();

			saveSite();

		} else if(v.getId() == R.id.site_page_name_label) {
			nameInput.requestFocus();
			UiUtils.showKeyboard(getCasa(), nameInput);

		} else if(v.getId() == R.id.site_page_address_label) {
			addressInput.requestFocus();
			UiUtils.showKeyboard(getCasa(), addressInput);

		} else if(v.getId() == R.id.site_page_delete) {
			showDeleteDialog();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		updateSaveButton();
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void refresh() {
		HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());

		int icon = R.drawable.icon_name;
		if(isNew) {
			help.addTextItem(R.string.btn_create, R.string.help_site_create);
		} else if(site.getRole().includes(AccessRole.RoleManager)) {
			help.addTextItem(R.string.btn_save, R.string.help_site_save);
		}

		help.addIconItem(icon, R.string.help_site_name, UiUtils.helpItemStyle);
		help.addIconItem(icon, R.string.help_site_address, UiUtils.helpItemStyle);

		if(getView() != null) {
		    // The delete item follows the delete button's visibility from setupButtons and is
		    // skipped when no view exists.
		    if (getView().findViewById(R.id.site_page_delete).getVisibility() == View.VISIBLE) {
	            icon = R.drawable.icon_delete_round;
	            help.addIconItem(icon, R.string.help_site_delete, UiUtils.helpItemStyle);
		    }
		}

		help.show(getCasa().getSupportFragmentManager(), "SitePageHelp");
	}

	@Override
	public String toString() {
		return "SitePage(user=" + user + ", site=" + site + "): ";
	}

}
