/*
 * Each request under /api/ has its form-encoded body decoded into a map, and answer runs while
 * holding the lock on data. It first rejects an unknown customer_id, then an order whose customer
 * or session does not match, and then switches on the path after /api/. Every reply, including a
 * JSONException turned into a message, goes out with HTTP status 200, and success shows the
 * outcome. summary recomputes the totals from the products on each call. send_otp stores the code
 * on the order for verify_otp to compare, and the payment paths write status onto the order in
 * memory only, never back to the file.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in of the store's API, which is a server that can't be had here. It listens on 127.0.0.1 on a free
 * port, reads its customers, orders (with their products) and payment modes from a JSON data file (the
 * system property store.data, by default stubs/store.json) and computes every answer from that data.
 * A sent OTP is printed on standard output, in place of the text message the real store would send.
 */
public class StoreServer {

    /** The store's data, as read from the data file and changed by the requests. */
    public final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public StoreServer() throws IOException, JSONException {
        String file = System.getProperty("store.data", "stubs/store.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The webUrl that the library appends the AppConfig paths to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The order with this order id. */
    public JSONObject order(String orderId) {
        JSONArray orders = data.optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.optJSONObject(i).optString("order_id").equals(orderId)) {
                return orders.optJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String out;
        try {
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            JSONObject response = new JSONObject();
            synchronized (data) {
                answer(exchange.getRequestURI().getPath().substring("/api/".length()), params, response);
            }
            out = new JSONObject().put("response", response).toString();
        } catch (JSONException e) {
            out = "{\"response\":{\"success\":false,\"message\":" + JSONObject.quote("Store error: " + e.getMessage()) + "}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void answer(String path, Map<String, String> params, JSONObject response) throws JSONException {
        response.put("success", false);
        if (!data.getJSONObject("customers").has(String.valueOf(params.get("customer_id")))) {
            response.put("message", "Customer not found.");
            return;
        }
        JSONObject order = order(params.get("order_id"));
        if (order == null || !order.getString("customer_id").equals(params.get("customer_id"))
                || !order.getString("session_id").equals(params.get("session_id"))) {
            response.put("message", "Your cart is empty or has expired.");
            return;
        }
        JSONObject summary = summary(order);
        JSONObject result = new JSONObject();
        switch (path) {
            case "checkout/review":
                result.put("order", summary);
                result.put("order_products", products(order));
                break;
            case "checkout/send_otp":
                order.put("otp", String.format(Locale.US, "%06d", random.nextInt(1000000)));
                System.out.println("Stand-in store: OTP for order " + order.getString("order_no") + " is "
                        + order.getString("otp"));
                response.put("message", "OTP sent to " + order.getString("payment_phone") + ".");
                break;
            case "checkout/verify_otp":
                if (!order.has("otp") || !order.getString("otp").equals(params.get("otp_code"))) {
                    response.put("message", "Invalid OTP code.");
                    return;
                }
                response.put("message", "OTP verified.");
                break;
            case "checkout/payment_gateway":
            case "checkout/paytm_transaction":
                JSONObject mode = mode(order);
                JSONObject info = new JSONObject();
                for (int i = 1; i <= 16; i++) {
                    info.put("value" + i, mode.optString("value" + i));
                }
                if (mode.getString("payment_mode_id").equals("13")) {
                    order.put("razorpay_order_id", "order_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
                    info.put("razorpay_order_id", order.getString("razorpay_order_id"));
                }
                result.put("order", summary);
                result.put("payment_mode_info", new JSONArray().put(info));
                break;
            case "checkout/payment_response":
            case "checkout/confirm_order":
                boolean paid = path.equals("checkout/payment_response");
                order.put("status", paid ? "paid" : "placed");
                order.put("paid_by", paid ? params.get("payment_mode") : summary.getString("payment_mode_name"));
                order.put("transaction_id", params.get("transaction_id"));
                result.put("order_no", order.getString("order_no"));
                result.put("currency_code", order.getString("currency_code"));
                result.put("amount", summary.getString("total_payable_amount"));
                result.put("bank_details", mode(order).optString("bank_details"));
                response.put("message", paid ? "Payment received, your order is placed." : "Your order is placed.");
                break;
            default:
                response.put("message", "Unknown path: " + path);
                return;
        }
        response.put("success", true);
        response.put("data", result);
        if (!response.has("message")) {
            response.put("message", "");
        }
    }

    /** The order's fields, with its payment mode and the totals computed from its products. */
    private JSONObject summary(JSONObject order) throws JSONException {
        JSONObject summary = new JSONObject(order.toString());
        summary.remove("products");
        summary.remove("otp");
        JSONObject mode = mode(order);
        summary.put("payment_mode_id", mode.getString("payment_mode_id"));
        summary.put("payment_mode_name", mode.getString("payment_mode_name"));

        double subTotal = 0;
        JSONArray products = order.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            subTotal += products.getJSONObject(i).getDouble("price") * products.getJSONObject(i).getInt("quantity");
        }
        double discount = order.getDouble("discount");
        double gift = order.getDouble("gift_discount");
        int points = order.getInt("reward_points");
        double reward = points * data.getDouble("reward_point_value");
        double shipping = subTotal >= data.getDouble("free_shipping_above") ? 0 : order.getDouble("shipping_charge");
        double tax = (subTotal - discount - gift - reward) * order.getDouble("tax_percent") / 100;

        summary.put("total_order_amount", amount(subTotal));
        summary.put("total_discount", amount(discount));
        summary.put("total_gift_discount", amount(gift));
        summary.put("total_spended_reward_points", String.valueOf(points));
        summary.put("total_reward_discount", amount(reward));
        summary.put("total_shipping", amount(shipping));
        summary.put("total_tax", amount(tax));
        summary.put("total_payable_amount", amount(subTotal - discount - gift - reward + shipping + tax));
        return summary;
    }

    private JSONArray products(JSONObject order) throws JSONException {
        JSONArray products = order.getJSONArray("products");
        JSONArray result = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = new JSONObject(products.getJSONObject(i).toString());
            product.put("product_price", order.getString("currency_code") + " " + amount(product.getDouble("price")));
            product.put("quantity", String.valueOf(product.getInt("quantity")));
            result.put(product);
        }
        return result;
    }

    /** The store's payment mode that the order was given at checkout. */
    private JSONObject mode(JSONObject order) throws JSONException {
        return data.getJSONObject("payment_modes").getJSONObject(order.getString("store_payment_mode_id"));
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
