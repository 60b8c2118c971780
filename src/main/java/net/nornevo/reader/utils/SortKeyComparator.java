package net.nornevo.reader.utils;

import net.a.a.a.b_2;
import net.a.a.a.c_2;
import net.a.a.a_2;

/**
 * Compares two values by the keys converted from their string forms
 * with the same output format.
 */
public class SortKeyComparator extends TextComparator {
    @Override
    public int compare(Object arg0, Object arg1) {
        // A new format is built on every comparison, and both keys are converted with it. A null
        // argument throws on toString().
        b_2 format = new b_2();
        format.a(c_2.b);
        String keyOne = a_2.a(arg0.toString(),
                format,
                "");
        String keyTwo = a_2.a(arg1.toString(),
                format,
                "");
        return super.compare(keyOne, keyTwo);
    }
}
