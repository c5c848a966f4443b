// Stand-in for the thread affinity library: a mask for threads whose name matches a wildcard pattern.
package lansaren.thread.affinity;

import lansaren.util.text.WildcardMatcher;

import java.util.BitSet;

public class WildcardAffinityLayout implements AffinityLayout {

    private final String threadNamePattern;
    private final BitSet mask;

    public WildcardAffinityLayout(final String threadNamePattern, final BitSet mask) {
        this.threadNamePattern = threadNamePattern;
        this.mask = mask;
    }

    @Override
    public BitSet getMask(final Thread thread) {
        return WildcardMatcher.match(thread.getName(), threadNamePattern) ? mask : null;
    }
}
