package net.zalriza.app

import net.zalriza.app.activities.AuthActivity
import net.zalriza.app.activities.SweetOrHotActivity
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.network.ServerAPI
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun aStoredValidTokenIsCheckedWithTheServerAndOpensSweetOrHot() {
        signIn()
        ServerAPI.shared.initialize(null) // a new process: only the stored session is left
        opened(launchApp(), SweetOrHotActivity::class.java)
    }

    @Test
    fun anExpiredOrRejectedTokenOpensSignIn() {
        signIn()
        DataStorage.putTokenExpires(System.currentTimeMillis() - 1000) // the server still knows it
        opened(launchApp(), AuthActivity::class.java)

        // The expiry moves into the future here, so only the server's rejection can send this
        // second launch to sign-in.
        DataStorage.putTokenExpires(System.currentTimeMillis() + 60_000)
        server.state.tokens.clear() // the server answers invalidToken
        opened(launchApp(), AuthActivity::class.java)
    }
}
