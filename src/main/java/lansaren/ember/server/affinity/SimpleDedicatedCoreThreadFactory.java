package lansaren.ember.server.affinity;

import lansaren.thread.affinity.AffinityConfig;
import lansaren.thread.affinity.AffinityThreadFactoryBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import javax.annotation.CheckReturnValue;

public class SimpleDedicatedCoreThreadFactory {

    private SimpleDedicatedCoreThreadFactory() { }

    /**
     * Creates {@link ThreadFactory} which pins each thread to a dedicated cpu core whose index is taken
     * from provided parameters list (once the list is exhausted an {@link IllegalStateException} is raised).
     *
     * @param cpuList comma separated list of numeric cpu indexes
     * @return instance of {@link ThreadFactory}
     */
    @CheckReturnValue
    public static ThreadFactory create(String cpuList) {
        // Parsing happens first, so a malformed list fails here and not when the first thread
        // starts.
        final List<Integer> cpuIndexList = parseCpuList(cpuList);

        AffinityThreadFactoryBuilder factoryBuilder =
                new AffinityThreadFactoryBuilder(
                        new AffinityConfig(
                                new CorePerThreadAffinityLayout(
                                        cpuIndexList)));

        return factoryBuilder.build();
    }

    public static List<Integer> parseCpuList(String cpuList) {
        // "2,3,5" gives [2,3,5]. Spaces are not trimmed, so "2, 3" throws NumberFormatException,
        // as do an empty string and a minus sign. Duplicates are kept, so one core can be handed
        // out twice.
        return Arrays.stream(cpuList.split(",")).map(Integer::parseUnsignedInt).collect(Collectors.toList());
    }
}
