/*
 * UpiResponseParser matches the uppercased Status value against these names with valueOf.
 */
package upi;

/** The "Status" a UPI app answers with. */
public enum TransactionStatus {
    FAILURE, SUCCESS, SUBMITTED
}
