// Stand-in for the parts of Android that start the app's process, used by the tests and by AppStart
// under Robolectric: what a device has and does before the app's own code runs.
package net.zalriza.host

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import net.zalriza.app.services.ChatService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Host {

    /**
     * Points the app at the given server, gives the device its id, creates the manifest's
     * providers in their init order and hands over the ChatService that the app binds.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(app: Application, serverUrl: String): ChatService {
        System.setProperty("zalriza.server", serverUrl)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        val service = Robolectric.buildService(ChatService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ChatService::class.java), service.onBind(Intent()))
        return service
    }
}
