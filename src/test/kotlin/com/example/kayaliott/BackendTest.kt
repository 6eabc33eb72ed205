/*
 * Gives backend tests one BackendStub for the whole test run, started lazily from the companion
 * object and reset before each test. Each reset also nulls the "instance" fields of five manager
 * singletons by reflection, so their getInstance calls build fresh objects that carry no state
 * over from the previous test. The shadowed connectivity then reports an active network with
 * internet. addStreams grows the stub's data, and await turns callback APIs into a blocking Result
 * while pumping the main looper.
 */
package com.example.kayaliott

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.managers.ServerSelectionManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.stubs.BackendStub
import com.google.gson.JsonObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Base of the tests that talk to the backend stand-in (started once, reset before each test). */
abstract class BackendTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the shared companion stub, so the first access in a run starts it.
     */
    protected val stub: BackendStub get() = shared

    @Before
    fun resetBackendAndSingletons() {
        // Sets every declared field named instance, in any letter case, to null on each of these
        // classes, so the next getInstance builds a new object instead of reusing the previous
        // test's.
        for (type in listOf(RouteConnectionManager::class.java, FavoritesManager::class.java, GlobalServerManager::class.java,
                ProviderManager::class.java, ServerSelectionManager::class.java)) {
            type.declaredFields.filter { it.name.equals("instance", ignoreCase = true) }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        shared.reset()
        // The device is online: its active network has internet
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Ties the internet capability to whatever network is active, so code that checks
        // connectivity sees the device online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Adds streams "<prefix> 1" to "<prefix> <count>" of a kind ("live", "movies") to a category of the stand-in's data. */
    protected fun addStreams(kind: String, prefix: String, categoryId: String, firstId: Int, count: Int) {
        // Changes the stub's JSON in place, so the streams last only until the next reset. For
        // example, firstId 1000 and count 40 add ids 1001 to 1040, named "<prefix> 1" to "<prefix>
        // 40".
        val streams = stub.data.getAsJsonArray(kind)
        for (i in 1..count) streams.add(JsonObject().apply {
            addProperty("stream_id", firstId + i)
            addProperty("name", "$prefix $i")
            addProperty("category_id", categoryId)
        })
    }

    /**
     * Typed Any because callers only check that the login succeeded, not what it returned.
     */
    protected fun login(api: ApiService = ApiService(context), user: String = "demo", password: String = "demo123") =
        await<Any> { done -> api.login(user, password) { done(it) } }

    /** Waits for a callback API's answer, running the main looper meanwhile. */
    protected fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        // The callback stores the result before releasing the latch, so the result is set once the
        // wait ends.
        call { result = it; latch.countDown() }
        val end = System.currentTimeMillis() + 20_000
        // Under Robolectric the test thread is the main thread, so callbacks posted to the main
        // looper run only inside idle(); it waits 20ms at a time and idles between waits, for up
        // to 20 seconds.
        while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails the test when no callback arrived within the time limit.
        return result ?: error("no answer in time")
    }

    companion object {
        /**
         * lazy starts the stub once, on first use, and later tests share it.
         */
        private val shared: BackendStub by lazy { BackendStub().start() }
    }
}
