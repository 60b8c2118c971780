package net.nornevo.reader.utils;

import net.a.a.PinyinConverter;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Compares two values by the keys converted from their string forms
 * with the same output format.
 */
public class SortKeyComparator extends NaturalOrderComparator {
    @Override
    public int compare(Object arg0, Object arg1) {
        // A new format is built on every comparison, and both keys are converted with it. A null
        // argument throws on toString().
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        String keyOne = PinyinConverter.toPinyinString(arg0.toString(),
                format,
                "");
        String keyTwo = PinyinConverter.toPinyinString(arg1.toString(),
                format,
                "");
        return super.compare(keyOne, keyTwo);
    }
}
