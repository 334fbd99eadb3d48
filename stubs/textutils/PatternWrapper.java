package textutils;

import java.util.regex.Pattern;

/** Replacement for the Kotlin runtime's Regex: a compiled pattern. */
public final class PatternWrapper {
    public final Pattern nativePattern;

    public PatternWrapper(String pattern) {
        this(pattern, 0);
    }

    public PatternWrapper(String pattern, int flags) {
        nativePattern = Pattern.compile(pattern, flags);
    }

    public boolean containsMatchIn(CharSequence input) {
        return nativePattern.matcher(input).find();
    }
}
