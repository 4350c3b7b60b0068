// Stand-in for React Native's bridge (com.facebook.react.bridge), whose native half cannot load on
// the JVM. Maps and arrays are plain Java collections, so what a module sends to JS can be read back.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null

    /** JS's listeners for device events; the host's caller adds them. */
    val jsEventListeners = mutableListOf<(String, Any?) -> Unit>()

    /** The host that made this context runs as long as the process. */
    fun hasActiveReactInstance() = true

    /**
     * Only the device-event emitter type passes the cast, and it delivers synchronously to every
     * listener. React Native instead returns a proxy for any JS module interface and queues the
     * call to JS.
     */
    fun <T> getJSModule(type: Class<T>): T =
        type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            jsEventListeners.forEach { it(name, data) }
        })
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReadableArray(val items: MutableList<Any?> = ArrayList()) {
    fun size() = items.size
    fun getString(index: Int) = items[index] as String?
    override fun toString() = items.toString()
}

class WritableArray : ReadableArray() {
    fun pushMap(map: WritableMap) {
        items.add(map)
    }
}

class WritableMap : HashMap<String, Any?>() {
    fun putString(key: String, value: String?) = put(key, value)
    fun putDouble(key: String, value: Double) = put(key, value)
    fun putBoolean(key: String, value: Boolean) = put(key, value)
    fun putInt(key: String, value: Int) = put(key, value)
}

object Arguments {
    @JvmStatic fun createMap() = WritableMap()
    @JvmStatic fun createArray() = WritableArray()
}
