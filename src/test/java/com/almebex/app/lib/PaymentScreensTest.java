/*
 * Tests each payment screen the review can open, starting it from the intent placeOrder captured
 * after a real click, so the extras are the ones the review passes. Razorpay, PayU and PayPal are
 * driven by calling their callbacks or feeding receiveResult a made-up answer; the other gateways
 * start GatewayActivity, whose request extra the tests read back. A paid screen hands on to
 * PaymentGatewayResponseActivity, and it and the confirmation screens report to the store, whose
 * order 501 the tests then inspect.
 */
package com.almebex.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.GatewayPaymentActivity;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;
import com.almebex.app.lib.payment.cashfree.CashfreePaymentActivity;
import com.almebex.app.lib.payment.ccavenue.CCAvenueActivity;
import com.almebex.app.lib.payment.easebuzz.EasebuzzPaymentActivity;
import com.almebex.app.lib.payment.googlepay.GooglePayActivity;
import com.almebex.app.lib.payment.paynimo.PaynimoPaymentActivity;
import com.almebex.app.lib.payment.paypal.PaypalAPIPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuHashes;
import com.payu.payuui.Activity.PayUBaseActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import gateway.GatewayActivity;

public class PaymentScreensTest extends StoreHarness {

    /**
     * setup() runs create, start and resume, so anything the screen does on opening, a finish or a
     * startActivity included, has happened on return.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String sha512(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes and signum 1 keeps the value positive, so %0128x
        // pads back to all 128 hex digits; a digest starting 0x0f would otherwise print 127.
        return String.format("%0128x", new BigInteger(1, digest));
    }

    /** Opens the gateway screen, answers its gateway paid and checks the hand-on; returns the gateway's request. */
    private static JSONObject payThrough(Class<? extends GatewayPaymentActivity> screen, Intent intent, String mode)
            throws Exception {
        Activity activity = start(screen, intent);
        // The first screen started is the gateway's own; its result is injected here instead of
        // running it, so its cancelled answer never applies.
        Intent gateway = nextStarted();
        shadowOf(activity).receiveResult(gateway, Activity.RESULT_OK,
                new Intent().putExtra("response", "{\"status\":\"success\",\"transaction_id\":\"TXN-9\"}"));
        // On success the screen hands on to the response screen with the gateway's transaction id
        // and the order's figures.
        Intent paid = nextStarted();
        assertEquals(PaymentGatewayResponseActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals(mode, paid.getStringExtra("mode"));
        assertEquals("Payment received through " + mode, paid.getStringExtra("desc"));
        assertEquals("TXN-9", paid.getStringExtra("transactionId"));
        assertEquals("1207.50", paid.getStringExtra("amount"));
        assertEquals("ORD-501", paid.getStringExtra("orderId"));
        assertEquals(HOME, paid.getStringExtra("homeActivity"));
        // The gateway intent's request extra is JSON; callers check the fields each gateway was
        // sent.
        return new JSONObject(gateway.getStringExtra("request"));
    }

    @Test
    public void razorpayPaysAndTheStoreRecordsThePayment() throws Exception {
        RazorpayPaymentActivity razorpay = start(RazorpayPaymentActivity.class, placeOrder("213"));
        // Idling lets the store's answer arrive, with its razorpay_order_id, before the checkout
        // options are read from the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject options = new JSONObject(nextStarted().getStringExtra("OPTIONS"));
        assertEquals(store.order("501").getString("razorpay_order_id"), options.getString("order_id"));
        // The amount goes to Razorpay in the currency's smallest unit: 1207.50 × 100 = 120750.
        assertEquals("120750", options.getString("amount"));
        assertEquals("INR", options.getString("currency"));

        // The callback is called directly, as Razorpay's checkout would on success; pay_42 becomes
        // the transaction id the store records.
        razorpay.onPaymentSuccess("pay_42");
        Intent paid = nextStarted();
        assertEquals("Razorpay", paid.getStringExtra("mode"));
        assertEquals("1207.50", paid.getStringExtra("amount"));
        PaymentGatewayResponseActivity result = start(PaymentGatewayResponseActivity.class, paid);
        // The response screen reports the payment to the store and shows its answer in txtMessage;
        // waiting on that text makes the store fields below readable.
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
        // Both an empty apiKey and an absent companyName send the screen back.
        RazorpayPaymentActivity missing = start(RazorpayPaymentActivity.class, new Intent(intent).putExtra("apiKey", ""));
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
        Intent noCompany = new Intent(intent);
        noCompany.removeExtra("companyName");
        assertTrue(start(RazorpayPaymentActivity.class, noCompany).isFinishing());

        RazorpayPaymentActivity failed = start(RazorpayPaymentActivity.class, intent);
        // The toast joins the code and description after "Payment failed: "; the code is 0 here.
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
        // The test recomputes PayU's hash: key, txnid ORD-501, amount, product info, the first
        // name only, email, udf1 to udf5, empty fields, then the mode's salt, SHA-512 over the
        // pipe-joined text.
        assertEquals(sha512("payu-key-9|ORD-501|1207.50|Online Order Payment|Asha|asha.rao@example.com"
                + "|udf1|udf2|udf3|udf4|udf5||||||payu-salt-9"), hashes.getPaymentHash());
        PaymentParams params = sdk.getParcelableExtra("payment_params");
        assertEquals("https://payuresponse.firebaseapp.com/success", params.getSurl());
        assertEquals(params.getSurl(), params.getNotifyURL());

        // Running PayUBaseActivity yields its canceled result, fed back unchanged, which gives the
        // "Payment Cancelled" toast and a finish.
        PayUBaseActivity standIn = start(PayUBaseActivity.class, sdk);
        shadowOf(payu).receiveResult(sdk, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        assertEquals("Payment Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(payu.isFinishing());

        PayuPaymentActivity paying = start(PayuPaymentActivity.class, intent);
        sdk = nextStarted();
        // With RESULT_OK and a success response the screen hands on; the order number ORD-501
        // serves as transaction id, as this response carries none.
        shadowOf(paying).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra("payu_response", "{\"status\":\"success\"}"));
        Intent paid = nextStarted();
        assertEquals(PaymentGatewayResponseActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("PayU", paid.getStringExtra("mode"));
        assertEquals("ORD-501", paid.getStringExtra("transactionId"));
    }

    @Test
    public void cashOnDeliveryAndBankTransferConfirmTheOrder() throws Exception {
        Activity cod = start(CashonDeliveryActivity.class, placeOrder("204"));
        // Confirmation screens call the store on opening, and the wait ends once its message
        // shows.
        waitFor(() -> !text(cod, R.id.txtMessage).isEmpty());
        assertEquals("Your order is placed.", text(cod, R.id.txtMessage));
        assertEquals("Order No: ORD-501", text(cod, R.id.txtOrderNo));
        assertEquals("INR 1207.50", text(cod, R.id.txtAmount));
        // Cash on delivery leaves the bank details empty while bank transfer fills them; the store
        // records which mode was used in paid_by.
        assertEquals("", text(cod, R.id.txtBankDetails));
        assertEquals("placed", store.order("501").getString("status"));
        assertEquals("Cash on Delivery", store.order("501").getString("paid_by"));

        Activity bank = start(BankTransferActivity.class, placeOrder("203"));
        waitFor(() -> !text(bank, R.id.txtMessage).isEmpty());
        assertEquals("Shop Pvt Ltd, City Bank, A/c 001122334455, IFSC CITY0000123", text(bank, R.id.txtBankDetails));
        assertEquals("Bank Transfer", store.order("501").getString("paid_by"));
    }

    @Test
    public void confirmationShowsTheStoresRefusal() throws Exception {
        Intent intent = placeOrder("204");
        // The intent is captured while the cart is valid, then the session changes, so only the
        // confirmation call is refused: its message shows and the order gets no status.
        store.order("501").put("session_id", "cart-expired");
        Activity cod = start(CashonDeliveryActivity.class, intent);
        waitFor(() -> !text(cod, R.id.txtMessage).isEmpty());
        assertEquals("Your cart is empty or has expired.", text(cod, R.id.txtMessage));
        assertEquals("", text(cod, R.id.txtOrderNo));
        assertTrue(!store.order("501").has("status"));
    }

    @Test
    public void paytmPaysWithTheStoresTransactionAndStopsWhenUnpaid() throws Exception {
        Intent intent = placeOrder("207");
        JSONObject request = payThrough(PaytmPaymentActivity.class, intent, "Paytm");
        assertEquals("ORD-501", request.getString("ORDER_ID"));
        assertEquals("1207.50", request.getString("TXN_AMOUNT"));
        assertEquals("SHOPMID7", request.getString("MID"));
        // Only the length of CHECKSUMHASH, 128 characters, is checked; its value is not
        // recomputed.
        assertEquals(128, request.getString("CHECKSUMHASH").length());

        Activity unpaid = start(PaytmPaymentActivity.class, intent);
        Intent gateway = nextStarted();
        // GatewayActivity answers cancelled with a message naming the gateway; the screen shows it
        // after "Payment cancelled: " and finishes.
        Activity standIn = start(GatewayActivity.class, gateway);
        shadowOf(unpaid).receiveResult(gateway, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        assertEquals("Payment cancelled: Cancelled on the Paytm payment screen.", ShadowToast.getTextOfLatestToast());
        assertTrue(unpaid.isFinishing());
    }

    @Test
    public void paypalPaysTheOrderShippedToTheCustomer() throws Exception {
        Activity paypal = start(PaypalAPIPaymentActivity.class, placeOrder("201"));
        Intent sdk = nextStarted();
        PayPalConfiguration config = sdk.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
        // The configuration is checked only through its toString containing the client id from the
        // mode's settings.
        assertTrue(config.toString().contains("paypal-client-7"));
        PayPalPayment payment = sdk.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        JSONObject json = payment.toJSONObject();
        assertEquals("1207.50", json.getString("amount"));
        assertEquals("INR", json.getString("currency_code"));
        // The address given to PayPal matches the billing details on the review (Asha Rao, 12 Lake
        // Road), not the shipping ones (Ravi Rao, 4 Hill Street).
        JSONObject address = payment.getProvidedShippingAddress().toJSONObject();
        assertEquals("Asha Rao", address.getString("recipient_name"));
        assertEquals("12 Lake Road", address.getString("line1"));

        // These constructors are not public, so they are reached by reflection and opened with
        // setAccessible to build a confirmation; every proof field is PAY-9, which comes out as
        // the transaction id.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        proof.setAccessible(true);
        confirmation.setAccessible(true);
        shadowOf(paypal).receiveResult(sdk, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirmation.newInstance("live", payment, proof.newInstance("PAY-9", "PAY-9", "PAY-9", "PAY-9", "PAY-9"))));
        Intent paid = nextStarted();
        assertEquals("PayPal", paid.getStringExtra("mode"));
        assertEquals("PAY-9", paid.getStringExtra("transactionId"));
    }

    @Test
    public void ccavenueGetsTheOrdersAmountAndCurrency() throws Exception {
        JSONObject request = payThrough(CCAvenueActivity.class, placeOrder("208"), "CCAvenue");
        assertEquals("1207.50", request.getString("amount"));
        assertEquals("INR", request.getString("currency"));
        assertEquals("ccav-merchant-8", request.getString("merchant_id"));
    }

    @Test
    public void easebuzzGetsTheAmountWithTheHashOfItsSalt() throws Exception {
        JSONObject request = payThrough(EasebuzzPaymentActivity.class, placeOrder("226"), "Easebuzz");
        assertEquals("1207.50", request.getString("amount"));
        // The expected Easebuzz hash: key, txnid, amount, product info, first name, email, empty
        // fields, then the salt, SHA-512 over the pipe-joined text.
        assertEquals(sha512("ebz-key-26|ORD-501|1207.50|Online Order Payment|Asha|asha.rao@example.com"
                + "|||||||||||ebz-salt-26"), request.getString("hash"));
    }

    @Test
    public void googlePayGetsTheOrdersAmountAndCurrency() throws Exception {
        JSONObject request = payThrough(GooglePayActivity.class, placeOrder("229"), "Google Pay");
        assertEquals("1207.50", request.getString("totalPrice"));
        assertEquals("INR", request.getString("currencyCode"));
        assertEquals("gp-gateway-merchant-29", request.getString("gatewayMerchantId"));
    }

    @Test
    public void cashfreeGetsTheOrdersAmountAndCurrency() throws Exception {
        JSONObject request = payThrough(CashfreePaymentActivity.class, placeOrder("230"), "Cashfree");
        assertEquals("1207.50", request.getString("orderAmount"));
        assertEquals("INR", request.getString("orderCurrency"));
        // The expected signature is SHA-512 over app id, order id, amount, currency, email, phone
        // and secret, pipe-joined.
        assertEquals(sha512("cf-app-30|ORD-501|1207.50|INR|asha.rao@example.com|9800012345|cf-secret-30"),
                request.getString("signature"));
    }

    @Test
    public void paynimoGetsTheOrdersAmountAndCurrency() throws Exception {
        JSONObject request = payThrough(PaynimoPaymentActivity.class, placeOrder("233"), "Paynimo");
        assertEquals("1207.50", request.getString("amount"));
        assertEquals("INR", request.getString("currency"));
        assertEquals("T-33", request.getString("merchantCode"));
    }

    @Test
    public void gatewayScreensGoBackWhenAnExtraIsMissing() {
        // Razorpay, PayU and Paytm are not listed; each listed screen gets only homeActivity and
        // must toast and finish.
        Class<?>[] screens = {PaypalAPIPaymentActivity.class, CCAvenueActivity.class, EasebuzzPaymentActivity.class,
                GooglePayActivity.class, CashfreePaymentActivity.class, PaynimoPaymentActivity.class};
        for (Class<?> screen : screens) {
            ShadowToast.reset();
            Activity activity = start(screen.asSubclass(Activity.class), new Intent().putExtra("homeActivity", HOME));
            assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }
}
