// Stand-in for React Native's application host (com.facebook.react), which cannot run on the JVM:
// it runs no JavaScript; ReactHost.call does what the bridge does for a JS call to a native module.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}

abstract class ReactNativeHost(application: Application) {
    abstract fun getPackages(): List<ReactPackage>
    abstract fun getJSMainModuleName(): String
    abstract fun getUseDeveloperSupport(): Boolean
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** One React context over the application, with the native modules of every package of [host]. */
class ReactHost(context: Context, host: ReactNativeHost) {
    val currentReactContext = ReactApplicationContext(context)
    /**
     * A duplicate module name keeps the last module silently, whereas React Native refuses a
     * module that overrides another without saying so.
     */
    val nativeModules: Map<String, NativeModule> =
        host.getPackages().flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.getName() }

    /** Calls a module's @ReactMethod by name with JS's arguments, a Promise last where it takes one. */
    fun call(module: String, method: String, vararg args: Any?) {
        val target = nativeModules.getValue(module)
        target.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *args)
    }
}

/** Shows nothing; while resumed it is the React context's current activity. */
abstract class ReactActivity : Activity() {
    /**
     * Never read here, while React Native starts the JS component of this name.
     */
    protected abstract fun getMainComponentName(): String

    private val reactContext get() = (application as ReactApplication).reactHost.currentReactContext

    override fun onResume() {
        super.onResume()
        reactContext.currentActivity = this
    }

    override fun onPause() {
        reactContext.currentActivity = null
        super.onPause()
    }
}
