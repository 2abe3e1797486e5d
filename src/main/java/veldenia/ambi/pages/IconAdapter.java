package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Scene icon grid of the scene settings page. Positions are icon indexes, which the page's click
 * handler stores on the scene.
 */
class IconAdapter extends BaseAdapter {
    // Scene2.loadIcon knows icons scene00 to scene19.
    private static final int ICON_COUNT = 20;
    final SceneSettingsPage page;

    IconAdapter(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public int getCount() {
        return ICON_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return page.createIconView(position, convertView);
    }
}
