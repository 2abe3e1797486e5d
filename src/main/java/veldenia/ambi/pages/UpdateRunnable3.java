/*
 * A Runnable that asks the holder's page to update its navigation with animation enabled.
 */
package veldenia.ambi.pages;

class UpdateRunnable3 implements Runnable {
    final ReconnectCallback holder;

    UpdateRunnable3(ReconnectCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.page.updateNavigation(true);
    }
}
