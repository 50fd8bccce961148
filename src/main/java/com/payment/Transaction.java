/*
 * Holds one payment as read from the reply. Gson fills the package-private fields by matching JSON
 * keys to field names. With only getters offered, instances are read-only outside the package.
 */
package com.payment;

/**
 * One payment of the getPaymentList reply.
 */
public class Transaction {
    int paymentId;
    int userId;
    String refNumber;
    String amount;
    String description;
    String date;
    String status;

    public int getPaymentId() {
        return paymentId;
    }

    public int getUserId() {
        return userId;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
