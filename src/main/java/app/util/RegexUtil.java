/*
 * Regex helpers over a CharSequence: match the whole text, list all matches in order, or take the
 * first match.
 */
package app.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * 整个文本匹配 regex
     */
    public static boolean matches(String regex, CharSequence text) {
        // Compiles the pattern again on every call.
        return Pattern.matches(regex, text);
    }

    /**
     * 按顺序返回所有匹配的片段
     */
    public static ArrayList<String> findAll(String regex, CharSequence text) {
        ArrayList<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Each find resumes after the previous match, so the matches never overlap.
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }

    /**
     * 第一个匹配的片段，没有时为 null
     */
    public static String findFirst(String regex, CharSequence text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // group() is the whole match, not a capture group.
        return matcher.find() ? matcher.group() : null;
    }
}
