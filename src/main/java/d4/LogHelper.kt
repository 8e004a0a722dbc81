package d4

import android.util.Log

object LogHelper {
    /** Logs [prefix] followed by [message] as an error under [tag]. */
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
