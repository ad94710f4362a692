/*
 * Subclasses check their extras with hasExtras and call startGateway with name-value pairs;
 * startGateway records the order and opens GatewayActivity for a result. onActivityResult reads
 * the JSON answer. On success, paid forwards the session extras and the transaction id to the
 * response screen; any other outcome shows a toast and closes. hash gives subclasses their SHA-512
 * signature.
 */
package com.almebex.app.lib.payment;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.R;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import gateway.GatewayActivity;

/**
 * What the gateway screens share: the extras they check, the start of the gateway's payment screen with the
 * request, and its answer, which a paid payment hands on to PaymentGatewayResponseActivity.
 */
public abstract class GatewayPaymentActivity extends AppCompatActivity {

    /**
     * This request code tells the gateway's answer apart from other results in onActivityResult.
     */
    private static final int GATEWAY_REQUEST = 300;
    /**
     * startGateway sets these and onActivityResult reads them, so startGateway must run before a
     * gateway result arrives.
     */
    private String gateway, orderId, amount;

    protected String extra(String name) {
        return getIntent().getStringExtra(name);
    }

    /** True when each of these extras is given; else says so and goes back. */
    protected boolean hasExtras(String... names) {
        for (String name : names) {
            // isEmpty treats null and "" alike, so a missing extra and a blank one both fail. The
            // first failure ends the loop, and a caller that gets false must stop.
            if (TextUtils.isEmpty(extra(name))) {
                Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_SHORT).show();
                onBackPressed();
                return false;
            }
        }
        return true;
    }

    /** Opens the gateway's payment screen with the request, given as pairs of names and values. */
    protected void startGateway(String gateway, String orderId, String amount, String... request) {
        this.gateway = gateway;
        this.orderId = orderId;
        this.amount = amount;
        Map<String, String> fields = new HashMap<>();
        // The request must hold an even count of strings; with an odd count, the last name reads
        // past the array end and throws ArrayIndexOutOfBoundsException. A repeated name keeps its
        // last value. For example, ("key","k","amount","10") gives {"key":"k","amount":"10"}.
        for (int i = 0; i < request.length; i += 2) {
            fields.put(request[i], request[i + 1]);
        }
        Intent intent = new Intent(this, GatewayActivity.class);
        intent.putExtra("gateway", gateway);
        intent.putExtra("request", new JSONObject(fields).toString());
        startActivityForResult(intent, GATEWAY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GATEWAY_REQUEST) {
            return;
        }
        // The broad catch also covers a null data intent, a missing response extra and a missing
        // status or transaction_id; each ends with the same toast and close.
        try {
            JSONObject response = new JSONObject(data.getStringExtra("response"));
            // The result code is ignored, and only the status decides, compared without case, so
            // "SUCCESS" counts as well. A status of "failed" with the message "Declined" shows
            // "Payment failed: Declined".
            if (response.getString("status").equalsIgnoreCase("success")) {
                paid(gateway, orderId, amount, response.getString("transaction_id"));
            } else {
                Toast.makeText(this, "Payment " + response.getString("status") + ": "
                        + response.optString("message"), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.could_not_receive_data), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /** Hands the paid order on to PaymentGatewayResponseActivity, as RazorpayPaymentActivity does. */
    protected void paid(String gateway, String orderId, String amount, String transactionId) {
        Intent i = new Intent(this, PaymentGatewayResponseActivity.class);
        i.putExtra("homeActivity", extra("homeActivity"));
        i.putExtra("webUrl", extra("webUrl"));
        i.putExtra("customerId", extra("customerId"));
        i.putExtra("prefName", extra("prefName"));
        i.putExtra("transactionId", transactionId);
        i.putExtra("amount", amount);
        i.putExtra("orderId", orderId);
        i.putExtra("mode", gateway);
        i.putExtra("desc", "Payment received through " + gateway);
        startActivity(i);
        // Finishing removes this screen, so going back from the response screen skips the gateway.
        finish();
    }

    /** The SHA-512 hash, in hex, of the parts joined by "|": how a request is signed with a salt or secret. */
    protected static String hash(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512")
                    .digest(TextUtils.join("|", parts).getBytes(StandardCharsets.UTF_8));
            // SHA-512 gives 64 bytes, and the positive BigInteger drops leading zero bytes, so
            // %0128x pads the result back to exactly 128 hex digits. For example, the parts "a"
            // and "b" are hashed as "a|b".
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
