// Stand-in for Expo's host wrapper and application lifecycle dispatcher. No Expo module is linked
// here, so the dispatcher has no listener until one is added.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactNativeHost
import java.util.WeakHashMap

/** Hands each call on to the host it wraps. */
class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    DefaultReactNativeHost(application) {
    override fun getPackages() = host.getPackages()
    override fun getJSMainModuleName() = host.getJSMainModuleName()
    override fun getUseDeveloperSupport() = host.getUseDeveloperSupport()
    override val isNewArchEnabled get() = (host as DefaultReactNativeHost).isNewArchEnabled
    override val isHermesEnabled get() = (host as DefaultReactNativeHost).isHermesEnabled

    companion object {
        private val reactHosts = WeakHashMap<ReactNativeHost, ReactHost>()

        /** One ReactHost per ReactNativeHost. */
        @JvmStatic
        fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
            reactHosts.getOrPut(reactNativeHost) { ReactHost(context, reactNativeHost) }
    }
}

interface ApplicationLifecycleListener {
    fun onCreate(application: Application) {}
    fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
    val listeners = mutableListOf<ApplicationLifecycleListener>()

    @JvmStatic
    fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) =
        listeners.forEach { it.onConfigurationChanged(newConfig) }
}
