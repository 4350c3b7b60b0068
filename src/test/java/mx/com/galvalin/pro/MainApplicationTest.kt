/*
 * Checks MainApplication's start-up and wiring with the application created lazily, so a test can
 * register an Expo lifecycle listener before the first read of app creates it. It asserts the
 * start-up order, the host's packages and settings, the billing module's JS name, and that
 * MainActivity is current only while resumed.
 */
package mx.com.galvalin.pro

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainApplicationTest {
    /**
     * A getter, so the first read creates the lazy application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startInitialisesSoLoaderThenTellsExpoAndHandsOnConfigurationChanges() {
        val seen = mutableListOf<Any?>()
        val listener = object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) {
                seen.addAll(listOf(application, SoLoader.context, SoLoader.externalSoMapping))
            }
            override fun onConfigurationChanged(newConfig: Configuration) {
                seen += newConfig
            }
        }
        // Added before app is first read, because creating the application is what calls onCreate
        // on the dispatcher's listeners.
        ApplicationLifecycleDispatcher.listeners += listener
        try {
            val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
            app.onConfigurationChanged(landscape)
            // Trace: onCreate gets app, SoLoader.context is already app and its mapping
            // OpenSourceMergedSoMapping, so SoLoader.init ran before Expo was told. landscape
            // comes last, from onConfigurationChanged.
            assertEquals(listOf(app, app, OpenSourceMergedSoMapping, landscape), seen)
        } finally {
            // The dispatcher is a singleton object, so a listener left in it would record other
            // tests' calls.
            ApplicationLifecycleDispatcher.listeners -= listener
        }
    }

    @Test
    fun hostListsAutolinkedThenAppPackagesAndReactHostHasBillingModule() {
        val host = app.reactNativeHost as DefaultReactNativeHost
        // PackageList gives no autolinked packages, so only the app's four remain, in this order.
        assertEquals(
            listOf(AudioRoutePackage::class, HotspotPackage::class, KeepAlivePackage::class, RyderBillingPackage::class),
            host.getPackages().map { it::class })
        // Expected: the Expo virtual Metro entry as JS main module, developer support and the new
        // architecture off, and Hermes on.
        assertEquals(listOf(".expo/.virtual-metro-entry", false, false, true),
            listOf(host.getJSMainModuleName(), host.getUseDeveloperSupport(), host.isNewArchEnabled, host.isHermesEnabled))
        // Each ReactHost makes its own context, so both reads must give one host for JsApp's
        // listeners and the current activity to share it.
        assertSame(app.reactHost, app.reactHost)
        // ReactHost keys modules by getName, so RyderBillingModule must answer to
        // "RyderPlayBilling".
        assertEquals(RyderBillingModule::class, app.reactHost.nativeModules["RyderPlayBilling"]!!::class)
    }

    @Test
    fun mainActivityIsCurrentWhileResumed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val reactContext = app.reactHost.currentReactContext
        assertSame(controller.get(), reactContext.currentActivity)
        controller.pause()
        assertNull(reactContext.currentActivity)
    }
}
