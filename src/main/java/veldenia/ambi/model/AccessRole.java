package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Constant order matters: includes() compares ordinals, so roles must stay in increasing order of
 * permission.
 */
public enum AccessRole {
	/** No permission to use the network */
	RoleDenied,
	/** Can read data */
	RoleUser,
	/** Can write and read */
	RoleManager,
	/** Can do management tasks in addition to writing and reading */
	RoleAdmin;
	
	static final AccessRole[] all = AccessRole.values();

	public static AccessRole fromOrdinal(int ordinal) {
		if (ordinal >= 0 && ordinal < all.length) {
			return all[ordinal];
		}
		// Make it safe
		return RoleDenied;
	}
	
	/**
	 * A null role throws NullPointerException in the switch. RoleDenied, like any unlisted value,
	 * gets the denied label.
	 */
	public static String getLabel(Casa casa, AccessRole role) {
		int res;
		
		switch (role) {
		case RoleUser:
			res = R.string.access_level_read;
			break;
		case RoleManager:
			res = R.string.access_level_write;
			break;
		case RoleAdmin:
			res = R.string.access_level_manage;
			break;
		default:
			res = R.string.access_level_denied;
			break;
		}
		
		return UiUtils.getString(casa, res);
	}
	
	/**
	 * RoleAdmin includes every role, and RoleDenied includes only itself.
	 */
	public boolean includes(AccessRole other) {
		return ordinal() >= other.ordinal();
	}
}
