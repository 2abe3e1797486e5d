/*
 * Adapter for the gallery grid. It keeps its own copy of the network's photo list and binds each
 * photo to a PhotoView holder that is shared with GalleryPage.holders. getView reuses an existing
 * holder where it can, prunes stale holders, then binds and registers the one it uses.
 * notifyDataSetInvalidated reloads the list and, when the size changes, starts a
 * PendingPageRefresh on a new thread.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import veldenia.ambi.model.Photo;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

class PhotoListAdapter extends BaseAdapter {
    final GalleryPage host;
    /**
     * The list is empty until the first notifyDataSetInvalidated, so getCount reports 0 before
     * then.
     */
    private final List<Photo> items = new ArrayList<>();

    PhotoListAdapter(GalleryPage host) {
        this.host = host;
    }

    /**
     * Removes from host.holders every holder whose container is gone or no longer tagged with it,
     * the holder about to be bound, any holder on the same view, and any holder already showing
     * this photo. getView re-adds the kept holder, so each view and each photo ends up with a
     * single registered holder.
     */
    private void removeStaleViews(Photo photo, View view, PhotoView keep) {
        ArrayList<PhotoView> stale = new ArrayList<>();
        for (PhotoView pv : host.holders) {
            View container = pv.getContainer();
            if (container == null || container.getTag() != pv || pv == keep || container == view || pv.getScene() == photo) {
                stale.add(pv);
            }
        }
        host.holders.removeAll(stale);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are built by index in getView, so getItem and getItemId return fixed values of null
        // and 0.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0L;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Photo photo = this.items.get(index);
        PhotoView holder = null;
        // In edit mode, the holder of a detached recycled view is reused. If a different holder
        // already shows this photo, that holder takes over the recycled holder's previous photo.
        if (host.editMode && convertView != null && convertView.getParent() == null) {
            holder = PhotoView.fromView(convertView);
            if (holder != null) {
                PhotoView current = host.findHolder(photo);
                if (current != null && holder != current) {
                    current.setScene(holder.getScene());
                }
            }
        }
        // With no recycled holder, the holder already registered for this photo is used, together
        // with its container.
        if (holder == null) {
            holder = host.findHolder(photo);
        }
        View view = holder != null ? holder.getContainer() : null;
        if (holder == null) {
            holder = new PhotoView(host.getCasa());
        }
        // Inflated with a null parent; the returned view is attached by the list itself.
        if (view == null) {
            view = host.getActivity().getLayoutInflater().inflate(R.layout.photo, null);
        }
        removeStaleViews(photo, view, holder);
        holder.bind(photo, (ViewGroup) view, parent, host, host.editMode, null);
        host.holders.add(holder);
        return view;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        super.notifyDataSetChanged();
        int count = this.items.size();
        this.items.clear();
        // The list is replaced entirely by the network's current photo list. The notifications
        // before and after the reload tell observers about both the cleared and the refilled data.
        this.items.addAll(host.network.getPhotoList());
        super.notifyDataSetInvalidated();
        super.notifyDataSetChanged();
        // Only a change in size starts the page refresh. For example, 5 photos replaced by 5
        // others do not start it, while 5 becoming 6 does.
        if (this.items.size() != count) {
            new Thread(new PendingPageRefresh(this)).start();
        }
    }
}
