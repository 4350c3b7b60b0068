/*
 * Plays the JS side in tests. It records every event the app emits into events, in order, and
 * turns each promise-taking call into a return value. call appends a recording Promise as the last
 * argument and lets the main looper run, so posted work such as a purchase outcome completes. It
 * then returns the resolved value, a Rejection, or null if nothing settled.
 */
package mx.com.galvalin.pro

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Shadows.shadowOf

/**
 * What a rejected promise becomes; any throwable given to reject is dropped.
 */
data class Rejection(val code: String, val message: String?)

/** Does the JS app's part: hears the app's events and calls RyderPlayBilling through its reactHost. */
class JsApp(app: MainApplication) {
    val host = app.reactHost
    val events = mutableListOf<Pair<String, Any?>>()

    init {
        host.currentReactContext.jsEventListeners += { name, data -> events += name to data }
    }

    /** Gives what the promise resolved, or its Rejection, once the main looper has run. */
    fun call(method: String, vararg args: Any?): Any? {
        var outcome: Any? = null
        val promise = object : Promise {
            override fun resolve(value: Any?) { outcome = value }
            override fun reject(code: String, message: String?) { outcome = Rejection(code, message) }
            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        }
        host.call("RyderPlayBilling", method, *args, promise)
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }
}
