/*
 * Shows one swipe card per SweetOrHotGirl entry, with first name, ID and a photo that Picasso
 * loads first from its cache and then from the network, cropped to fill the avatar by an image
 * matrix. Each bound ViewHolder is recorded in holders by position. Outside callers pass a swipe
 * progress to showLike, showDelete or hideLikeAndDelete, which fade the like or delete overlay of
 * the card at that position. updateData and clearListOfHolders empty that record. Taps on the name
 * or ID go to the hosting activity only when it implements GirlsCardAdapterDelegate.
 */
package net.zalriza.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import net.zalriza.app.R
import net.zalriza.app.extensions.getSweetOrHotGirlPhoto
import net.zalriza.app.models.SweetOrHotGirl

class GirlCardsAdapter(private val activity: Activity, private var data: ArrayList<SweetOrHotGirl>) : BaseAdapter() {
    interface GirlsCardAdapterDelegate{
        fun onCardClicked(position: Int)
    }

    /**
     * Indexed by position: getView appends the holder of the next position and replaces that of
     * a position read again. showLike, showDelete and hideLikeAndDelete index it by position and
     * skip indexes past its end.
     */
    private val holders = ArrayList<ViewHolder>()
    private var girlsCardAdapterDelegate : GirlsCardAdapterDelegate? = null

    /**
     * The delegate can only be the activity itself; when it does not implement the interface the
     * field stays null, and the safe calls in getView make card taps do nothing.
     */
    init {
        if (this.activity is GirlsCardAdapterDelegate) {
            this.girlsCardAdapterDelegate = this.activity
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    fun updateData(data: ArrayList<SweetOrHotGirl>) {
        this.data = data
        // Holders bound to the old list no longer match the new positions, so the record is
        // emptied and refilled by the getView calls that notifyDataSetChanged triggers.
        holders.clear()
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): SweetOrHotGirl {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids carry no identity across updateData.
        return position.toLong()
    }

    /**
     * A recycled convertView keeps its ViewHolder in its tag, so findViewById runs only once per
     * inflated card.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = inflater.inflate(R.layout.item_girl_card, parent, false)
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        if (position < holders.size) holders[position] = holder else holders.add(holder)
        // The listeners are set again on every bind, so a recycled view reports the position it
        // currently shows rather than the one it was first bound to.
        holder.name.setOnClickListener{
            girlsCardAdapterDelegate?.onCardClicked(position)
        }
        holder.id.setOnClickListener{
            girlsCardAdapterDelegate?.onCardClicked(position)
        }
        with(holder) {
            if (count >= position) {
                this.name.text = getItem(position).profile.firstName
                this.id.text = "ID: " + getItem(position).profile.id.toString()
                // NetworkPolicy.OFFLINE makes this first request use only Picasso's caches;
                // onError then repeats the load with the default policy, which may use the
                // network.
                Picasso.get().load(getItem(position).getSweetOrHotGirlPhoto())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.drawable.ic_lady_placeholder)
                        .into(avatar, object : Callback {
                            override fun onSuccess() {
                                scaleAvatar(this@with)
                            }

                            override fun onError(e: Exception?) {
                                // The retry runs later, so it is skipped when the position is no
                                // longer inside data, for example after updateData has installed a
                                // shorter list.
                                if (count <= position) return
                                Picasso.get()
                                        .load(getItem(position).getSweetOrHotGirlPhoto())
                                        .placeholder(R.drawable.ic_lady_placeholder)
                                        .into(avatar, object : Callback {
                                            override fun onSuccess() {
                                                scaleAvatar(this@with)
                                            }

                                            override fun onError(e: Exception?) {

                                            }
                                        })
                            }
                        })
            }
        }
        return view
    }

    /**
     * Waits for the next global layout so the avatar has a measured size, then scales the image to
     * cover the view and centres it horizontally while keeping it top-aligned. For a 300x400 view
     * and a 600x600 image: scaleX 0.5, scaleY about 0.667, scale 0.667, scaled width 400,
     * translation (300 - 400) / 2 = -50, so 50 px are cut from each side and the height fills
     * exactly.
     */
    internal fun scaleAvatar(holder: ViewHolder) {
        val vto = holder.avatar.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val viewWidth = holder.avatar.measuredWidth
                val viewHeight = holder.avatar.measuredHeight
                val drawable = holder.avatar.drawable
                if (drawable != null) {
                    val imgWidth = drawable.intrinsicWidth
                    val imgHeight = drawable.intrinsicHeight
                    val scaleX = viewWidth.toFloat() / imgWidth
                    val scaleY = viewHeight.toFloat() / imgHeight
                    val scale = Math.max(scaleX, scaleY)
                    val matrix = Matrix()
                    matrix.setScale(scale, scale)
                    matrix.postTranslate((viewWidth - imgWidth * scale) / 2, 0f)
                    holder.avatar.scaleType = android.widget.ImageView.ScaleType.MATRIX
                    holder.avatar.imageMatrix = matrix
                }
                // Remove this listener once it has run
                holder.avatar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun clearListOfHolders() {
        holders.clear()
    }


    fun showLike(position: Int, progress: Float) {
        if (holders.size <= position) {
            return
        }
        // The overlay reaches full opacity well before the swipe ends: progress 0.2 gives alpha
        // 0.46, and progress 0.5 gives 1.15, which is clamped to 1.
        var alpha = progress * 2.3f
        holders[position].imageLike.visibility = View.VISIBLE
        // Showing one overlay hides the other, so at most one of like and delete is visible on a
        // card.
        holders[position].imageDelete.visibility = View.INVISIBLE
        alpha = if (alpha <= 1) {
            alpha
        } else {
            1f
        }
        holders[position].imageLike.alpha = alpha
    }

    fun showDelete(position: Int, progress: Float) {
        if (holders.size <= position) {
            return
        }
        // abs lets a negative progress, from a swipe the other way, fade the delete overlay in:
        // -0.3 gives 0.69.
        var alpha = Math.abs(progress * 2.3f)
        holders[position].imageDelete.visibility = View.VISIBLE
        holders[position].imageLike.visibility = View.INVISIBLE
        alpha = if (alpha <= 1) {
            alpha
        } else {
            1f
        }
        holders[position].imageDelete.alpha = alpha
    }

    fun hideLikeAndDelete(position: Int) {
        if (holders.size <= position) {
            return
        }
        holders[position].imageDelete.visibility = View.INVISIBLE
        holders[position].imageLike.visibility = View.INVISIBLE
    }

    /**
     * Looks up the avatar, both overlays, the name and the ID once for each inflated card.
     */
    inner class ViewHolder(view: View) {
        var avatar: ImageView
        var imageLike: ImageView
        var imageDelete: ImageView
        var name: TextView
        var id: TextView

        init {
            avatar = view.findViewById(R.id.avatar)
            imageLike = view.findViewById(R.id.item_image_like)
            imageDelete = view.findViewById(R.id.item_image_delete)
            name = view.findViewById(R.id.name)
            id = view.findViewById(R.id.girl_id)
        }

    }
}
