/*
 * Shows a description and a price for each ServicePrice in a RecyclerView, using the item_price
 * layout. setItems swaps in a new list and rebinds all rows, and getItemCount and onBindViewHolder
 * read whatever list is current.
 */
package net.zalriza.app.adapters.listadapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.R
import net.zalriza.app.models.ServicePrice

class PriceAdapter(var productList: List<ServicePrice>) : RecyclerView.Adapter<PriceAdapter.PriceViewHolder>() {
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<ServicePrice>) {
        // Keeps the reference as given, so the adapter holds the caller's list itself.
        productList = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PriceViewHolder, position: Int) {
        // position must be below productList.size. RecyclerView keeps this bound because it gets
        // the count from getItemCount.
        holder.bind(productList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_price, parent, false)
        return PriceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    class PriceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(price: ServicePrice) {
            itemView.findViewById<TextView>(R.id.productNameEditText).text = price.description
            itemView.findViewById<TextView>(R.id.priceEditText).text = price.price
        }
    }
}
