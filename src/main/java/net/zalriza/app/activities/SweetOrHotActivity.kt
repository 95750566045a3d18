/*
 * Runs a swipeable stack of profile cards. A right swipe sends a like or favorite request to
 * ServerAPI, and a left swipe only discards the card. Two lists are kept: sweetOrHotGirls is
 * handed to GirlCardsAdapter as the stack's data, while currentSweetOrHotGirls tracks the cards
 * not yet swiped and is written to shared preferences as JSON in onStop. onCreate restores that
 * saved list or fetches a batch from the server, and a swipe near the end of the stack fetches
 * another batch, which is appended after the unswiped cards. The revert button puts the last
 * swiped card back on top, and both the close button and back start MainActivity.
 */
package net.zalriza.app.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import hotchemi.android.rate.AppRate
import hotchemi.android.rate.StoreType
import link.fls.swipestack.SwipeStack
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.GirlCardsAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.extensions.getSweetOrHotGirlPhoto
import net.zalriza.app.models.SweetOrHotGirl
import okhttp3.ResponseBody

class SweetOrHotActivity : AppCompatActivity(), GirlCardsAdapter.GirlsCardAdapterDelegate {

    /**
     * Null until the first restored or fetched batch arrives; it is created once and afterwards
     * only receives updateData calls.
     */
    private var cardsAdapter: GirlCardsAdapter? = null

    private lateinit var closeButton: ImageView
    private lateinit var cardStack: SwipeStack

    /**
     * Backing list given to the adapter; the revert button and each fetched batch clear and refill
     * it in place, so SwipeStack positions index into it.
     */
    private val sweetOrHotGirls: ArrayList<SweetOrHotGirl> = arrayListOf()
    /**
     * Cards not yet swiped, in stack order; this list is persisted and is what every rebuild
     * starts from.
     */
    private val currentSweetOrHotGirls: ArrayList<SweetOrHotGirl> = arrayListOf()
    /**
     * Last swiped card, read only by the revert button.
     */
    private var prevGirlCard: SweetOrHotGirl? = null

    private lateinit var btnCancel: ImageButton
    private lateinit var btnLove: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnRevert: ImageButton

    /**
     * A right swipe favorites when this is false and likes otherwise; it is only set false by the
     * favorite button and set back to true once the favorite request is answered.
     */
    private var isLikeClicked: Boolean = true
    private var isFavoriteClicked: Boolean = false

    /**
     * Name of the preferences file; SWIPE_STACK_GIRLS is the key holding the JSON array of
     * unswiped cards.
     */
    private var SWIPE_STACK = "swipeStack"
    private var SWIPE_STACK_GIRLS = "swipeStackGirls"
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sweet_or_hot)

        prefs = getSharedPreferences(SWIPE_STACK, Context.MODE_PRIVATE)

        closeButton = findViewById(R.id.close_image_view)
        cardStack = findViewById(R.id.container_sweet_or_hot)

        btnCancel = findViewById(R.id.button_delete)
        btnLove = findViewById(R.id.button_like)
        btnFavorite = findViewById(R.id.button_favorite)
        btnRevert = findViewById(R.id.button_revert)

        closeButton.setOnClickListener {
            closeActivity()
        }

        // A missing key yields the default "[]", and Gson writes an empty list as "[]" too, so
        // both cases fetch from the server instead of restoring an empty stack.
        if (prefs.getString(SWIPE_STACK_GIRLS, "[]") != "[]") {
            val swipeStackGirls = prefs.getString(SWIPE_STACK_GIRLS, null)

            val gson = Gson()
            // Both lists start with the same restored cards, so none of them counts as swiped yet.
            val girls = gson.fromJson(swipeStackGirls, Array<SweetOrHotGirl>::class.java)

            for (girl in girls) {
                sweetOrHotGirls.add(girl)
                currentSweetOrHotGirls.add(girl)
                // fetch() downloads each photo into Picasso's cache without a target, so cards can
                // show their images without waiting.
                Picasso.get().load(girl.getSweetOrHotGirlPhoto()).fetch()
            }

            cardsAdapter = GirlCardsAdapter(this, sweetOrHotGirls)
            cardStack.setAdapter(cardsAdapter)
        } else {
            setCardStackAdapter()
        }

        cardStack.setListener(object : SwipeStack.SwipeStackListener {
            override fun onViewSwipedToRight(position: Int) {
                // The id is read by position from the backing list before the card is dropped from
                // currentSweetOrHotGirls.
                val girlId = sweetOrHotGirls[position].profile.id

                prevGirlCard = cardsAdapter?.getItem(position)
                btnRevert.visibility = View.VISIBLE

                if (isLikeClicked) {
                    likeGirl(girlId)
                } else if (!isLikeClicked) {
                    favoriteGirl(girlId)
                }

                // Removal matches the adapter's item by equality; it is skipped when no unswiped
                // cards remain.
                if (currentSweetOrHotGirls.isNotEmpty()) {
                    currentSweetOrHotGirls.remove(cardsAdapter?.getItem(position))
                }

                // Load more cards when only a few remain
                if (cardsAdapter!!.count - position < 7) {
                    setCardStackAdapter()
                }
            }

            override fun onViewSwipedToLeft(position: Int) {
                prevGirlCard = cardsAdapter?.getItem(position)
                btnRevert.visibility = View.VISIBLE

                if (currentSweetOrHotGirls.isNotEmpty()) {
                    currentSweetOrHotGirls.remove(cardsAdapter?.getItem(position))
                }

                // Same refill rule as a right swipe: with 20 cards, swiping position 13 leaves 20
                // - 13 = 7 and fetches nothing, while position 14 leaves 6 and calls
                // setCardStackAdapter, as does every later swipe below that threshold.
                if (cardsAdapter!!.count - position < 7) {
                    setCardStackAdapter()
                }
            }

            override fun onStackEmpty() {
            }
        })

        cardStack.setSwipeProgressListener(object : SwipeStack.SwipeProgressListener {
            override fun onSwipeStart(position: Int) {}

            // Positive progress means the card moves right, so the like overlay shows; zero or
            // negative progress shows the delete overlay.
            override fun onSwipeProgress(position: Int, progress: Float) {
                if (progress > 0) {
                    cardsAdapter?.showLike(position, progress)
                } else {
                    cardsAdapter?.showDelete(position, progress)
                }
            }

            // Both overlays are hidden whatever the swipe's outcome.
            override fun onSwipeEnd(position: Int) {
                cardsAdapter?.hideLikeAndDelete(position)
            }
        })

        btnRevert.setOnClickListener {
            // Rebuilds the backing list as the last swiped card followed by the unswiped cards,
            // then resets the stack so it redraws from its first card.
            sweetOrHotGirls.clear()

            cardsAdapter?.clearListOfHolders()
            // prevGirlCard is set only by the swipe handlers, and this handler hides the button
            // again, so one card can be brought back per swipe.
            currentSweetOrHotGirls.add(0, prevGirlCard!!)

            for (girl in currentSweetOrHotGirls) {
                sweetOrHotGirls.add(girl)
            }

            cardStack.resetStack()

            btnRevert.visibility = View.INVISIBLE
        }

        // Button-driven swipes go through the same SwipeStack listener as finger swipes.
        btnCancel.setOnClickListener {
            cardStack.swipeTopViewToLeft()
        }

        btnLove.setOnClickListener {
            // Returns to like mode so the following right swipe sends a like.
            isLikeClicked = true
            isFavoriteClicked = false

            cardStack.swipeTopViewToRight()
        }

        btnFavorite.setOnClickListener {
            isLikeClicked = false
            isFavoriteClicked = true

            cardStack.swipeTopViewToRight()

            // Marks the result OK for a caller that started this activity for a result, on every
            // favorite tap whatever the request's outcome.
            setResult(Activity.RESULT_OK)
        }

        showRateAppDialogIfNeeded()
    }

    override fun onCardClicked(position: Int) {
        // The profile opens only when the tapped card has both an id and a favorite flag.
        val profileId = cardsAdapter?.getItem(position)?.profile?.id
        val profileIsFavorite = cardsAdapter?.getItem(position)?.profile?.isFavorite
        if (profileId != null && profileIsFavorite != null) {
            startProfileActivity(profileId, profileIsFavorite)
        }
    }

    private fun showRateAppDialogIfNeeded() {
        val context = this

        // Registers this launch with AppRate's counters; the dialog is considered only after 3
        // days since install and 3 launches, with a 30-day reminder interval.
        AppRate.with(context)
                .setStoreType(StoreType.GOOGLEPLAY)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor()

        // The rating dialog is skipped only when Play services are missing; any other status still
        // lets it show.
        val res = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
        if (res != ConnectionResult.SERVICE_MISSING) {
            AppRate.showRateDialogIfMeetsConditions(this)
        }
    }

    /**
     * Only the unswiped cards are stored; apply() writes asynchronously.
     */
    private fun saveGirlsListToJson() {
        val gson = Gson()
        val json = gson.toJson(currentSweetOrHotGirls)

        val editor = prefs.edit()
        editor.putString(SWIPE_STACK_GIRLS, json)
        editor.apply()
    }

    /**
     * Fetches a new batch; the adapter is set or updated only in onSuccess, and a failure leaves
     * both lists unchanged and shows an error notification.
     */
    private fun setCardStackAdapter() {
        ServerAPI.shared.getSweetOrHot(callback = object : APIListCallback<SweetOrHotGirl> {
            override fun onSuccess(data: List<SweetOrHotGirl>?) {

                // The swiped cards already left currentSweetOrHotGirls, so the stack is rebuilt
                // from the unswiped cards followed by the new batch.

                sweetOrHotGirls.clear()
                sweetOrHotGirls.addAll(currentSweetOrHotGirls)

                // A null batch still rebuilds the stack, from the unswiped cards alone.
                if (data != null) {
                    for (girl in data) {
                        sweetOrHotGirls.add(girl)
                        currentSweetOrHotGirls.add(girl)
                        Picasso.get().load(girl.getSweetOrHotGirlPhoto()).fetch()
                    }
                }

                setCardStack()
            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@SweetOrHotActivity)
            }
        })
    }

    /**
     * The first call creates the adapter over sweetOrHotGirls, and later calls pass the rebuilt
     * list to updateData; resetStack then shows the list from its first card, the first unswiped
     * one.
     */
    private fun setCardStack() {
        if (cardsAdapter == null) {
            cardsAdapter = GirlCardsAdapter(this, sweetOrHotGirls)
            cardStack.setAdapter(cardsAdapter)
        } else {
            cardsAdapter?.updateData(sweetOrHotGirls)
        }

        cardStack.resetStack()
    }

    private fun startProfileActivity(profileId: Int, profileIsFavorite: Boolean) {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtra(IntentVar.ID, profileId)
        intent.putExtra(IntentVar.FAVORITE, profileIsFavorite)
        startActivity(intent)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Success does nothing; only failures are reported to the user.
     */
    private fun likeGirl(id: Int) {
        ServerAPI.shared.sweetOrHotLike(id, callback = object : APIListCallback<ResponseBody> {
            override fun onSuccess(data: List<ResponseBody>?) {

            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, this@SweetOrHotActivity)
            }
        })
    }

    /**
     * Both outcomes return the flags to like mode, ending the favorite mode started by the button.
     */
    private fun favoriteGirl(id: Int) {
        ServerAPI.shared.sweetOrHotFavorite(id, callback = object : APIListCallback<ResponseBody> {
            override fun onSuccess(data: List<ResponseBody>?) {
                isFavoriteClicked = false
                isLikeClicked = true
            }

            // A refused favorite ends the favorite mode too, so later right swipes like again.
            override fun onFailure(code: Int, message: String?) {
                isFavoriteClicked = false
                isLikeClicked = true
            }
        })
    }

    /**
     * Persisting here lets the unswiped cards survive leaving the screen; the next onCreate
     * restores them.
     */
    override fun onStop() {
        super.onStop()

        saveGirlsListToJson()
    }

    override fun onBackPressed() {
        closeActivity()
    }

    /**
     * Closing starts MainActivity rather than finishing this activity.
     */
    private fun closeActivity() {
        startMainActivity()
    }
}
