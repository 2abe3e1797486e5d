/*
 * Returns the folder for this variant's documents: a subfolder named after the lowercased variant
 * under the shared public Documents directory. It is created on demand and given a .nomedia file
 * so media scanners skip it. Failures are only logged, and the folder is returned either way.
 */
package veldenia.ambi.util;

import android.os.Environment;

import veldenia.ambi.model.DeviceVariants;

import java.io.File;
import java.io.IOException;

public class DocumentFolder {
    private final DeviceVariants.VariantSelection variantSelection;

    public DocumentFolder(DeviceVariants.VariantSelection variantSelection) {
        this.variantSelection = variantSelection;
    }

    public File getDocumentDirectory() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        folder = new File(folder, variantSelection.getVariant().name().toLowerCase());

        // mkdirs returns false when the folder already exists, so only a folder that is still
        // absent counts as a failure.
        if(!folder.mkdirs() && !folder.exists()) {
            CasaLog.info("documentPath: failed to make dirs " + folder);
        }

        File noMedia = new File(folder, ".nomedia");
        if(!noMedia.exists()) {
            try {
                if(!noMedia.createNewFile()) {
                    CasaLog.info("documentPath: failed to create new file");
                }
            } catch (IOException ex) {
                CasaLog.info("failed to create .nomedia in " + folder.getAbsolutePath());
                ex.printStackTrace();
            }
        }

        return folder;
    }
}
