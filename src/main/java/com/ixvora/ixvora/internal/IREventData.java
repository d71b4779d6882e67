package com.ixvora.ixvora.internal;

/** One conversion event for IxvoRaApi.tracking, made with its Builder. */
public class IREventData {
    public final String eventName, orderID, referCode, uniqueCode;
    public final int purchaseValue;

    private IREventData(Builder builder) {
        eventName = builder.eventName;
        orderID = builder.orderID;
        referCode = builder.referCode;
        uniqueCode = builder.uniqueCode;
        purchaseValue = builder.purchaseValue;
    }

    public static class Builder {
        private String eventName, orderID, referCode, uniqueCode;
        private int purchaseValue;

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setOrderID(String orderID) {
            this.orderID = orderID;
            return this;
        }

        public Builder setPurchaseValue(int purchaseValue) {
            this.purchaseValue = purchaseValue;
            return this;
        }

        public Builder setReferCode(String referCode) {
            this.referCode = referCode;
            return this;
        }

        public Builder setUniqueCode(String uniqueCode) {
            this.uniqueCode = uniqueCode;
            return this;
        }

        public IREventData build() {
            return new IREventData(this);
        }
    }
}
