/*
 * Checks the Cashfree extras, signs the order and customer values with the secret key, and starts
 * the gateway with the signed request. The paid order is keyed by orderId and orderAmount.
 */
package com.almebex.app.lib.payment.cashfree;

import android.os.Bundle;

import com.almebex.app.lib.payment.GatewayPaymentActivity;

/** Cashfree: the order's payment request for the customer, signed with the app's secret key. */
public class CashfreePaymentActivity extends GatewayPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("appId", "secretKey", "orderId", "orderAmount", "currencyCode", "customerPhone", "customerEmail")) {
            // The signature hashes
            // appId|orderId|orderAmount|currencyCode|customerEmail|customerPhone|secretKey. The
            // key goes only into the hash, never into the request, while orderNote and
            // customerName are not checked.
            String signature = hash(extra("appId"), extra("orderId"), extra("orderAmount"), extra("currencyCode"),
                    extra("customerEmail"), extra("customerPhone"), extra("secretKey"));
            startGateway("Cashfree", extra("orderId"), extra("orderAmount"),
                    "appId", extra("appId"), "orderId", extra("orderId"), "orderAmount", extra("orderAmount"),
                    "orderCurrency", extra("currencyCode"), "orderNote", extra("orderNote"),
                    "customerName", extra("customerName"), "customerPhone", extra("customerPhone"),
                    "customerEmail", extra("customerEmail"), "signature", signature);
        }
    }
}
