package librarymanager.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern token = Pattern.compile("([\"'])\\$\\{([^}]+)\\}\\1|\\$\\{([^}]+)\\}");
    private static final Pattern scriptTag = Pattern.compile(
            "<script\\b([^>]*)>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern srcAttribute = Pattern.compile(
            "\\bsrc\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);
    private static long lastUnique = 0;

    public static String emptyForNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * A new id on each call: the time in microseconds, moved on by one where
     * calls come faster than that.
     */
    public static synchronized long getUnique() {
        lastUnique = Math.max(System.currentTimeMillis() * 1000, lastUnique + 1);
        return lastUnique;
    }

    /**
     * Replaces each ${name} in text with pattern, where # stands for "name".
     * A token alone in its own quotes loses the quotes too.
     */
    public static String replaceTokenWithGetter(String text, String pattern) {
        Matcher m = token.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(2) != null ? m.group(2) : m.group(3);
            m.appendReplacement(sb, Matcher.quoteReplacement(pattern.replace("#", "\"" + name + "\"")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Splits html, in order, into {text, type} parts: "html" for markup,
     * "script-url" for the src of a script tag, "script" for the trimmed body
     * of an inline script followed by a new line.
     */
    public static List<String[]> filterScriptsFromHTML(String html) {
        List<String[]> parts = new ArrayList<>();
        Matcher m = scriptTag.matcher(html);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                parts.add(new String[]{html.substring(last, m.start()), "html"});
            }
            Matcher src = srcAttribute.matcher(m.group(1));
            if (src.find()) {
                String url = src.group(2) != null ? src.group(2) : src.group(3) != null ? src.group(3) : src.group(4);
                parts.add(new String[]{url, "script-url"});
            } else {
                parts.add(new String[]{m.group(2).trim() + "\n", "script"});
            }
            last = m.end();
        }
        if (last < html.length()) {
            parts.add(new String[]{html.substring(last), "html"});
        }
        return parts;
    }
}
