/*
 * Declares an abstract numeric element type that subclasses complete with arithmetic, identity
 * values, conversion to BigInteger and a set of view-scrolling hooks, and gives it a companion of
 * independent static helpers. The helpers cover window-callback wrapping, level-gated logging,
 * JSON and exception conversion to lists, UTF-8 byte-group decoding into UTF-16, view-tree search,
 * Flutter plugin registration and display metrics, saved-state attachment, component builders,
 * protocol parsing and a binary modular inverse. The inverse is the only helper pair with a call
 * chain: invert calls gcdStep repeatedly to strip factors of two. gcdStep and invert both operate
 * on little-endian int-word arrays and rely on TaskUtils for multiword add, subtract and compare.
 */
package app.math

import algebra.Element

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.RecreateOnStartObserver
import androidx.lifecycle.SavedStateHandleController
import androidx.lifecycle.ViewModel

import channels.ChannelError

import com.google.android.gms.internal.auth.InvalidProtocolBufferException

import compat.Api29InsetsBuilder
import compat.Api30InsetsBuilder
import compat.LegacyInsetsBuilder
import compat.StartStopListener
import compat.WindowInsetsInfo

import components.ValueFactory
import components.VersionExtractor

import factories.ContextFactory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigInteger

import metrics.InsetsCalculator

import okhttp3.Protocol

import org.json.JSONArray
import org.json.JSONException

import registry.Component
import registry.Dependency

import state.ThreadLocalHolder

import support.StateRegistry

import util.TaskUtils

import versions.LibraryVersion

import views.ViewMatcher

import windows.CallbackWrapper

/**
 * Shared base for field elements: the instance defaults (reciprocalTimes, bitLength, isOne,
 * isZero, isOdd, the fused multiply helpers) are all built from the abstract add, subtract,
 * multiply, one and toBigInteger, so a subclass only has to supply those. The StartStopListener
 * callbacks default to no-ops, and the scroll and layout hooks are left to subclasses.
 */
abstract class FieldElement(@JvmField val type: Int) : StartStopListener, Element {
    
    companion object {
        /**
         * Minimum priority the log helpers emit; with the default WARN, logDebug and logVerbose
         * are dropped while logWarning and logError still reach Log.
         */
        @JvmField
        var logLevel = Log.WARN
        
        /**
         * Returns the holder of the CallbackWrapper installed on this window, installing one
         * around the current callback the first time. The map holds the wrapper only weakly, so
         * once it is collected a later call wraps again.
         */
        @JvmStatic
        fun getWindowCompat(window: Window): ThreadLocalHolder {
            synchronized(CallbackWrapper.lock) {
                val map = CallbackWrapper.wrappers
                val weakRef = map.get(window)
                val existing = if (weakRef != null) weakRef.get() else null
                
                if (existing == null) {
                    val currentCallback = window.callback
                    // A window without a callback gets a fresh holder that is neither installed
                    // nor remembered, so repeated calls each return a new one.
                    if (currentCallback == null) {
                         return ThreadLocalHolder(25)
                    }
                    // The wrapper is set as the window callback before it is recorded, and both
                    // steps happen under the lock, so two threads cannot wrap the same window
                    // twice.
                    val newCallback = CallbackWrapper(currentCallback)
                    window.callback = newCallback
                    map.put(window, WeakReference(newCallback))
                    return newCallback.holder
                } else {
                    return existing.holder
                }
            }
        }
        
        /**
         * A message passes when its level is at or above logLevel; for example, with logLevel
         * VERBOSE, every helper below logs.
         */
        @JvmStatic
        fun isLoggable(level: Int) = logLevel <= level
        @JvmStatic
        fun logVerbose(tag: String?, msg: String?) { if (isLoggable(Log.VERBOSE)) Log.v(tag, msg) }
        @JvmStatic
        fun logDebug(tag: String?, msg: String?) { if (isLoggable(Log.DEBUG)) Log.d(tag, msg) }
        @JvmStatic
        fun logWarning(tag: String?, msg: String?) { if (isLoggable(Log.WARN)) Log.w(tag, msg) }
        @JvmStatic
        fun logError(tag: String?, msg: String?) { if (isLoggable(Log.ERROR)) Log.e(tag, msg) }
        @JvmStatic
        fun logError(tag: String?, msg: String?, tr: Throwable?) { if (isLoggable(Log.ERROR)) Log.e(tag, msg, tr) }
        
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToList(array: JSONArray?): ArrayList<String?>? {
            // A null array maps to null rather than an empty list; a JSONException from getString
            // propagates to the caller.
            if (array == null) return null
            val list = ArrayList<String?>()
            for (i in 0 until array.length()) list.add(array.getString(i))
            return list
        }
        
        /**
         * A non-negative signed byte has its top bit clear, i.e. it is a single-byte UTF-8
         * character.
         */
        @JvmStatic
        fun isOneByte(b: Byte) = b >= 0
        /**
         * Continuation bytes 0x80 to 0xBF are -128 to -65 as signed bytes, so anything above -65
         * is not a continuation byte.
         */
        @JvmStatic
        fun isNotContinuationByte(b: Byte) = b > -65
        
        @JvmStatic
        @Throws(InvalidProtocolBufferException::class)
        fun decodeTwoByteUtf8(b1: Byte, b2: Byte, target: CharArray, offset: Int) {
            // Lead bytes below 0xC2 (signed -62) are rejected because they would give an overlong
            // encoding, and the second byte must be a continuation byte.
            if (b1 < -62 || isNotContinuationByte(b2)) throw InvalidProtocolBufferException.invalidUtf8()
            // Five payload bits from the lead and six from the follower; for example, 0xC3 0xA9
            // gives (3 << 6) | 0x29 = 0xE9.
            target[offset] = (((b1.toInt() and 31) shl 6) or (b2.toInt() and 63)).toChar()
        }
        
        @JvmStatic
        @Throws(InvalidProtocolBufferException::class)
        fun decodeThreeByteUtf8(b1: Byte, b2: Byte, b3: Byte, target: CharArray, offset: Int) {
            // Accepts only when both trailing bytes are continuation bytes, a 0xE0 lead has a
            // second byte of at least 0xA0 (not overlong), and a 0xED lead has a second byte below
            // 0xA0 (no UTF-16 surrogate code points).
            if (!isNotContinuationByte(b2) && !(b1.toInt() == -32 && b2 < -96) && !(b1.toInt() == -19 && b2 >= -96) && !isNotContinuationByte(b3)) {
                target[offset] = (((b1.toInt() and 15) shl 12) or ((b2.toInt() and 63) shl 6) or (b3.toInt() and 63)).toChar()
            } else throw InvalidProtocolBufferException.invalidUtf8()
        }
        
        @JvmStatic
        @Throws(InvalidProtocolBufferException::class)
        fun decodeFourByteUtf8(b1: Byte, b2: Byte, b3: Byte, b4: Byte, target: CharArray, offset: Int) {
            // The shifted sum is zero only for lead and second-byte pairs that encode U+10000 to
            // U+10FFFF: a 0xF0 lead with second byte 0x80 gives -16 and is rejected as overlong,
            // while a 0xF4 lead with second byte 0x90 reaches 2^30 and is rejected as above
            // U+10FFFF.
            if (isNotContinuationByte(b2) || ((b1.toInt() shl 28) + (b2 + 112)) shr 30 != 0 || isNotContinuationByte(b3) || isNotContinuationByte(b4)) {
                throw InvalidProtocolBufferException.invalidUtf8()
            }
            val codePoint = ((b1.toInt() and 7) shl 18) or ((b2.toInt() and 63) shl 12) or ((b3.toInt() and 63) shl 6) or (b4.toInt() and 63)
            // Writes a surrogate pair, so target must have room at offset + 1; for U+1F600,
            // (0x1F600 >>> 10) + 0xD7C0 = 0xD83D and 0x200 + 0xDC00 = 0xDE00.
            target[offset] = ((codePoint ushr 10) + 55232).toChar()
            target[offset + 1] = ((codePoint and 1023) + Character.MIN_LOW_SURROGATE.code).toChar()
        }
        
        /**
         * Depth-first, pre-order search that stops at the first view the matcher accepts; a null
         * view is simply no match.
         */
        @JvmStatic
        fun findView(view: View?, matcher: ViewMatcher): Boolean {
            if (view == null) return false
            if (matcher.matches(view)) return true
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    if (findView(view.getChildAt(i), matcher)) return true
                }
            }
            return false
        }
        
        @JvmStatic
        fun registerGeneratedPlugins(engine: FlutterEngine) {
            try {
                GeneratedPluginRegistrant::class.java.getDeclaredMethod("registerWith", FlutterEngine::class.java).invoke(null, engine)
            } catch (e: Exception) {
                Log.e("GeneratedPluginsRegister",
                        "Tried to automatically register plugins with FlutterEngine (" + engine
                        + ") but could not find or invoke the GeneratedPluginRegistrant.")
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }
        
        /**
         * Produces exactly three entries in the order: toString, simple class name, then the cause
         * together with the full stack trace.
         */
        @JvmStatic
        fun throwableToList(ex: Throwable): ArrayList<Any?> {
            val list = ArrayList<Any?>(3)
            list.add(ex.toString())
            list.add(ex.javaClass.simpleName)
            list.add("Cause: " + ex.cause + ", Stacktrace: " + Log.getStackTraceString(ex))
            return list
        }
        
        // Maps a zero-based index to its one-based value; unknown indexes fall back to 1
        @JvmStatic
        fun indexToValue(index: Int): Int {
            val values = intArrayOf(1, 2, 3)
            for (i in 0 until 3) {
                val value = values[i]
                val valueIndex = value - 1
                if (value == 0) throw NullPointerException()
                if (valueIndex == index) return value
            }
            return 1
        }
        
        /**
         * Works only when the ViewModel already carries an unattached controller under that tag.
         * After attaching, a lifecycle in CREATED or DESTROYED gets an observer that recreates on
         * start; INITIALIZED, STARTED or RESUMED schedules recreation at once.
         */
        @JvmStatic
        fun attachSavedStateController(viewModel: ViewModel, registry: StateRegistry, lifecycle: Lifecycle) {
            val controller = viewModel.getCloseable<SavedStateHandleController>("androidx.lifecycle.savedstate.vm.tag")
            if (controller != null && !controller.isAttached) {
                controller.attachToLifecycle(registry, lifecycle)
                val currentState = lifecycle.currentState
                if (currentState != Lifecycle.State.INITIALIZED && currentState.compareTo(Lifecycle.State.STARTED) < 0) {
                    lifecycle.addObserver(RecreateOnStartObserver(registry, lifecycle))
                } else {
                    registry.scheduleRecreation()
                }
            }
        }
        
        /**
         * Checks only the first count slots; a count larger than the array ends in an
         * index-out-of-bounds error instead of the null message.
         */
        @JvmStatic
        fun checkElementsNotNull(count: Int, elements: Array<Any?>) {
            for (index in 0 until count) {
                if (elements[index] == null) {
                    throw NullPointerException("at index " + index)
                }
            }
        }
        
        /**
         * Builds a component whose factory returns the given fixed LibraryVersion, with no
         * dependencies declared.
         */
        @JvmStatic
        fun versionComponent(name: String, version: String): Component {
            val libraryVersion = LibraryVersion(name, version)
            val builder = Component.builder(LibraryVersion::class.java)
            builder.kind = 1
            builder.factory = ValueFactory(6, libraryVersion)
            return builder.build()
        }
        
        /**
         * Unlike versionComponent, this declares a Context dependency so the version can be read
         * at build time through the extractor.
         */
        @JvmStatic
        fun versionComponentFromContext(name: String, extractor: VersionExtractor): Component {
            val builder = Component.builder(LibraryVersion::class.java)
            builder.kind = 1
            builder.add(Dependency.of(Context::class.java))
            builder.factory = ContextFactory(name, 14, extractor)
            return builder.build()
        }
        
        /**
         * Matching is exact and case-sensitive; note that "h2" maps to HTTP_2, and any other
         * string fails with IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parseProtocol(protocol: String): Protocol {
             return if (protocol == "http/1.0") Protocol.HTTP_1_0
               else if (protocol == "http/1.1") Protocol.HTTP_1_1
               else if (protocol == "h2_prior_knowledge") Protocol.H2_PRIOR_KNOWLEDGE
               else if (protocol == "h2") Protocol.HTTP_2
               else if (protocol == "spdy/3.1") Protocol.SPDY_3
               else if (protocol == "quic") Protocol.QUIC
               else throw IOException("Unexpected protocol: " + protocol)
        }
        
        /**
         * Divides v by 2^sv until it is odd, and divides a by 2 modulo u the same number of times,
         * where u is the modulus and rm is the word above a's top word. Returns the updated rm,
         * which invert keeps as the sign of a.
         */
        @JvmStatic
        fun gcdStep(len: Int, u1: Int, u: IntArray, v: IntArray, a: IntArray): Int {
            var count = len
            var rm = u1
            val width = u.size
            // Right shift until v becomes odd
            var sv = 0
            while (true) {
                val w = v[0]
                // A zero low word shifts v down one whole word, i.e. divides it by 2^32, counting
                // 32 toward sv.
                if (w == 0) {
                    var t = count
                    var carry = 0
                    while (t-- > 0) {
                        val curV = v[t]
                        v[t] = carry
                        carry = curV
                    }
                    sv += 32
                    continue
                }
                // Counts the trailing zero bits of the lowest nonzero word.
                var right = 0
                var wCopy = w
                while ((wCopy and 1) == 0) {
                    wCopy = wCopy ushr 1; right++
                }
                if (right > 0) {
                    var carry = 0
                    var t = count
                    while (t-- > 0) {
                        val curV = v[t]
                        // A shift count of -right is taken modulo 32 on Int, so this is shl (32 -
                        // right), which carries the low bits of the next higher word into the top
                        // of this one.
                        v[t] = (carry shl (-right)) or (curV ushr right)
                        carry = curV
                    }
                    sv = sv + right
                }
                break
            }
            // Right shift a the same number, adding u if a is odd
            for (i in 0 until sv) {
                // An odd a is made even by adding or subtracting the modulus, chosen by the sign
                // in rm, so the following halving is exact modulo u; this only works for an odd
                // modulus.
                if ((a[0] and 1) != 0) {
                    rm += if (rm < 0) TaskUtils.addInPlace(width, u, a) else TaskUtils.subtractInPlace(width, u, a)
                }
                var t = width
                var carry = rm
                while (t-- > 0) {
                    val curA = a[t]
                    // rm supplies the bit shifted into a's top word and is not itself shifted.
                    a[t] = (carry shl 31) or (curA ushr 1)
                    carry = curA
                }
            }
            return rm
        }
        
        @JvmStatic
        fun exceptionToList(ex: Throwable): List<Any?> {
            return if (ex is ChannelError) listOf(ex.code, ex.errorMessage, ex.details)
                   else listOf(ex.javaClass.simpleName, ex.toString(), "Cause: " + ex.cause + ", Stacktrace: " + Log.getStackTraceString(ex))
        }
        
        @JvmStatic
        fun channelError(channelName: String?): ChannelError {
            return ChannelError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "")
        }
        
        // Inverse of x modulo modulus, written into z
        @JvmStatic
        fun invert(modulus: IntArray, x: IntArray, z: IntArray) {
            // Binary extended Euclid: it keeps a·x ≡ u and b·x ≡ v modulo the modulus while u and
            // v shrink, until one of them reaches 1. For modulus 7 and x 3, v becomes 4 and b
            // becomes -1; halving twice gives b = 5, and 3·5 = 15 ≡ 1.
            val length = modulus.size
            // Zero has no inverse, and one is its own inverse, so both are settled before any
            // work.
            if (TaskUtils.isZero(x, length)) throw IllegalArgumentException("'x' cannot be 0")
            if (TaskUtils.isOne(x, length)) {
                System.arraycopy(x, 0, z, 0, length)
                return
            }
            val u = IntArray(length)
            System.arraycopy(x, 0, u, 0, length)
            val a = IntArray(length)
            a[0] = 1
            
            var mA = 0
            // Starting from u = x and a = 1, even x first has its factors of two removed, and a is
            // halved modulo the modulus to match.
            if (((1 and u[0]) == 0)) mA = gcdStep(length, 0, modulus, u, a)
            
            // A negative sign in mA means a is held below zero, so the modulus is added to bring
            // the result into range.
            if (TaskUtils.isOne(u, length)) {
                 if (mA < 0) TaskUtils.add(modulus.size, a, modulus, z)
                 else System.arraycopy(a, 0, z, 0, modulus.size)
                 return
            }
            
            val v = IntArray(length)
            System.arraycopy(modulus, 0, v, 0, length)
            val b = IntArray(length)
            
            var mB = 0
            var uvLen = length
            while (true) {
                // Drops top words that are zero in both u and v, so the compares and subtracts
                // below work on the shortest common length.
                if (u[uvLen - 1] == 0 && v[uvLen - 1] == 0) {
                    uvLen--
                    continue
                }
                if (TaskUtils.greaterOrEqual(uvLen, u, v)) {
                    TaskUtils.subtractInPlace(uvLen, v, u)
                    // The larger of u and v has the smaller subtracted from it, its coefficient is
                    // reduced in the same way with the borrow folded into its sign, and the now
                    // even value is halved by gcdStep.
                    mA = gcdStep(uvLen, TaskUtils.subtractInPlace(length, b, a) - mB + mA, modulus, u, a)
                    if (TaskUtils.isOne(u, uvLen)) break
                } else {
                    TaskUtils.subtractInPlace(uvLen, u, v)
                    mB = gcdStep(uvLen, TaskUtils.subtractInPlace(length, a, b) - mA + mB, modulus, v, b)
                     if (TaskUtils.isOne(v, uvLen)) {
                         if (mB < 0) TaskUtils.add(modulus.size, b, modulus, z)
                         else System.arraycopy(b, 0, z, 0, modulus.size)
                         return
                     }
                }
            }
            
             // Reached when u hit 1, so a is the inverse after the same sign correction.
             if (mA < 0) TaskUtils.add(modulus.size, a, modulus, z)
             else System.arraycopy(a, 0, z, 0, modulus.size)
        }        
        /**
         * Does nothing when the context leads to no Activity. Otherwise it sends the full display
         * size in pixels and the context's density to the engine for the default display.
         */
        @JvmStatic
        fun updateDisplayMetrics(context: Context, engine: FlutterEngine) {
            val activity = findActivity(context)
            if (activity != null) {
                val sdk = Build.VERSION.SDK_INT
                // From API 30, the maximum window bounds are used; earlier versions use the real
                // size of the default display, anchored at 0,0.
                val displayBounds = if (sdk >= Build.VERSION_CODES.R) {
                    val wm = activity.getSystemService(WindowManager::class.java)
                    wm.maximumWindowMetrics.bounds
                } else {
                    val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = wm.defaultDisplay
                    val size = Point()
                    display.getRealSize(size)
                    Rect(0, 0, size.x, size.y)
                }
                val insets: WindowInsetsInfo = if (sdk >= Build.VERSION_CODES.R) {
                    if (sdk < Build.VERSION_CODES.R) {
                        throw Exception("Incompatible SDK version")
                    }
                    InsetsCalculator.instance.computeInsets(activity)
                } else {
                    (if (sdk >= Build.VERSION_CODES.R) Api30InsetsBuilder() else if (sdk >= Build.VERSION_CODES.Q) Api29InsetsBuilder() else LegacyInsetsBuilder()).build()
                }
                val left = displayBounds.left
                val top = displayBounds.top
                val right = displayBounds.right
                val bottom = displayBounds.bottom
                // require throws IllegalArgumentException, so inverted bounds stop the update
                // before anything reaches the engine.
                require(left <= right) { "Left must be less than or equal to right, left: " + left + ", right: " + right }
                require(top <= bottom) { "top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom }
                val width = Rect(left, top, right, bottom).width().toFloat()
                val height = Rect(left, top, right, bottom).height().toFloat()
                val density = context.resources.displayMetrics.density
                engine.nativeBridge.updateDisplayMetrics(Display.DEFAULT_DISPLAY, width, height, density)
            }
        }
        
        /**
         * Unwraps ContextWrapper base contexts recursively until it finds an Activity, returning
         * null when the chain ends without one.
         */
        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            if (context == null) return null
            if (context is Activity) return context
            if (context is ContextWrapper) return findActivity(context.baseContext)
            return null
        }
        

    }
    
    abstract fun inverse(): FieldElement
    abstract fun divide(a: FieldElement): FieldElement
    /**
     * Returns 1 + a·b; this element itself is used only to obtain one().
     */
    open fun reciprocalTimes(a: FieldElement, b: FieldElement): FieldElement {
         return one().add(a.multiply(b))
    }
    /**
     * Taken from the BigInteger form, so subclasses with their own representation may override it
     * more cheaply.
     */
    open fun bitLength(): Int = toBigInteger().bitLength()
    abstract fun twice(): FieldElement
    
    abstract fun zero(): FieldElement
    abstract fun one(): FieldElement
    
    /**
     * For non-negative values, 1 is the only number with a bit length of 1; zero has a bit length
     * of 0.
     */
    open fun isOne(): Boolean = bitLength() == 1
    open fun isZero(): Boolean = toBigInteger().signum() == 0
    open fun isOdd(): Boolean = toBigInteger().testBit(0)

    abstract fun multiply(a: FieldElement): FieldElement
    /**
     * Computes this·a - b·c as two separate multiplies and a subtract; subclasses may fuse them.
     */
    open fun multiplyMinusProduct(a: FieldElement, b: FieldElement, c: FieldElement): FieldElement {
        return multiply(a).subtract(b.multiply(c))
    }
    open fun multiplyPlusProduct(a: FieldElement, b: FieldElement, c: FieldElement): FieldElement {
        return multiply(a).add(b.multiply(c))
    }
    abstract fun negate(): FieldElement
    abstract fun toBigInteger(): BigInteger

    override fun toString(): String {
        // Elements whose type is 12 print as lowercase hexadecimal without a prefix; all others
        // use the default Object form.
        if (type == 12) return toBigInteger().toString(16)
        return super.toString()
    }
    
    abstract fun subtract(a: FieldElement): FieldElement
    abstract fun add(a: FieldElement): FieldElement
    
    abstract fun setPrecision(value: Int)
    override fun onStart() {}
    override fun onStop() {}
    open fun onViewChanged(view: View?, value: Int) {}
    abstract fun layoutView(view: View?, x: Int, y: Int)
    abstract fun canScroll(view: View?, direction: Int): Boolean
    abstract fun onScroll(view: View?, dx: Float, dy: Float)
    /**
     * Both offsets default to 0, so subclasses override them only when their view is shifted.
     */
    open fun getOffsetX(view: View?): Int = 0
    open fun getOffsetY(): Int = 0
    abstract fun getScrollOffset(view: View?, direction: Int): Int
    abstract fun getScrollDistance(view: View?, direction: Int): Int
    
    abstract fun getMaxBits(): Int
}
