/*
 * Checks that PinyinConverter spells Chinese characters as pinyin without tones, leaving digits,
 * Latin letters and punctuation as they are. It also checks that SortKeyComparator orders names by
 * that spelling.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.a.a.PinyinConverter;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.junit.Test;

public class PinyinSortKeyTest {

    @Test
    public void chineseTextBecomesToneLessPinyinAndOtherCharactersStay() {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        assertEquals("zhongguo", PinyinConverter.toPinyinString("中国", format, ""));
        // With "" as the last argument, the syllables come out joined with nothing between them.
        assertEquals("di12hua.jpg", PinyinConverter.toPinyinString("第12话.jpg", format, ""));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pageNamesSortByPinyinThenByTheirNumbers() {
        List<String> pages = Arrays.asList("第10话.jpg", "上海.jpg", "第2话.jpg", "北京.jpg", "第1话.jpg");
        // The keys run beijing, di1hua, di2hua, di10hua, shanghai. The first letters order b, d
        // and s, and among the di…hua names 2 precedes 10 by value.
        pages.sort(new SortKeyComparator());
        assertEquals(Arrays.asList("北京.jpg", "第1话.jpg", "第2话.jpg", "第10话.jpg", "上海.jpg"), pages);
    }
}
