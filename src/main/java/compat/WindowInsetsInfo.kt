package compat

import android.view.WindowInsets

/**
 * A window's insets; null where the SDK has no way to build them.
 */
class WindowInsetsInfo(@JvmField val insets: WindowInsets?)
