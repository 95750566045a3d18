/*
 * Without a stored token, launching the app leads straight to the sign-in activity.
 */
package net.zalriza.app

import net.zalriza.app.activities.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun withoutStoredTokenTheLauncherOpensSignIn() {
        val launcher = launchApp()
        assertEquals(AuthActivity::class.java, next<AuthActivity>(launcher).javaClass)
    }
}
