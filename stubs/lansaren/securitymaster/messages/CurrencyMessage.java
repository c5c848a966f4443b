// Stand-in for the central security master client: a currency definition.
package lansaren.securitymaster.messages;

import lansaren.timebase.api.messages.currency.Currency;

public class CurrencyMessage extends Currency {
}
