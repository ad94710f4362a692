/*
 * Tests the checkout review screen against the StoreServer that StoreHarness starts: what it shows
 * for order 501, how edits to that order change the totals and the button, how the screen goes
 * back, the OTP round trip, and which payment screen placing the order opens. Each test edits
 * store.order("501") before calling review(), because the screen loads the order when it opens.
 */
package com.almebex.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Intent;
import android.widget.EditText;

import com.almebex.app.lib.checkout.CheckoutReviewActivity;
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

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class CheckoutReviewActivityTest extends StoreHarness {

    @Test
    public void showsTheOrderWithItsTotalsAndProducts() {
        // The asserted figures agree: the rows give 2 × 450.00 + 350.00 = 1250.00, less the 100.00
        // bundle discount is 1150.00, and adding 57.50 tax with free shipping gives 1207.50, the
        // sum the button names.
        CheckoutReviewActivity activity = review();

        assertEquals("Razorpay", text(activity, R.id.txtPaymentMode));
        assertEquals("Asha Rao", text(activity, R.id.txtCustomerName));
        assertEquals("asha.rao@example.com", text(activity, R.id.txtCustomerEmail));
        assertEquals("9800012345", text(activity, R.id.txtCustomerPhone));
        assertEquals("12 Lake Road, Pune, Maharashtra, India - 411001", text(activity, R.id.txtBillingAddress));
        assertEquals("Ravi Rao", text(activity, R.id.txtCustomerName1));
        assertEquals("9800054321", text(activity, R.id.txtCustomerPhone1));
        assertEquals("4 Hill Street, Mumbai, Maharashtra, India - 400001", text(activity, R.id.txtShippingAddress));
        assertEquals("INR 1250.00", text(activity, R.id.txtSubTotal));
        assertEquals("INR 100.00", text(activity, R.id.txtBundleDiscount));
        // These rows are GONE for the default order; the next test shows them once the store's
        // order has gift_discount and reward_points.
        assertEquals(View.GONE, activity.findViewById(R.id.viewGiftDiscount).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewRewardDiscount).getVisibility());
        assertEquals("Standard Delivery: ", text(activity, R.id.txtShippingName));
        assertEquals("FREE", text(activity, R.id.txtShipping));
        assertEquals("INR 57.50", text(activity, R.id.txtTax));
        assertEquals("INR 1207.50", text(activity, R.id.txtNetAmount));
        assertEquals("Pay INR 1207.50", text(activity, R.id.btnPlaceOrder));
        // The OTP row stays hidden unless the order has is_otp_enabled, as the OTP test sets.
        assertEquals(View.GONE, activity.findViewById(R.id.otpLayout).getVisibility());

        RecyclerView products = activity.findViewById(R.id.recycler_view);
        // Both rows are bound as children after setup and are read in list order; each row's five
        // TextViews are matched column by column against the table through ids.
        assertEquals(2, products.getChildCount());
        String[][] rows = {{"Cotton Shirt", "Size: M", "SKU: SH-11", "Qty: 2", "INR 450.00"},
                {"Leather Belt", "Colour: Brown", "SKU: BL-12", "Qty: 1", "INR 350.00"}};
        int[] ids = {R.id.txtProductName, R.id.txtVariant, R.id.txtSku, R.id.txtQty, R.id.txtPrice};
        for (int row = 0; row < rows.length; row++) {
            ViewGroup view = (ViewGroup) products.getChildAt(row);
            for (int i = 0; i < ids.length; i++) {
                assertEquals(rows[row][i], ((android.widget.TextView) view.findViewById(ids[i])).getText().toString());
            }
        }
    }

    @Test
    public void showsGiftRewardShippingAndConfirmOrderForBankTransfer() throws Exception {
        // Removing product 0 drops the 2 × 450.00 shirt, leaving 350.00; with the bundle discount
        // still 100.00 the net is 350 − 100 − 20 gift − 20 reward + 60 shipping = 270.00, and zero
        // tax hides the tax row.
        store.order("501").put("gift_discount", 20).put("reward_points", 40).put("tax_percent", 0)
                .put("store_payment_mode_id", "203")
                .getJSONArray("products").remove(0);
        CheckoutReviewActivity activity = review();

        assertEquals("INR 20.00", text(activity, R.id.txtGiftDiscount));
        // The label carries the point count, 40, while the amount line shows INR 20.00.
        assertEquals("Reward Point Discount (40): ", text(activity, R.id.txtRewardPoint));
        assertEquals("INR 20.00", text(activity, R.id.txtRewardDiscount));
        assertEquals("INR 60.00", text(activity, R.id.txtShipping));
        assertEquals(View.GONE, activity.findViewById(R.id.viewTax).getVisibility());
        assertEquals("INR 270.00", text(activity, R.id.txtNetAmount));
        // For this mode the button reads Confirm Order instead of the "Pay INR …" form seen for
        // Razorpay.
        assertEquals("Confirm Order", text(activity, R.id.btnPlaceOrder));
    }

    @Test
    public void showsTheStoresMessageWhenTheCartIsUnknown() throws Exception {
        // The store refuses this session, so review() stops waiting on the toast, as the net
        // amount never fills.
        store.order("501").put("session_id", "cart-expired");
        review();
        assertEquals("Your cart is empty or has expired.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAndUpGoBackWithTheSlide() {
        CheckoutReviewActivity activity = review();
        // Change finishes with slide_from_left as the enter animation; the up arrow finishes with
        // slide_to_right as the exit animation.
        activity.findViewById(R.id.btnPaymentChange).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_from_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // A fresh screen is opened because the first one is already finishing.
        CheckoutReviewActivity other = review();
        assertTrue(other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(other.isFinishing());
        assertEquals(R.anim.slide_to_right, shadowOf(other).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void otpIsSentResentAndCheckedBeforeTheOrderIsPlaced() throws Exception {
        // Mode 204 is cash on delivery; with OTP on, the screen asks the store for a code as it
        // opens, which the toast naming the customer's phone confirms.
        store.order("501").put("is_otp_enabled", true).put("store_payment_mode_id", "204");
        CheckoutReviewActivity activity = review();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otpLayout).getVisibility());
        waitFor(() -> "OTP sent to 9800012345.".equals(ShadowToast.getTextOfLatestToast()));
        // Dropping the stored otp and clearing toasts lets the next checks prove that the resend
        // click made the store issue a new code.
        store.order("501").remove("otp");
        ShadowToast.reset();
        activity.findViewById(R.id.btnResendOTP).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(store.order("501").has("otp"));

        // An empty field is refused at once, with no wait; a wrong code needs waitFor because the
        // store answers it; the stored code lets the order through to the cash-on-delivery screen.
        activity.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals("Please enter valid otp code.", ShadowToast.getTextOfLatestToast());
        EditText inputOtp = activity.findViewById(R.id.inputOtp);
        inputOtp.setText("wrong");
        activity.findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> "Invalid OTP code.".equals(ShadowToast.getTextOfLatestToast()));
        inputOtp.setText(store.order("501").getString("otp"));
        activity.findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals(CashonDeliveryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("OTP verified.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeOrderOpensTheScreenOfThePaymentMode() throws Exception {
        // Each row holds a store payment mode id, the screen it must open, one extra of that
        // screen's intent and the value expected in it.
        Object[][] modes = {{"201", PaypalAPIPaymentActivity.class, "clientId", "paypal-client-7"},
                {"203", BankTransferActivity.class, "customerId", "7"},
                {"204", CashonDeliveryActivity.class, "prefName", "session"},
                {"207", PaytmPaymentActivity.class, "homeActivity", HOME},
                {"208", CCAvenueActivity.class, "accessCode", "ccav-access-8"},
                {"209", PayuPaymentActivity.class, "transactionSalt", "payu-salt-9"},
                {"213", RazorpayPaymentActivity.class, "apiKey", "rzp_test_key13"},
                {"226", EasebuzzPaymentActivity.class, "payMode", "test"},
                {"229", GooglePayActivity.class, "gatewayMerchantId", "gp-gateway-merchant-29"},
                {"230", CashfreePaymentActivity.class, "orderAmount", "1207.50"},
                {"233", PaynimoPaymentActivity.class, "transactionType", "SALE"}};
        for (Object[] mode : modes) {
            // placeOrder overwrites the order's mode and opens a new review each round, so the
            // rows do not depend on each other.
            Intent intent = placeOrder((String) mode[0]);
            assertEquals(((Class<?>) mode[1]).getName(), intent.getComponent().getClassName());
            assertEquals(mode[3], intent.getStringExtra((String) mode[2]));
        }

        // 299 is not in the table; after the click the screen answers it with the generic toast.
        store.order("501").put("store_payment_mode_id", "299");
        review().findViewById(R.id.btnPlaceOrder).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Something went wrong, Please go back and try again.", ShadowToast.getTextOfLatestToast());
    }
}
