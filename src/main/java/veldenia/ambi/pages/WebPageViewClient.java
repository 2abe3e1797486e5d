/*
 * Updates the about page's action bar each time the web view finishes loading. Once the web view,
 * activity, UI and action bar all exist, the title comes from the web view. A URL that differs
 * from the one given at construction gets a Back button tagged "back", while loading that URL
 * again calls notifyBackPressed.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class WebPageViewClient extends WebViewClient {
    final AboutPage page;
    final String url;

    WebPageViewClient(AboutPage page, String url) {
        this.page = page;
        this.url = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        PageActionBar actionBar = page.getActionBarHelper();
        if (page.webView != null && page.getCasa() != null && page.getCasa().getUi() != null && actionBar != null) {
            actionBar.setTitleText(page.webView.getTitle());
            if (!UiUtils.equal((Object)this.url, (Object)url)) {
                CasaLog.info("set back aurl=" + url + " url=" + this.url);
                String back = UiUtils.getString(page.getCasa(), R.string.btn_back);
                Drawable icon = UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity)page.getCasa(), R.drawable.icon_back);
                // updateWindowBackground is called on every such load, and its result sets the
                // last argument.
                actionBar.setLeft(back, "back", icon, page, Boolean.valueOf(page.updateWindowBackground()));
            } else {
                actionBar.notifyBackPressed();
            }
        }
    }

}
