/*
 * Shows purchasable coin Products in a RecyclerView and passes the tapped Product to
 * onProductClick. setItems refills the same mutable list in place and rebinds everything.
 */
package net.zalriza.app.adapters.listadapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.R
import net.zalriza.app.models.Product

class PurchaseCoinsListAdapter(var products: MutableList<Product>, private val onProductClick: (Product) -> Unit) : RecyclerView.Adapter<PurchaseCoinsListAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(product: Product, index: Int) {
            // The price string is prefixed with a dollar sign, so a price of 4.99 shows as
            // "$4.99".
            itemView.findViewById<TextView>(R.id.priceTextView).text = "$" + product.price
            itemView.findViewById<TextView>(R.id.amountTextView).text = product.amount.toString()
            // For example, a pricePerUnit of 2.5 shows as "2.5 ¢ / coin".
            itemView.findViewById<TextView>(R.id.pricePerCoinTextView).text = "${product.pricePerUnit} ¢ / coin"
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<Product>) {
        // Clearing first empties the list passed in if the caller passes products itself, and then
        // the adapter ends up empty.
        products.clear()
        products.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.li_purchase_coin, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(products[position], position)
        // The listener looks up the product by index when tapped, so it reads the list as it is at
        // that moment.
        holder.itemView.setOnClickListener { onProductClick(products[position]) }
    }
}
