/*
 * A React package that adds nothing: both factories return empty lists, so the ReactHost registers
 * no module from it. MainApplicationTest still expects it first among the host's packages.
 */
package mx.com.galvalin.pro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registered by MainApplication; nothing in the app calls a module of it, so it creates no native
 * modules and no view managers.
 */
class AudioRoutePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
