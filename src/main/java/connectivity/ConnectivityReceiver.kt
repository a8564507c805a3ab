package connectivity

import io.flutter.plugin.common.EventSink

/**
 * Sends the network types that [connectivity] reports to [events].
 */
class ConnectivityReceiver(@JvmField val events: EventSink, @JvmField val connectivity: Connectivity)
