package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The typed password goes to removeUser for page.user with no check made here.
 */
class PasswordResetClickListener
implements DialogInterface.OnClickListener
{
	final UserPage page;
	final EditText input;
	PasswordResetClickListener(UserPage page, EditText input)
	{
		this.page = page;
		this.input = input;
	}

	@Override
	public void onClick(
		DialogInterface dialog, 
		int which)
	{
		String email = input.getText().toString();
		page.getCasa().getCloudConnector().removeUser(
			page.user,
			email,
			new UserDeleteCallback(this));
	}
}
