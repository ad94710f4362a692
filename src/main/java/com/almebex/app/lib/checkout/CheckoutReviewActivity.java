/*
 * Shows the review screen for a pending order and starts payment for it. On every resume it posts
 * the cart's customer, session, order and currency ids to the review endpoint. From the reply it
 * fills the billing and shipping blocks, the totals rows, the product list and the button label,
 * stores the payment mode ids and the OTP flag, and logs a checkout analytics event. Pressing the
 * order button either requests the payment info at once or, when the reply turned OTP on, first
 * verifies the typed code and only makes that request if the code is accepted. The payment-info
 * reply, together with the stored mode id, decides which payment activity to start and which
 * order, customer and gateway values it receives.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.OrderProductsAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.OrderProducts;
import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.cashfree.CashfreePaymentActivity;
import com.almebex.app.lib.payment.ccavenue.CCAvenueActivity;
import com.almebex.app.lib.payment.easebuzz.EasebuzzPaymentActivity;
import com.almebex.app.lib.payment.googlepay.GooglePayActivity;
import com.almebex.app.lib.payment.paynimo.PaynimoPaymentActivity;
import com.almebex.app.lib.payment.paypal.PaypalAPIPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last review reply's payment mode id, store payment mode id and OTP flag in fields. The
 * order button, the resend button and the payment-info handler therefore all act on what the
 * server last returned, not on values passed between them.
 */
public class CheckoutReviewActivity extends AppCompatActivity {

    private static final String TAG = CheckoutReviewActivity.class.getSimpleName();
    private Context mContext;
    /**
     * A single dialog covers both the review request and the payment-info request. sendOTPCode and
     * verifyOTPCode never show it, so those two calls run with no visible progress.
     */
    private ProgressDialog pDialog;
    private SessionManager session;

    /**
     * These fields are static, so values read from one launch's intent stay for every later
     * instance in the same process. An intent without the homeActivity extra leaves the earlier
     * values in place, and a first launch without that extra leaves them null.
     */
    public static String prefName, dbName, token, domain, mainUrl, webUrl, storeId;

    private Toolbar mToolbar;
    private EditText inputOtp;
    private TextView txtBillingAddress, txtShippingAddress, txtCustomerName, txtCustomerEmail, txtCustomerPhone,
            txtCustomerName1, txtCustomerPhone1, txtPaymentMode, txtSubTotal, txtBundleDiscount, txtTax, txtShipping,
            txtNetAmount, btnResendOTP, txtRewardDiscount, txtRewardPoint, txtGiftDiscount;
    private RelativeLayout viewDiscount, viewTax, viewShipping, viewRewardDiscount, viewGiftDiscount;
    /**
     * Hidden or shown by each review reply according to is_otp_enabled; the typed code in inputOtp
     * is only read while OTP is on.
     */
    private CardView otpLayout;

    private SQLiteHandler db;
    /**
     * Read once in onCreate from the local user record. Every request in this class posts this
     * value as customer_id.
     */
    private String customerId;
    private String customerEmail;
    private RecyclerView recyclerView;
    private OrderProductsAdapter mAdapter;
    /**
     * This is the same list object the adapter was built with. It is cleared and refilled in place
     * and then announced with notifyDataSetChanged; assigning a new list here would leave the
     * adapter showing the old rows.
     */
    private List<OrderProducts> productsList = new ArrayList<>();
    private Button btnPlaceOrder;
    private TextView btnPaymentChange, btnBillingChange, btnShippingChange, txtShippingName;
    /**
     * Both ids start as "0", which matches no case in getPaymentMethodInfo. A tap before the first
     * review reply arrives therefore ends in the fallback toast and starts nothing. Each
     * successful review reply overwrites both ids.
     */
    private String paymentModeId = "0", storePaymentModeId = "0";
    /**
     * Stays false until a review reply says otherwise, so a tap on the order button before that
     * reply skips the OTP check entirely.
     */
    private boolean isOtpEnabled = false;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Raw list holding one Bundle per product for analytics. It is cleared on each successful
     * review reply so that a second resume does not add the same products again.
     */
    ArrayList items = new ArrayList();
    /**
     * Shared analytics payload. getOrdersDetails stores the item list in it, googleCheckoutEvent
     * adds the step and logs it, and case 13 of getPaymentMethodInfo passes it on as an extra. The
     * bundle itself is never cleared: its keys are only overwritten by later replies.
     */
    Bundle ecommerceBundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_review);
        mContext = this;

        // Created before any request, because the first review reply calls googleCheckoutEvent,
        // which logs through this instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // The connection values are only read when the launching intent carries homeActivity;
        // otherwise the static values set by an earlier launch are used.
        if(getIntent().hasExtra("homeActivity")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token =  getIntent().getStringExtra("token");
        }

        mToolbar = findViewById(R.id.toolbar);
        // Removes the extra gap the toolbar keeps between the up arrow and the title.
        mToolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Order Review");
        // Shows the up arrow; its tap reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(mContext);
        // Built after the static fields are read, because the preference file and database names
        // come from them; with no homeActivity extra on a first launch both names are null.
        session = new SessionManager(mContext, prefName);
        db = new SQLiteHandler(mContext, dbName);

        // customerId and customerEmail are taken from this map. getPaymentMethodInfo uses its own
        // locals read from the server reply instead.
        HashMap<String, String> user = db.getUserDetails();

        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        // Views are bound here, before onResume sends the first review request whose reply writes
        // into them.
        bindActivity();
    }

    /**
     * Looks up the views and wires the buttons. It must run before any reply handler, because
     * those handlers write to these view fields directly.
     */
    private void bindActivity() {
        otpLayout = findViewById(R.id.otpLayout);
        inputOtp = findViewById(R.id.inputOtp);
        txtBillingAddress = findViewById(R.id.txtBillingAddress);
        txtShippingAddress = findViewById(R.id.txtShippingAddress);
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerPhone = findViewById(R.id.txtCustomerPhone);
        txtCustomerEmail = findViewById(R.id.txtCustomerEmail);
        txtCustomerName1 = findViewById(R.id.txtCustomerName1);
        txtCustomerPhone1 = findViewById(R.id.txtCustomerPhone1);
        txtPaymentMode = findViewById(R.id.txtPaymentMode);
        txtSubTotal = findViewById(R.id.txtSubTotal);
        txtBundleDiscount = findViewById(R.id.txtBundleDiscount);
        txtTax = findViewById(R.id.txtTax);
        txtShipping = findViewById(R.id.txtShipping);
        txtNetAmount = findViewById(R.id.txtNetAmount);

        viewDiscount = findViewById(R.id.viewDiscount);
        viewTax = findViewById(R.id.viewTax);
        viewShipping = findViewById(R.id.viewShipping);

        recyclerView = findViewById(R.id.recycler_view);

        mAdapter = new OrderProductsAdapter(mContext, productsList);
        // The list is told its size does not depend on adapter content. Item count changes still
        // go through notifyDataSetChanged after each reply.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is turned off, so the product list does not scroll on its own and moves
        // with its parent layout.
        recyclerView.setNestedScrollingEnabled(false);

        btnPaymentChange = findViewById(R.id.btnPaymentChange);
        btnBillingChange = findViewById(R.id.btnBillingChange);
        btnShippingChange = findViewById(R.id.btnShippingChange);

        txtShippingName = findViewById(R.id.txtShippingName);

        // Changing the payment mode means leaving this screen. The next time this screen is shown,
        // onResume sends a fresh review request, which picks up the new mode.
        btnPaymentChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnPlaceOrder = findViewById(R.id.btnPlaceOrder);
        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The path depends on the last review reply. With OTP on, an empty field is
                // stopped here and a non-empty one goes to verifyOTPCode, which calls
                // getPaymentMethodInfo only on success. With OTP off, the payment info is
                // requested at once. Only emptiness is checked here, so a field of spaces passes
                // and is sent trimmed to an empty code.
                if(isOtpEnabled) {
                    if(inputOtp.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, "Please enter valid otp code.", Toast.LENGTH_SHORT).show();
                        inputOtp.requestFocus();
                    } else {
                        verifyOTPCode();
                    }
                } else {
                    getPaymentMethodInfo();
                }
            }
        });

        viewRewardDiscount = findViewById(R.id.viewRewardDiscount);
        txtRewardDiscount = findViewById(R.id.txtRewardDiscount);
        txtRewardPoint = findViewById(R.id.txtRewardPoint);

        viewGiftDiscount = findViewById(R.id.viewGiftDiscount);
        txtGiftDiscount = findViewById(R.id.txtGiftDiscount);


        // Lets the user ask for a new code; it is usable whenever the OTP card is visible.
        btnResendOTP = findViewById(R.id.btnResendOTP);
        btnResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the field values, which hold the payment mode ids saved from the last
                // review reply.
                sendOTPCode(paymentModeId, storePaymentModeId);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled here; every other item goes to the default
        // handling.
        if(item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the slide animation applies to this screen closing.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation in this activity passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches on every resume, including the return from a payment screen, so the totals,
        // the mode and the OTP state follow the server. With OTP on, each such refresh also sends
        // a new code.
        getOrdersDetails();
    }

    /**
     * Posts the same four cart ids as the review request to the payment gateway endpoint. From the
     * reply it starts the payment activity that matches paymentModeId. The started activity
     * receives webUrl, prefName and the homeActivity extra, so it keeps the same store settings as
     * this screen.
     */
    private void getPaymentMethodInfo() {
        // Tag used to cancel the request
        String tag_string_req = "req_order_details";

        pDialog.setMessage("Please Wait");
        // The dialog stays up until the reply or the error arrives; showDialog does nothing if the
        // review request already has it on screen.
        showDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.PAYMENT_GATEWAY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response.toString());
                // Dismissed before parsing, so a reply that fails to parse still clears the
                // dialog.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject = jObj.getJSONObject("response");
                    // A missing response, success or data key throws JSONException. The catch
                    // below then shows the parser message as a toast.
                    boolean success = jsonObject.getBoolean("success");

                    if (success) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        // Every order field below is read with getString, so any one missing key
                        // aborts the whole handler before an activity is chosen.
                        JSONObject orderObj = jsonObject1.getJSONObject("order");

                        String orderNo = orderObj.getString("order_no");
                        String currencyCode = orderObj.getString("currency_code");
                        String paymentAmount = orderObj.getString("total_payable_amount");
                        // These locals shadow the fields of the same names. The extras below
                        // therefore carry the server's payment_email and customer_id, not the
                        // values read from the local database.
                        String customerEmail = orderObj.getString("payment_email");
                        String customerId = orderObj.getString("customer_id");
                        String customerFirstName = orderObj.getString("payment_first_name");
                        String customerLastName = orderObj.getString("payment_last_name");
                        String customerPhone = orderObj.getString("payment_phone");
                        String customerAddress = orderObj.getString("payment_address");
                        String customerCity = orderObj.getString("payment_city");
                        String customerState = orderObj.getString("payment_state");
                        String customerCountry = orderObj.getString("payment_country");
                        String customerZip = orderObj.getString("payment_postal_code");
                        String customerCountryCode = orderObj.getString("payment_country_code");

                        // The names are joined with one space. Only case 30 passes this full name;
                        // cases 26, 9 and 33 pass the first name alone as customerName.
                        String customerName = customerFirstName + " " + customerLastName;

                        // Holds the settings for the order's payment mode. Gateway values are read
                        // from generic keys such as value1 and value2, whose meaning differs by
                        // case.
                        JSONArray paymentObjectList = jsonObject1.getJSONArray("payment_mode_info");

                        // Stays null when no case matches. This is how the default branch ends
                        // without starting anything.
                        Intent mPaymentIntent = null;

                        // Only the first payment mode entry is read. An empty array ends the
                        // handler with no toast and no navigation.
                        if(paymentObjectList.length() > 0) {
                            JSONObject paymentObject = paymentObjectList.getJSONObject(0);

                            // Dispatches on the mode id saved from the last review reply, not on
                            // anything in this reply. Cases 3, 4 and 7 only forward the shared
                            // store values. The other cases also forward order, amount and
                            // customer fields, plus settings read from paymentObject.
                            switch (paymentModeId) {
                                case "3":
                                    mPaymentIntent = new Intent(mContext, BankTransferActivity.class);
                                    // getStringExtra returns null when this screen was opened
                                    // without homeActivity, and that null is forwarded unchanged.
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    break;

                                case "4":
                                    // Carries the same four extras as case 3 and no order or
                                    // amount values.
                                    mPaymentIntent = new Intent(mContext, CashonDeliveryActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    break;

                                case "7":
                                    // Also gets only the shared store values; the order number and
                                    // the amount are not passed from here.
                                    mPaymentIntent = new Intent(mContext, PaytmPaymentActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    break;

                                case "1":
                                    // Keys value11 to value14 of the first payment entry are sent
                                    // as client id, secret key, privacy url and term url.
                                    // getString throws if any of them is missing, which ends in
                                    // the JSON error toast.
                                    String paypalClientId = paymentObject.getString("value11");
                                    String paypalSecretKey = paymentObject.getString("value12");
                                    String privacyUrl = paymentObject.getString("value13");
                                    String termUrl = paymentObject.getString("value14");

                                    mPaymentIntent = new Intent(mContext, PaypalAPIPaymentActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    mPaymentIntent.putExtra("orderId", orderNo);
                                    // The currency code and the amount are passed as the strings
                                    // from the reply, for example "USD" and "40.00", not as
                                    // numbers.
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("amount", paymentAmount);
                                    mPaymentIntent.putExtra("clientId", paypalClientId);
                                    mPaymentIntent.putExtra("secretKey", paypalSecretKey);
                                    mPaymentIntent.putExtra("privUrl", privacyUrl);
                                    mPaymentIntent.putExtra("termUrl", termUrl);
                                    mPaymentIntent.putExtra("customerFirstName", customerFirstName);
                                    mPaymentIntent.putExtra("customerLastName", customerLastName);
                                    mPaymentIntent.putExtra("customerAddress", customerAddress);
                                    mPaymentIntent.putExtra("customerCity", customerCity);
                                    mPaymentIntent.putExtra("customerPhone", customerPhone);
                                    mPaymentIntent.putExtra("customerState", customerState);
                                    mPaymentIntent.putExtra("customerEmail", customerEmail);
                                    mPaymentIntent.putExtra("countryCode", customerCountryCode);
                                    mPaymentIntent.putExtra("postalCode", customerZip);
                                    break;

                                case "8":
                                    // value1 is sent as merchantId and value2 as accessCode, along
                                    // with the order number, the currency and the amount.
                                    String ccAvenueMerchantId = paymentObject.getString("value1");
                                    String ccAvenueAccessCode = paymentObject.getString("value2");

                                    mPaymentIntent = new Intent(mContext, CCAvenueActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    mPaymentIntent.putExtra("accessCode", ccAvenueAccessCode);
                                    mPaymentIntent.putExtra("merchantId", ccAvenueMerchantId);
                                    mPaymentIntent.putExtra("orderId", orderNo);
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("amount", paymentAmount);
                                    break;

                                case "26":
                                    // Passes the order number as transactionId and the payable
                                    // amount as transactionAmount, together with the billing
                                    // fields read above.
                                    mPaymentIntent = new Intent(mContext, EasebuzzPaymentActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    mPaymentIntent.putExtra("customerName", customerFirstName);
                                    mPaymentIntent.putExtra("customerEmail", customerEmail);
                                    mPaymentIntent.putExtra("customerPhone", customerPhone);
                                    mPaymentIntent.putExtra("customerAddress", customerAddress);
                                    mPaymentIntent.putExtra("customerCity", customerCity);
                                    mPaymentIntent.putExtra("customerState", customerState);
                                    mPaymentIntent.putExtra("customerCountry", customerCountry);
                                    mPaymentIntent.putExtra("customerZip", customerZip);
                                    mPaymentIntent.putExtra("transactionId", orderNo);
                                    mPaymentIntent.putExtra("transactionAmount", paymentAmount);

                                    mPaymentIntent.putExtra("merchantKey", paymentObject.getString("value1"));
                                    mPaymentIntent.putExtra("transactionSalt", paymentObject.getString("value2"));

                                    // value3 is matched case-insensitively: "live" or "LIVE"
                                    // becomes production, and any other value, such as "sandbox",
                                    // becomes test.
                                    String payMode = paymentObject.getString("value3");
                                    if (payMode.equalsIgnoreCase("live")) {
                                        payMode = "production";
                                    } else {
                                        payMode = "test";
                                    }
                                    mPaymentIntent.putExtra("payMode", payMode);

                                    String subMerchantId = paymentObject.getString("value5");
                                    mPaymentIntent.putExtra("subMerchantId", subMerchantId);
                                    break;

                                case "13":
                                    // Reads offer ids, an API key, a company name and a gateway
                                    // order id from the entry. This is the only case that also
                                    // forwards ecommerceBundle, which holds the items from the
                                    // latest review reply.
                                    String razorpayOfferId = paymentObject.getString("value16");
                                    String razorpayApiKey = paymentObject.getString("value1");
                                    String companyName = paymentObject.getString("value2");
                                    String razorpayOrderId = paymentObject.getString("razorpay_order_id");

                                    mPaymentIntent = new Intent(mContext, RazorpayPaymentActivity.class);
                                    mPaymentIntent.putExtra("companyName", companyName);
                                    mPaymentIntent.putExtra("email", customerEmail);
                                    mPaymentIntent.putExtra("phone", customerPhone);
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("amount", paymentAmount);
                                    mPaymentIntent.putExtra("orderId", orderNo);
                                    mPaymentIntent.putExtra("offerids", razorpayOfferId);
                                    mPaymentIntent.putExtra("apiKey", razorpayApiKey);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    mPaymentIntent.putExtra("razorpayOrderId", razorpayOrderId);
                                    mPaymentIntent.putExtra("ecommerceBundle", ecommerceBundle);
                                    Log.d(TAG, paymentObject.getString("razorpay_order_id"));
                                    break;

                                case "29" :
                                    // Here the intent is created before the keys are read. If a
                                    // key is missing, control still jumps to the catch, so
                                    // startActivity is never reached.
                                    mPaymentIntent = new Intent(mContext, GooglePayActivity.class);

                                    String gpMerchantId = paymentObject.getString("value1");
                                    String gpMerchantName = paymentObject.getString("value6");
                                    String gpGatewayName = paymentObject.getString("value3");
                                    String gpGatewayMerchantId = paymentObject.getString("value2");


                                    mPaymentIntent.putExtra("merchantId", gpMerchantId);
                                    mPaymentIntent.putExtra("merchantName", gpMerchantName);
                                    mPaymentIntent.putExtra("gatewayName", gpGatewayName);
                                    mPaymentIntent.putExtra("gatewayMerchantId", gpGatewayMerchantId);
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("amount", paymentAmount);
                                    mPaymentIntent.putExtra("orderId", orderNo);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);

                                    break;

                                case "9" :
                                    // value1 and value2 are sent as merchantKey and
                                    // transactionSalt. The order number is sent as transactionId.
                                    mPaymentIntent = new Intent(mContext, PayuPaymentActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    mPaymentIntent.putExtra("customerName", customerFirstName);
                                    mPaymentIntent.putExtra("customerEmail", customerEmail);
                                    mPaymentIntent.putExtra("customerPhone", customerPhone);
                                    mPaymentIntent.putExtra("transactionId", orderNo);
                                    mPaymentIntent.putExtra("transactionAmount", paymentAmount);
                                    mPaymentIntent.putExtra("merchantKey", paymentObject.getString("value1"));
                                    mPaymentIntent.putExtra("transactionSalt", paymentObject.getString("value2"));
                                    break;

                                case "33" :
                                    // value1 is sent as merchantKey and value2 as transactionType,
                                    // along with the currency and the amount.
                                    mPaymentIntent = new Intent(mContext, PaynimoPaymentActivity.class);
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);

                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("customerName", customerFirstName);
                                    mPaymentIntent.putExtra("customerEmail", customerEmail);
                                    mPaymentIntent.putExtra("customerPhone", customerPhone);
                                    mPaymentIntent.putExtra("transactionId", orderNo);
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("transactionAmount", paymentAmount);
                                    mPaymentIntent.putExtra("merchantKey", paymentObject.getString("value1"));
                                    mPaymentIntent.putExtra("transactionType", paymentObject.getString("value2"));
                                    break;

                                case "30" :
                                    // Passes the joined full name and an empty order note; value1
                                    // and value2 are sent as appId and secretKey.
                                    mPaymentIntent = new Intent(mContext, CashfreePaymentActivity.class);
                                    mPaymentIntent.putExtra("appId", paymentObject.getString("value1"));
                                    mPaymentIntent.putExtra("orderId", orderNo);
                                    mPaymentIntent.putExtra("orderNote", "");
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("orderAmount", paymentAmount);
                                    mPaymentIntent.putExtra("customerName", customerName);
                                    mPaymentIntent.putExtra("customerPhone", customerPhone);
                                    mPaymentIntent.putExtra("customerEmail", customerEmail);
                                    mPaymentIntent.putExtra("currencyCode", currencyCode);
                                    mPaymentIntent.putExtra("secretKey", paymentObject.getString("value2"));
                                    mPaymentIntent.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    mPaymentIntent.putExtra("webUrl", webUrl);
                                    mPaymentIntent.putExtra("customerId", customerId);
                                    mPaymentIntent.putExtra("prefName", prefName);
                                    break;

                                default:
                                    // Reached for the initial "0" mode and for any id not listed
                                    // above. Nothing is started.
                                    Toast.makeText(getApplicationContext(), "Something went wrong, Please go back and try again.", Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            if(mPaymentIntent != null) {
                                // The transition is set right after startActivity, so the new
                                // screen slides in from the right. This screen is not finished and
                                // stays on the back stack.
                                startActivity(mPaymentIntent);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                        }

                    } else {
                        // Get the error message
                        String errorMsg = jsonObject.getString("message");
                        // When success is false, the server's message is shown. If that key is
                        // missing, the catch below shows the parser message instead.
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures arrive here. The toast shows Volley's error message,
                // and the dialog is dismissed after it.
                Log.e(TAG, "Orders Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the payment gateway url
                Map<String, String> params = new HashMap<String, String>();
                // Volley reads getParams when it builds the form body. The session values sent are
                // therefore those current at send time, not when the request was created.
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());

                Log.d(TAG, params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is turned off for this request just above, so each call posts to the server
        // again.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void showDialog() {
        // The guard stops a second show while the dialog is already on screen, for example when
        // two requests overlap.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // The guard makes a second dismiss do nothing, so the success and error paths can both
        // call this without checking first.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Posts the cart ids to the checkout review endpoint and rebuilds the whole screen from the
     * reply: payment mode and OTP state, billing and shipping blocks, totals rows, button label,
     * product list and analytics items. The mode ids and the OTP flag stored here are what the
     * order button, the resend button and getPaymentMethodInfo read later.
     */
    private void getOrdersDetails() {
        // Tag used to cancel the request
        String tag_string_req = "req_order_details";

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.CHECKOUT_REVIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response.toString());
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject = jObj.getJSONObject("response");
                    boolean success = jsonObject.getBoolean("success");

                    if (success) {
                        // Both lists are emptied only after success is confirmed, so a failed
                        // refresh keeps the products already shown.
                        productsList.clear();

                        items.clear();

                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        JSONObject orderObject = jsonObject1.getJSONObject("order");

                        // Stored before anything else is read. If a later key is missing and the
                        // catch runs, the mode is already updated even though the rest of the
                        // screen is not.
                        paymentModeId = orderObject.getString("payment_mode_id");
                        txtPaymentMode.setText(orderObject.getString("payment_mode_name"));

                        // getBoolean accepts a JSON boolean or the strings "true" and "false"; any
                        // other value throws into the catch.
                        isOtpEnabled = orderObject.getBoolean("is_otp_enabled");
                        storePaymentModeId = orderObject.getString("store_payment_mode_id");

                        // Showing the OTP card also requests a code at once, so the user gets one
                        // without pressing resend. This happens on every successful refresh.
                        if(isOtpEnabled) {
                            otpLayout.setVisibility(View.VISIBLE);
                            sendOTPCode(paymentModeId, storePaymentModeId);
                        } else {
                            otpLayout.setVisibility(View.GONE);
                        }

                        String customerFirstName = orderObject.getString("payment_first_name");
                        String customerLastName = orderObject.getString("payment_last_name");
                        String customerEmail = orderObject.getString("payment_email");
                        String customerPhone = orderObject.getString("payment_phone");
                        String customerAddress = orderObject.getString("payment_address");
                        String customerCity = orderObject.getString("payment_city");
                        String customerState = orderObject.getString("payment_state");
                        String customerCountry = orderObject.getString("payment_country");
                        String customerZip = orderObject.getString("payment_postal_code");

                        txtCustomerName.setText(customerFirstName + " " + customerLastName);
                        txtCustomerEmail.setText(customerEmail);
                        txtCustomerPhone.setText(customerPhone);
                        // The billing line reads address, city, state, country, then a dash and
                        // the postal code; for example A, B, C, D - 123.
                        txtBillingAddress.setText(customerAddress + ", " + customerCity
                                + ", " + customerState + ", "
                                + customerCountry + " - " +customerZip);

                        String shippingFirstName = orderObject.getString("shipping_first_name");
                        String shippingLastName = orderObject.getString("shipping_last_name");

                        String shippingPhone = orderObject.getString("shipping_phone");
                        String shippingAddress = orderObject.getString("shipping_address");
                        String shippingCity = orderObject.getString("shipping_city");
                        String shippingState = orderObject.getString("shipping_state");
                        String shippingCountry = orderObject.getString("shipping_country");
                        String shippingZip = orderObject.getString("shipping_postal_code");

                        // The shipping block shows only the name and the phone; no shipping email
                        // is read.
                        txtCustomerName1.setText(shippingFirstName + " " + shippingLastName);
                        txtCustomerPhone1.setText(shippingPhone);
                        txtShippingAddress.setText(shippingAddress + ", " + shippingCity
                                + ", " + shippingState + ", "
                                + shippingCountry + " - " + shippingZip);

                        String currencyCode = orderObject.getString("currency_code");

                        // The subtotal is the reply's string with the currency code in front, for
                        // example "USD 35.00".
                        txtSubTotal.setText(currencyCode + " " + orderObject.getString("total_order_amount"));

                        // Amounts arrive as strings and are parsed only to decide visibility. The
                        // text shown is the original string with the currency code in front, for
                        // example "2.50" appears as "USD 2.50". Zero or a negative value hides the
                        // row.
                        if(Float.parseFloat(orderObject.getString("total_discount")) > 0) {
                            viewDiscount.setVisibility(View.VISIBLE);
                            txtBundleDiscount.setText(currencyCode + " " + orderObject.getString("total_discount"));
                        } else  {
                            viewDiscount.setVisibility(View.GONE);
                        }

                        // Gift Cards Discount
                        if(Float.parseFloat(orderObject.getString("total_gift_discount")) > 0) {
                            viewGiftDiscount.setVisibility(View.VISIBLE);
                            txtGiftDiscount.setText(currencyCode + " " + orderObject.getString("total_gift_discount"));
                        } else  {
                            viewGiftDiscount.setVisibility(View.GONE);
                        }

                        // Compared as text: only an exact "0" hides the reward row, so "0.00" or
                        // "00" would show it. The label shows the points spent, and the amount
                        // comes from total_reward_discount.
                        String rewardPointDiscount = orderObject.getString("total_spended_reward_points");

                        if(!rewardPointDiscount.equals("0")) {
                            viewRewardDiscount.setVisibility(View.VISIBLE);
                            txtRewardPoint.setText("Reward Point Discount (" + rewardPointDiscount + "): ");
                            txtRewardDiscount.setText(currencyCode + " " + orderObject.getString("total_reward_discount"));
                        } else  {
                            viewRewardDiscount.setVisibility(View.GONE);
                        }


                        // The shipping row is always visible. A positive amount is shown with the
                        // currency code, and zero or less shows as FREE. The option name is set in
                        // either case.
                        float shippingAmount = Float.parseFloat(orderObject.getString("total_shipping"));
                        txtShippingName.setText(orderObject.getString("shipping_option_name") + ": ");

                        if(shippingAmount > 0) {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText(currencyCode + " " + orderObject.getString("total_shipping"));
                        } else  {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText("FREE");
                        }

                        // Same rule as the discount row: the tax row appears only for a positive
                        // total_tax.
                        if(Float.parseFloat(orderObject.getString("total_tax")) > 0) {
                            viewTax.setVisibility(View.VISIBLE);
                            txtTax.setText(currencyCode + " " + orderObject.getString("total_tax"));
                        } else  {
                            viewTax.setVisibility(View.GONE);
                        }


                        // The net amount is total_payable_amount as sent by the server; it is not
                        // recomputed from the rows above.
                        txtNetAmount.setText(currencyCode + " " + orderObject.getString("total_payable_amount"));

                        // Modes 3 and 4 are the ones dispatched to the bank-transfer and
                        // cash-on-delivery screens, which receive no amount, so the label reads
                        // Confirm Order. Any other mode shows the payable amount, for example "Pay
                        // USD 40.00".
                        if(orderObject.getString("payment_mode_id").equals("3") || orderObject.getString("payment_mode_id").equals("4")) {
                            btnPlaceOrder.setText("Confirm Order");
                        } else {
                            btnPlaceOrder.setText("Pay " + currencyCode + " "  + orderObject.getString("total_payable_amount"));
                        }

                        JSONArray ordersArray = jsonObject1.getJSONArray("order_products");

                        // Each product becomes both an adapter row and an analytics item. The
                        // adapter only sees the new rows after the loop, through
                        // notifyDataSetChanged.
                        for (int i = 0; i < ordersArray.length(); i++) {
                            JSONObject orderProducts = ordersArray.getJSONObject(i);

                            OrderProducts product = new OrderProducts();

                            product.setId(orderProducts.getString("product_id"));
                            product.setProductName(orderProducts.getString("product_name"));
                            product.setQty(orderProducts.getString("quantity"));
                            product.setRate(orderProducts.getString("product_price"));
                            product.setSku(orderProducts.getString("sku"));
                            product.setVariant(orderProducts.getString("variant_description"));
                            // medium_image is the image url shown for the row; any missing product
                            // key aborts the loop, leaving the list partly filled and not yet
                            // announced to the adapter.
                            product.setImgUrl(orderProducts.getString("medium_image"));

                            productsList.add(product);
                            // Add checkout bundle item

                            Bundle checkoutItem = new Bundle();
                            checkoutItem.putString("item_id", orderProducts.getString("product_id"));
                            checkoutItem.putString("item_name", orderProducts.getString("product_name"));
                            // The price string may contain the currency code, which is removed
                            // here; Double.valueOf then trims the leftover space. With code USD,
                            // "USD 12.50" becomes 12.5.
                            checkoutItem.putDouble("price", Double.valueOf(orderProducts.getString("product_price")
                                    .replace(currencyCode, "")));
                            // The item currency comes from the session, not from the reply's
                            // currency_code.
                            checkoutItem.putString("currency", session.getCurrencyCode());
                            // Quantity must be a whole-number string: "2" becomes 2 and is widened
                            // to long for the bundle.
                            checkoutItem.putLong("quantity", Integer.valueOf(orderProducts.getString("quantity")));

                            items.add(checkoutItem);
                            // The same list reference is stored on every pass, so after the loop
                            // the bundle holds every item.
                            ecommerceBundle.putParcelableArrayList("items", items);
                        }

                        // Add checkout step event
                        googleCheckoutEvent();

                        mAdapter.notifyDataSetChanged();

                    } else {
                        // Get the error message
                        String errorMsg = jsonObject.getString("message");
                        // A false success keeps the earlier screen contents, because nothing is
                        // cleared before this point.
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is dismissed and the screen keeps whatever the last
                // successful reply set.
                Log.e(TAG, "Orders Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the checkout review url
                Map<String, String> params = new HashMap<String, String>();
                // These are the same four values as the payment-info request, so both endpoints
                // see the same cart.
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());

                Log.d(TAG, params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Asks the server to send an OTP for the given payment mode ids. The parameters are final so
     * the anonymous request can read them; they shadow the fields of the same names.
     */
    private void sendOTPCode(final String paymentModeId, final String storePaymentModeId) {
        // Tag used to cancel the request
        String tag_string_req = "req_order_details";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.SEND_OTP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject = jObj.getJSONObject("response");
                    // The message is shown whatever the result
                    jsonObject.getBoolean("success");
                    // A reply that has no message key throws here, and the catch below only prints
                    // the stack trace; no toast is shown.
                    String message = jsonObject.getString("message");

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed send is only logged, so the user gets no sign that no code was sent.
                Log.e(TAG, "Orders Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the send otp url
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // The two mode ids are sent in addition to the four cart ids used by the other
                // requests.
                params.put("payment_mode_id", paymentModeId);
                params.put("store_payment_mode_id", storePaymentModeId);

                Log.d(TAG, params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts the trimmed OTP text with the cart ids. On success it hands over to
     * getPaymentMethodInfo, whose dialog then covers the payment lookup. The server's message is
     * shown in both cases, after the payment request has been queued.
     */
    private void verifyOTPCode() {
        // Tag used to cancel the request
        String tag_string_req = "req_order_details";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.VERIFY_OTP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject = jObj.getJSONObject("response");
                    boolean success = jsonObject.getBoolean("success");

                    if (success) {
                        // Called before the message is read, so a reply with success true but no
                        // message still starts the payment request; only the toast is skipped.
                        getPaymentMethodInfo();
                    }
                    String message = jsonObject.getString("message");

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed verification request is only logged. The button stays usable, so the
                // user can simply tap again.
                Log.e(TAG, "Orders Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the verify otp url
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // Read when Volley builds the body, so the code sent is whatever the field holds
                // at send time, with surrounding spaces removed.
                params.put("otp_code", inputOtp.getText().toString().trim());

                Log.d(TAG, params.toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Logs the checkout event with the bundle built by the last review reply. checkout_step is
     * fixed at 1 and overwrites any earlier value, so repeated resumes log the same step again.
     */
    private void googleCheckoutEvent() {
        ecommerceBundle.putLong("checkout_step", 1);
        mFirebaseAnalytics.logEvent("checkout_progress", ecommerceBundle);
    }
}
