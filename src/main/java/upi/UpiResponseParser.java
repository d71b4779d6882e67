/*
 * Splits the response on "&" and then on "=", and returns a parser holding the status from the
 * first Status pair.
 */
package upi;

import java.util.Locale;

/**
 * Reads the "response" a UPI app returns, e.g. "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1".
 */
public final class UpiResponseParser {

    private final TransactionStatus transactionStatus;

    private UpiResponseParser(TransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /** Throws IllegalArgumentException when the response has no known Status. */
    public static UpiResponseParser parse(String response) {
        for (String pair : response.split("&")) {
            // The limit of 2 keeps any later "=" in the value, so "a=b=c" gives "b=c".
            String[] keyValue = pair.split("=", 2);
            // The key match ignores case and surrounding spaces, and the first Status pair wins.
            if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase("Status")) {
                return new UpiResponseParser(
                        TransactionStatus.valueOf(keyValue[1].trim().toUpperCase(Locale.ROOT)));
            }
        }
        throw new IllegalArgumentException("No Status in UPI response: " + response);
    }
}
