package compat

/**
 * Builds empty insets before SDK 29, which has no WindowInsets.Builder.
 */
open class LegacyInsetsBuilder {
    /**
     * The insets are null here, so callers of build must handle a WindowInsetsInfo without insets.
     */
    open fun build() = WindowInsetsInfo(null)
}
