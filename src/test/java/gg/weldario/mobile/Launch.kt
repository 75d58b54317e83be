/*
 * Builds the activity that the package manager names as this package's launcher entry, runs it
 * through Robolectric's setup, and prints the first screen: the WebView's last loaded address,
 * each bottom bar item, the status bar colour and whether the offline overlay is showing. It
 * asserts nothing.
 */
package gg.weldario.mobile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app from the manifest's launcher entry and prints its screen: `mvn -q test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The double bang fails at once if the manifest declares no launcher activity for this
        // package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // Views are reached by position: child 0 holds the WebView and then the bar, and child 2
        // is the offline overlay, so any reorder makes these casts throw.
        val root = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        val content = root.getChildAt(0) as ViewGroup
        val bar = content.getChildAt(1) as ViewGroup
        println("Launched ${activity.javaClass.simpleName}")
        println("WebView URL: ${shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl}")
        println("Bottom bar: " + (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
            .joinToString("  ") { (if (it.isSelected) "[*] " else "[ ] ") + it.contentDescription })
        println("System bars: #%08X".format(activity.window.statusBarColor))
        println("Offline overlay: " + if (root.getChildAt(2).visibility == View.VISIBLE) "shown" else "hidden")
    }
}
