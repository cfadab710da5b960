/*
 * Caps text length at mMaxLength, where 0 means no cap. Only ASCII digits, letters and backslash
 * are let in, and in the cases checked only t or n may follow a backslash. Returning null keeps
 * the insert as typed, an empty string drops it, and a subsequence keeps only its leading part.
 */
package com.galvedex.peripherservice.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class CustomInputFilter implements InputFilter {

    /**
     * 最大长度限制，不限制时为0
     */
    int mMaxLength = 0;

    /**
     * 构造方法
     *
     * @param maxLength 最大长度，不限制时为0
     */
    public CustomInputFilter(int maxLength){
        mMaxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dstart, int dend) {

        //dest 已经存在的文本的长度
        int destLen = dest.length();

        // Nothing is let in once dest holds mMaxLength chars; a longer insert is cut to the space
        // left.
        if (mMaxLength != 0 && mMaxLength - destLen <= 0) {
            // 限制输入字符数，剩余长度不足时，返回空
            return "";
        } else {

            //1.我们走到这里，说明还没有超过最大限制，即mMaxLength - destLen > 0
            //2.此时的source可能是+1个字符（单字符输入），也可能是+N（大于1的字符串。可能是粘贴或者联想输入,像拼音输入法）
            //3.只允许数字、字母和 \ ；\ 之后只允许 t 或 n
            int end = mMaxLength != 0 ? Math.min(sourceEnd, sourceStart + mMaxLength - destLen) : sourceEnd;
            // Worked case: with mMaxLength 10, dest already 8 chars and a paste of 5, end = min(5,
            // 0 + 10 - 8) = 2, so at most the first two chars survive.
            for (int i = sourceStart; i < end; i++) {
                char userInputChar = source.charAt(i);
                boolean invalid = true;

                if( (userInputChar >= '0' && userInputChar <= '9') ||
                        (userInputChar >= 'a' && userInputChar<='z') ||
                        (userInputChar >= 'A' && userInputChar<='Z') ||
                        userInputChar == '\\'){
                    invalid = false;
                }

                //单字符输入
                if (source.length() == 1) {
                    if(invalid){
                        return "";//过滤掉不合法的
                    }
                    //过滤不合法的单个字符
                    if (dstart >= 1
                            && dest.charAt(dstart-1) == '\\'
                            && i == sourceEnd -1) {
                        if(userInputChar == 't' || userInputChar == 'n'){
                            // 允许 \t 和 \n
                        } else{
                            return "";
                        }
                    }
                } else if(source.length() > 1){
                    if(invalid){
                        // The kept part is every char before the first invalid one, so pasting
                        // ab#c gives ab.
                        return  source.subSequence(0,i);//过滤掉不合法的
                    }

                    //过滤不合法的字符串
                    if (source.length() >= 1
                            && source.charAt(source.length() -2) == '\\'
                            && i == sourceEnd -1) {
                        // This test is reached only for the last source char and reads the char
                        // before it in source. Pasting a\x checks x, which fails, so a\ is kept.
                        if(userInputChar == 't' || userInputChar == 'n'){
                            // 允许 \t 和 \n
                        } else{
                            return  source.subSequence(0,i);
                        }
                    }
                }
            }
            // When the cap cut the insert, the checked part is returned; otherwise null keeps the
            // source unchanged.
            return end < sourceEnd ? source.subSequence(sourceStart, end) : null;
        }
    }
}
