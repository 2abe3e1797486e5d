package veldenia.ambi.pages;

import android.view.View;

class PageClickListener implements View.OnClickListener {

    final NameDialogAdapter adapter;
    final int position;

    PageClickListener(NameDialogAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if(this.adapter.listener != null) {
            // Rows are offset by one from items, e.g. position 1 selects item 0. Does nothing without
            // a listener.
            this.adapter.listener.onSelected(this.position - 1);
        }

    }
}
