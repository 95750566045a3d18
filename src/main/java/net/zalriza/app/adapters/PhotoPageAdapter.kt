/*
 * Pages through images loaded by URL with Picasso in a ViewPager. Each page inflates the given
 * layout, whose root must be an ImageView, and loads links[position] into it. Taps on a page are
 * reported to the optional delegate with that page's index.
 */
package net.zalriza.app.adapters

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

class PhotoPageAdapter(
    private var links: ArrayList<String>,
    private val context: Context,
    private val layout: Int,
    private val param: ImageParams
) : PagerAdapter() {

    var delegate: Delegate? = null

    /**
     * Replaces the contents of the list passed to the constructor in place, so the caller's list
     * changes too, then refreshes the pager.
     */
    fun updateData(links: List<String>) {
        this.links.clear()
        this.links.addAll(links)
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(layout, container, false)

        container.addView(view)
        view.setOnClickListener { delegate?.handleItemClick(position) }

        // fit() sizes the image to the view. The fit mode then crops anchored at the top edge,
        // while noFit scales the whole image to fit inside.
        val creator = Picasso.get().load(links[position]).fit()
        if (param == ImageParams.fit) {
            creator.centerCrop(Gravity.TOP)
        } else {
            creator.centerInside()
        }
        creator.into(view as ImageView)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = links.size

    /**
     * instantiateItem returns the page view itself, so a page is matched by identity with its
     * view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    interface Delegate {
        fun handleItemClick(index: Int)
    }
}
