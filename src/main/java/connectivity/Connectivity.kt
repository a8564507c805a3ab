package connectivity

import android.net.ConnectivityManager

/**
 * Holds the device's ConnectivityManager.
 */
class Connectivity(@JvmField val manager: ConnectivityManager)
