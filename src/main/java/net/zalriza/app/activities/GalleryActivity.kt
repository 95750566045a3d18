/*
 * Shows a pager of photos from a URL list passed in the launching intent, opening at the page
 * given by an index extra. The activity acts as the adapter's delegate, so a tap on a page calls
 * handleItemClick, which toggles the back button and button bar together. isVisibleButton holds
 * the current toggle state.
 */
package net.zalriza.app.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import net.zalriza.app.R
import net.zalriza.app.adapters.ImageParams
import net.zalriza.app.adapters.PhotoPageAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.views.ViewPagerFixed

class GalleryActivity : Activity(), PhotoPageAdapter.Delegate {

    private lateinit var galleryPager: ViewPagerFixed
    /**
     * Starts true to match the controls being visible at launch.
     */
    private var isVisibleButton = true
    private lateinit var adapter: PhotoPageAdapter
    private lateinit var buttonBar: View
    private lateinit var backButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        buttonBar = findViewById(R.id.button_bar)

        backButton = findViewById(R.id.back_button_gallery)
        backButton.setOnClickListener {
            finish()
        }

        galleryPager = findViewById(R.id.gallery_pager)

        // If the URL list extra is missing, this throws rather than opening an empty gallery.
        val urls = intent.getStringArrayListExtra(IntentVar.URLS) ?: throw NullPointerException("urls must not be null")
        // Opens the first page when no index is passed.
        val index = intent.getIntExtra(IntentVar.INDEX, 0)

        adapter = PhotoPageAdapter(urls, this, R.layout.gallery_item, ImageParams.noFit)
        adapter.delegate = this

        galleryPager.adapter = adapter
        // Set after the adapter is attached so the index refers to its pages.
        galleryPager.currentItem = index
    }

    override fun handleItemClick(index: Int) {
        setButtonVisibility()
    }

    /**
     * Each call flips the state, so two taps bring the controls back.
     */
    private fun setButtonVisibility() {
        if (isVisibleButton) {
            isVisibleButton = false
            backButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viev_gone))
            buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.viev_gone))
            backButton.visibility = View.GONE
            buttonBar.visibility = View.GONE
        } else {
            isVisibleButton = true
            backButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_visible))
            buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_visible))
            backButton.visibility = View.VISIBLE
            buttonBar.visibility = View.VISIBLE
        }
    }
}
