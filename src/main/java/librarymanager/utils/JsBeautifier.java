/*
 * jsBeautify builds a one-use instance whose format walks the source one character at a time.
 * Strings, comments and regular expressions go into the pending line whole through copy and the
 * skip helpers, and other characters go in one by one. newLine flushes that line with tabs for the
 * current depth, so line and depth are the state every step shares.
 */
package librarymanager.utils;

/**
 * A small JavaScript formatter: one statement a line, each line indented by
 * its brace depth. Strings, comments and regular expressions stay as they are.
 */
public class JsBeautifier {

    private final String js;
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int depth = 0;

    private JsBeautifier(String js) {
        this.js = js;
    }

    public static String jsBeautify(String js) {
        return new JsBeautifier(js).format();
    }

    private String format() {
        int parens = 0;
        for (int i = 0; i < js.length(); i++) {
            char c = js.charAt(i);
            // Past the end next is 0, so the two-character checks fail on the last character.
            char next = i + 1 < js.length() ? js.charAt(i + 1) : 0;
            if (c == '"' || c == '\'' || c == '`') {
                i = copy(i, skipString(i, c));
            } else if (c == '/' && next == '/') {
                int end = js.indexOf('\n', i);
                // The copy stops before the newline so the newline branch still ends the line.
                i = copy(i, end < 0 ? js.length() - 1 : end - 1);
            } else if (c == '/' && next == '*') {
                int end = js.indexOf("*/", i + 2);
                i = copy(i, end < 0 ? js.length() - 1 : end + 1);
            } else if (c == '/' && regexAllowed()) {
                i = copy(i, skipRegex(i));
            } else if (c == '\n' || c == '\r') {
                newLine();
            } else if (Character.isWhitespace(c) && line.length() == 0) {
                // Leading whitespace is dropped so regexAllowed sees an empty line.
                continue;
            } else if (c == '{') {
                line.append(c);
                newLine();
                depth++;
            } else if (c == '}') {
                newLine();
                depth = Math.max(0, depth - 1);
                line.append(c);
                // After a closing brace, following whitespace is skipped; if ; , or ) comes next,
                // as in "});", it stays on the same line.
                int j = i + 1;
                while (j < js.length() && Character.isWhitespace(js.charAt(j))) {
                    j++;
                }
                if (j >= js.length() || ";,)".indexOf(js.charAt(j)) < 0) {
                    newLine();
                } else {
                    // Set to j - 1 because the loop increment moves i onto j.
                    i = j - 1;
                }
            } else {
                line.append(c);
                if (c == '(') {
                    parens++;
                } else if (c == ')') {
                    parens--;
                } else if (c == ';' && parens <= 0) {
                    newLine();
                }
            }
        }
        newLine();
        return out.toString();
    }

    private int copy(int from, int to) {
        // Clamped because skipString returns js.length() for an unclosed string, or one more after
        // a trailing backslash.
        int end = Math.min(to, js.length() - 1);
        line.append(js, from, end + 1);
        return end;
    }

    private int skipString(int i, char quote) {
        int j = i + 1;
        while (j < js.length() && js.charAt(j) != quote) {
            // A backslash skips the escaped character, so 'a\'b' ends at the last quote.
            j += js.charAt(j) == '\\' ? 2 : 1;
        }
        return j;
    }

    private int skipRegex(int i) {
        boolean inClass = false;
        int j = i + 1;
        while (j < js.length() && js.charAt(j) != '\n' && (inClass || js.charAt(j) != '/')) {
            char c = js.charAt(j);
            if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            }
            j += c == '\\' ? 2 : 1;
        }
        if (j >= js.length() || js.charAt(j) == '\n') {
            // With no closing slash on the line, only the slash is copied, as a division sign.
            return i;
        }
        // Trailing letters are the regex flags, such as g in /a/g.
        while (j + 1 < js.length() && Character.isLetter(js.charAt(j + 1))) {
            j++;
        }
        return j;
    }

    private boolean regexAllowed() {
        String before = line.toString().trim();
        // A slash starts a regex on an empty line, after an operator or punctuation, or after
        // return or typeof: "x = /a/" is a regex, "a / b" is division.
        return before.isEmpty() || "(,=:[!&|?{};+-*%<>~^".indexOf(before.charAt(before.length() - 1)) >= 0
                || before.matches(".*\\b(return|typeof)");
    }

    private void newLine() {
        String text = line.toString().trim();
        if (!text.isEmpty()) {
            // One tab per brace level.
            out.append("\t".repeat(depth)).append(text).append('\n');
        }
        line.setLength(0);
    }
}
