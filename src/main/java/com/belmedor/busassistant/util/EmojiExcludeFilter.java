/*
 * Two Android input filters for text fields. The instance filter drops an insertion that holds a
 * surrogate or other-symbol character. The filter built by inputFilter drops an insertion that
 * holds any character outside a fixed allowed set, or that would push the field past maxLength,
 * and shows a toast in each case.
 */
package com.belmedor.busassistant.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.belmedor.busassistant.AppContext;

import java.util.regex.Pattern;

/**
 * 禁止输入emoji表情符
 */

public class EmojiExcludeFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Only the inserted range start..end is checked. Returning "" discards the whole
        // insertion, not just the offending character. Characters outside the basic plane, such as
        // most emoji, arrive as surrogate pairs, so either half triggers the rejection.
        for (int index = start; index < end; index++) {
            int type = Character.getType(source.charAt(index));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }

        // null tells the framework to accept the inserted text unchanged.
        return null;
    }

    public static InputFilter inputFilter(final int maxLength) {
         return new InputFilter() {
            // 匹配允许字符之外的任意字符
            Pattern pattern = Pattern
                    .compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_,.?!:;…~_\\-\"\"/@*+'()<>{}/[/]()<>{}\\[\\]=%&$|\\/♀♂#¥£¢€\"^` ，。？！：；……～“”、“（）”、（——）‘’＠‘·’＆＊＃《》￥《〈〉》〈＄〉［］￡［］｛｝｛｝￠【】【】％〖〗〖〗／〔〕〔〕＼『』『』＾「」「」｜﹁﹂｀．]");
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The pattern is a negated character class, so any match means a disallowed
                // character. find() scans the whole source rather than only start..end.
                if (!pattern.matcher(source).find()) {
                    // The length the field would have after this edit.
                    if(dest.length() - (dend - dstart) + (end - start) > maxLength){
                        Toast.makeText(AppContext.getInstance(),"不能超出最大长度！", Toast.LENGTH_SHORT).show();
                        return source.subSequence(0,0);
                    }
                    return null;
                } else {
                    Toast.makeText(AppContext.getInstance(),"非法字符！", Toast.LENGTH_SHORT).show();
                }
                // Reached only from the illegal-character branch.
                return "";
            }
        };

    }
}
