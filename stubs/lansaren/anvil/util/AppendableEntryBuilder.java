// Stand-in for the anvil utility library: text entry builder that messages append themselves to (see AsciiStringBuilder for the appenders).
package lansaren.anvil.util;

public class AppendableEntryBuilder extends AsciiStringBuilder {
}
