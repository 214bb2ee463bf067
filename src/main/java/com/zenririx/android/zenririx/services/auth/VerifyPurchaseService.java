package com.zenririx.android.zenririx.services.auth;

/**
 * Holds the Gson type of one AuthServiceCaller call; nothing in the app starts this flow.
 */
public class VerifyPurchaseService {

    public static class VerifyPurchaseResponse {
        public String status;
    }

    /**
     * Sent as the JSON body of the purchase verification.
     */
    public static class VerifyPaymentBody {
        public String product_id;
        public String purchase_token;

        public VerifyPaymentBody(String productId, String purchaseToken) {
            this.product_id = productId;
            this.purchase_token = purchaseToken;
        }
    }
}
