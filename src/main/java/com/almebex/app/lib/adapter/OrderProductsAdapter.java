/*
 * Binds the order's products to RecyclerView rows. Each row is inflated from
 * order_products_list_row, and the holder looks up its views once. onBindViewHolder then fills
 * them from the product at that position and fetches the image through the app-wide Volley image
 * loader.
 */
package com.almebex.app.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.model.OrderProducts;

import java.util.List;

public class OrderProductsAdapter extends RecyclerView.Adapter<OrderProductsAdapter.MyViewHolder> {

    private final Context mContext;
    /**
     * The list is held as passed in and is not copied, so later changes the caller makes to it
     * show only after the adapter is notified.
     */
    private final List<OrderProducts> productsList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtProductName, txtVariant, txtSku, txtQty, txtPrice;
        public NetworkImageView imgProduct;

        public MyViewHolder(View view) {
            super(view);
            txtProductName = view.findViewById(R.id.txtProductName);
            txtVariant = view.findViewById(R.id.txtVariant);
            txtSku = view.findViewById(R.id.txtSku);
            txtQty = view.findViewById(R.id.txtQty);
            txtPrice = view.findViewById(R.id.txtPrice);
            imgProduct = view.findViewById(R.id.imgProduct);
        }
    }

    public OrderProductsAdapter(Context mContext, List<OrderProducts> productsList) {
        this.mContext = mContext;
        this.productsList = productsList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false keeps the row's layout params but leaves
        // attaching the row to RecyclerView.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.order_products_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        OrderProducts product = productsList.get(position);
        holder.txtProductName.setText(product.getProductName());
        holder.txtVariant.setText(product.getVariant());
        // SKU and quantity get a label prefix, and the rate goes in bare; all are strings shown as
        // received, with no number formatting.
        holder.txtSku.setText("SKU: " + product.getSku());
        holder.txtQty.setText("Qty: " + product.getQty());
        holder.txtPrice.setText(product.getRate());
        // This needs AppController to be the running Application, because getInstance returns null
        // otherwise.
        holder.imgProduct.setImageUrl(product.getImgUrl(), AppController.getInstance().getImageLoader());
    }

    @Override
    public int getItemCount() {
        return productsList.size();
    }
}
