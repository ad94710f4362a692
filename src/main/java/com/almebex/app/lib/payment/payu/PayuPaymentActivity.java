/*
 * Reads customer, transaction and merchant values from the launching intent, builds PayU
 * PaymentParams, computes every request hash the PayU SDK screen needs with PayUChecksum, then
 * starts PayUBaseActivity for a result. onCreate fills the fields first, and proceedPayment builds
 * mPaymentParams and payuConfig into fields that launchSdkUI later reads, so the order onCreate →
 * proceedPayment → generateHashFromSDK → launchSdkUI must hold. The SDK's JSON answer returns in
 * onActivityResult: a "success" status forwards order and navigation extras to
 * PaymentGatewayResponseActivity, and anything else shows a toast and closes this screen.
 */
package com.almebex.app.lib.payment.payu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.payu.india.Extras.PayUChecksum;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.india.Model.PostData;
import com.payu.india.Payu.Payu;
import com.payu.india.Payu.PayuConstants;
import com.payu.payuui.Activity.PayUBaseActivity;
import com.almebex.app.lib.R;
import com.almebex.app.lib.payment.PaymentGatewayResponseActivity;

import org.json.JSONObject;

public class PayuPaymentActivity extends AppCompatActivity {
    private PayuConfig payuConfig;
    private PayUChecksum checksum;
    private PaymentParams mPaymentParams;
    /**
     * In a multi-variable declaration the initializer binds only to the last name, so webUrl
     * starts as "" while merchantKey, userCredentials and transactionSalt start as null until
     * onCreate reads them.
     */
    private String merchantKey, userCredentials, transactionSalt, webUrl = "";
    /**
     * customerId can be set by both intent blocks in onCreate; the transactionId block runs
     * second, so its value wins when both extras are present.
     */
    private String transactionId, transactionAmount, customerName, customerEmail, customerPhone, customerId = "";
    private static final String TAG = PayuPaymentActivity.class.getSimpleName();
    private String prefName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payu_payment);

        // These navigation values take no part in the payment itself; they are only relayed to the
        // response screen after a successful result.
        if(getIntent().hasExtra("homeActivity")) {
            webUrl = getIntent().getStringExtra("webUrl");
            prefName = getIntent().getStringExtra("prefName");
            customerId = getIntent().getStringExtra("customerId");
        }

        // Every payment input depends on this extra; without it the fields stay null and
        // proceedPayment still runs with them.
        if(getIntent().hasExtra("transactionId")) {
            transactionId = getIntent().getStringExtra("transactionId");
            transactionAmount = getIntent().getStringExtra("transactionAmount");
            customerName = getIntent().getStringExtra("customerName");
            customerEmail = getIntent().getStringExtra("customerEmail");
            customerPhone = getIntent().getStringExtra("customerPhone");
            merchantKey = getIntent().getStringExtra("merchantKey");
            transactionSalt = getIntent().getStringExtra("transactionSalt");
            customerId = getIntent().getStringExtra("customerId");
        }

        // Registers this activity with the PayU SDK before any SDK object is built in
        // proceedPayment.
        Payu.setInstance(this);

        proceedPayment();
    }

    public void proceedPayment() {
        userCredentials = merchantKey + ":" + customerEmail;

        mPaymentParams = new PaymentParams();
        mPaymentParams.setKey(merchantKey);
        mPaymentParams.setAmount(transactionAmount);
        // The product info is also fed into the payment hash, so changing this string changes the
        // hash computed later.
        mPaymentParams.setProductInfo("Online Order Payment");
        mPaymentParams.setFirstName(customerName);
        mPaymentParams.setEmail(customerEmail);
        mPaymentParams.setPhone(customerPhone);
        mPaymentParams.setTxnId(transactionId);

        /*
         * Surl --> Success url is where the transaction response is posted by PayU on successful transaction
         * Furl --> Failure url is where the transaction response is posted by PayU on failed transaction
         */
        mPaymentParams.setSurl("https://payuresponse.firebaseapp.com/success");
        mPaymentParams.setFurl("https://payuresponse.firebaseapp.com/failure");

        /*
         * udf1 to udf5 are optional params where you can pass additional information related to transaction.
         */
        mPaymentParams.setNotifyURL(mPaymentParams.getSurl());
        // generateHashFromSDK copies udf1 to udf5 back into the checksum, so the payment hash
        // covers these exact strings.
        mPaymentParams.setUdf1("udf1");
        mPaymentParams.setUdf2("udf2");
        mPaymentParams.setUdf3("udf3");
        mPaymentParams.setUdf4("udf4");
        mPaymentParams.setUdf5("udf5");

        //Setting user credentials
        mPaymentParams.setUserCredentials(userCredentials);

        // Initialize Payu Config
        payuConfig = new PayuConfig();
        // Selects the SDK's production environment; the same config object is handed to the SDK
        // screen in launchSdkUI.
        payuConfig.setEnvironment(PayuConstants.PRODUCTION_ENV);

        //Generate hashes
        generateHashFromSDK(mPaymentParams, transactionSalt);
    }

    /**
     * Fills a PayuHashes with one hash per SDK request; each is stored only when its PostData code
     * is 0, and a failed hash is simply left unset while the launch still goes ahead.
     */
    public void generateHashFromSDK(PaymentParams mPaymentParams, String salt) {
        PayuHashes payUHashes = new PayuHashes();
        PostData postData = new PostData();
        checksum = null;
        checksum = new PayUChecksum();
        checksum.setAmount(mPaymentParams.getAmount());
        checksum.setKey(mPaymentParams.getKey());
        checksum.setTxnid(mPaymentParams.getTxnId());
        checksum.setEmail(mPaymentParams.getEmail());
        checksum.setSalt(salt);
        checksum.setProductinfo(mPaymentParams.getProductInfo());
        checksum.setFirstname(mPaymentParams.getFirstName());
        checksum.setUdf1(mPaymentParams.getUdf1());
        checksum.setUdf2(mPaymentParams.getUdf2());
        checksum.setUdf3(mPaymentParams.getUdf3());
        checksum.setUdf4(mPaymentParams.getUdf4());
        checksum.setUdf5(mPaymentParams.getUdf5());
        // The payment hash is computed from amount, key, txnid, email, salt, product info, first
        // name and udf1 to udf5 set above.
        postData = checksum.getHash();
        if (postData.getCode() == 0) {
            payUHashes.setPaymentHash(postData.getResult());
        }

        // checksum for payment related details
        String credentials = mPaymentParams.getUserCredentials() == null ? "default" : mPaymentParams.getUserCredentials();
        String key = mPaymentParams.getKey();
        // Each check reuses postData through an assignment in the condition; the null test guards
        // the calculateHash result before its code is read.
        if ((postData = calculateHash(key, "payment_related_details_for_mobile_sdk", credentials, salt)) != null && postData.getCode() == 0) {
            payUHashes.setPaymentRelatedDetailsForMobileSdkHash(postData.getResult());
        }

        //checksum for vas
        if ((postData = calculateHash(key, "vas_for_mobile_sdk", "default", salt)) != null && postData.getCode() == 0) {
            payUHashes.setVasForMobileSdkHash(postData.getResult());
        }

        //checksum for merchant ibibo codes
        if ((postData = calculateHash(key, "get_merchant_ibibo_codes", "default", salt)) != null && postData.getCode() == 0) {
            payUHashes.setMerchantIbiboCodesHash(postData.getResult());
        }
        // Card hashes are built only for a real user credential, because they are tied to that
        // user's stored cards.
        if (!credentials.contentEquals("default")) {
            //get user card
            if ((postData = calculateHash(key, "get_user_cards", credentials, salt)) != null && postData.getCode() == 0) {
                payUHashes.setStoredCardsHash(postData.getResult());
            }
            //save user card
            if ((postData = calculateHash(key, "save_user_card", credentials, salt)) != null && postData.getCode() == 0) {
                payUHashes.setSaveCardHash(postData.getResult());
            }
            //delete user card
            if ((postData = calculateHash(key, "delete_user_card", credentials, salt)) != null && postData.getCode() == 0) {
                payUHashes.setDeleteCardHash(postData.getResult());
            }
            //edit user card
            if ((postData = calculateHash(key, "edit_user_card", credentials, salt)) != null && postData.getCode() == 0) {
                payUHashes.setEditCardHash(postData.getResult());
            }
        }

        // Both offer blocks run only when the params carry an offer key and write the same setter,
        // so the check_offer_status result, computed second, is the one kept.
        if (mPaymentParams.getOfferKey() != null) {
            postData = calculateHash(key, "offer_key", mPaymentParams.getOfferKey(), salt);
            if (postData.getCode() == 0) {
                payUHashes.setCheckOfferStatusHash(postData.getResult());
            }
        }

        if (mPaymentParams.getOfferKey() != null && (postData = calculateHash(key, "check_offer_status", mPaymentParams.getOfferKey(), salt)) != null && postData.getCode() == 0) {
            payUHashes.setCheckOfferStatusHash(postData.getResult());
        }

        // we have generated all the hashes now launch sdk's ui
        launchSdkUI(payUHashes);
    }

    /**
     * Builds a new PayUChecksum for one command, with the command value placed in var1; it
     * replaces the shared checksum field, so that field always holds the last hash request made.
     */
    private PostData calculateHash(String key, String command, String commandValue, String salt) {
        checksum = null;
        checksum = new PayUChecksum();
        checksum.setKey(key);
        checksum.setCommand(command);
        checksum.setVar1(commandValue);
        checksum.setSalt(salt);
        return checksum.getHash();
    }

    /**
     * Reads payuConfig, mPaymentParams and transactionSalt from fields, so it must run only after
     * proceedPayment has built them.
     */
    public void launchSdkUI(PayuHashes payuHashes) {
        Intent intent = new Intent(this, PayUBaseActivity.class);
        intent.putExtra("payuConfig", payuConfig);
        intent.putExtra("payment_params", mPaymentParams);
        intent.putExtra("salt", transactionSalt);
        intent.putExtra("payu_hashes", payuHashes);
        //Lets fire the intent
        startActivityForResult(intent, PayuConstants.PAYU_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored, and this screen then stays open.
        if (requestCode == PayuConstants.PAYU_REQUEST_CODE) {
            if (data != null) {
                Log.d(TAG, String.valueOf(data.getStringExtra("payu_response")));
                try {
                    // A missing payu_response extra or a missing status key throws here, and the
                    // catch reports it as could_not_receive_data.
                    JSONObject response = new JSONObject(data.getStringExtra("payu_response"));
                    String status = response.getString("status");
                    // The status is compared case-insensitively, and every status other than
                    // success is treated as a cancellation; on success this activity is not
                    // finished.
                    if (status.equalsIgnoreCase("success")) {
                        Intent i = new Intent(this, PaymentGatewayResponseActivity.class);
                        i.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                        i.putExtra("webUrl", webUrl);
                        i.putExtra("customerId", customerId);
                        i.putExtra("prefName", prefName);
                        // The PayU transaction id is sent both as transactionId and as orderId,
                        // because this flow has no separate order id.
                        i.putExtra("transactionId", transactionId);
                        i.putExtra("amount",transactionAmount);
                        i.putExtra("orderId",transactionId);
                        i.putExtra("mode", "PayU");
                        i.putExtra("desc","Payment received through PayU");
                        startActivity(i);
                    } else {
                        Toast.makeText(this, "Payment Cancelled", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.could_not_receive_data), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.could_not_receive_data), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
