/*
 * Lists brief user profiles from a Realm collection. Each row shows id, name, age, location,
 * online status, a favorite mark and a small photo. The row layout is passed in, so the online and
 * video icons are looked up with safe calls and skipped when the layout lacks them. Tapping a row
 * opens the profile screen, while tapping either icon opens a chat. The adapter and its holder are
 * open, so subclasses can change a row after the base binding runs.
 */
package net.zalriza.app.adapters.listadapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection

import net.zalriza.app.R
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.extensions.address
import net.zalriza.app.extensions.age
import net.zalriza.app.extensions.smallProfilePhoto
import net.zalriza.app.extensions.setGone
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.models.RealmBriefUser

open class BaseListAdapter(
    context: Context,
    protected var briefUsers: OrderedRealmCollection<RealmBriefUser>,
    private var layout: Int
) : RecyclerView.Adapter<BaseListAdapter.BaseViewHolder>() {
    /**
     * The constructor context is used to start the chat screen, while profile intents use the row
     * view's own context.
     */
    private val currentContext = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
        return BaseViewHolder(view)
    }

    override fun getItemCount(): Int = briefUsers.size

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        holderBase.bindItem(briefUsers[position], currentContext)
    }

    /**
     * Both clearing and setting modify the collection itself, not just the adapter's reference.
     * setItems copies the new items in after clearing, then redraws every row.
     */
    fun clearItems() {
        briefUsers.clear()
        notifyDataSetChanged()
    }

    fun setItems(items: OrderedRealmCollection<RealmBriefUser>) {
        briefUsers.clear()
        briefUsers.addAll(items)
        notifyDataSetChanged()
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bindItem(user: RealmBriefUser, context: Context) {
            // Looks up an existing conversation without creating one. When there is none,
            // hasStream is false and the video icon is hidden.
            val conversation = DataManager.getInstance().conversationWithoutAutocreate(user.id)
            val hasStream = conversation?.hasStream ?: false
            val status = if (user.isOnline) R.drawable.ic_online else R.drawable.ic_offline

            itemView.setOnClickListener { setOnClickAction(user) }
            itemView.findViewById<TextView>(R.id.tv_id).text = "id: ${user.id}"
            itemView.findViewById<TextView>(R.id.tv_first_name).text = user.firstName
            itemView.findViewById<ImageView>(R.id.iv_is_favortie)
                .setVisible(user.isFavorite)
            itemView.findViewById<TextView>(R.id.tv_location).text = user.address
            itemView.findViewById<TextView>(R.id.tv_age).text = "${user.age} years"
            itemView.findViewById<ImageView>(R.id.iv_status).setImageResource(status)

            // The video icon is hidden through setGone whenever the user's conversation has no
            // stream.
            itemView.findViewById<ImageView>(R.id.iv_is_online)?.setVisible(user.isOnline)
            itemView.findViewById<ImageView>(R.id.iv_has_video)?.setGone(
                !hasStream
            )
            // Both icons open the same chat screen as the online or video shortcut, separate from
            // the row tap that opens the profile.
            itemView.findViewById<ImageView>(R.id.iv_is_online)
                ?.setOnClickListener { startChatActivity(user, context) }
            itemView.findViewById<ImageView>(R.id.iv_has_video)
                ?.setOnClickListener { startChatActivity(user, context) }

            // The placeholder stays visible until the small profile photo finishes loading.
            Picasso.get().load(user.smallProfilePhoto)
                .placeholder(R.drawable.ic_lady_placeholder)
                .into(itemView.findViewById<RoundedImageView>(R.id.iv_profile))
        }

        /**
         * Unlike the profile screen, the chat screen receives the whole user object as an extra,
         * not just its id.
         */
        private fun startChatActivity(user: RealmBriefUser, context: Context) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(IntentVar.PROFILE, user)
            context.startActivity(intent)
        }

        /**
         * The profile screen gets only the user's id and favorite flag.
         */
        private fun setOnClickAction(user: RealmBriefUser) {
            val intent = Intent(itemView.context, ProfileActivity::class.java)
                .apply {
                    putExtra(IntentVar.ID, user.id)
                    putExtra(IntentVar.FAVORITE, user.isFavorite)
                }
            itemView.context.startActivity(intent)
        }
    }
}
