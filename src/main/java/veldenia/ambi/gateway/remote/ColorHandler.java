/*
 * Sets the telegram target's color: x and y set chromaticity directly, otherwise hue and sat build
 * a full-brightness color, otherwise the integer color field is used, 0 when absent.
 */
package veldenia.ambi.gateway.remote;

import android.graphics.Color;

import veldenia.ambi.gateway.remote.BackendGateway.CommandHandler;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.util.UiUtils;

import org.json.JSONObject;

class ColorHandler implements CommandHandler {
    final BackendGateway gateway;
    ColorHandler(BackendGateway owner) { gateway = owner; }
    @Override public void handle(Telegram telegram) {
        JSONObject args = telegram.getPayload();
        if (args == null) return;
        UnitState subject = telegram.resolveTarget(gateway.model);
        if (args.has("x") && args.has("y")) {
            float x = (float)args.optDouble("x");
            float y = (float)args.optDouble("y");
            subject.setXy(x, y);
        } else {
            int color = 0;
            if (args.has("hue") && args.has("sat")) {
                float hue = (float)args.optDouble("hue");
                float sat = (float)args.optDouble("sat");
                // Hue and sat arrive as fractions 0..1; hue 0.5 becomes 180 degrees, and 1.0
                // becomes 359.99 rather than 360, keeping it below the top of the HSV range.
                hue = Math.min(UiUtils.clamp01(hue) * 360.f, 359.99f);
                sat = Math.max(0.f, UiUtils.clamp01(sat));
                color = Color.HSVToColor(new float[]{ hue, sat, 1.f });
            } else {
                color = args.optInt("color", 0);
            }
            subject.setColorValue(color);
        }
    }
}
