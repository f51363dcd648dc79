package cn.lorrolor.uiview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机系统表情转换
 * <p>
 * Characters outside the Basic Multilingual Plane (most system emoji, stored as surrogate pairs)
 * are sent and stored as "[e]hex[/e]", e.g. U+1F600 as "[e]1f600[/e]"; decode turns such tokens
 * back into the characters and leaves all other text as it is.
 */
public class NPhoneEmoji {
    /**
     * Only 5 or 6 hex digits match, which is the width of supplementary code points (10000 to
     * 10ffff); shorter tokens stay as text.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[e\\]([0-9a-fA-F]{5,6})\\[/e\\]");

    public static String encode(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(cp)) {
                // toHexString gives lower case with no padding, e.g. U+1F600 becomes "1f600", so
                // the result always fits the 5 to 6 digit pattern.
                sb.append("[e]").append(Integer.toHexString(cp)).append("[/e]");
            } else {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    public static String decode(String text) {
        if (text == null || text.indexOf("[e]") < 0) {
            return text;
        }
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            int cp = Integer.parseInt(m.group(1), 16);
            // A token that is not a valid supplementary code point, e.g. "[e]ffffff[/e]", is put
            // back unchanged.
            String replacement = Character.isSupplementaryCodePoint(cp) && Character.isValidCodePoint(cp)
                    ? new String(Character.toChars(cp)) : m.group();
            // The replacement is quoted so it is inserted literally and never read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
