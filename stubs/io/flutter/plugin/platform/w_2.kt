// Stand-in for Flutter's platform-view class w_2: Q holds its pending action.
package io.flutter.plugin.platform

class w_2(@JvmField var Q: Any?)
