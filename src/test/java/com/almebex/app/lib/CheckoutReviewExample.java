/*
 * Prints the visible texts of a review screen opened by the harness, for reading rather than
 * asserting, with product rows numbered and indented.
 */
package com.almebex.app.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almebex.app.lib.checkout.CheckoutReviewActivity;

import org.junit.Test;

/**
 * The README's example, not a test: a host app's part under Robolectric. It starts the stand-in store, logs a
 * customer in with a cart, opens CheckoutReviewActivity and prints what the screen shows.
 * Run: mvn -q test -Dtest=CheckoutReviewExample
 */
public class CheckoutReviewExample extends StoreHarness {

    @Test
    public void printReview() {
        CheckoutReviewActivity activity = review();
        System.out.println("Store: " + store.url());
        print(activity.findViewById(android.R.id.content), "");
    }

    /** Prints each shown text of the view tree, a product row on a line of its own. */
    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree, so GONE rows such as the gift
        // discount never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls to the else branch and, not being a ViewGroup, prints
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean row = view.getId() == R.id.recycler_view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (row) {
                    System.out.println("Product " + (i + 1) + ":");
                }
                // Children of the product list get two more spaces, so each row's texts sit under
                // their "Product n:" line.
                print(group.getChildAt(i), row ? indent + "  " : indent);
            }
        }
    }
}
