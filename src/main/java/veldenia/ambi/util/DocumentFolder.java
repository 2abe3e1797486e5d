package veldenia.ambi.util;

import android.os.Environment;

import veldenia.ambi.model.DeviceVariants;

import java.io.File;
import java.io.IOException;

public class DocumentFolder {
    private final DeviceVariants.VariantSelection storageCategory;

    public DocumentFolder(DeviceVariants.VariantSelection storageCategory) {
        this.storageCategory = storageCategory;
    }

    public File getDocumentDirectory() {
        File f1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Each variant gets its own lowercase-named subfolder under the public Documents
        // directory.
        f1 = new File(f1, storageCategory.getVariant().name().toLowerCase());

        // mkdirs() returns false for an existing folder, so only a folder that neither exists nor
        // was created gets logged. The path is returned either way.
        if(!f1.mkdirs() && !f1.exists()) {
            CasaLog.info("documentPath: failed to make dirs " + f1);
        }

        // An empty .nomedia file keeps the media scanner out of this folder.
        File noMedia = new File(f1, ".nomedia");
        if(!noMedia.exists()) {
            try {
                if(!noMedia.createNewFile()) {
                    CasaLog.info("documentPath: failed to create new file");
                }
            } catch (IOException ex) {
                CasaLog.info("failed to create .nomedia in " + f1.getAbsolutePath());
                ex.printStackTrace();
            }
        }

        return f1;
    }
}
