// Stand-in for the TimeBase API: a market data package of quote and trade entries.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.MarketMessage;
import lansaren.util.collections.generated.ObjectArrayList;

public class PackageHeader extends MarketMessage {
    private ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();
    private PackageType packageType = PackageType.INCREMENTAL_UPDATE;

    public ObjectArrayList<BaseEntryInfo> getEntries() {
        return entries;
    }

    public void setEntries(ObjectArrayList<BaseEntryInfo> entries) {
        this.entries = entries;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageType packageType) {
        this.packageType = packageType;
    }
}
