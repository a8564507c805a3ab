// Stand-in for Play services' invalid-protocol-message exception (P_2). a() makes the one for
// invalid UTF-8.
package com.google.android.gms.internal.auth

import java.io.IOException

class P_2(message: String) : IOException(message) {
    companion object {
        @JvmStatic
        fun a() = P_2("Protocol message had invalid UTF-8.")
    }
}
