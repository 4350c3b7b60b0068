/*
 * Supplies the component name; ReactActivity makes it the context's current activity while
 * resumed.
 */
package mx.com.galvalin.pro

import com.facebook.react.ReactActivity

/**
 * The launcher screen, showing the JS component registered as "main".
 */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"
}
