// Stand-in for the TimeBase API: whether a package replaces the book or updates it.
package lansaren.timebase.api.messages.universal;

public enum PackageType {
    VENDOR_SNAPSHOT, PERIODICAL_SNAPSHOT, INCREMENTAL_UPDATE
}
