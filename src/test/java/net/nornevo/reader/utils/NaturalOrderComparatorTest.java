/*
 * Checks that NaturalOrderComparator orders page file names by the value of their digit runs, not
 * character by character.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NaturalOrderComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void pageNamesSortByTheirNumbers() {
        List<String> pages = Arrays.asList("p10.jpg", "p9.jpg", "p1.jpg", "p010.jpg", "p");
        pages.sort(new NaturalOrderComparator());
        // Here 9 precedes 10 by value and "p", with no digits, comes first; p10 and p010 hold the
        // same number, and List.sort is stable, so they keep their input order if the comparator
        // ties them.
        assertEquals(Arrays.asList("p", "p1.jpg", "p9.jpg", "p10.jpg", "p010.jpg"), pages);
    }
}
