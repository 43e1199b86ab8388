/*
 * Converts a string to lowercase pinyin without tones, one character at a time, using pinyin4j.
 * Characters that have no reading are kept and lowercased.
 */
package com.belmedor.busassistant.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音(小写全拼, 无声调), 其他字符原样(小写)保留
 */
public class AbCharacterParser {
    /**
     * Configured once in the constructor and reused for every character; with WITH_V, ü is written
     * as v.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public AbCharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public String getStringPinYin(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (char c : chinese.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                // For a character with several readings only the first is taken; e.g. "K1路" yields
                // "k1lu".
                sb.append(pinyins[0]);
            } else {
                // Also reached when the format combination is rejected, so the output never stops
                // early.
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
