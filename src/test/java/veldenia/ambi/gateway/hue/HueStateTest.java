package veldenia.ambi.gateway.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The state of a Hue light as the bridge reports it: only the fields of the active colour mode
 * count, and only xy or ct are sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class HueStateTest {

    private static HueState parse(String json) throws Exception {
        HueState state = new HueState();
        state.loadFromJson(new JSONObject(json));
        return state;
    }

    @Test
    public void xyStateIsSentBackAsXyAndHueSaturationAsColourTemperature() throws Exception {
        JSONObject xy = parse("{\"on\":true,\"bri\":200,\"colormode\":\"xy\",\"xy\":[0.3,0.4],\"ct\":250}").toJson();
        assertEquals("xy", xy.getString("colormode"));
        assertEquals(0.3, xy.getJSONArray("xy").getDouble(0), 0.001);
        assertEquals(200, xy.getInt("bri"));

        JSONObject hs = parse("{\"on\":true,\"bri\":10,\"colormode\":\"hs\",\"hue\":1000,\"sat\":50,\"ct\":366}").toJson();
        assertEquals("ct", hs.getString("colormode"));
        assertEquals(366, hs.getInt("ct"));
        assertFalse(hs.has("xy"));
    }

    @Test
    public void onlyTheActiveModeIsCompared() throws Exception {
        assertEquals(parse("{\"colormode\":\"ct\",\"ct\":300,\"hue\":1}"), parse("{\"colormode\":\"ct\",\"ct\":300,\"hue\":2}"));
        assertNotEquals(parse("{\"colormode\":\"hs\",\"hue\":1}"), parse("{\"colormode\":\"hs\",\"hue\":2}"));
        // A malformed xy array reads as (0, 0).
        assertEquals(parse("{\"colormode\":\"xy\",\"xy\":[0.5]}"), parse("{\"colormode\":\"xy\",\"xy\":[0,0]}"));
    }
}
