/*
 * Pays through PayPal's SDK rather than GatewayActivity. onCreate starts PayPalService with a
 * production configuration and opens PaymentActivity with the amount, the order and the shipping
 * address. onActivityResult hands a confirmed payment to paid with PayPal's transaction id, and
 * onDestroy stops the service.
 */
package com.almebex.app.lib.payment.paypal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.almebex.app.lib.payment.GatewayPaymentActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ShippingAddress;

import java.math.BigDecimal;

/** PayPal: pays the order through PayPal's SDK, shipped to the customer's address. */
public class PaypalAPIPaymentActivity extends GatewayPaymentActivity {

    /**
     * This code differs from the base class's code, so the two results cannot be confused; results
     * with other codes go to the base.
     */
    private static final int PAYPAL_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasExtras("clientId", "orderId", "currencyCode", "amount")) {
            PayPalConfiguration config = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId(extra("clientId"))
                    .merchantPrivacyPolicyUri(Uri.parse(extra("privUrl")))
                    .merchantUserAgreementUri(Uri.parse(extra("termUrl")));
            // The service gets the same configuration as the payment intent below and runs until
            // onDestroy.
            startService(new Intent(this, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config));

            // The recipient is the first and last name joined by a space, so a missing part reads
            // "null".
            ShippingAddress shippingAddress = new ShippingAddress()
                    .recipientName(extra("customerFirstName") + " " + extra("customerLastName"))
                    .line1(extra("customerAddress")).city(extra("customerCity")).state(extra("customerState"))
                    .postalCode(extra("postalCode")).countryCode(extra("countryCode"));
            // amount must be a plain decimal string such as "49.99"; BigDecimal throws
            // NumberFormatException on anything else, and it is not caught here.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(extra("amount")), extra("currencyCode"),
                    "Order " + extra("orderId"), PayPalPayment.PAYMENT_INTENT_SALE)
                    .invoiceNumber(extra("orderId")).providedShippingAddress(shippingAddress);

            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            startActivityForResult(intent, PAYPAL_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PAYPAL_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // data may be null when the PayPal screen returns, so it is checked before the
        // confirmation is read.
        PaymentConfirmation confirm = data == null ? null
                : (PaymentConfirmation) data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
        if (resultCode == RESULT_OK && confirm != null) {
            // The transaction id from PayPal's proof of payment becomes the transactionId that the
            // response screen posts.
            paid("PayPal", extra("orderId"), extra("amount"), confirm.getProofOfPayment().getTransactionId());
        } else {
            // RESULT_EXTRAS_INVALID gets its own message, and every other failure, including going
            // back, reads as cancelled.
            Toast.makeText(this, resultCode == PaymentActivity.RESULT_EXTRAS_INVALID
                    ? "Invalid PayPal payment details." : "Payment Cancelled", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
}
