package com.almebex.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;
import com.payu.india.Model.PayuHashes;
import com.payu.payuui.Activity.PayUBaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PaymentScreensTest extends StoreHarness {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void razorpayPaysAndTheStoreRecordsThePayment() throws Exception {
        RazorpayPaymentActivity razorpay = start(RazorpayPaymentActivity.class, placeOrder("213"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject options = new JSONObject(nextStarted().getStringExtra("OPTIONS"));
        assertEquals(store.order("501").getString("razorpay_order_id"), options.getString("order_id"));
        assertEquals("120750.0", options.getString("amount"));
        assertEquals("INR", options.getString("currency"));

        razorpay.onPaymentSuccess("pay_42");
        Intent paid = nextStarted();
        assertEquals("Razorpay", paid.getStringExtra("mode"));
        assertEquals("1207.50", paid.getStringExtra("amount"));
        PaymentGatewayResponseActivity result = start(PaymentGatewayResponseActivity.class, paid);
        waitFor(() -> !text(result, R.id.txtMessage).isEmpty());
        assertEquals("paid", store.order("501").getString("status"));
        assertEquals("pay_42", store.order("501").getString("transaction_id"));
        assertEquals("Razorpay", store.order("501").getString("paid_by"));
        assertEquals("Payment received, your order is placed.", text(result, R.id.txtMessage));
        assertEquals("Order No: ORD-501", text(result, R.id.txtOrderNo));
        assertEquals("INR 1207.50", text(result, R.id.txtAmount));

        result.findViewById(R.id.btnHome).performClick();
        assertEquals(HOME, nextStarted().getComponent().getClassName());
    }

    @Test
    public void razorpayGoesBackOnAMissingFieldAndOnAnError() throws Exception {
        Intent intent = placeOrder("213");
        RazorpayPaymentActivity missing = start(RazorpayPaymentActivity.class, new Intent(intent).putExtra("apiKey", ""));
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        RazorpayPaymentActivity failed = start(RazorpayPaymentActivity.class, intent);
        failed.onPaymentError(0, "Payment cancelled by user");
        assertEquals("Payment failed: 0 Payment cancelled by user", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void payuGetsTheHashesAndItsAnswerDecides() throws Exception {
        Intent intent = placeOrder("209");
        PayuPaymentActivity payu = start(PayuPaymentActivity.class, intent);
        Intent sdk = nextStarted();
        PayuHashes hashes = sdk.getParcelableExtra("payu_hashes");
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(("payu-key-9|ORD-501|1207.50|Online Order Payment"
                + "|Asha|asha.rao@example.com|udf1|udf2|udf3|udf4|udf5||||||payu-salt-9").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%0128x", new BigInteger(1, digest)), hashes.getPaymentHash());

        PayUBaseActivity standIn = start(PayUBaseActivity.class, sdk);
        shadowOf(payu).receiveResult(sdk, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        assertEquals("Payment Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(payu.isFinishing());

        PayuPaymentActivity paying = start(PayuPaymentActivity.class, intent);
        sdk = nextStarted();
        shadowOf(paying).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra("payu_response", "{\"status\":\"success\"}"));
        Intent paid = nextStarted();
        assertEquals(PaymentGatewayResponseActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("PayU", paid.getStringExtra("mode"));
        assertEquals("ORD-501", paid.getStringExtra("transactionId"));
    }
}
