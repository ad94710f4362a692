/*
 * Collects order and merchant details from the launching intent, opens Razorpay Checkout with them
 * and reacts to its PaymentResultListener callbacks. onCreate checks the required values before
 * startPayment, and both callbacks finish the screen, success after forwarding order and
 * navigation extras to PaymentGatewayResponseActivity. When an ecommerce bundle was passed, a
 * Firebase Analytics checkout-progress event is logged with it.
 */
package com.almebex.app.lib.payment.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.almebex.app.lib.R;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class RazorpayPaymentActivity extends AppCompatActivity implements PaymentResultListener {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts empty but is replaced by the intent's bundle under homeActivity, which may be null;
     * googleCheckoutEvent runs only when it is not.
     */
    Bundle ecommerceBundle = new Bundle();

    /**
     * Only razorpayOrderId receives the "" initializer; the other names stay null until read from
     * the intent.
     */
    private String companyName, phone, email, currencyCode, amount, orderId, razorpayOrderId = "";
    private String webUrl = "", customerId = "";
    private String prefName = "";
    private String offerids = "";
    private String apiKey = "";

    private static final String TAG = RazorpayPaymentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razorpay_payment);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if(getIntent().hasExtra("homeActivity")) {
            webUrl = getIntent().getStringExtra("webUrl");
            prefName = getIntent().getStringExtra("prefName");
            customerId = getIntent().getStringExtra("customerId");
            ecommerceBundle = getIntent().getBundleExtra("ecommerceBundle");
        }

        if(getIntent().hasExtra("companyName")) {
            companyName = getIntent().getStringExtra("companyName");
            email = getIntent().getStringExtra("email");
            phone = getIntent().getStringExtra("phone");
            currencyCode = getIntent().getStringExtra("currencyCode");
            amount = getIntent().getStringExtra("amount");
            orderId = getIntent().getStringExtra("orderId");
            razorpayOrderId = getIntent().getStringExtra("razorpayOrderId");
            offerids = getIntent().getStringExtra("offerids");
            apiKey = getIntent().getStringExtra("apiKey");
        }

        /*
         * To ensure faster loading of the Checkout form,
         * call this method as early as possible in your checkout flow.
         */
        Checkout.preload(getApplicationContext());
        // All six values are needed to open Checkout; email, phone and offerids are not checked,
        // and a null or empty one just goes into the options.
        if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(amount) ||
                TextUtils.isEmpty(orderId) || TextUtils.isEmpty(currencyCode) || TextUtils.isEmpty(razorpayOrderId) || TextUtils.isEmpty(apiKey)) {
            Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            startPayment();
        }
        // The checkout event is logged whether or not the payment was started above.
        if(ecommerceBundle!=null){
            googleCheckoutEvent();
        }
    }

    public void startPayment() {
        /*
         * You need to pass current activity in order to let Razorpay create CheckoutActivity
         */
        final Activity activity = this;
        final Checkout co = new Checkout();
        co.setKeyID(apiKey);
        try {
            JSONObject options = new JSONObject();

            options.put("order_id", razorpayOrderId);
            options.put("name", companyName);
            options.put("description", "Online Order Payment");
            options.put("currency", currencyCode);
            options.put("payment_capture", "1");
            // offerids must already be comma-joined JSON values, so "\"a\",\"b\"" becomes a
            // two-element array and an empty string gives an empty array.
            options.put("offers", new JSONArray("[" + offerids + "]"));
            // Converts the amount to the smallest currency unit; rounding absorbs float error,
            // e.g. "1.1" × 100 = 110.00000000000001, which is sent as "110".
            double total = Double.parseDouble(amount);
            total = total * 100;
            options.put("amount", String.valueOf(Math.round(total)));

            JSONObject preFill = new JSONObject();
            preFill.put("email", email);
            preFill.put("contact", phone);

            options.put("prefill", preFill);

            co.open(activity, options);
        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * The name of the function has to be
     * onPaymentSuccess
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // Here transactionId is the Razorpay payment id, while orderId is the app's own order id,
        // not the Razorpay order id.
        try {
            // Start the payment gateway response screen
            Intent i = new Intent(this, PaymentGatewayResponseActivity.class);
            i.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
            i.putExtra("webUrl", webUrl);
            i.putExtra("customerId", customerId);
            i.putExtra("prefName", prefName);
            i.putExtra("transactionId", razorpayPaymentID);
            i.putExtra("amount",amount);
            i.putExtra("orderId",orderId);
            i.putExtra("mode", "Razorpay");
            i.putExtra("desc","Payment received through Razorpay");
            i.putExtra("ecommerceBundle", ecommerceBundle);
            startActivity(i);

        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
        // Finishes in every case, even if starting the response screen failed.
        finish();
    }

    /**
     * The name of the function has to be
     * onPaymentError
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    @Override
    public void onPaymentError(int code, String response) {
        // The toast shows the raw Razorpay error code and text, and the screen then closes with no
        // result returned.
        try {
            Toast.makeText(this, "Payment failed: " + code + " " + response, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
        finish();
    }

    /**
     * Adds checkout step 2 to the shared bundle before logging, so the same bundle, later sent to
     * the response screen, carries this step.
     */
    private  void googleCheckoutEvent(){
        ecommerceBundle.putLong(FirebaseAnalytics.Param.CHECKOUT_STEP, 2);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.CHECKOUT_PROGRESS, ecommerceBundle);
    }

}
