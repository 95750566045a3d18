/*
 * Shows the coin packages the server offers and sends a tapped one to the payment page in the
 * browser. The adapter starts empty and is filled once getProducts answers. A failure shows an
 * error notification and leaves the list empty. The result is set to OK in onCreate, so the caller
 * gets OK however the screen is left.
 */
package net.zalriza.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.PurchaseCoinsListAdapter
import net.zalriza.app.core.AppManager
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.models.Product

/**
 * Lists the coin packages the server offers, with the service prices one menu item away; a tapped
 * package opens the payment page in the browser. It returns RESULT_OK so the caller reloads the
 * own profile and its coins.
 */
class PurchaseCoinsActivity : AppCompatActivity() {
    /**
     * The payment link is paymentURL with two query parameters: productId for the tapped package
     * and the stored session token. For a product "p1" the link ends in "?productId=p1&token="
     * followed by the token.
     */
    private val adapter = PurchaseCoinsListAdapter(mutableListOf()) { product ->
        val url = Uri.parse(ServerAPI.shared.paymentURL).buildUpon()
            .appendQueryParameter("productId", product.productId).appendQueryParameter("token", DataStorage.token).build()
        startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_coins)
        setSupportActionBar(findViewById<Toolbar>(R.id.purchaseCoinsToolbar))
        supportActionBar?.title = getString(R.string.purchase_coins)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This is set before any purchase, because payment finishes in the browser and this screen
        // never hears the outcome.
        setResult(RESULT_OK)

        findViewById<RecyclerView>(R.id.purchaseCoinsList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.purchaseCoinsList).adapter = adapter
        ServerAPI.shared.getProducts(object : APIListCallback<Product> {
            override fun onSuccess(data: List<Product>?) {
                // A null product list leaves the adapter unchanged.
                data?.let { adapter.setItems(it) }
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@PurchaseCoinsActivity)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_purchase_coins, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_prices -> AppManager.getInstance(this).startPriceActivity()
        }
        // Every menu item, known or not, is reported as handled.
        return true
    }
}
