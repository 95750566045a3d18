/*
 * Loads the server's terms page into a WebView under a toolbar whose up arrow finishes the screen.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.zalriza.app.R
import net.zalriza.app.core.network.ServerAPI

/**
 * Shows the terms and conditions page the server serves at ServerAPI.tacURL.
 */
class TermsAndConditionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_condition)
        setSupportActionBar(findViewById<Toolbar>(R.id.termsToolbar))
        supportActionBar?.title = getString(R.string.terms_and_conditions)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<WebView>(R.id.termsWebView).loadUrl(ServerAPI.shared.tacURL)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        // Every menu item is reported as handled.
        return true
    }
}
