package com.alrebex

import android.os.Looper
import com.alrebex.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the SDK's tests: the stand-in server around each test, the SDK's init against it,
 * and waiting for work that comes back through the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    @Before
    fun startSdkAndServer() {
        // what the host does when the app starts: it creates the SDK's provider
        Robolectric.setupContentProvider(RSDKInitializer::class.java)
        StubServer.start()
    }

    @After
    fun stopServer() {
        StubServer.stop()
        // tests that need activity windows marked visible set it; the others run without
        System.clearProperty("robolectric.areWindowsMarkedVisible")
    }

    /** Runs the main looper until [done] holds. */
    fun await(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // done is checked before each pass, so a condition already true returns without running
        // the looper.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs only the main looper tasks due now; delayed ones wait until the clock is
            // moved, as with idleFor.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets the SDK's background threads make progress between passes.
            Thread.sleep(10)
        }
    }

    fun initSdk(appId: String = "demo_app") {
        val events = Events()
        RXSDK.init(appId, events.of())
        await { events.calls.isNotEmpty() }
        // The only listener call must be onSDKInitSuccess; a failure or an extra call fails the
        // test.
        assertEquals(listOf("onSDKInitSuccess"), events.names())
    }
}

/** Records the calls made on listeners it creates. */
class Events {

    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /**
     * A dynamic proxy for listener interface T; toString, hashCode and equals are answered
     * directly and never recorded.
     */
    inline fun <reified T> of(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "toString" -> "Events"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> {
                // A call with no arguments is recorded with an empty list, not null.
                calls += method.name to (args?.toList() ?: emptyList())
                // A boolean method answers false, because null cannot be unboxed to a primitive;
                // other methods answer null.
                if (method.returnType == java.lang.Boolean.TYPE) false else null
            }
        }
    } as T

    fun names(): List<String> = calls.map { it.first }

    /** The arguments of the first call of [name]. */
    fun args(name: String): List<Any?> = calls.first { it.first == name }.second
}
