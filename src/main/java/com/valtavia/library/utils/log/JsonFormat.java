package com.valtavia.library.utils.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormat {

    /** Indents a JSON text for the log; anything that is not JSON comes back as it is. */
    public static String format(String json) {
        if (json == null) return "";
        String text = json.trim();
        try {
            if (text.startsWith("{")) return new JSONObject(text).toString(2);
            if (text.startsWith("[")) return new JSONArray(text).toString(2);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
