/*
 * Popup page for creating or editing a KeyStore entry, made of a name, a password and an access
 * role. configure supplies the store, the entry being edited (null for a new one) and whether a
 * password is required. onSetup fills both text fields and builds a selectable row for each role
 * except RoleDenied, with a check mark on the current one. Done validates the fields, then calls
 * addOrReplaceEntry with fresh random bytes and closes the page. Cancel closes without saving.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

// Edit key password
public class KeyPage extends PopupFragment
{
    /**
     * Store that receives the saved entry through addOrReplaceEntry.
     */
    private KeyStore network;
    /**
     * Entry being edited, or null when creating. It prefills the fields and is passed as the last
     * argument when saving.
     */
    private KeyStore.KeyEntry keyInfo;
    private boolean passwordRequired;
    /**
     * Currently selected role. onSetup starts it from keyInfo or RoleUser, and tapping a role row
     * changes it.
     */
    private AccessRole role;
    /**
     * Both fields are set by bindFields and stay null until onSetup has run.
     */
    private EditText nameField;
    private EditText passwordField;

    /**
     * Validates and then saves. An empty name always blocks saving; an empty password blocks it
     * only when passwordRequired. The first failing field shows an error and takes focus. Errors
     * are cleared field by field as the checks pass.
     */
    private void saveKey()
    {
        // Guards against Done arriving before onSetup has bound the fields.
        if (nameField == null) return;
        String name = nameField.getText().toString();
        String pass = passwordField.getText().toString();
        if (!UiUtils.isNotEmpty(name))
        {
            nameField.setError(UiUtils.getString(getCasa(), R.string.placeholder_required));
            nameField.requestFocus();
            return;
        }
        nameField.setError(null);
        if (!UiUtils.isNotEmpty(pass) && passwordRequired)
        {
            passwordField.setError(
                    UiUtils.getString(getCasa(), R.string.placeholder_requiredPassword));
            passwordField.requestFocus();
            return;
        }
        passwordField.setError(null);

        // Sixteen fresh random bytes are passed on every save, for new and edited entries alike.
        byte[] bytes = UiUtils.randomBytes(16);
        network.addOrReplaceEntry(bytes, pass, role, name, keyInfo);
        // The page closes only after a successful save, since every validation failure returns
        // earlier.
        UiUtils.popFragment(getCasa(), getParentPopup(), this);
    }

    /**
     * Shows the check only on the row whose tag is the selected role. Identity comparison is exact
     * for enum constants. Other rows use INVISIBLE rather than GONE, so the row layout stays the
     * same.
     */
    private void refreshRoleSelection()
    {
        View view = getView();
        if (view == null) return;

        ViewGroup roleItemContainer = (ViewGroup)view.findViewById(R.id.key_page_role_container);
        for (int ii = 0; ii < roleItemContainer.getChildCount(); ii++)
        {
            View item = roleItemContainer.getChildAt(ii);
            boolean checked = item.getTag() == role;
            View check = item.findViewById(R.id.network_item_arrow);
            check.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Builds one row per role, tagged with the role itself so onClick and refreshRoleSelection can
     * recognize it. RoleDenied gets null, so it never appears and cannot be selected.
     */
    private View createRoleItem(AccessRole rolePair)
    {
        if (rolePair == AccessRole.RoleDenied) return null;

        View view = getCasa().getLayoutInflater().inflate(R.layout.network_item, null);
        view.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
        view.setTag(rolePair);
        view.setOnClickListener(this);

        ImageView icon = (ImageView)view.findViewById(R.id.network_item_icon);
        icon.setImageResource(R.drawable.icon_privileges);
        getCasa().getUi().tintView(icon, true);

        ((TextView)view.findViewById(R.id.network_item_label)).setText(AccessRole.getLabel(getCasa(), rolePair));
        ((TextView)view.findViewById(R.id.network_item_detail)).setVisibility(View.GONE);

        // The check image is always set here, and refreshRoleSelection decides whether it is
        // visible.
        ImageView check = (ImageView)view.findViewById(R.id.network_item_arrow);
        check.setImageResource(R.drawable.icon_checked);
        check.setColorFilter(UiUtils.checkedTint);

        return view;
    }

    /**
     * Styles and clears each field. For the name and password ids it also keeps a reference and
     * prefills from keyInfo. Any other id is styled and gets the editor listener but is not kept.
     */
    private void bindFields(View view, int[] fields)
    {
        for (int id : fields)
        {
            EditText field = (EditText)view.findViewById(id);

            UiUtils.styleEditText(getCasa(), field);
            field.setText("");

            switch (id)
            {
            case R.id.key_page_name:
                this.nameField = field;
                field.setText(this.keyInfo != null ? this.keyInfo.getName() : "");
                field.setHint(R.string.placeholder_required);
                break;

            case R.id.key_page_password:
                this.passwordField = field;
                field.setText(this.keyInfo != null ? this.keyInfo.getPassword() : "");
                // The required hint appears on the password field only when a password is
                // required; the name field always gets it.
                if (passwordRequired) field.setHint(R.string.placeholder_required);
                break;
            }

            field.setOnEditorActionListener(this);
        }
    }

    /**
     * Fields are bound before the role rows are built, and the role defaults to RoleUser for a new
     * entry. removeAllViews makes a repeated setup rebuild the rows instead of appending to them.
     */
    @Override void onSetup()
    {
        View view = getView();
        if (view == null) return;

        bindFields(view, new int[]{R.id.key_page_name, R.id.key_page_password});

        this.role = this.keyInfo != null ? this.keyInfo.getRole() : AccessRole.RoleUser;

        ViewGroup roleItemContainer = (ViewGroup)view.findViewById(R.id.key_page_role_container);
        roleItemContainer.removeAllViews();
        // Rows follow the declaration order of AccessRole.
        for (AccessRole r : AccessRole.values())
        {
            View item = createRoleItem(r);
            if (item != null) roleItemContainer.addView(item);
        }
        refreshRoleSelection();
    }

    /**
     * keyInfo may be null for a new entry. network is logged right away and later used by saveKey,
     * so it is dereferenced here.
     */
    public void configure(KeyStore network, KeyStore.KeyEntry keyInfo, boolean passwordRequired)
    {
        this.network = network;
        this.keyInfo = keyInfo;
        this.passwordRequired = passwordRequired;

        CasaLog.info(this.network.toString());
    }

    @Override public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CasaLog.info(this + "onCreateView");
        View created = inflater.inflate(R.layout.key_page, container, false);
        UiUtils.initView(getCasa(), created, this);

        return created;
    }

    /**
     * Both buttons are always enabled; Done relies on the checks in saveKey instead.
     */
    @Override public boolean updateNavigation(boolean explicit)
    {
        if (super.updateNavigation(explicit))
        {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null)
            {
                actionBar.clearAll(false);
                actionBar.setBackgroundRes(R.string.network_managePassword);
                actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
                actionBar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard so it does not stay open after the page stops being active.
        UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
    }

    @Override public void onClick(View view)
    {
        // Every click first hides the keyboard. Then "cancel" closes without saving, "done" runs
        // saveKey, and an AccessRole tag selects that role.
        UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
        if (view.getTag() == "cancel") UiUtils.popFragment(getCasa(), getParentPopup(), this);
        else if (view.getTag() == "done") saveKey();
        else if (view.getTag() instanceof AccessRole)
        {
            this.role = (AccessRole)view.getTag();
            refreshRoleSelection();
        }
    }

    /**
     * Used as the prefix in log lines such as the one in createChildView.
     */
    @Override public String toString()
    {
        return "KeyPage: ";
    }
}
