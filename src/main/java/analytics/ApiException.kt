package analytics

/**
 * The analytics server answered with [statusCode], outside 2xx.
 */
class ApiException(@JvmField val statusCode: Int) : Exception("The server answered $statusCode.")
