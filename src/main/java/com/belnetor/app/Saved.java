/*
 * Stores saved verses, hadiths and adhkar as one JSON array string under saved_items. Every change
 * reads the whole array through all, edits the list in memory and writes the whole list back.
 * Positions in that newest-first list are therefore what remove and the saved-items screen use to
 * identify an entry.
 */
package com.belnetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * المقاطع المحفوظة (آيات وأحاديث وأذكار)، مخزّنة كمصفوفة JSON في التفضيلات.
 */
public class Saved {

    public static class Item {
        public String type;
        public String ref;
        public String text; // النص المعروض
        public long at;
    }

    private static SharedPreferences prefs(Context c) { return Data.prefs(c); }

    /**
     * A corrupt string yields the items parsed before the error, or an empty list. Missing fields
     * become empty strings and zero.
     */
    public static List<Item> all(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            String raw = prefs(ctx).getString("saved_items", "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                it.type = o.optString("type", "");
                it.ref = o.optString("ref", "");
                it.text = o.optString("text", "");
                it.at = o.optLong("at", 0);
                out.add(it);
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * An item that fails to serialise is skipped instead of aborting the whole save.
     */
    private static void write(Context ctx, List<Item> items) {
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            try {
                JSONObject o = new JSONObject();
                o.put("type", it.type);
                o.put("ref", it.ref);
                o.put("text", it.text);
                o.put("at", it.at);
                arr.put(o);
            } catch (Exception ignored) { }
        }
        prefs(ctx).edit().putString("saved_items", arr.toString()).apply();
    }

    /** يضيف المقطع في أوّل القائمة؛ يرجع false إن كان محفوظاً فعلاً. */
    public static boolean add(Context ctx, String type, String ref, String text) {
        List<Item> items = all(ctx);
        // Duplicates are matched on type and ref only. Text is not compared, so the first saved
        // text is kept.
        for (Item it : items) if (it.type.equals(type) && it.ref.equals(ref)) return false;
        Item ni = new Item();
        ni.type = type;
        ni.ref = ref;
        ni.text = text;
        ni.at = System.currentTimeMillis();
        items.add(0, ni); // الأحدث فوق
        write(ctx, items);
        return true;
    }

    /**
     * index follows the newest-first order returned by all. A negative or too-large index changes
     * nothing.
     */
    public static void remove(Context ctx, int index) {
        List<Item> items = all(ctx);
        if (index < 0 || index >= items.size()) return;
        items.remove(index);
        write(ctx, items);
    }

    /** هل هذا المقطع محفوظ أصلاً. */
    public static boolean has(Context ctx, String type, String ref) {
        for (Item it : all(ctx)) if (it.type.equals(type) && it.ref.equals(ref)) return true;
        return false;
    }
}
