/*
 * Drives a whole subscription session and prints every promise outcome and event instead of
 * asserting. It resumes MainActivity, then through JsApp connects, loads the -Dskus products and
 * buys the first. It lists owned subscriptions, acknowledges, disconnects and queries once more
 * after the disconnect.
 */
package mx.com.galvalin.pro

import com.facebook.react.bridge.ReadableArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does a JS app's part against the app, with the subscription ids of -Dskus and, when
 * given, the purchase token of -Dack. It prints each promise's outcome and each event.
 */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        // setup() runs the activity up to onResume, which makes it the React context's current
        // activity; requestSubscription needs one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val js = JsApp(RuntimeEnvironment.getApplication() as MainApplication)
        js.host.currentReactContext.jsEventListeners += { name, data -> println("event $name $data") }
        fun say(method: String, vararg args: Any?) = js.call(method, *args).also { println("$method -> $it") }
        val skus = System.getProperty("skus", "").split(",")

        say("initConnection")
        // A rejection is a Rejection, not a ReadableArray, so the cast gives null and no purchase
        // is tried.
        val first = (say("getSubscriptions", ReadableArray(skus.toMutableList())) as? ReadableArray)?.items?.firstOrNull() as Map<*, *>?
        if (first != null) say("requestSubscription", first["sku"], first["offerToken"])
        val owned = (say("getAvailableSubscriptions") as? ReadableArray)?.items.orEmpty().map { it as Map<*, *> }
        // -Dack names one token; without it every owned subscription whose isAcknowledged is false
        // gets acknowledged.
        val tokens = System.getProperty("ack")?.let { listOf(it) }
            ?: owned.filter { it["isAcknowledged"] == false }.map { it["purchaseToken"] }
        tokens.forEach { say("acknowledgePurchase", it) }
        say("endConnection")
        say("getSubscriptions", ReadableArray(skus.toMutableList()))
    }
}
