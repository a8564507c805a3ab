package http

/** The HTTP protocols, as okhttp names them. */
typealias Protocol = okhttp3.Protocol
