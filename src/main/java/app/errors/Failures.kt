/*
 * Provides fail, which always throws IllegalStateException with the given or default message; its
 * Nothing return type lets it end any expression branch.
 */
package app.errors

import java.util.concurrent.ConcurrentHashMap

/**
 * Helpers for failing on states that should never be reached.
 */
object Failures {

    private val cache = ConcurrentHashMap<Any, Any>()

    /**
     * Always throws an [IllegalStateException] with the given message.
     */
    @JvmStatic
    fun fail(message: String = "should not be called"): Nothing = throw IllegalStateException(message)
}
