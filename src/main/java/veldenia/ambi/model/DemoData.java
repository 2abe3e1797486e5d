/*
 * Builds sample content from app resources: room photos decoded at half the screen density, and
 * fixtures filled from raw JSON plus a lamp image. Fixtures are cached in a static list shared by
 * all calls. A repeated id therefore returns the same object from buildFixture until clear resets
 * every cached fixture and empties the list.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class DemoData {

    private static final List<Fixture> fixtures = new ArrayList<>();


    public static Bitmap buildPhoto(Casa context, String key) {
        int id = UiUtils.getResources(context).getIdentifier("demo_room" + key, "drawable", "veldenia.regent");
        CasaLog.info("buildPhoto " + key + " id=" + id);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Halving the target density scales the decoded bitmap down; on a 480 dpi screen, for
        // example, it is decoded for 240 dpi.
        o.inTargetDensity = UiUtils.getResources(context).getDisplayMetrics().densityDpi / 2;
        o.inDither = false;
        Bitmap bmp = BitmapFactory.decodeResource(UiUtils.getResources(context), id, o);
        // decodeResource returns null when decoding fails, so the size is logged only for a real
        // bitmap.
        if (bmp != null) {
            CasaLog.info(" demo photo: " + bmp.getWidth() + " x " + bmp.getHeight() +
                    " den=" + UiUtils.getResources(context).getDisplayMetrics().densityDpi);
        }
        return bmp;
    }

    public static Fixture buildFixture(int fixtureId, Casa context) {
        Fixture fixture = null;
        // Linear search of the shared cache; a fixture that is already cached is returned without
        // reloading anything.
        for (Fixture fx : fixtures) {
            if (fx.getId() == fixtureId) {
                fixture = fx;
                break;
            }
        }
        if (fixture == null) {
            fixture = new Fixture(context, fixtureId);
            fixtures.add(fixture);
            // A device-specific raw resource demo_device_<id> is used when it exists; otherwise
            // getIdentifier gives 0 and the generic demo_device is read instead.
            int id = UiUtils.getResources(context).getIdentifier("demo_device_" + fixtureId, "raw", "veldenia.regent");
            JSONObject json = loadDemoJson(context, id > 0 ? id : R.raw.demo_device);
            if (json != null) {
                fixture.loadFromJson(json);
            } else if (id > 0) {
                 json = loadDemoJson(context, R.raw.demo_device);
                if (json != null) {
                    fixture.loadFromJson(json);
                }
            }
            // Set after the JSON load, so the requested id and the loaded status hold whatever the
            // load did.
            fixture.setId(fixtureId);
            fixture.setStatus(FixtureStatus.FixtureStatusLoaded);
            int lampId = UiUtils.getResources(context).getIdentifier("demo_lamp" + fixtureId, "drawable", "veldenia.regent");
            InputStream in = UiUtils.getResources(context).openRawResource(lampId);
            try {
                // Reads the whole lamp image into bytes; on an IOException the error is logged and
                // the fixture stays cached without an image.
                byte[] data = UiUtils.readAll(in);
                fixture.setImageBytes(data, false);
                CasaLog.info("buildFixture " + fixtureId + " lid=" + lampId + " did=" + id + " in=" + in + " datal=" + data.length);
            } catch (IOException e) {
                CasaLog.error("buildFixture type=" + fixtureId + " e=" + e, e);
            }
        }
        return fixture;
    }

    public static JSONObject loadDemoJson(Casa context, int resId) {
        if (context.getDomain().isDemo()) return null;

        JSONObject result = null;
        try {
            InputStream in = UiUtils.getResources(context).openRawResource(resId);
            byte[] data = UiUtils.readAll(in);
            result = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Each cached fixture is reset before the list is emptied, so the next buildFixture creates
     * fresh objects.
     */
    public static void clear() {
        for (Fixture fixture : fixtures) {
            fixture.reset();
        }
        fixtures.clear();
    }
}
