/*
 * Sends the finished order to the store and shows the store's answer. After setting up the views,
 * the cart session and the home button, onCreate posts to storePath, which subclasses override to
 * pick the endpoint. The post carries the cart ids, plus the payment fields when a transactionId
 * extra is present. The reply fills the message and, on success, the order details and a Firebase
 * purchase event.
 */
package com.almebex.app.lib.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The end of an order: records the payment that a gateway handed on with the store (or, in the pay-later
 * screens that extend it, confirms the order) and shows the store's answer.
 */
public class PaymentGatewayResponseActivity extends AppCompatActivity {

    private static final String TAG = PaymentGatewayResponseActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    private SessionManager session;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView txtOrderNo, txtAmount, txtMessage, txtBankDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_response);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        pDialog = new ProgressDialog(this);
        // The prefName extra must name the same preferences file that holds the cart, or the
        // posted ids are empty strings.
        session = new SessionManager(this, getIntent().getStringExtra("prefName"));

        txtOrderNo = findViewById(R.id.txtOrderNo);
        txtAmount = findViewById(R.id.txtAmount);
        txtMessage = findViewById(R.id.txtMessage);
        txtBankDetails = findViewById(R.id.txtBankDetails);
        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // homeActivity is a class name inside this app's package; with CLEAR_TOP, if that
                // screen is already in the task, the screens above it close.
                Intent home = new Intent().setClassName(getPackageName(), getIntent().getStringExtra("homeActivity"));
                startActivity(home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });

        // This call is made from onCreate, so a subclass's storePath runs before the subclass has
        // finished creating and must not rely on its own fields.
        sendToStore(storePath());
    }

    /** The store's path that takes the order: here the one that records a paid order. */
    protected String storePath() {
        return AppConfig.PAYMENT_RESPONSE;
    }

    /** Posts the order's cart ids, and the payment that the gateway handed on if there is one, to the store. */
    private void sendToStore(String path) {
        pDialog.setMessage("Please Wait");
        // The dialog cannot be cancelled, so each listener below dismisses it before doing
        // anything else.
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                getIntent().getStringExtra("webUrl") + path, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Order Response: " + response);
                pDialog.dismiss();
                try {
                    // The reply is expected as {"response":{"message","success","data"}}; the
                    // message is shown whether success is true or not.
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("response");
                    txtMessage.setText(jsonObject.getString("message"));
                    if (jsonObject.getBoolean("success")) {
                        // A JSONException thrown in showOrder also lands in the catch below, after
                        // some of the fields may already be filled.
                        showOrder(jsonObject.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Order Error: " + error.getMessage());
                pDialog.dismiss();
                // After a network error the screen stays open with no order details, and only the
                // home button leaves it.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", getIntent().getStringExtra("customerId"));
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // When the intent has no transactionId extra, only the customer and cart ids are
                // posted.
                if (getIntent().hasExtra("transactionId")) {
                    params.put("transaction_id", getIntent().getStringExtra("transactionId"));
                    params.put("payment_mode", getIntent().getStringExtra("mode"));
                    params.put("description", getIntent().getStringExtra("desc"));
                    params.put("amount", getIntent().getStringExtra("amount"));
                }
                return params;
            }
        };
        // This turns off Volley's response cache, so the confirmation always comes from the store.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_order_confirm");
    }

    private void showOrder(JSONObject data) throws JSONException {
        txtOrderNo.setText("Order No: " + data.getString("order_no"));
        txtAmount.setText(data.getString("currency_code") + " " + data.getString("amount"));
        // optString gives "" when the store sends no bank_details, which clears the field.
        txtBankDetails.setText(data.optString("bank_details"));

        // The purchase event is logged only when the starter passed an ecommerceBundle; its
        // transaction id is null when no transactionId extra was given.
        Bundle ecommerceBundle = getIntent().getBundleExtra("ecommerceBundle");
        if (ecommerceBundle != null) {
            ecommerceBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, getIntent().getStringExtra("transactionId"));
            ecommerceBundle.putString(FirebaseAnalytics.Param.CURRENCY, data.getString("currency_code"));
            // getDouble fails on an amount that is not a number. That skips the event and shows
            // the JSON error toast, although the order fields are already set.
            ecommerceBundle.putDouble(FirebaseAnalytics.Param.VALUE, data.getDouble("amount"));
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, ecommerceBundle);
        }
    }
}
