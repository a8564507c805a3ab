package support

import android.content.SharedPreferences
import java.util.ArrayDeque

/**
 * A queue of strings that task 13 writes out to [preferences] under [queueName], each item
 * followed by [separator].
 */
class PreferenceQueue(
    @JvmField val queue: ArrayDeque<String>,
    @JvmField val preferences: SharedPreferences,
    @JvmField val queueName: String,
    @JvmField val separator: String
)
