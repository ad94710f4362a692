/*
 * Gets the order's Paytm details from the store before paying. onCreate checks the extras and
 * opens the cart session, and getPaytmTransaction posts the cart ids to PAYTM_TRANSACTION. A
 * successful reply supplies the order number, the total and the merchant values for the gateway
 * request and its checksum. Every failure shows a toast and closes the screen.
 */
package com.almebex.app.lib.payment.paytm;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.GatewayPaymentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Paytm: asks the store for the order's Paytm transaction, then starts Paytm's payment with it. */
public class PaytmPaymentActivity extends GatewayPaymentActivity {

    private static final String TAG = PaytmPaymentActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created before the check; when the check fails, no request runs and the
        // dialog is never shown.
        pDialog = new ProgressDialog(this);
        if (hasExtras("webUrl", "customerId", "prefName")) {
            // The session must open before the request, because getParams reads the cart ids from
            // it when Volley builds the body.
            session = new SessionManager(this, extra("prefName"));
            getPaytmTransaction();
        }
    }

    private void getPaytmTransaction() {
        pDialog.setMessage("Please Wait");
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                extra("webUrl") + AppConfig.PAYTM_TRANSACTION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Paytm Response: " + response);
                pDialog.dismiss();
                try {
                    // The reply is expected as
                    // {"response":{"success","message","data":{"order","payment_mode_info":[...]}}},
                    // and only the first payment_mode_info entry is read.
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("response");
                    if (jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject order = data.getJSONObject("order");
                        // An empty payment_mode_info array throws JSONException here, which takes
                        // the JSON error path.
                        JSONObject paytm = data.getJSONArray("payment_mode_info").getJSONObject(0);
                        String orderNo = order.getString("order_no");
                        // total_payable_amount serves as TXN_AMOUNT and as the amount passed on
                        // when paid; order_no serves as ORDER_ID and as the order id.
                        String amount = order.getString("total_payable_amount");
                        String mid = paytm.getString("value1");
                        String website = paytm.getString("value3");
                        String industryType = paytm.getString("value4");
                        String channelId = paytm.getString("value5");
                        // value1, value3, value4 and value5 fill MID, WEBSITE, INDUSTRY_TYPE_ID
                        // and CHANNEL_ID. value2 enters only the checksum, as its last part, after
                        // MID, ORDER_ID, CUST_ID, TXN_AMOUNT, WEBSITE, INDUSTRY_TYPE_ID and
                        // CHANNEL_ID in that order.
                        startGateway("Paytm", orderNo, amount, "MID", mid, "ORDER_ID", orderNo,
                                "CUST_ID", extra("customerId"), "TXN_AMOUNT", amount, "WEBSITE", website,
                                "INDUSTRY_TYPE_ID", industryType, "CHANNEL_ID", channelId,
                                "CHECKSUMHASH", hash(mid, orderNo, extra("customerId"), amount, website,
                                        industryType, channelId, paytm.getString("value2")));
                    } else {
                        // When success is false, the store's message is shown and the screen
                        // closes, as it does on the JSON and network errors below, so the customer
                        // is back on the screen that started this one.
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Paytm Error: " + error.getMessage());
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", extra("customerId"));
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                return params;
            }
        };
        // There is no caching, so each visit asks the store again.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_paytm_transaction");
    }
}
