/*
 * Cloud result handler that shows the user page the reset-sent alert on ResultOk and the failure
 * alert on any other result.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.regent.R;

class PasswordResetCallback
implements ResultCallback
{
	final UserPage page;
	PasswordResetCallback(UserPage page)
	{
		this.page = page;
	}

	@Override
	public void onResult(
		Result result,
		Object data)
	{
		page.showAlert(
			result == Result.ResultOk
				? R.string.user_password_reset_sent
				: R.string.user_password_reset_failed);
	}
}
