package channels

/**
 * An error to report over a platform channel, with its [code], [errorMessage] and [details].
 */
class ChannelError(
    @JvmField val code: String,
    @JvmField val errorMessage: String?,
    @JvmField val details: Any?
) : Throwable(errorMessage)
