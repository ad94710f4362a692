/*
 * Finishes at once with RESULT_CANCELED and a cancelled response echoing the request; JSON errors
 * give a bare RESULT_CANCELED.
 */
package gateway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the payment screens of the gateways whose Android SDKs are not served (Paytm, CCAvenue,
 * Easebuzz, Google Pay, Cashfree, Paynimo). It takes the "gateway" and its "request" (JSON) and answers at
 * once, unpaid: a "response" JSON whose status is "cancelled".
 */
public class GatewayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject response = new JSONObject().put("status", "cancelled")
                    .put("message", "Cancelled on the " + getIntent().getStringExtra("gateway") + " payment screen.")
                    .put("request", new JSONObject(getIntent().getStringExtra("request")));
            setResult(RESULT_CANCELED, new Intent().putExtra("response", response.toString()));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
