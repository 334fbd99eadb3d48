package matching;

import java.util.regex.Matcher;

/** Replacement for the Kotlin runtime's match result: the matcher and its input. */
public final class MatchHolder {
    public final Matcher matcher;
    public final CharSequence input;

    public MatchHolder(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
