/*
 * Rewrites strings with regular expressions. A rule pattern is matched at the start of a source
 * string, and "$n" references in a target template are replaced by the matching captured groups.
 * groupResult and indexGroup feed matchAndreReplaceAll, while startWith only tests the prefix
 * match.
 */
package com.meizu.hybrid.utils;

import com.meizu.hybrid.exception.QuotedGroupRegexException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则匹配 替换工具类
 *
 */
public class RegUtils {
    private static final String TAG = RegUtils.class.getSimpleName();

    /**
     * 根据正则，源字符串匹配分组结果
     *
     * @param source 源字符串
     * @param reg    正则字符串
     * @return
     */
    public static String[] groupResult(String source, String reg) {
        String[] group = null;
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(source);
        // lookingAt anchors at the start but does not need the whole source to match.
        boolean result = matcher.lookingAt();
        if (result) {
            int count = matcher.groupCount();
            // The result stays null when the pattern does not match or has no groups; with no
            // groups the loop below does not run.
            if (count > 0) {
                group = new String[count];
            }
            for (int i = 1; i <= count; i++) {
                LogUtils.d(TAG, "组" + i + ", 组字符串为：" + matcher.group(i));
                group[i - 1] = matcher.group(i);
            }
        }
        return group;
    }

    /**
     * 根据目标字符串，匹配引用了几个组
     *
     * @param target 目标字符串，比如 file:///android_asset/$1$2.html
     * @return
     */
    public static List<Integer> indexGroup(String target) {
        List<Integer> start = new ArrayList<>();
        // Collects group numbers in left-to-right order, e.g. "$1$2.html" gives [1, 2].
        String reg = "\\$(\\d+)";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(target);
        while (matcher.find()) {
            start.add(Integer.valueOf(matcher.group(1)));
        }
        return start;
    }

    /**
     * 替换整个字符串
     *
     * @param source 源字符串
     * @param reg    正则字符串
     * @param target 目标字符串，比如 file:///android_asset/$1$2.html
     * @return
     */
    public static String matchAndreReplaceAll(String source, String reg, String target) {
        // Starts from the template, so an unmatched source returns the target unchanged, "$n"
        // references included.
        String result = target;
        String[] group = groupResult(source, reg);
        List<Integer> index = indexGroup(target);
        //正则匹配成功
        if (group != null && index != null) {
            //替换组字符串到目标字符串中
            for (int i = 0; i < index.size(); i++) {
                try {
                    // Each pass replaces the leftmost remaining "$n", so references are consumed
                    // in the order indexGroup listed them. For example, source "abc123", pattern
                    // "([a-z]+)(\\d+)" and target "x/$1$2.html" give "x/abc$2.html" and then
                    // "x/abc123.html".
                    result = result.replaceFirst("\\$\\d+", group[index.get(i) - 1]);
                } catch (IndexOutOfBoundsException iofe) {
                    // A reference to "$0", or to a number above the group count, indexes outside
                    // the array and is rethrown as QuotedGroupRegexException.
                    iofe.printStackTrace();
                    LogUtils.d(TAG, "the quoted group num of regex string by target string is illegal!, current group num is " + (index.get(i) - 1));
                    throw new QuotedGroupRegexException("the quoted group num of regex string by target string is illegal!, current group num is " + (index.get(i) - 1));
                }
            }
        }
        return result;
    }

    /**
     * 正则匹配开头
     *
     * @param source
     * @param reg
     * @return
     */
    public static boolean startWith(String source, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(source);
        return matcher.lookingAt();
    }
}
