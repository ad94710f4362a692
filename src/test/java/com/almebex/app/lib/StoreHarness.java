/*
 * Each test gets a new StoreServer, a customer row in customer.db and session prefs naming cart
 * cart-7f3a and order 501; review() opens the screen with extras pointing at that server. The
 * helpers run the main looper until an asynchronous answer lands, so tests can chain them, as
 * placeOrder chains review() and nextStarted().
 */
package com.almebex.app.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;



import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Does a host app's part: starts the stand-in store, logs customer 7 in with cart 501, opens the review. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreHarness {

    protected static final String HOME = "com.example.shop.HomeActivity";
    protected StoreServer store;
    protected Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        store = new StoreServer();
        ContentValues user = new ContentValues();
        user.put(SQLiteHandler.KEY_CUSTOMER_ID, "7");
        user.put(SQLiteHandler.KEY_EMAIL, "asha.rao@example.com");
        // The database name and prefs file must match the dbName and prefName extras that review()
        // passes.
        SQLiteHandler db = new SQLiteHandler(context, "customer.db");
        db.getWritableDatabase().insert(SQLiteHandler.TABLE_USER, null, user);
        db.close();
        // commit() writes at once, so the values exist before any screen opens.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString(SessionManager.KEY_CART_SESSION_ID, "cart-7f3a")
                .putString(SessionManager.KEY_CART_ORDER_ID, "501")
                .putString(SessionManager.KEY_CURRENCY_ID, "2")
                .putString(SessionManager.KEY_CURRENCY_CODE, "INR").commit();
    }

    @After
    public void stopStore() {
        AppController.getInstance().getRequestQueue().stop();
        store.stop();
    }

    /** Starts CheckoutReviewActivity with the extras a host app passes, and waits for the store's answer. */
    protected CheckoutReviewActivity review() {
        Intent intent = new Intent(context, CheckoutReviewActivity.class)
                .putExtra("homeActivity", HOME).putExtra("prefName", "session").putExtra("dbName", "customer.db")
                .putExtra("mainUrl", store.url()).putExtra("domain", "127.0.0.1").putExtra("webUrl", store.url())
                .putExtra("storeId", "1").putExtra("token", "");
        CheckoutReviewActivity activity = Robolectric.buildActivity(CheckoutReviewActivity.class, intent).setup().get();
        // Either a toast or a filled net amount ends the wait, so tests on refused carts get the
        // screen back too.
        waitFor(() -> ShadowToast.getLatestToast() != null
                || !text(activity, R.id.txtNetAmount).isEmpty());
        return activity;
    }

    /** Gives the order this store payment mode, places it from the review and returns the screen it opens. */
    protected Intent placeOrder(String storePaymentModeId) throws Exception {
        // The mode is set on the store's order before review() loads it.
        store.order("501").put("store_payment_mode_id", storePaymentModeId);
        review().findViewById(R.id.btnPlaceOrder).performClick();
        return nextStarted();
    }

    /** Waits for the next screen that is started. */
    protected static Intent nextStarted() {
        Intent[] started = new Intent[1];
        // An array holds the result because a lambda cannot assign a local; each call takes one
        // intent off the queue of started screens, so calls return them in order.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the condition holds (Volley answers on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds with 20 ms sleeps, about ten seconds, before failing; the sleep gives
        // answers from other threads time to arrive.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // waitFor declares no checked exception, so an interrupt becomes an assertion
                // failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
