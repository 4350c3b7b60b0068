/*
 * Sets up the process-wide React Native runtime for the app. A default host, wrapped by Expo's
 * ReactNativeHostWrapper, supplies the autolinked packages plus four app-local ones, the JS entry
 * module and Hermes on the old architecture. onCreate loads native libraries before Expo's
 * lifecycle dispatcher runs, and configuration changes reach that dispatcher after the platform
 * has handled them.
 */
package mx.com.galvalin.pro

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // Autolinked packages come first and the four app-local packages are appended after
            // them, which is how RyderBillingPackage's module gets registered.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                  add(AudioRoutePackage())
                  add(HotspotPackage())
                  add(KeepAlivePackage())
                  add(RyderBillingPackage())
                }
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"
            // Developer support is off here whatever the build type.
            override fun getUseDeveloperSupport(): Boolean = false
            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader is initialised before the Expo dispatcher so native libraries can be resolved when
    // modules start.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
