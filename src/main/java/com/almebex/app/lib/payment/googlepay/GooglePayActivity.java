/*
 * Checks the merchant, gateway, currency, amount and order extras, then starts the gateway with a
 * Google Pay request whose totalPriceStatus is always FINAL. The order id serves as the request's
 * transactionId and as the order reported on success.
 */
package com.almebex.app.lib.payment.googlepay;

import android.os.Bundle;

import com.almebex.app.lib.payment.GatewayPaymentActivity;

/** Google Pay: the payment request for the merchant and its gateway, with the order's total. */
public class GooglePayActivity extends GatewayPaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("merchantId", "merchantName", "gatewayName", "gatewayMerchantId", "currencyCode", "amount", "orderId")) {
            startGateway("Google Pay", extra("orderId"), extra("amount"),
                    "merchantId", extra("merchantId"), "merchantName", extra("merchantName"),
                    "gateway", extra("gatewayName"), "gatewayMerchantId", extra("gatewayMerchantId"),
                    "totalPrice", extra("amount"), "totalPriceStatus", "FINAL", "currencyCode", extra("currencyCode"),
                    "transactionId", extra("orderId"));
        }
    }
}
