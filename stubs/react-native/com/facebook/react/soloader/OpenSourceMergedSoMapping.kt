// Stand-in for React Native's mapping of its merged native libraries, which this JVM does not load.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/**
 * Maps no library names, unlike React Native's object.
 */
object OpenSourceMergedSoMapping : ExternalSoMapping
