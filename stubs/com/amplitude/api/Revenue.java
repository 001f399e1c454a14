// Stand-in for the Amplitude analytics service that sends nothing.
package com.amplitude.api;

public class Revenue {

    public Revenue setProductId(String productId) {
        return this;
    }

    public Revenue setQuantity(int quantity) {
        return this;
    }

    public Revenue setPrice(double price) {
        return this;
    }

    public Revenue setReceipt(String receipt, String receiptSignature) {
        return this;
    }
}
