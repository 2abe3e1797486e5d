/*
 * Declares objects that expose a Bitmap image and fill themselves in from a JSON object, and
 * loadFrom may throw JSONException.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public interface ThumbnailProvider {

    Bitmap getImage();

    void loadFrom(JSONObject object) throws JSONException;
    
}
