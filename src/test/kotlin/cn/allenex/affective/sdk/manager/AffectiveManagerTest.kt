/*
 * Checks the manager that reports through manager-wide listeners, one set per key. The init block
 * registers one connection, start, report and finish listener that log keyed events or keep
 * reports by key. Meanwhile, the per-call Connection and Start objects record what a single call
 * hears. The tests cover plain, authenticated, combined and suspending starts, and samples read
 * back as a report or as key-tagged subscription data. They also cover finishing or closing, after
 * which the manager no longer returns the same service object.
 */
package cn.allenex.affective.sdk.manager

import android.content.ContextWrapper
import cn.allenex.affective.sdk.api.IConnectionServiceListener
import cn.allenex.affective.sdk.api.IStartAffectiveServiceLister
import cn.allenex.affective.sdk.bean.EnterAffectiveConfigProxy
import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.RealtimeAffectiveData
import cn.allenex.affective.sdk.bean.RealtimeBioData
import cn.allenex.affective.sdk.bean.UploadReportEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream

class AffectiveManagerTest {
    private val manager = AffectiveManager<String>()
    private val events = mutableListOf<String>()
    private val reports = mutableMapOf<String, UploadReportEntity?>()
    /**
     * A getter, so each use gets a fresh stream over the same three bytes rather than one already
     * read.
     */
    private val authentication get() = ByteArrayInputStream(byteArrayOf(1, 2, 3))
    private val context = ContextWrapper(null)

    init {
        manager.addAffectionConnectionServiceListener(object : IAffectionConnectionServiceListener<String> {
            // The hasConnected callbacks keep their empty defaults, so a repeat connect leaves no
            // event here.
            override fun connectionSuccess(key: String, sessionId: String?) { events += "connected $key" }
        })
        manager.addAffectiveStartServiceLister(object : IAffectiveStartServiceLister<String> {
            override fun startSuccess(key: String) { events += "started $key" }
            override fun startFail(key: String, error: Error?) { events += "startFail $key" }
            override fun hasStarted(key: String) { events += "hasStarted $key" }
        })
        manager.addAffectiveIGetReportListener(object : IAffectiveIGetReportListener<String> {
            override fun onSuccess(key: String, entity: UploadReportEntity?) { reports[key] = entity }
            override fun onError(key: String, error: Error?) { events += "reportError $key" }
        })
        manager.addAffectiveFinishServiceListener(object : IAffectiveFinishServiceListener<String> {
            override fun finishSuccess(key: String) { events += "finished $key" }
            override fun finishError(key: String, error: Error?) { events += "finishError $key" }
        })
    }

    /**
     * Keeps the session id from the first successful connect and flags any later hasConnected.
     */
    private class Connection : IConnectionServiceListener {
        var sessionId: String? = null
        var connectedAgain = false
        override fun connectionSuccess(sessionId: String?) { this.sessionId = sessionId }
        override fun connectionError(error: Error?) {}
        override fun hasConnected() { connectedAgain = true }
    }

    private class Start : IStartAffectiveServiceLister {
        val calls = mutableListOf<String>()
        override fun startSuccess() { calls += "success" }
        override fun startFail(error: Error?) { calls += "fail ${error?.msg}" }
        override fun hasStarted() { calls += "hasStarted" }
    }

    @Test
    fun connectGivesTheSessionId() {
        val connection = Connection()
        manager.connectAffectiveServiceConnection("a", connection, EnterAffectiveConfigProxy())
        assertEquals(connection.sessionId, manager.getSessionId("a"))
        assertTrue(connection.sessionId!!.isNotEmpty())
        // A second connect on a key that already has a session reports hasConnected instead of a
        // new success.
        manager.connectAffectiveServiceConnection("a", connection, EnterAffectiveConfigProxy())
        assertTrue(connection.connectedAgain)
    }

    @Test
    fun startAfterConnecting() {
        val start = Start()
        manager.connectAffectiveServiceConnection("a", Connection(), EnterAffectiveConfigProxy())
        manager.startAffectiveService("a", start)
        // The second start on a running service is reported as hasStarted, not as another success.
        manager.startAffectiveService("a", start)
        assertEquals(listOf("success", "hasStarted"), start.calls)
    }

    @Test
    fun startIsRefusedBeforeConnectingAndWithAnUnverifiedAuthentication() {
        val start = Start()
        manager.startAffectiveService("a", start)
        manager.connectAffectiveServiceConnection("a", Connection(), EnterAffectiveConfigProxy())
        manager.startAffectiveService("a", authentication, context, start)
        // Starting before any connect fails, and so does the authenticated start after connecting,
        // so the service is never started.
        assertEquals(listOf("fail service is not connected", "fail authentication cannot be verified"), start.calls)
        assertFalse(manager.getAffectiveService("a")!!.hasStartAffectiveService())
    }

    @Test
    fun connectAndStartReportsThroughTheManagersListeners() {
        manager.connectAndStartAffectiveService("a")
        // On a key already connected and started, this yields no new connection event, only
        // "hasStarted a", and the trailing lambda adds nothing to the log.
        manager.connectAndStartAffectiveService("a", EnterAffectiveConfigProxy()) { events += it }
        // The authenticated path on "b" connects and then fails to start.
        manager.connectAndStartAffectiveService("b", authentication, context)
        assertEquals(listOf("connected a", "started a", "hasStarted a", "connected b", "startFail b"), events)
    }

    @Test
    fun suspendConnectAndStart() = runBlocking {
        manager.suspendConnectAndStartAffectiveService("a")
        assertTrue(manager.getAffectiveService("a")!!.hasStartAffectiveService())
        val refused = runCatching { manager.suspendConnectAndStartAffectiveService("b", authentication, context) }
        // The suspending form turns the start failure into an exception whose message names the
        // key.
        assertEquals("key b service start error", refused.exceptionOrNull()?.message)
    }

    @Test
    fun appendedSamplesReachTheReport() = runBlocking {
        manager.suspendConnectAndStartAffectiveService("a")
        manager.appendHeartRateData("a", listOf(60, 80))
        manager.appendEEGData("a", listOf(10, 20))
        // Samples sent with isEar = true are pooled with the others. That gives counts 2 and 3,
        // and means (60 + 80) / 2 = 70.0 and (10 + 20 + 30) / 3 = 20.0.
        manager.appendEEGData("a", listOf(30), isEar = true)
        val report = manager.suspendGetAffectiveReport("a")!!
        assertEquals(listOf(2, 3), listOf(report.heartRateCount, report.eegCount))
        assertEquals(listOf(70.0, 20.0), listOf(report.meanHeartRate, report.meanEeg))
        assertEquals(manager.getSessionId("a"), report.sessionId)
    }

    @Test
    fun subscribedDataIsTaggedWithItsKey() {
        val bio = mutableListOf<Pair<String, RealtimeBioData?>>()
        val affective = mutableListOf<Pair<String, RealtimeAffectiveData?>>()
        val bioListener = { key: String, data: RealtimeBioData? -> bio += key to data; Unit }
        // These manager-wide lambdas hear only keys later subscribed with subscribeData(key), so
        // "b", never subscribed, delivers nothing.
        manager.subscribeData(bioListener, { key, data -> affective += key to data })
        listOf("a", "b").forEach { manager.connectAndStartAffectiveService(it) }
        manager.subscribeData("a")
        manager.appendHeartRateData("a", listOf(60, 80))
        manager.appendHeartRateData("b", listOf(90))
        // Each heart rate in the list arrives as its own one-sample event, so [60, 80] gives two
        // entries.
        assertEquals(listOf("a" to RealtimeBioData(listOf(60), listOf()), "a" to RealtimeBioData(listOf(80), listOf())), bio)
        // The last affective event averages 60 and 80 to 70.0; with no EEG yet, the EEG mean is
        // NaN.
        assertEquals("a" to RealtimeAffectiveData(70.0, Double.NaN), affective.last())
        manager.unSubscribeData(bioListener)
        manager.appendEEGData("a", listOf(4))
        manager.unSubscribeData("a")
        manager.appendEEGData("a", listOf(8))
        // Trace: 60 and 80 give two bio and two affective events. After the bio lambda is removed,
        // EEG 4 adds one affective event. After "a" is unsubscribed, EEG 8 adds none.
        assertEquals(listOf(2, 3), listOf(bio.size, affective.size))
    }

    @Test
    fun reportThroughTheListenersThenFinishingWithIt() {
        manager.connectAndStartAffectiveService("a")
        manager.appendHeartRateData("a", listOf(75))
        manager.getAffectiveReport("a")
        assertEquals(1, reports["a"]!!.heartRateCount)
        // With needFinishService = true the report is still delivered, but the service stops, so
        // the next request for "a" reports an error.
        manager.getAffectiveReport("a", isEar = false, needFinishService = true)
        assertFalse(manager.getAffectiveService("a")!!.hasStartAffectiveService())
        manager.getAffectiveReport("a")
        assertEquals("reportError a", events.last())
    }

    @Test
    fun finishRemovesTheKeysService() = runBlocking {
        manager.connectAndStartAffectiveService("a")
        val first = manager.getAffectiveService("a")!!
        manager.finishService("a")
        assertFalse(first.hasStartAffectiveService())
        // Finishing drops the key's service, so the manager no longer returns the old object.
        assertNotSame(first, manager.getAffectiveService("a"))
        manager.finishService("a")
        // The second finish finds no started service under "a" and reports an error.
        assertEquals(listOf("finished a", "finishError a"), events.takeLast(2))
        manager.connectAndStartAffectiveService("b")
        val second = manager.getAffectiveService("b")!!
        manager.suspendFinishService("b")
        assertFalse(second.hasStartAffectiveService())
        assertNotSame(second, manager.getAffectiveService("b"))
    }

    @Test
    fun closeFinishesAndDisconnects() = runBlocking {
        manager.connectAndStartAffectiveService("a")
        val service = manager.getAffectiveService("a")!!
        manager.suspendCloseAffectiveServiceConnection("a")
        // Closing leaves the old service neither started nor connected, and the manager no longer
        // returns it.
        assertFalse(service.hasStartAffectiveService() || service.hasConnectAffectiveService())
        assertNotSame(service, manager.getAffectiveService("a"))
    }
}
