/*
 * Shows one network's photos as a list, or an empty-gallery prompt when there are none.
 * createChildView picks the root (a cached grid layout or a fresh empty layout), and onSetup wires
 * an adapter or click listeners; when the root no longer matches the photo count,
 * removeFromNavigation releases the page instead. New photos come from the add menu through a
 * camera or gallery intent and onActivityResult into addBitmapPhoto; onPhotoAdded then records a
 * position that the next onSetup scrolls to. Edit mode, entered through a RoleManager check,
 * changes the action bar buttons, help content and drag scrolling.
 */
package veldenia.ambi.pages;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.ControlImage;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Photo;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

/*
 * Page with photo gallery
 */

public class GalleryPage extends PopupFragment implements View.OnClickListener, FragmentHost, View.OnDragListener, Refreshable {
    /**
     * Output file handed to the camera app; it is deleted and nulled only after a bitmap has been
     * read from the result.
     */
    private File cameraFile;
    /**
     * Position to scroll to on the next onSetup, or -1 for none; set by onPhotoAdded and reset by
     * release.
     */
    private int pendingPosition = -1;
    /**
     * Photo just created by addBitmapPhoto; when onPhotoAdded gets this same instance, it is
     * cleared and a FixtureRefreshRunnable runs 100 ms later.
     */
    private Photo pendingPhoto;
    /**
     * Grid layout that createChildView inflates once and reuses while photos exist; it is null
     * while the empty layout is shown, and onSetup compares it with getView to detect a stale
     * root.
     */
    View gridRoot;
    ListView gridView;
    private androidx.fragment.app.Fragment openFragment;
    private BigPhotoFragment bigPhotoPage;
    Network2 network;
    private ListAdapter adapter;
    /**
     * PhotoView holders for the current rows; searched by findHolder, cleared in onSetup and
     * disposed in release.
     */
    final ArrayList<PhotoView> holders = new ArrayList<>();
    boolean editMode;

    private ListAdapter createAdapter() {
        return new PhotoListAdapter(this);
    }

    @Override
    void onSetup() {
        if (network != null) {
            // Registers this page with the network again on each setup, as setNetwork and
            // addBitmapPhoto do; release undoes it with cancelEvent.
            network.dispatchEvent(this);
        }
        View root = getView();
        holders.clear();
        if (root == null) {
            return;
        }
        List<Photo> photos = (network != null) ? network.getPhotos() : null;
        if (photos != null && photos.size() > 0) {
            // Photos exist but the root is not the cached grid, for example when it was built
            // while the gallery was empty, so the page is released and removed rather than
            // patched.
            if (gridRoot != root) {
                removeFromNavigation();
                return;
            }
            // The adapter and the list view are rebuilt only when either is missing; release nulls
            // both.
            if (adapter == null || gridView == null) {
                if(gridView!=null)gridView.invalidateViews();
                adapter = createAdapter();
                gridView = (ListView)root.findViewById(veldenia.regent.R.id.unit_grid);
            }
            gridView.setAdapter(adapter);
            ((BaseAdapter)adapter).notifyDataSetInvalidated();
        } else {
            TextView step1 = (TextView) root.findViewById(veldenia.regent.R.id.empty_gallery_step1);
            // In the empty case, a non-null gridRoot or a missing step1 view means the root is not
            // the empty layout, so the page is dropped in the same way.
            if (gridRoot != null || step1 == null) {
                removeFromNavigation();
                return;
            }
            step1.setTextColor(veldenia.ambi.util.UiUtils.getResources(getCasa()).getColor(getCasa().getUi().isLegacyVendor() ?
                    veldenia.regent.R.color.highlightColorDark : veldenia.regent.R.color.highlightColor));
            ImageView image = (ImageView) root.findViewById(veldenia.regent.R.id.empty_gallery_image);
            // Clicks are wired only with a network present, because onEmptyClicked calls
            // requireRole on it.
            if (network != null) {
                step1.setOnClickListener(this);
                image.setOnClickListener(this);
            }
        }

        // The position is cleared before the scroll is posted, so a second onSetup does not scroll
        // again; the scroll runs 100 ms later on the domain handler.
        if (pendingPosition != -1) {
            final int position = pendingPosition;
            pendingPosition = -1;
            getCasa().getDomain().getHandler().postDelayed(new ScrollToPositionRunnable(this, position), 100L);
        }
    }

    /**
     * release runs even when the page is not visible and is not removed.
     */
    @Override
    public void removeFromNavigation() {
        // release also nulls gridRoot, so the next createChildView inflates a new grid.
        release();
        if (isVisible()) super.removeFromNavigation();
    }

    /**
     * Acts only once a big photo page has been created: it closes this page's parent popup and
     * clears openFragment, while bigPhotoPage itself stays cached.
     */
    public void updateWindowBackground() {
        if (bigPhotoPage != null) {
            veldenia.ambi.util.UiUtils.closePopup(getCasa(), getParentPopup(), this);
            setAttachedFragment((androidx.fragment.app.Fragment) null);
        }
    }

    /**
     * Leaves edit mode and rebuilds the action bar only when edit mode is on; otherwise does
     * nothing.
     */
    public void registerFragment() {
        if (editMode) {
            editMode = false;
            updateMenu();
        }
    }

    /**
     * Needs a non-null network. Files go in a "camera" folder under the domain's data directory; a
     * failed mkdirs is only logged, and two captures within one second get the same name.
     */
    private File outputFile() {
        String appDirectoryName = "camera";
        File imageRoot = new File(network.getDomain().getDataDirectory(),appDirectoryName);
        if (!imageRoot.exists()) {
            if (!imageRoot.mkdirs()) CasaLog.log(this + "mkdirs failed");
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(imageRoot, "IMG_"+ timeStamp + ".jpg");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes and cameraFile are passed so the helper can tell a camera result from
        // a gallery pick.
        Bitmap bitmap = veldenia.ambi.util.UiUtils.bitmapFromResult(getCasa(), requestCode, veldenia.regent.R.string.gallery_useCamera,
                veldenia.regent.R.string.gallery_useGallery, resultCode, data, cameraFile, 1000, false);
        // With no bitmap, cameraFile is kept as it is.
        if (bitmap != null) {
            addBitmapPhoto(bitmap);
            if (cameraFile!=null){
                if (!cameraFile.delete()) CasaLog.log(this + "onActivityResult delete failed for file " + cameraFile);
                cameraFile = null;
            }
        }
    }

    private void openCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = outputFile();
            // The authority string must match a FileProvider declared by the app, or getUriForFile
            // throws; cameraFile is stored before the intent starts so that onActivityResult can
            // find it.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getCasa(), "veldenia.regent", file));
            cameraFile = file;
        // The request code is a string resource id, the same one onActivityResult passes on to
        // bitmapFromResult.
        startActivityForResult(camera, veldenia.regent.R.string.gallery_useCamera);
    }

    private void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image type, limited to content that can be opened as a stream.
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(gallery, veldenia.regent.R.string.gallery_useGallery);
    }

    private void addBitmapPhoto(Bitmap bitmap) {
        if (network == null) return;
        network.dispatchEvent(this);
        ControlImage image = network.createLink();
        image.setBitmap(bitmap);
        network.addImage(image, true);
        Photo photo = new Photo(network);
        // New photos start at height 0.3.
        photo.setHeight(0.3f);
        photo.setImage(image);
        // Set before addPhoto so that an onPhotoAdded for this photo can match it by identity.
        pendingPhoto = photo;
        network.addPhoto(photo);
        if (!editMode) {
            startEdit();
        }
    }

    /**
     * Builds a fresh row view with no convertView and measures it unconstrained. Rows wider than
     * the screen have their height scaled by screen width over row width: a 2160 by 600 row on a
     * 1080 pixel screen gives 600 times 0.5, which is 300. Returns 0 without an adapter.
     */
    private int measureItemHeight(ListView listView, int position) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }
        View item = listAdapter.getView(position, null, listView);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredWidth = item.getMeasuredWidth();
        if (measuredWidth > UiUtils.getResources(getCasa()).getDisplayMetrics().widthPixels) {
            // scale the height down when the item is wider than the screen
            double measuredHeight = item.getMeasuredHeight();
            double displayWidth = UiUtils.getResources(getCasa()).getDisplayMetrics().widthPixels;
            double itemWidth = measuredWidth;
            return (int) Math.round(measuredHeight * (displayWidth / itemWidth));
        }
        return item.getMeasuredHeight();
    }

    /**
     * Sets the list height to the sum of every row's measured height, so the list does not scroll
     * by itself; each row is inflated once, so the cost grows with the row count.
     */
    void fitListHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int count = listAdapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            height += measureItemHeight(listView, i);
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = height;
        listView.setLayoutParams(layoutParams);
        if (listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    PhotoView findHolder(Photo photo) {
        for (PhotoView holder : holders) {
            View view = holder.getContainer();
            // A holder matches only while its container is still tagged with that same holder,
            // which skips views whose tag now points to another holder; photos are compared by
            // identity.
            if (view != null && holder.getScene() == photo && view.getTag() == holder) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        CasaLog.log(this + "onCreateView ");
        View view = null;
        View root;
        // An empty gallery always gets a new empty layout inside a fill-viewport ScrollView, and
        // any edit mode is left.
        if (network == null || network.getPhotos().size() == 0) {
            gridRoot = null;
            if (editMode) {
                editMode = false;
                updateMenu();
            }

            ScrollView wrapper = new ScrollView(getCasa());
            view = inflater.inflate(veldenia.regent.R.layout.empty_gallery, parent, false);
            wrapper.addView(view);
            wrapper.setFillViewport(true);
            root = wrapper;
        } else {
            // The grid layout is inflated once and returned again on later calls until release
            // nulls it.
            if (gridRoot == null) {
                gridRoot = inflater.inflate(veldenia.regent.R.layout.gallery_grid_page, parent,false);
            }
            root = gridRoot;
        }
        return root;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases after the superclass teardown and unregisters from the network.
        release();
    }

    @Override
    public void onPhotoAdded(Photo photo) {
        CasaLog.log(this + "photoWasAdded " + photo);
        // Photos from other networks are ignored; a null photo still refreshes the list but sets
        // no position.
        if (network == null || (photo != null && photo.getNetwork() != network)) {
            return;
        }
        if (gridView != null) {
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
        if (photo != null) {
            // Consumed by the next onSetup, which scrolls to this row.
            pendingPosition = photo.position();
        }
        if (pendingPhoto != null && pendingPhoto == photo) {
            pendingPhoto = null;
            veldenia.ambi.util.UiUtils.runDelayed(getCasa(), new FixtureRefreshRunnable(this, photo), 100);
        }
    }

    @Override
    public void onPhotoRemoved(Photo photo) {
        CasaLog.log(this + "photoWasRemoved " + photo);
        if (network == null || photo == null || photo.getNetwork() != network) {
            return;
        }
        // Removing the last photo, or a removal with no grid built, drops the page so it can be
        // recreated with the empty layout.
        if (network.getPhotos().size() > 0 && gridView != null) {
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        } else {
            removeFromNavigation();
        }
    }

    /**
     * Unregisters, disposes holders and detaches the adapter and grid. editMode, pendingPhoto,
     * bigPhotoPage and openFragment are left untouched.
     */
    private void release() {
        if (network != null) {
            network.cancelEvent(this);
        }
        for (PhotoView holder: holders) {
            holder.dispose();
        }
        holders.clear();
        adapter = null;
        if (gridView != null) {
            gridView.setAdapter(null);
            gridView.invalidateViews();
            gridView = null;
        }
        gridRoot = null;
        pendingPosition = -1;
    }

    /**
     * Only stores the open fragment that getAttachedFragment returns; null clears it.
     */
    @Override
    public void setAttachedFragment(androidx.fragment.app.Fragment fm) {
        CasaLog.log(this + " setOpen " + fm);
        openFragment = fm;
    }

    public void setNetwork(Network2 network) {
        if (this.network != null) {
            this.network.cancelEvent(this);
        }
        // A null argument only cancels the old registration; the old network stays in the field.
        if (network != null) {
            this.network = network;
            this.network.dispatchEvent(this);
        }

        MainPage mainPage = getCasa().getUi().getMainPage();

        // The page is reset only while the main page is visible.
        if (mainPage == null || !mainPage.isVisible()) {
            return;
        }
        removeFromNavigation();
        // While the big photo page is open, its photo is looked up by key on the new network, and
        // the page is reconfigured when that photo belonged to another network.
        if (bigPhotoPage != null && openFragment == bigPhotoPage) {
            Photo current = bigPhotoPage.registerFragment();
            if (current != null && this.network != null && current.getNetwork() != this.network) {
                current = this.network.findPhoto(current.getKey());
                bigPhotoPage.setProject(current);
                bigPhotoPage.onConfigurationChanged(null);
            }
        }
    }

    public void showBigPhoto(Photo photo, boolean background) {
        // The big photo fragment is created once and reused, with setup called each time;
        // recording it as the attached fragment lets setNetwork and updateWindowBackground find
        // it.
        if (bigPhotoPage == null) {
            bigPhotoPage = (BigPhotoFragment)PopupFragment.create(getCasa(), BigPhotoFragment.class.getName(), null, null, null);
        }
        bigPhotoPage.setup(photo, background, this);
        getCasa().getUi().showFragment(bigPhotoPage, "BigPhoto", true, false);
        setAttachedFragment(bigPhotoPage);
    }

    final void observeRoles() {
        // Uses the same RoleManager check as startEdit and onEmptyClicked.
        network.requireRole(AccessRole.RoleManager, new DragListenerCallback(this));
    }

    @Override
    public boolean updateNavigation(boolean refreshContent) {
         // The menu is rebuilt only when the superclass reports that navigation changed.
         if (super.updateNavigation(refreshContent)) {
                updateMenu();
                return true;
            }
        return false;
    }

    final void updateMenu() {
        PageActionBar actionBar = getActionBarHelper();
        if (actionBar == null) {
            return;
        }
        // Three states: edit mode shows Done on the right and an add icon on the left; an editable
        // network shows Edit and clears the left; otherwise only the left is cleared. The tags
        // "done", "add" and "edit" are the ones onClick checks.
        actionBar.clearAll(false);
        if (editMode) {
            actionBar.setRight(veldenia.ambi.util.UiUtils.getString(getCasa(), veldenia.regent.R.string.btn_done_android), "done", null, this, true);
            Drawable icon = veldenia.ambi.util.UiUtils.getDrawable(getCasa(),veldenia.regent.R.drawable.icon_add);
            actionBar.setLeft("", "add", icon, this, true);
        } else if (network != null && network.isEditable()) {
            actionBar.setRight(veldenia.ambi.util.UiUtils.getString(getCasa(), veldenia.regent.R.string.btn_edit_android), "edit", null, this, true);
            actionBar.setLeft(null, null, null, null, false);
        } else {
            actionBar.setLeft(null, null, null, null, false);
        }
    }

    void showAddMenu(View anchor) {
        final ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
        // The camera item appears only when the device has a camera; the items use string ids,
        // which onClick compares with view.getId().
        if (getCasa().hasCamera()) {
            menu.addItem(veldenia.regent.R.string.gallery_useCamera, this);
        }
        menu.addItem(veldenia.regent.R.string.gallery_useGallery, this);
        menu.showMenu(this, "addPhoto", anchor);
    }

    private void onEmptyClicked(View anchor) {
        network.requireRole(AccessRole.RoleManager, new ViewResultCallback(this, anchor));
    }

    private void startEdit() {
        CasaLog.log(this + "onEdit");
        network.requireRole(AccessRole.RoleManager, new SuccessRefreshCallback(this));
    }

    private void onDoneClicked() {
        // Each holder leaves edit mode, and removing the drag listener stops onDrag's auto-scroll.
        for (PhotoView holder: holders) {
            holder.exitEditMode();
        }
        if (editMode) {
            editMode = false;
            updateMenu();
        }
        
        if(gridView!=null)gridView.setOnDragListener(null);
    }

    @Override
    public void onClick(View view) {
        // Comparing with == works because these tags are the same interned string literals that
        // updateMenu sets. Tags are checked first, then menu ids, and any other click while
        // gridView is null goes to onEmptyClicked.
        if (view.getTag() == "edit") {
            startEdit();
        } else if (view.getTag() == "done") {
            onDoneClicked();
        } else if (view.getTag() == "add") {
            showAddMenu(view);
        } else if (view.getId() == veldenia.regent.R.string.gallery_useGallery) {
            openGallery();
        } else if (view.getId() == veldenia.regent.R.string.gallery_useCamera) {
            openCamera();
        } else if ((gridView == null) || (view.getId() == veldenia.regent.R.id.empty_gallery_step1  || view.getId() == veldenia.regent.R.id.empty_gallery_image)) {
            onEmptyClicked(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A visible page is released and removed on any configuration change; hidden pages keep
        // their state.
        if (isVisible()) {
            CasaLog.log(this + "onConfigurationChanged");
            removeFromNavigation();
        }
    }

    /**
     * Simple drag listener for scrolling the root view on up/down drag
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (!editMode || view != gridView || event.getAction() != DragEvent.ACTION_DRAG_LOCATION) {
            return false;
        }
        // Assumes the list sits two levels below a ScrollView.
        ScrollView scroll = (ScrollView)view.getParent().getParent();
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        int y = (int)event.getY();
        // y becomes the drag position in the same coordinates as r.top and r.bottom, after
        // allowing for the current scroll.
        y += r.top - scroll.getScrollY();
        // The threshold is 100 dp: at density 2 it is 200 px, so a drag within 200 px of the top
        // or bottom edge scrolls by 25 px. Returning false leaves the drag event unconsumed.
        int threshold = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 100.0F);
        if (Math.abs(y - r.top) < threshold) {
            scroll.smoothScrollTo(0, scroll.getScrollY() - threshold/8);
        } else if (Math.abs(y - r.bottom) < threshold) {
            scroll.smoothScrollTo(0, scroll.getScrollY() + threshold/8);
        }
        return false;
    }

    @Override
    public androidx.fragment.app.Fragment getAttachedFragment() {
        return openFragment;
    }

    @Override
    public void refresh() {
        HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());
        // Help items follow the mode: editing help while editing, general and gesture help
        // otherwise.
        if (editMode) {
            help.addTextItem(veldenia.regent.R.string.btn_done_android, veldenia.regent.R.string.help_gallery_edit_done);
            help.addIconItem(veldenia.regent.R.drawable.icon_add, veldenia.regent.R.string.help_gallery_edit_add, UiUtils.iconColor);
            help.addIconItem(veldenia.regent.R.drawable.icon_omnidirectional_drag, veldenia.regent.R.string.help_gallery_edit_drag, UiUtils.iconColor);
            help.addIconItem(veldenia.regent.R.drawable.icon_delete, veldenia.regent.R.string.help_gallery_edit_delete, UiUtils.iconColor);
        } else {
            help.addTextItem(veldenia.regent.R.string.btn_edit_android, veldenia.regent.R.string.help_gallery_edit);
            help.addIconItem(veldenia.regent.R.drawable.icon_gallery, veldenia.regent.R.string.help_gallery_general, UiUtils.iconColor);
            help.addIconItem(veldenia.regent.R.drawable.icon_tap, veldenia.regent.R.string.help_gallery_photo_tap, UiUtils.iconColor);
            help.addIconItem(veldenia.regent.R.drawable.icon_control, veldenia.regent.R.string.help_gallery_control_gestures, UiUtils.iconColor);
        }
        help.show(getCasa().getSupportFragmentManager(), "GalleryPageHelp");
    }

    @Override
    public String toString() {
        // Prefix for the log lines, with the hash code telling instances apart.
        return "GalleryPage(" + hashCode() + "): ";
    }
}
