/*
 * Tests the swipe-card screen: skip, undo, like and favourite, the new batch that follows when the
 * stack runs low, and cards that survive a screen restart. Every check of the visible card goes
 * through top. top forces a layout of the SwipeStack and reads the name on its last child, which
 * is the card drawn on top. Effects on the server are read from man 1001's liked and favourites
 * sets.
 */
package net.zalriza.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import link.fls.swipestack.SwipeStack
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.activities.SweetOrHotActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CardsTest : AppTest() {
    /**
     * A getter, so each read sees the server's current record for man 1001.
     */
    private val john get() = server.state.men[1001]!!

    /** The name on the top card, as the stack lays it out. */
    private fun Activity.top(): String {
        // The stack is laid out first so it has created its card views. An empty stack yields an
        // empty name.
        val stack = findViewById<SwipeStack>(R.id.container_sweet_or_hot).also { layOut(it) }
        return if (stack.childCount == 0) "" else stack.getChildAt(stack.childCount - 1).findViewById<TextView>(R.id.name).text.toString()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun skipUndoLikeAndFavouriteReachTheStackAndTheServer() {
        signIn()
        val cards = start<SweetOrHotActivity>(Intent(app, SweetOrHotActivity::class.java))
        waitUntil("the first card") { cards.top() == "Anna" }

        cards.click(R.id.button_delete)
        assertEquals("Maria", cards.top())
        // After a skip, the undo button is shown.
        assertEquals(View.VISIBLE, cards.findViewById<View>(R.id.button_revert).visibility)
        cards.click(R.id.button_revert)
        assertEquals("Anna", cards.top())

        cards.click(R.id.button_like)
        waitUntil("the like") { 17 in john.liked }
        assertEquals("Maria", cards.top())
        cards.click(R.id.button_favorite)
        waitUntil("the favourite") { 31 in john.favourites }
        // The favourite button adds only to favourites, not to likes.
        assertFalse(31 in john.liked)
        // The screen has set RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(cards).resultCode)

        // fewer than seven cards were left: a new batch follows the cards not yet swiped
        waitForReplies()
        assertEquals("Elena", cards.top())
        // a favourite the server refuses ends the favourite mode: the next drag to the right likes
        server.state.ladies.remove(38)
        cards.click(R.id.button_favorite)
        waitForReplies()
        assertEquals("Natalia", cards.top())
        // After the refused favourite, a right swipe must count as a like and not as a favourite.
        cards.findViewById<SwipeStack>(R.id.container_sweet_or_hot).swipeTopViewToRight()
        waitUntil("the like") { 45 in john.liked }
        assertFalse(45 in john.favourites)
    }

    @Test
    fun unswipedCardsComeBackAndACardOpensItsProfile() {
        signIn()
        val intent = Intent(app, SweetOrHotActivity::class.java)
        // Built by hand so this first screen can be paused and stopped while keeping its state.
        val first = Robolectric.buildActivity(SweetOrHotActivity::class.java, intent).setup()
        waitUntil("the first card") { first.get().top() == "Anna" }
        first.get().click(R.id.button_delete)
        // It is only stopped, not destroyed, before a second screen starts with the same intent.
        first.pause().stop()

        // the saved cards come back as they were, not as a new batch from the server
        val again = start<SweetOrHotActivity>(intent)
        assertEquals("Maria", again.top())
        val stack = again.findViewById<SwipeStack>(R.id.container_sweet_or_hot)
        // Tapping the name on the top card opens that lady's profile with her id, 31 here.
        stack.getChildAt(stack.childCount - 1).findViewById<View>(R.id.name).performClick()
        val profile = shadowOf(again).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(31, profile.getIntExtra("id", 0))
        assertTrue(profile.hasExtra("favorite"))
    }
}
