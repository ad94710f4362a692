/*
 * Checks the merchant key, transaction type, id, amount and currency, then starts the gateway with
 * them. The merchant key goes as merchantCode, and the transaction id is the order id reported on
 * success.
 */
package com.almebex.app.lib.payment.paynimo;

import android.os.Bundle;

import com.almebex.app.lib.payment.GatewayPaymentActivity;

/** Paynimo: the payment request for the merchant code, the transaction type and the customer. */
public class PaynimoPaymentActivity extends GatewayPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("merchantKey", "transactionType", "transactionId", "transactionAmount", "currencyCode")) {
            // Customer id, name, email and phone are not checked and may be sent as null.
            startGateway("Paynimo", extra("transactionId"), extra("transactionAmount"),
                    "merchantCode", extra("merchantKey"), "txnType", extra("transactionType"),
                    "txnId", extra("transactionId"), "amount", extra("transactionAmount"),
                    "currency", extra("currencyCode"), "customerId", extra("customerId"),
                    "customerName", extra("customerName"), "email", extra("customerEmail"),
                    "mobile", extra("customerPhone"));
        }
    }
}
