/*
 * Robolectric tests that check the static helpers and the abstract base of FieldElement by what
 * they visibly do: a wrapped window callback, log entries, values recorded on FlutterEngine and
 * FlutterJNI, a scheduled recreation on a StateRegistry, or a number compared with
 * java.math.BigInteger. Each test builds its own activity, engine, registry or lifecycle owner, so
 * tests share no objects. The one exception is FieldElement.logLevel, which the logging test sets
 * and does not restore. The words and number helpers convert between BigInteger and little-endian
 * 32-bit word arrays, so invert can be checked against modInverse.
 */
package app.math

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateHandleController
import androidx.lifecycle.ViewModel
import channels.ChannelError
import com.google.android.gms.internal.auth.InvalidProtocolBufferException
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import support.StateRegistry
import versions.LibraryVersion
import windows.CallbackWrapper
import java.io.IOException
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class FieldElementTest {
    /**
     * Each call builds and sets up a new Activity, so two calls give two separate windows.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun getWindowCompatWrapsAWindowOnce() {
        // This window still has the activity as its callback, so getWindowCompat is expected to
        // wrap it in a CallbackWrapper and return the same holder on the second call.
        val window = activity().window
        val holder = FieldElement.getWindowCompat(window)
        assertSame(holder, FieldElement.getWindowCompat(window))
        assertTrue(window.callback is CallbackWrapper)

        // With a null callback nothing is wrapped or kept on the window, so each call gives a new
        // holder and the callback stays null.
        val bare = activity().window
        bare.callback = null
        assertNotSame(FieldElement.getWindowCompat(bare), FieldElement.getWindowCompat(bare))
        assertNull(bare.callback)
    }

    @Test
    fun loggingFollowsLogLevel() {
        // At level 5 the test expects the debug message to be dropped and the warning to be
        // logged.
        FieldElement.logLevel = 5
        FieldElement.logDebug("tag", "hidden")
        FieldElement.logWarning("tag", "shown")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("tag").map { it.msg })
    }

    @Test
    fun jsonArrayToListReadsStrings() {
        assertEquals(listOf("a", "b"), FieldElement.jsonArrayToList(JSONArray(listOf("a", "b"))))
        // A null array gives null, not an empty list.
        assertNull(FieldElement.jsonArrayToList(null))
    }

    /**
     * toByte wraps values above 0x7F to negative bytes, for example 0xC3 becomes -61, as the
     * decoders receive them.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }

    @Test
    fun utf8DecodersDecodeGoodSequencesAndRejectBadOnes() {
        val out = CharArray(2)
        val (a, b) = bytes(0xC3, 0xA9)
        // 0xC3 carries 00011 and 0xA9 carries 101001, which join to U+00E9.
        FieldElement.decodeTwoByteUtf8(a, b, out, 0)
        assertEquals('é', out[0])
        val (c, d, e) = bytes(0xE2, 0x82, 0xAC)
        FieldElement.decodeThreeByteUtf8(c, d, e, out, 0)
        assertEquals('€', out[0])
        val (f, g, h, i) = bytes(0xF0, 0x9F, 0x98, 0x80)
        // The code point is above U+FFFF, so it must fill both chars of out as a surrogate pair.
        FieldElement.decodeFourByteUtf8(f, g, h, i, out, 0)
        assertEquals("\uD83D\uDE00", String(out))

        // 0xC0 0x80 is an overlong form of U+0000, 0xED 0xA0 0x80 encodes the surrogate U+D800,
        // and 0xF0 0x8F 0x80 0x80 is an overlong form of U+F000, so each must be rejected.
        val (o1, o2) = bytes(0xC0, 0x80)
        assertThrows(InvalidProtocolBufferException::class.java) { FieldElement.decodeTwoByteUtf8(o1, o2, out, 0) }
        val (s1, s2, s3) = bytes(0xED, 0xA0, 0x80)
        assertThrows(InvalidProtocolBufferException::class.java) { FieldElement.decodeThreeByteUtf8(s1, s2, s3, out, 0) }
        val (q1, q2, q3, q4) = bytes(0xF0, 0x8F, 0x80, 0x80)
        assertThrows(InvalidProtocolBufferException::class.java) { FieldElement.decodeFourByteUtf8(q1, q2, q3, q4, out, 0) }
    }

    @Test
    fun findViewSearchesNestedGroups() {
        val context = RuntimeEnvironment.getApplication()
        val target = View(context)
        // The target sits inside a LinearLayout inside a FrameLayout, so findView must search
        // nested groups. A predicate that never matches gives false.
        val root = FrameLayout(context).apply { addView(LinearLayout(context).apply { addView(target) }) }
        assertTrue(FieldElement.findView(root) { it === target })
        assertFalse(FieldElement.findView(root) { false })
    }

    @Test
    fun registerGeneratedPluginsRunsTheRegistrant() {
        val engine = FlutterEngine(FlutterJNI())
        // GeneratedPluginRegistrant.registerWith sets pluginsRegistered, so true shows the
        // registrant ran on this engine.
        FieldElement.registerGeneratedPlugins(engine)
        assertTrue(engine.pluginsRegistered)
    }

    @Test
    fun errorListsDescribeTheThrowable() {
        val boom = IllegalStateException("boom")
        val list = FieldElement.throwableToList(boom)
        // The list is expected to hold toString, then the simple class name, then a
        // cause-and-stack-trace string, which begins "Cause: null" for a throwable without a
        // cause.
        assertEquals(listOf(boom.toString(), "IllegalStateException"), list.take(2))
        assertTrue((list[2] as String).startsWith("Cause: null, Stacktrace: "))
        assertEquals("IllegalStateException", FieldElement.exceptionToList(boom)[0])

        // A channel error is expected to flatten to code, message and an empty details string, in
        // that order. A ChannelError built directly passes its three fields through unchanged.
        val error = FieldElement.channelError("events")
        assertEquals(listOf("channel-error", "Unable to establish connection on channel: 'events'.", ""),
            FieldElement.exceptionToList(error))
        assertEquals(listOf("c", "m", 1), FieldElement.exceptionToList(ChannelError("c", "m", 1)))
    }

    @Test
    fun indexToValueMapsKnownIndexesAndFallsBack() {
        // Index 2 maps to 3, and an index outside the known ones, such as 7, falls back to 1.
        assertEquals(3, FieldElement.indexToValue(2))
        assertEquals(1, FieldElement.indexToValue(7))
    }

    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so the test can set states directly.
         */
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }

    /**
     * The controller is stored under the tag key with the chosen isAttached flag. The registry and
     * owner are returned so the caller can check recreationScheduled or move the lifecycle.
     */
    private fun attach(state: Lifecycle.State, attached: Boolean = false): Pair<StateRegistry, Owner> {
        val registry = StateRegistry()
        val owner = Owner().apply { lifecycle.currentState = state }
        val viewModel = object : ViewModel() {}
        viewModel.addCloseable("androidx.lifecycle.savedstate.vm.tag", SavedStateHandleController().apply { isAttached = attached })
        FieldElement.attachSavedStateController(viewModel, registry, owner.lifecycle)
        return registry to owner
    }

    @Test
    fun attachSavedStateControllerSchedulesOrObserves() {
        // At INITIALIZED or STARTED recreation is scheduled at once. At CREATED it waits until the
        // owner reaches STARTED, and the observer removes itself then, so the count drops to 0. An
        // already attached controller schedules nothing.
        assertTrue(attach(Lifecycle.State.INITIALIZED).first.recreationScheduled)
        assertTrue(attach(Lifecycle.State.STARTED).first.recreationScheduled)
        val (registry, owner) = attach(Lifecycle.State.CREATED)
        assertFalse(registry.recreationScheduled)
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        assertTrue(registry.recreationScheduled)
        assertEquals(0, owner.lifecycle.observerCount)
        assertFalse(attach(Lifecycle.State.STARTED, attached = true).first.recreationScheduled)
    }

    @Test
    fun checkElementsNotNullNamesTheIndex() {
        // A count of 1 checks only index 0, so the null at index 1 passes. A count of 2 reaches
        // it, and the message names that index.
        FieldElement.checkElementsNotNull(1, arrayOf("a", null))
        val e = assertThrows(NullPointerException::class.java) { FieldElement.checkElementsNotNull(2, arrayOf("a", null)) }
        assertEquals("at index 1", e.message)
    }

    @Test
    fun versionComponentsGiveTheirLibraryVersion() {
        // The fixed-version factory ignores its list. The context form applies the lambda to the
        // Context passed in the list.
        assertEquals(LibraryVersion("lib", "1.0"), FieldElement.versionComponent("lib", "1.0").factory(emptyList()))
        val component = FieldElement.versionComponentFromContext("app") { it.packageName }
        val context = RuntimeEnvironment.getApplication()
        assertEquals(LibraryVersion("app", context.packageName), component.factory(listOf(context)))
    }

    @Test
    fun parseProtocolKnowsTheNames() {
        assertEquals(okhttp3.Protocol.HTTP_2, FieldElement.parseProtocol("h2"))
        // An unknown name throws IOException instead of returning null.
        assertThrows(IOException::class.java) { FieldElement.parseProtocol("h9") }
    }

    /**
     * toInt keeps the low 32 bits of each shift, so 2^32+5 with size 2 gives [5, 1].
     */
    private fun words(n: BigInteger, size: Int) = IntArray(size) { n.shiftRight(32 * it).toInt() }

    /**
     * Masking reads each word as unsigned, so -1 adds 4294967295 rather than subtracting.
     */
    private fun number(w: IntArray) = w.foldIndexed(BigInteger.ZERO) { i, acc, x ->
        acc.add(BigInteger.valueOf(x.toLong() and 0xFFFFFFFFL).shiftLeft(32 * i))
    }

    @Test
    fun invertAgreesWithModInverse() {
        val moduli = listOf("65537", "4294967291", "340282366920938463463374607431768211297",
            "115792089237316195423570985008687907853269984665640564039457584007908834671663")
        for (m in moduli.map(::BigInteger)) {
            // The bit length is rounded up to whole words: 17 bits give 1 word, 33 give 2.
            val size = (m.bitLength() + 31) / 32
            // modInverse throws ArithmeticException when x shares a factor with m, so every value
            // here must be invertible for its modulus.
            for (x in listOf(BigInteger.ONE, BigInteger.TWO, m.shiftRight(1), m.subtract(BigInteger.ONE), BigInteger.valueOf(12345))) {
                val z = IntArray(size)
                FieldElement.invert(words(m, size), words(x, size), z)
                assertEquals("$x mod $m", x.modInverse(m), number(z))
            }
        }
        // Zero has no inverse, and invert must reject it with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { FieldElement.invert(intArrayOf(7), intArrayOf(0), IntArray(1)) }
    }

    @Test
    fun updateDisplayMetricsSendsTheActivitysBounds() {
        val activity = activity()
        val engine = FlutterEngine(FlutterJNI())
        // The activity sits under two ContextWrappers, so updateDisplayMetrics must unwrap base
        // contexts to find it before sending display 0, its bounds and its density.
        FieldElement.updateDisplayMetrics(ContextWrapper(ContextWrapper(activity)), engine)
        val bounds = activity.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(0, bounds.width().toFloat(), bounds.height().toFloat(), density), engine.nativeBridge.displayMetrics)

        val none = FlutterEngine(FlutterJNI())
        // The application context leads to no activity, so the bridge is never called and
        // displayMetrics stays null.
        FieldElement.updateDisplayMetrics(RuntimeEnvironment.getApplication(), none)
        assertNull(none.nativeBridge.displayMetrics)
    }

    /** A plain integer, as a caller would write an element. */
    private class Num(val v: BigInteger, type: Int = 12) : FieldElement(type) {
        constructor(v: Int, type: Int = 12) : this(BigInteger.valueOf(v.toLong()), type)
        /**
         * Reading operands through toBigInteger lets arithmetic accept any FieldElement, not only
         * Num.
         */
        private fun n(a: FieldElement) = a.toBigInteger()
        override fun inverse() = this
        override fun divide(a: FieldElement) = Num(v.divide(n(a)))
        override fun twice() = Num(v.shiftLeft(1))
        override fun zero() = Num(0)
        override fun one() = Num(1)
        override fun multiply(a: FieldElement) = Num(v.multiply(n(a)))
        override fun negate() = Num(v.negate())
        override fun toBigInteger() = v
        override fun subtract(a: FieldElement) = Num(v.subtract(n(a)))
        override fun add(a: FieldElement) = Num(v.add(n(a)))
        override fun setPrecision(value: Int) {}
        override fun layoutView(view: View?, x: Int, y: Int) {}
        override fun canScroll(view: View?, direction: Int) = false
        override fun onScroll(view: View?, dx: Float, dy: Float) {}
        override fun getScrollOffset(view: View?, direction: Int) = 0
        override fun getScrollDistance(view: View?, direction: Int) = 0
        override fun getMaxBits() = 64
    }

    @Test
    fun defaultMethodsOfFieldElement() {
        assertEquals(BigInteger.valueOf(7), Num(5).reciprocalTimes(Num(2), Num(3)).toBigInteger())
        // The expected values agree with 2*3 - 4*1 = 2 and 2*3 + 4*1 = 10.
        assertEquals(BigInteger.valueOf(2), Num(2).multiplyMinusProduct(Num(3), Num(4), Num(1)).toBigInteger())
        assertEquals(BigInteger.valueOf(10), Num(2).multiplyPlusProduct(Num(3), Num(4), Num(1)).toBigInteger())
        assertEquals(listOf(true, false, true, false), listOf(Num(1).isOne(), Num(2).isOne(), Num(0).isZero(), Num(1).isZero()))
        assertEquals(listOf(true, false), listOf(Num(3).isOdd(), Num(4).isOdd()))
        // With the default type 12, toString gives hexadecimal, so 255 prints "ff". With type 1
        // the result is an object-style string containing "@".
        assertEquals("ff", Num(255).toString())
        assertTrue(Num(255, 1).toString().contains("@"))
    }
}
