/*
 * On a dialog button press, reads the text typed into the input field and passes it, with the
 * page's site, to the cloud connector's removeSite call. The result of that call goes to a
 * CloudResultCallback2 built around this listener.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {
    final SitePage page;
    final EditText input;

    RenameClickListener(SitePage page, EditText input) {
        this.page = page;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String name = this.input.getText().toString();
        this.page.getCasa().getCloudConnector().removeSite(this.page.site, name, new CloudResultCallback2(this));
    }

}
