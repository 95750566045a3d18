/*
 * Shows the service price list. The screen sets a title and up navigation, attaches a linear
 * layout manager, and requests prices; the list gets its adapter only when the request returns
 * data.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.PriceAdapter
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.models.ServicePrice

class PriceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price)
        setSupportActionBar(findViewById<Toolbar>(R.id.priceToolbar))
        supportActionBar?.title = "Prices"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.productList).layoutManager = layoutManager

        ServerAPI.shared.getPrices(object : APIListCallback<ServicePrice> {
            override fun onSuccess(data: List<ServicePrice>?) {
                // A null list leaves the RecyclerView without an adapter, so it stays empty.
                data?.let {
                    val adapter = PriceAdapter(it)
                    findViewById<RecyclerView>(R.id.productList).adapter = adapter

                }
            }

            // On failure no adapter is set, so the list stays empty and no message is shown.
            override fun onFailure(code: Int, message: String?) {

            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // Home is handled by onBackPressed and then still passed to the superclass, whose return
        // value is used.
        return super.onOptionsItemSelected(item)
    }
}
