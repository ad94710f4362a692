/*
 * Checks the merchant id, access code, order id, currency and amount, then starts the gateway with
 * them under CCAvenue's field names. customerId goes as customer_identifier without being checked,
 * so it may be null.
 */
package com.almebex.app.lib.payment.ccavenue;

import android.os.Bundle;

import com.almebex.app.lib.payment.GatewayPaymentActivity;

/** CCAvenue: the payment request from the merchant's access code and id and the order. */
public class CCAvenueActivity extends GatewayPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("merchantId", "accessCode", "orderId", "currencyCode", "amount")) {
            startGateway("CCAvenue", extra("orderId"), extra("amount"),
                    "merchant_id", extra("merchantId"), "access_code", extra("accessCode"),
                    "order_id", extra("orderId"), "currency", extra("currencyCode"), "amount", extra("amount"),
                    "customer_identifier", extra("customerId"));
        }
    }
}
