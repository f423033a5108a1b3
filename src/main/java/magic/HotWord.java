package magic;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One hot word of the search screen: the shown title and the word searched for; sorted in the
 * server's order.
 */
public class HotWord implements Comparable<HotWord> {
    public String title;
    public String searchWord;
    public int order;

    /** Parses the server's JSON list [{title, word, order}]; null for text that is not such a list. */
    public static List<HotWord> parseList(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            List<HotWord> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                HotWord word = new HotWord();
                word.title = obj.optString("title");
                word.searchWord = obj.optString("word", word.title);
                word.order = obj.optInt("order", i);
                if (!TextUtils.isEmpty(word.title)) {
                    list.add(word);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int compareTo(HotWord other) {
        return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }
}
