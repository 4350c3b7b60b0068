// Stand-in for React Native's DefaultReactNativeHost: the architecture and engine settings only.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    /**
     * Abstract here, while React Native's class gives both a default.
     */
    abstract val isNewArchEnabled: Boolean
    abstract val isHermesEnabled: Boolean
}
