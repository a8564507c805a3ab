package compat

import android.view.WindowInsets

/**
 * Builds empty insets from SDK 29 on.
 */
open class Api29InsetsBuilder : LegacyInsetsBuilder() {
    /**
     * WindowInsets.Builder exists only from SDK 29, so this builder must not run on older devices.
     */
    override fun build() = WindowInsetsInfo(WindowInsets.Builder().build())
}
