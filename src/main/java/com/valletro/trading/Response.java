/*
 * Holds a parsed gateway reply. read copies the JSON "fields" object and "rows" array into maps
 * keyed by integer tag. moveTo picks a row, and get looks in that row before the reply-level
 * fields. Being Serializable, a reply can be passed in an Intent.
 */
package com.valletro.trading;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** A reply of the gateway: its fields by tag and, for a list, its rows; an error reply has fields 10 and 11. */
public class Response implements Serializable {

    private final HashMap<Integer, String> fields = new HashMap<Integer, String>();
    private final ArrayList<HashMap<Integer, String>> rows = new ArrayList<HashMap<Integer, String>>();
    /**
     * Null until moveTo is called; while it is null, get reads only the reply-level fields.
     */
    private HashMap<Integer, String> row;

    /**
     * Both "fields" and "rows" must be present, even if empty, or JSONException is thrown; a
     * second call appends its rows after the first call's rows.
     */
    public void read(JSONObject reply) throws JSONException {
        read(reply.getJSONObject("fields"), fields);
        JSONArray list = reply.getJSONArray("rows");
        for (int i = 0; i < list.length(); i++) {
            HashMap<Integer, String> values = new HashMap<Integer, String>();
            read(list.getJSONObject(i), values);
            rows.add(values);
        }
    }

    private static void read(JSONObject json, HashMap<Integer, String> values) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // Keys must be decimal integers, or NumberFormatException is thrown; numbers and
            // booleans are stored as their text, so 80 becomes "80".
            values.put(Integer.valueOf(key), json.getString(key));
        }
    }

    /** The field of the row moved to, else of the reply. */
    public String get(int tag) {
        // If the current row has 101="80" and the reply has 101="75", get(101) gives "80"; a tag
        // missing from the row falls back to the reply.
        String value = row == null ? null : row.get(tag);
        return value != null ? value : fields.get(tag);
    }

    public void set(int tag, String value) {
        // Writes reply-level fields only, so a row's value for the same tag still wins in get.
        fields.put(tag, value);
    }

    public int getCount() {
        return rows.size();
    }

    public void moveTo(int index) {
        // Throws IndexOutOfBoundsException outside the range 0 to getCount()-1.
        row = rows.get(index);
    }

    public String getErrorCode() {
        return fields.get(10);
    }

    public String getErrorMessage() {
        return fields.get(11);
    }

    public void print(PrintStream out) {
        out.println(getClass().getSimpleName() + " " + fields + (rows.isEmpty() ? "" : " " + rows));
    }
}
