// Stand-in for the currency metadata library: the currencies of the bundled CurrencyCodes.xml.
package lansaren.currency.xml;

import lansaren.currency.api.CurrencyList;
import lansaren.timebase.api.messages.currency.Currency;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/** Each element is <currency code="USD" number="840" digits="2" name="US Dollar"/>. */
public class ResourceFileCurrencyMetadataProvider extends CurrencyList {
    public ResourceFileCurrencyMetadataProvider() {
        try (InputStream in = ResourceFileCurrencyMetadataProvider.class.getResourceAsStream("CurrencyCodes.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("currency");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                Currency currency = new Currency();
                currency.setSymbol(element.getAttribute("code"));
                currency.setNumericCode(Integer.parseInt(element.getAttribute("number")));
                currency.setDecimalDigits(Integer.parseInt(element.getAttribute("digits")));
                currency.setName(element.getAttribute("name"));
                add(currency);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read CurrencyCodes.xml", e);
        }
    }
}
