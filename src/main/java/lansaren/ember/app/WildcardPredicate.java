/*
 * Predicate that is true when the text matches at least one of the given wildcard patterns,
 * checked in order; an empty pattern array matches nothing.
 */
package lansaren.ember.app;

import lansaren.util.text.WildcardMatcher;

import java.util.function.Predicate;

class WildcardPredicate implements Predicate<String> {

    private final String[] wildcardPatterns;

    WildcardPredicate(String[] wildcardPatterns) {
        this.wildcardPatterns = wildcardPatterns;
    }

    @Override
    public boolean test(String text) {
        for (String wildcardPattern : wildcardPatterns)
            if (WildcardMatcher.match(text, wildcardPattern))
                return true;
        return false;
    }
}
