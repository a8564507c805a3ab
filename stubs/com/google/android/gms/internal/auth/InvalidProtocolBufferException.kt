// Stand-in for the copy of protobuf's InvalidProtocolBufferException that Play services keeps in
// this package. invalidUtf8() makes the one for invalid UTF-8.
package com.google.android.gms.internal.auth

import java.io.IOException

class InvalidProtocolBufferException(message: String) : IOException(message) {
    companion object {
        @JvmStatic
        fun invalidUtf8() = InvalidProtocolBufferException("Protocol message had invalid UTF-8.")
    }
}
