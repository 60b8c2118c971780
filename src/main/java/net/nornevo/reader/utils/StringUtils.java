/*
 * String helpers that join non-empty values with |, treat placeholder values as empty, and hash an
 * id pair into one key.
 */
package net.nornevo.reader.utils;

import android.text.TextUtils;

import java.util.List;

public class StringUtils {
    private StringUtils() {
        // Throws even when called by reflection, so no instance can exist.
        throw new AssertionError("can't instantiate!");
    }

    /**
     * 格式化字符串列表为 | 分隔。 过滤null 及空字符串。
     */
    public static String joinNonEmpty(List<String> sources) {
        // ["a", null, "", "b"] gives "a|b"; a null list, or one with no non-empty item, gives null
        // rather than "".
        String string = null;
        if (sources != null) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < sources.size(); i++) {
                if (!TextUtils.isEmpty(sources.get(i))) {
                    if (sb.length() > 0)
                        sb.append("|");
                    sb.append(sources.get(i));
                }
            }

            if (sb.length() > 0) {
                string = sb.toString();
            }
        }

        return string;
    }

    /**
     * True for null, for "", for "null" in any case, or for exactly "0"; "00" counts as a value.
     */
    public static boolean isEmptyValue(String string) {
        return TextUtils.isEmpty(string)
                || "null".equalsIgnoreCase(string)
                || "0".equals(string);
    }

    public static String makeKey(String id1, String id2) {
        if (!TextUtils.isEmpty(id1)
                && !TextUtils.isEmpty(id2)) {
            // Order matters because the ids are joined with "_" before hashing: ("1","2") and
            // ("2","1") hash different strings.
            return HashUtils.hash(id1 + "_" + id2);
        }

        return null;
    }
}
