/*
 * Pins two helpers' contracts. Failures.fail throws IllegalStateException with its message, or
 * with "should not be called" when given none. PlatformDependentHolder keeps one ClassId for
 * kotlin.internal.PlatformDependent.
 */
package app

import app.errors.Failures
import app.platform.PlatformDependentHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AppHelpersTest {
    @Test
    fun failThrowsIllegalStateWithTheMessageOrTheDefault() {
        // A null message in a pair means fail() is called with no argument, so the default text is
        // checked.
        for ((message, expected) in listOf("boom" to "boom", null to "should not be called")) {
            val e = runCatching { if (message == null) Failures.fail() else Failures.fail(message) }.exceptionOrNull()
            assertEquals(IllegalStateException::class, e!!::class)
            assertEquals(expected, e.message)
        }
    }

    @Test
    fun platformDependentClassIsOneClassId() {
        val id = PlatformDependentHolder.getPlatformDependentClass()
        // assertSame compares identity, so a getter that built a new ClassId on each call would
        // fail here.
        assertSame(id, PlatformDependentHolder.getPlatformDependentClass())
        assertEquals("kotlin.internal.PlatformDependent", id.qualifiedName)
    }
}
