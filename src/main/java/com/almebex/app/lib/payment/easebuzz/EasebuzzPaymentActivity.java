/*
 * Checks the Easebuzz extras, builds the salted hash of the core fields and starts the gateway
 * with the full request. The phone, address, sub-merchant and pay-mode extras are optional.
 */
package com.almebex.app.lib.payment.easebuzz;

import android.os.Bundle;

import com.almebex.app.lib.payment.GatewayPaymentActivity;

/** Easebuzz: the payment request for the customer, with the hash made with the merchant's salt. */
public class EasebuzzPaymentActivity extends GatewayPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("merchantKey", "transactionSalt", "transactionId", "transactionAmount", "customerName", "customerEmail")) {
            // This value goes into both the hash and the request's productinfo, so it must stay
            // the same in both places.
            String productInfo = "Online Order Payment";
            // The parts are joined as key|txnid|amount|productinfo|firstname|email, then ten empty
            // fields, then the salt, so eleven pipes sit between the email and the salt.
            String hash = hash(extra("merchantKey"), extra("transactionId"), extra("transactionAmount"), productInfo,
                    extra("customerName"), extra("customerEmail"), "", "", "", "", "", "", "", "", "", "",
                    extra("transactionSalt"));
            startGateway("Easebuzz", extra("transactionId"), extra("transactionAmount"),
                    "key", extra("merchantKey"), "txnid", extra("transactionId"), "amount", extra("transactionAmount"),
                    "productinfo", productInfo, "firstname", extra("customerName"), "email", extra("customerEmail"),
                    "phone", extra("customerPhone"), "address1", extra("customerAddress"), "city", extra("customerCity"),
                    "state", extra("customerState"), "country", extra("customerCountry"), "zipcode", extra("customerZip"),
                    "sub_merchant_id", extra("subMerchantId"), "pay_mode", extra("payMode"), "hash", hash);
        }
    }
}
