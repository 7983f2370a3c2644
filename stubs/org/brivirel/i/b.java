// Stand-in for the quick app engine's launch source: who launched a quick app, how, and extras; travels as
// JSON text in the launch intent.
package org.brivirel.i;

import org.json.JSONException;
import org.json.JSONObject;

public class b {

    private static final String KEY_PACKAGE = "packageName";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EXTRA = "extra";

    private String mPackage;
    private String mType;
    private JSONObject mExtra = new JSONObject();

    public void a(String pkg) {
        mPackage = pkg;
    }

    public void b(String type) {
        mType = type;
    }

    public void a(String key, String value) {
        try {
            mExtra.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject e() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_PACKAGE, mPackage);
            json.putOpt(KEY_TYPE, mType);
            if (mExtra.length() > 0) {
                json.put(KEY_EXTRA, mExtra);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Parses the text of e(); an empty source when the text is missing or not such JSON. */
    public static b c(String text) {
        b source = new b();
        if (text == null || text.isEmpty()) {
            return source;
        }
        try {
            JSONObject json = new JSONObject(text);
            source.mPackage = json.optString(KEY_PACKAGE, null);
            source.mType = json.optString(KEY_TYPE, null);
            JSONObject extra = json.optJSONObject(KEY_EXTRA);
            if (extra != null) {
                source.mExtra = extra;
            }
        } catch (JSONException e) {
            return new b();
        }
        return source;
    }
}
