/*
 * Finishes at once, RESULT_CANCELED, with a failure payu_response echoing txnid and amount; unlike
 * PayU's screen, nothing shows.
 */
package com.payu.payuui.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.payu.india.Model.PaymentParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of PayU's payment screen (its package is not served). It takes the payuConfig, payment_params,
 * salt and payu_hashes it is given and answers at once, unpaid: a payu_response whose status is "failure".
 */
public class PayUBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentParams params = getIntent().getParcelableExtra("payment_params");
        try {
            JSONObject response = new JSONObject().put("status", "failure").put("unmappedstatus", "userCancelled")
                    .put("txnid", params.getTxnId()).put("amount", params.getAmount());
            setResult(RESULT_CANCELED, new Intent().putExtra("payu_response", response.toString()));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
