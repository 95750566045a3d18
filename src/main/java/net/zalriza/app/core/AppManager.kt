/*
 * Wraps one Activity and starts other screens from it with explicit Intents, using that activity
 * both as the Intent context and as the launcher. Each start method builds a fresh Intent and
 * starts it at once, so the caller stays on the back stack beneath the new screen. The three text
 * screens share one RichTextActivity and differ only in a type extra. Back handling is gated by
 * isFinishAllowed, which starts false and can be changed only from inside this class.
 */
package net.zalriza.app.core

import android.app.Activity
import android.content.Intent

import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.BlockedUsersActivity
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.ContactUsActivity
import net.zalriza.app.activities.EditPhotoActivity
import net.zalriza.app.activities.GalleryActivity
import net.zalriza.app.activities.InboxActivity
import net.zalriza.app.activities.InfoRegisterActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.activities.OwnProfileActivity
import net.zalriza.app.activities.PriceActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.activities.PurchaseCoinsActivity
import net.zalriza.app.activities.ResetPasswordActivity
import net.zalriza.app.activities.RichTextActivity
import net.zalriza.app.activities.SearchActivity
import net.zalriza.app.activities.SettingsActivity
import net.zalriza.app.consts.IntentVar

class AppManager {

    /**
     * The Intent context and launcher for every start method; the manager holds no other reference
     * to a screen.
     */
    val activity: Activity

    /**
     * onBackPressed reads this flag, and its private setter means no caller outside this class can
     * change it.
     */
    var isFinishAllowed: Boolean = false
        private set

    constructor(activity: Activity) {
        this.activity = activity
    }

    companion object {
        /**
         * Builds a new AppManager on every call instead of returning a shared one, so two calls
         * for the same activity give separate instances, each with its own isFinishAllowed.
         */
        fun getInstance(activity: Activity): AppManager {
            return AppManager(activity)
        }
    }

    /**
     * Does nothing while isFinishAllowed is false; otherwise it finishes the wrapped activity,
     * which removes it from the back stack.
     */
    fun onBackPressed() {
        if (isFinishAllowed) activity.finish()
    }

    /**
     * This and the other direct start methods add no extras or flags, so the target opens on top
     * of the calling activity in the same task.
     */
    fun startAuthActivity() {
        val intent = Intent(activity, AuthActivity::class.java)
        activity.startActivity(intent)
    }

    fun startMainActivity() {
        val intent = Intent(activity, MainActivity::class.java)
        activity.startActivity(intent)
    }

    fun startGalleryActivity() {
        val intent = Intent(activity, GalleryActivity::class.java)
        activity.startActivity(intent)
    }

    fun startChatActivity() {
        val intent = Intent(activity, ChatActivity::class.java)
        activity.startActivity(intent)
    }

    fun startInboxActivity() {
        val intent = Intent(activity, InboxActivity::class.java)
        activity.startActivity(intent)
    }

    fun startProfileActivity() {
        val intent = Intent(activity, ProfileActivity::class.java)
        activity.startActivity(intent)
    }

    fun startPriceActivity() {
        val intent = Intent(activity, PriceActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Shared launcher for the text screens. For example, startTermsActivity passes
     * IntentVar.RT_TERMS under IntentVar.TYPE, so one RichTextActivity class serves about, IMBRA
     * and terms, told apart only by that extra.
     */
    private fun startRTActivity(type: String) {
        val intent = Intent(activity, RichTextActivity::class.java)
        intent.putExtra(IntentVar.TYPE, type)
        activity.startActivity(intent)
    }

    fun startAboutActivity() {
        startRTActivity(IntentVar.RT_ABOUT)
    }

    fun startIMBRAActivity() {
        startRTActivity(IntentVar.RT_IMBRA)
    }

    fun startTermsActivity() {
        startRTActivity(IntentVar.RT_TERMS)
    }

    fun startSearchActivity() {
        val intent = Intent(activity, SearchActivity::class.java)
        activity.startActivity(intent)
    }

    fun startOwnProfileActivity() {
        val intent = Intent(activity, OwnProfileActivity::class.java)
        activity.startActivity(intent)
    }

    fun startInfoRegisterActivity() {
        val intent = Intent(activity, InfoRegisterActivity::class.java)
        activity.startActivity(intent)
    }

    fun startEditProtoActivity() {
        val intent = Intent(activity, EditPhotoActivity::class.java)
        activity.startActivity(intent)
    }

    fun startContactUsActivity() {
        val intent = Intent(activity, ContactUsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startPurchaseCoinsActivity() {
        val intent = Intent(activity, PurchaseCoinsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startSettingsActivity() {
        val intent = Intent(activity, SettingsActivity::class.java)
        activity.startActivity(intent)
    }

    fun startResetPasswordActivity() {
        val intent = Intent(activity, ResetPasswordActivity::class.java)
        activity.startActivity(intent)
    }

    fun startBlockedUsersActivity() {
        val intent = Intent(activity, BlockedUsersActivity::class.java)
        activity.startActivity(intent)
    }

}
