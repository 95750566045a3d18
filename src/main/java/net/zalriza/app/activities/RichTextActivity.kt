/*
 * Picks a title and text string pair from the TYPE extra and shows the text under a toolbar whose
 * up arrow finishes the screen.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.zalriza.app.R
import net.zalriza.app.consts.IntentVar

/**
 * Shows the about, IMBRA or terms text, picked by the "TYPE" extra AppManager puts: ABOUT, IMBRA
 * or TERMS.
 */
class RichTextActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rich_text)
        // ABOUT, a missing TYPE and any unknown value all fall to the about pair, so the screen
        // always has text to show.
        val (title, text) = when (intent.getStringExtra(IntentVar.TYPE)) {
            IntentVar.RT_IMBRA -> R.string.imbra to R.string.imbra_text
            IntentVar.RT_TERMS -> R.string.terms_and_conditions to R.string.terms_text
            else -> R.string.about to R.string.about_text
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.richTextToolbar))
        supportActionBar?.title = getString(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.richTextView).setText(text)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
