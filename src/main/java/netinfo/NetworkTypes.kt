/*
 * Turns a network's capabilities into a list of transport names. Each of the five known transports
 * that is present adds its name, so one network can yield several names.
 */
package netinfo

import android.net.NetworkCapabilities

object NetworkTypes {
    /**
     * The names of the network's transports, or "none" when there is no network.
     */
    @JvmStatic
    fun fromCapabilities(capabilities: NetworkCapabilities?): List<String> {
        if (capabilities == null) return listOf("none")
        val types = ArrayList<String>()
        // Names come out in this order, so capabilities with both wifi and vpn give [wifi, vpn].
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth")
        // Capabilities with none of the five transports give [other], so a network never yields an
        // empty list.
        if (types.isEmpty()) types.add("other")
        return types
    }
}
