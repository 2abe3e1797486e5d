/*
 * Forwards WebView load progress to the activity, scaled by 100 so 0–100 becomes 0–10000, e.g. 50
 * → 5000.
 */
package veldenia.ambi.pages;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AboutWebChromeClient extends WebChromeClient {
    final AboutPage page;

    AboutWebChromeClient(AboutPage aboutPage) {
        this.page = aboutPage;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.page.getCasa().setProgress(newProgress * 100);
        super.onProgressChanged(view, newProgress);
    }
}
