/*
 * Each read of packages builds a new empty list, so a caller must keep the one it extends.
 */
package com.facebook.react

/**
 * The React Native packages that autolinking found. This project autolinks none, so the list
 * starts empty and MainApplication adds its own.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf()
}
