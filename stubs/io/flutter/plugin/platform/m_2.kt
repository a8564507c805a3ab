// Stand-in for Flutter's platform-view class m_2: e(flag) records the flag that it was given.
package io.flutter.plugin.platform

class m_2 {
    @JvmField var flag: Boolean? = null

    fun e(value: Boolean) {
        flag = value
    }
}
