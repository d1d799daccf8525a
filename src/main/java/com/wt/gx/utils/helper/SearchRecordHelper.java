/*
 * Keeps one search history per preference key, stored as a JSON string array and parsed back into
 * a list on every call; adding a word reads, edits and writes the whole array.
 */
package com.wt.gx.utils.helper;

import com.valtavia.library.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Search history kept in SPUtils as a JSON array, oldest first; a repeated word moves to the end. */
public class SearchRecordHelper {
    /**
     * Created eagerly; it holds no state, and every call goes to SPUtils.
     */
    private static final SearchRecordHelper mInstance = new SearchRecordHelper();

    public static SearchRecordHelper getInstance() {
        return mInstance;
    }

    public List<String> getRecordList(String key) {
        List<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]"; a stored value that is not a JSON array lands in the
            // catch and yields the entries read before the error.
            JSONArray array = new JSONArray((String) SPUtils.INSTANCE.get(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void addSearchRecord(String key, String word) {
        List<String> list = getRecordList(key);
        // Remove, then append: [a, b, c] plus a gives [b, c, a]. The list has no size limit.
        list.remove(word);
        list.add(word);
        SPUtils.INSTANCE.put(key, new JSONArray(list).toString());
    }

    public void clearSearchRecords(String key) {
        SPUtils.INSTANCE.put(key, "[]");
    }
}
