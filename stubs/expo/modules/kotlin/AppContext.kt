// Stand-in for the Expo modules API, which can't be had here: the host's context that a module
// reaches through Module.appContext.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
)
