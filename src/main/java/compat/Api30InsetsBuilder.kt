package compat

/**
 * Builds empty insets from SDK 30 on.
 */
class Api30InsetsBuilder : Api29InsetsBuilder()
