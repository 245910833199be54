package com.norlelio.profiling;

import java.util.Map;
import java.util.Objects;

/**
 * Helpers for the attribute maps that calls and result values carry.
 */
public class Utils {
    
    /**
     * True when every entry of the submap stands in the map with an equal value; a null or empty
     * submap is a submap of any map, and a null map holds no entries.
     */
    public static boolean isSubmap(Map<String,String> submap, Map<String,String> map) {
        boolean result = true;
        if (submap != null) {
            for (Map.Entry<String,String> entry : submap.entrySet()) {
                // The containsKey check keeps an absent key from matching a null submap value,
                // since Objects.equals(null, null) alone would pass it.
                if (map == null || !map.containsKey(entry.getKey()) || !Objects.equals(entry.getValue(), map.get(entry.getKey()))) {
                    // The loop keeps going after a mismatch, but result never turns back to true.
                    result = false;
                }
            }
        }
        return result;
    }
    
    /**
     * Lists the entries in the map's own order, for example "[path=/a, user=7]".
     */
    public static String buildString(Map<String,String> map) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        for (Map.Entry<String,String> entry : map.entrySet()) {
            // Past the opening bracket means an entry is already written, so only later entries
            // get a separator; an empty map gives "[]".
            if (buffer.length() > 1) {
                buffer.append(", ");
            }
            buffer.append(entry.getKey()).append("=").append(entry.getValue());
        }
        buffer.append("]");
        return buffer.toString();
    }
}
