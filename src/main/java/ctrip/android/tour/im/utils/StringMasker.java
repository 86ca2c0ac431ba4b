/*
 * Hides the middle of a string with asterisks. It keeps the first length/3 characters and any tail
 * left after the mask.
 */
package ctrip.android.tour.im.utils;

import android.text.TextUtils;

public class StringMasker {

    public static String maskMiddle(String rawString) {
        // Null, empty and one-character input come back as is; two characters keep only the first.
        if (TextUtils.isEmpty(rawString) || rawString.length() == 1) return rawString;
        if (rawString.length() == 2) {
            return rawString.charAt(0) + "*";
        }
        int maskStartIndex = rawString.length() / 3;
        StringBuilder builder = new StringBuilder();
        builder.append(rawString.subSequence(0, maskStartIndex));
        // For length 7: start 2 and mask min(3, 5) = 3, so abcdefg becomes ab***fg.
        int maskLen = Math.min(rawString.length() / 3 + 1, rawString.length() - rawString.length() / 3);
        for (int i = 0; i < maskLen; i++) {
            builder.append("*");
        }
        int maskEndIndex = maskStartIndex + maskLen;
        // For length 3: start 1 and mask min(2, 2) = 2, ending at the string's end, so abc becomes
        // a**.
        if (maskEndIndex == rawString.length()) {
            return builder.toString();
        }
        return builder.append(rawString.subSequence(maskEndIndex, rawString.length()))
                .toString();
    }

}
