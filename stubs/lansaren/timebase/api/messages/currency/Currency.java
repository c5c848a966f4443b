// Stand-in for the TimeBase API: a currency; the symbol is its alphabetic code.
package lansaren.timebase.api.messages.currency;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class Currency extends InstrumentMessage {
    private int numericCode;
    private int decimalDigits = 2;
    private String name;

    public int getNumericCode() {
        return numericCode;
    }

    public void setNumericCode(int numericCode) {
        this.numericCode = numericCode;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
