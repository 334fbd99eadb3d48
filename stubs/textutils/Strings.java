package textutils;

import java.util.ArrayList;
import java.util.List;

/** Replacement for the Kotlin runtime's string calls: trim, startsWith, split on chars. */
public final class Strings {
    public static CharSequence trim(CharSequence s) {
        return s.toString().strip();
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** Splits on any of the given chars, keeping empty parts. */
    public static List<String> split(CharSequence s, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            for (char d : delimiters) {
                if (s.charAt(i) == d) {
                    parts.add(s.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(s.subSequence(start, s.length()).toString());
        return parts;
    }
}
