package logging

import android.util.Log

object LogHelper {
    /** Logs [prefix] followed by [message] as an error under [tag]. */
    fun error(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
