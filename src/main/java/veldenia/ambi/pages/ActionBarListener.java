package veldenia.ambi.pages;

/**
 * Holds the page whose action bar ActionBarRunnable marks embedded before it takes the page out of
 * the navigation.
 */
class ActionBarListener {
    final PopupFragment page;

    ActionBarListener(PopupFragment page) {
        this.page = page;
    }
}
