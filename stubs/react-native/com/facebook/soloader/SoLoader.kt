// Stand-in for SoLoader: this JVM loads none of React Native's native libraries, so init only
// keeps what it was given.
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
    var context: Context? = null
        private set
    var externalSoMapping: ExternalSoMapping? = null
        private set

    @JvmStatic
    fun init(context: Context, externalSoMapping: ExternalSoMapping) {
        this.context = context
        this.externalSoMapping = externalSoMapping
    }
}
