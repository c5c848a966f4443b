// Stand-in for the efix FIX engine: FIX protocol versions and their BeginString.
package lansaren.efix;

public enum FixVersion {
    FIX44("FIX.4.4");

    private final String beginString;

    FixVersion(String beginString) {
        this.beginString = beginString;
    }

    public String beginString() {
        return beginString;
    }
}
