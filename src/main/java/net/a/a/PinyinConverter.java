/*
 * Converts Chinese characters to Hanyu Pinyin using a table loaded once from the classpath
 * resource /pinyindb/unicode_to_hanyu_pinyin.txt when the class is initialised. Each lookup turns
 * a code point into an uppercase hex key, fetches the raw "(reading,reading)" record, strips the
 * parentheses, rewrites it for the requested ü style, tone and case, and splits it into readings.
 * toPinyinArray returns every reading for one char. toPinyinString keeps only the first reading of
 * each character and joins them with a separator. All state is static and shared, and the table is
 * only read after loading.
 */
package net.a.a;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinyinConverter {

    /**
     * Package-visible class used to find the resource; loadTable fills it with
     * PinyinConverter.class on first use if nothing has set it.
     */
    static Class cachedClass;

    /**
     * Holds the loaded table; an IOException during loading is only printed, so lookups may then
     * find no entries.
     */
    private static Properties pinyinTable = null;

    /**
     * 加载拼音表
     */
    static {
        if (pinyinTable == null) {
            // Runs once at class initialisation, so the table is ready before any public method
            // runs.
            loadTable();
        }
    }

    private static void loadTable() {

        try {
            pinyinTable = new Properties();
            Class resourceClass = cachedClass;
            if (resourceClass == null) {
                resourceClass = PinyinConverter.class;
                cachedClass = resourceClass;
            }
            BufferedInputStream in = new BufferedInputStream(
                    resourceClass.getResourceAsStream("/pinyindb/unicode_to_hanyu_pinyin.txt"));
            try {
                // The finally block closes the stream even if parsing throws.
                pinyinTable.load(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 汉字转换为汉语拼音
     * 
     * @param ch
     *            汉字
     * @param outputFormat
     *            转换的拼音的格式(大小写及声调)
     * @return 拼音
     */
    public static String[] toPinyinArray(char ch, HanyuPinyinOutputFormat outputFormat) {
        String s = String.valueOf(ch);

        // Returns null when the table has no well-formed record for this char.
        return lookupPinyin(s.codePointAt(0), outputFormat);
    }

    /**
     * 查找 unicode 编码对应的拼音
     * 
     * @param ucs4
     *            unicode 编码
     * @param outputFormat
     *            转换的拼音的格式(大小写及声调)
     * @return 拼音列表，没有找到时返回 <b>null</b>
     */
    private static String[] lookupPinyin(int ucs4, HanyuPinyinOutputFormat outputFormat) {
        String resultArray[] = null;
        String pinyinRecord = lookupRawEntry(ucs4);
        if (null != pinyinRecord) {
            /**
             * 只取出pinyinRecord的关键拼音部分 例如：(ge4,he2)，去掉()
             */
            pinyinRecord = pinyinRecord.substring(
                    pinyinRecord.indexOf(ResultDelimiters.OPEN_DELIM) + 1,
                    pinyinRecord.lastIndexOf(ResultDelimiters.CLOSE_DELIM));
            // For example, "(ge4,he2)" becomes "ge4,he2" after stripping the parentheses; "u:"
            // becomes "v" for WITH_V, "ü" for WITH_U_UNICODE, and stays as it is otherwise. A null
            // outputFormat throws here, but only when a record was found.
            if (HanyuPinyinVCharType.WITH_V == outputFormat.getVCharType()) {
                /**
                 * 处理音标为 u: 的情况，以及文档要求的音标显示方式
                 */
                pinyinRecord = pinyinRecord.replaceAll("u:", "v");

            } else if (HanyuPinyinVCharType.WITH_U_UNICODE == outputFormat.getVCharType()) {
                pinyinRecord = pinyinRecord.replaceAll("u:", "ü");
            }

            if (HanyuPinyinToneType.WITHOUT_TONE == outputFormat.getToneType()) {
                // Removes tone digits 1 to 5, so "ge4,he2" becomes "ge,he" and, split on commas
                // below, gives ["ge","he"].
                pinyinRecord = pinyinRecord.replaceAll("[1-5]", "");
            }

            /**
             * 字符转换为大写
             */
            if (HanyuPinyinCaseType.UPPERCASE == outputFormat.getCaseType()) {
                pinyinRecord = pinyinRecord.toUpperCase();
            }
            /**
             * 转换为输出结果列表, 以英文逗号分隔
             */
            resultArray = pinyinRecord
                    .split(ResultDelimiters.SEPARATOR_DELIM);
        }
        // Null means no usable record, not an empty array.
        return resultArray;
    }

    /**
     * 从拼音表中返回原始的对照拼音记录字符串
     * 
     * @param ucs4
     *            unicode 编码
     * @return 原始拼音字符串，没找到时返回 <b>null</b>
     */
    private static String lookupRawEntry(int ucs4) {
        // Keys are uppercase hex without leading zeros, for example code point 0x4e2d gives
        // "4E2D".
        final String key = Integer.toHexString(ucs4).toUpperCase();
        String pinyinRecord = pinyinTable.getProperty(key);
        // Records that are missing or not wrapped in "(" and ")" are reported as null, so
        // lookupPinyin's substring always finds both delimiters.
        if (null == pinyinRecord) {
            pinyinRecord = null;
        } else if (pinyinRecord.startsWith(ResultDelimiters.OPEN_DELIM)
                && pinyinRecord.endsWith(ResultDelimiters.CLOSE_DELIM)) {

        } else {
            pinyinRecord = null;
        }
        return pinyinRecord;
    }

    /**
     * 根据中文汉字返回拼音
     * 
     * @param chinese
     *            　要转换为拼音的中文
     * @param outputFormat
     *            拼音输出格式
     * @param separator
     *            分隔符
     * @return 拼音
     */
    public static String toPinyinString(String chinese,
            HanyuPinyinOutputFormat outputFormat, String separator) {
        StringBuffer pinyinStr = new StringBuffer();

        // A separator follows each converted character unless it is at the last index, and
        // unconverted chars are copied with no separator. For three chars where only the middle
        // one has no entry, with readings p1 and p3, the output is p1 + separator + the middle
        // char + p3.
        for (int i = 0; i < chinese.length(); i++) {
            int node = chinese.codePointAt(i);
            String pinyin = firstPinyin(node, outputFormat);
            if (pinyin != null) {
                pinyinStr.append(pinyin);
                // 分隔符
                if (i != chinese.length() - 1)
                    pinyinStr.append(separator);
            } else {
                pinyinStr.append(chinese.charAt(i));
            }
        }

        return pinyinStr.toString();
    }

    /**
     * 获取一个汉字的拼音
     * 
     * @param chineseCharacter
     *            汉字的 unicode 编码
     * @param outputFormat
     *            拼音输出格式
     * @return 拼音
     */
    private static String firstPinyin(int chineseCharacter,
            HanyuPinyinOutputFormat outputFormat) {
        String pinyin = null;
        String[] resultArray = lookupPinyin(chineseCharacter, outputFormat);
        // Keeps only the first reading of a character with several, for example "ge" from
        // ["ge","he"].
        if (null != resultArray && resultArray.length > 0) {
            pinyin = resultArray[0];
        }

        return pinyin;
    }

    /** 拼音字符串解析时使用的分界符 */
    private class ResultDelimiters {
        /**
         * Delimiters of the raw table records.
         */
        final static String OPEN_DELIM = "(";
        final static String CLOSE_DELIM = ")";
        final static String SEPARATOR_DELIM = ",";
    }

    /**
     * Not instantiable; every member is static.
     */
    private PinyinConverter() {
    }
}
