/*
 * Manages one image, identified by id and key, for a network. The bitmap is decoded lazily from a
 * file under the data directory, or built from demo data when the network is a demo. It is cached
 * until release, clearBitmap or saveBytes clears it. setBitmap caches a bitmap and writes it as
 * JPEG bytes, and delete2 removes the file and unregisters the image from its network. The
 * placeholder bitmap is static and shared by every instance.
 */
package veldenia.ambi.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ControlImage {
    /**
     * Decoded once, on the first getPlaceholder call, then reused for all images.
     */
    private static Bitmap placeholderBitmap;
    private final Casa casa;
    private int id;
    private String key;
    private Bitmap bitmap;
    private Network2 network;

    public ControlImage(Network2 network) {
        this.network = network;
        this.casa = network.getActivity();
    }

    public ControlImage(Network2 network, int id, String key) {
        this(network);
        this.id = id;
        this.key = key;
    }

    private File imageFile() {
        // Example: place index 2 and id 7 give "place2/img7.png" under the data directory; a null
        // network uses place0.
        return new File(casa.getDomain().getDataDirectory(), "place" + (network != null ? network.getPlaceIndex() : 0) + "/img" + id + ".png");
    }

    private void loadBitmap() {
        if (bitmap == null) {
            if (network != null && network.isDemo()) {
                bitmap = DemoData.buildPhoto(casa, key);
            } else {
                byte[] b = loadBytes();
                // A missing file or undecodable bytes leave bitmap null, so loading is tried again
                // on the next call.
                bitmap = b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }
    }

    public Bitmap getBitmapOrDefault(Bitmap defaultBitmap) {
        loadBitmap();
        return bitmap != null ? bitmap : defaultBitmap;
    }

    public String getKey() {
        return key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNetwork(Network2 network) {
        this.network = network;
    }

    public void setKey(String key) {
        if (!UiUtils.equal((Object) key, this.key)) {
            this.key = key;
        }
    }

    public void saveBytes(byte[] data) {
        // The cached bitmap is dropped first so the next read uses the new bytes. A null network,
        // a demo network or empty data skips the write.
        bitmap = null;
        if (data != null && data.length > 0 && network != null && !network.isDemo()) {
            casa.getDomain().writeBytes(data, imageFile());
        }
    }

    public void setBitmap(Bitmap bm) {
        bitmap = bm;
        if (network != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 66. A demo network keeps the bitmap only in memory.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 66, os);
            if (!network.isDemo()) {
                casa.getDomain().writeBytes(os.toByteArray(), imageFile());
            }
        }
    }

    public boolean exists2() {
        // An id of 0 counts as no image, whether or not a file exists.
        return id != 0 && imageFile().exists();
    }

    public Bitmap getPlaceholder() {
        if (placeholderBitmap == null) {
            Resources res = UiUtils.getResources(casa);
            placeholderBitmap = BitmapFactory.decodeResource(res, R.drawable.image_not_found);
        }
        return getBitmapOrDefault(placeholderBitmap);
    }

    public byte[] loadBytes() {
        return casa.getDomain().readBytes(imageFile());
    }

    public int getId() {
        return id;
    }

    public Network2 getNetwork() {
        return network;
    }

    public void delete2() {
        if (network != null && !network.isDemo()) {
            // When offline the file is kept, but the image is still removed from the network.
            if (!casa.getDomain().isOffline()) {
                if (!imageFile().delete()) {
                    CasaLog.error(this + " remove: failed to delete file " + imageFile(), null);
                }
            }
            network.removeImage(this);
        }
    }

    /**
     * Drops the decoded bitmap; the next use reads it again.
     */
    public void release() {
        bitmap = null;
    }

    public void updateKeyFromId() {
        // The key becomes the decimal id; for example, id 42 gives "42".
        key = "" + id;
    }

    public void clearBitmap() {
        bitmap = null;
    }
}
