/*
 * Orders strings so that runs of digits compare by numeric value and other runs compare as text,
 * so "page2" comes before "page10". compare walks both strings in step, cutting each into
 * alternating digit and non-digit chunks with nextChunk, and returns at the first pair of chunks
 * that differ. Arguments that are not both Strings compare as equal.
 */
package net.nornevo.reader.utils;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator {

    /**
     * Only the ASCII digits '0' to '9' count as digits; other Unicode digits are treated as text.
     */
    private final boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    /**
     * Returns the longest run of characters of the same kind starting at i, which must be below
     * len. The caller advances its index by the length of the returned chunk.
     */
    private final String nextChunk(String str, int len, int i) {

        StringBuilder sb = new StringBuilder();
        char c = str.charAt(i);
        sb.append(c);
        i++;

        if (isDigit(c)) // Accumulate until a non-digit
        {
            while (i < len) {
                c = str.charAt(i);
                if (!isDigit(c)) {
                    break;
                }
                sb.append(c);
                i++;
            }
        } else // Accumulate until a digit
        {
            while (i < len) {
                c = str.charAt(i);
                if (isDigit(c)) {
                    break;
                }
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof String && o2 instanceof String) {
            String s1 = (String) o1;
            String s2 = (String) o2;

            int len1 = s1.length();
            int len2 = s2.length();

            int i1 = 0;
            int i2 = 0;
            while (i1 < len1 && i2 < len2) {
                String temp1 = nextChunk(s1, len1, i1);
                String temp2 = nextChunk(s2, len2, i2);
                i1 += temp1.length();
                i2 += temp2.length();

                int result = 0;

                // Digit chunks compare by length first and then digit by digit, which avoids
                // parsing and overflow: "9" against "10" gives 1 - 2 = -1. Leading zeros count
                // toward length, so "007" sorts after "7".
                if (isDigit(temp1.charAt(0)) && isDigit(temp2.charAt(0))) {
                    int num1 = temp1.length();
                    result = num1 - temp2.length();
                    if (result == 0) {
                        for (int i = 0; i < num1; i++) {
                            result = temp1.charAt(i) - temp2.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // A digit chunk against a text chunk, or two text chunks, use plain String
                    // order, so "1" sorts before "a".
                    result = temp1.compareTo(temp2);
                }

                if (result != 0) {
                    return result;
                }
            }

            // When every compared chunk is equal, the shorter string comes first: "a1" sorts
            // before "a1b".
            return len1 - len2;
        } else {
            return 0;
        }
    }
}
