/*
 * Parses a Typesafe Config document from an asset file. Read failures become an unchecked
 * exception, and the reader and stream are closed afterwards.
 */
package veldenia.ambi.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigLoader {
    public static com.typesafe.config.Config load(AssetManager manager, String fileName) {
        InputStream stream = null;
        InputStreamReader reader = null;
        try {
            // A missing asset raises IOException here, which becomes the RuntimeException naming
            // the file.
            stream = manager.open(fileName);
            reader = new InputStreamReader(stream);
            return com.typesafe.config.ConfigFactory.parseReader(reader);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to read configuration file " + fileName + " from assets", ex);
        } finally {
            // Close failures are only logged, so they never replace the parsed result or the
            // exception already thrown.
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException ex) {
                    CasaLog.error("failed closing configuration reader", ex);
                }
            }
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException ex) {
                    CasaLog.error("failed closing configuration stream", ex);
                }
            }
        }
    }
}
