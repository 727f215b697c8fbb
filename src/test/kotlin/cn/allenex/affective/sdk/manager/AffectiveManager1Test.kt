/*
 * Checks the manager that takes a listener with each call, keyed by String. One test connects a
 * key, starts it, feeds a heart rate, reports on it, finishes it and closes it. Each listener
 * appends to a shared call log that the assertions compare in order. Other tests attach status
 * listeners for every key, subscribe lambdas that receive samples tagged with their key, and swap
 * in a service factory that yields nothing.
 */
package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.api.IConnectionServiceListener
import cn.allenex.affective.sdk.api.IFinishAffectiveServiceListener
import cn.allenex.affective.sdk.api.IGetReportListener
import cn.allenex.affective.sdk.api.IStartAffectiveServiceLister
import cn.allenex.affective.sdk.bean.EnterAffectiveConfigProxy
import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.RealtimeAffectiveData
import cn.allenex.affective.sdk.bean.RealtimeBioData
import cn.allenex.affective.sdk.bean.UploadReportEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AffectiveManager1Test {
    /**
     * JUnit builds a new test-class instance for each test, so every test starts with an empty
     * manager and an empty log.
     */
    private val manager = AffectiveManager1<String>()
    private val calls = mutableListOf<String>()

    /**
     * An error is logged with its message, which the null-factory test matches word for word.
     */
    private val connection = object : IConnectionServiceListener {
        override fun connectionSuccess(sessionId: String?) { calls += "connected" }
        override fun connectionError(error: Error?) { calls += "connectionError ${error?.msg}" }
    }
    private val start = object : IStartAffectiveServiceLister {
        override fun startSuccess() { calls += "started" }
    }

    @Test
    fun connectStartReportFinishAndClose() {
        manager.connectAffectiveServiceConnection("a", connection, EnterAffectiveConfigProxy())
        manager.startAffectiveService("a", start)
        manager.getAffectiveService("a")!!.appendHeartRateData(64)
        manager.getReport("a", object : IGetReportListener {
            override fun onSuccess(entity: UploadReportEntity?) { calls += "report ${entity?.meanHeartRate}" }
            override fun onError(error: Error?) { calls += "reportError" }
            override fun getBioReportError(error: Error?) {}
            override fun getAffectiveReportError(error: Error?) {}
        }, false)
        manager.finishAffectiveService("a", object : IFinishAffectiveServiceListener {
            override fun finishSuccess() { calls += "finished" }
            override fun finishError(error: Error?) { calls += "finishError" }
        })
        manager.closeAffectiveServiceConnection("a")
        // The report carries the mean of the single heart rate 64, so it reads 64.0; closing takes
        // no listener, so the log ends at "finished".
        assertEquals(listOf("connected", "started", "report 64.0", "finished"), calls)
        // After closing, the manager still returns the key's service, but that service no longer
        // has a session id.
        assertEquals(null, manager.getAffectiveService("a")!!.getSessionId())
    }

    @Test
    fun connectStatusListenersHearEveryKey() {
        val connected = { key: String -> calls += "connected $key"; Unit }
        val disconnected = { key: String, msg: String -> calls += "disconnected $key ${msg.isNotEmpty()}"; Unit }
        manager.addServiceConnectStatueListener(connected, disconnected)
        listOf("a", "b").forEach { manager.connectAffectiveServiceConnection(it, connection, EnterAffectiveConfigProxy()) }
        manager.closeAffectiveServiceConnection("a")
        manager.removeServiceConnectStatueListener(connected, disconnected)
        manager.closeAffectiveServiceConnection("b")
        // The call's own listener logs "connected" before the status listener logs the key; once
        // the pair is removed, closing "b" adds no disconnect entry.
        assertEquals(listOf("connected", "connected a", "connected", "connected b", "disconnected a true"), calls)
    }

    @Test
    fun oneClickSubscribeDeliversEachSampleOnceAcrossResubscribing() {
        val bio = mutableListOf<Pair<String, RealtimeBioData?>>()
        val affective = mutableListOf<Pair<String, RealtimeAffectiveData?>>()
        val bioListener = { key: String, data: RealtimeBioData? -> bio += key to data; Unit }
        val affectiveListener = { key: String, data: RealtimeAffectiveData? -> affective += key to data; Unit }
        // Connects, starts and subscribes in one call, so the first appended sample already
        // reaches both lambdas.
        manager.oneClickSubscribeData("a", connection, start, bioListener, affectiveListener)
        val service = manager.getAffectiveService("a")!!
        service.appendEEGData(listOf(2, 4))
        assertEquals(listOf("connected", "started"), calls)
        assertEquals(listOf("a" to RealtimeBioData(listOf(), listOf(2, 4))), bio)
        // No heart rate has arrived yet, so its mean is NaN; EEG 2 and 4 average to 3.0.
        assertEquals(listOf("a" to RealtimeAffectiveData(Double.NaN, 3.0)), affective)
        manager.unSubscribeData("a", bioListener, affectiveListener)
        service.appendEEGData(listOf(6))
        manager.subscribeData("a", bioListener, affectiveListener)
        service.appendHeartRateData(70)
        // Each list gets one entry from [2, 4], none from 6 (sent while unsubscribed) and one from
        // 70 after resubscribing, so resubscribing the same lambdas does not double delivery.
        assertEquals(listOf(2, 2), listOf(bio.size, affective.size))
    }

    @Test
    fun aSecondKeysServiceDeliversUnderItsOwnKey() {
        val keys = mutableListOf<String>()
        val bioListener = { key: String, _: RealtimeBioData? -> keys += key; Unit }
        // The same bio lambda is subscribed under both keys, yet b's sample reaches it only once,
        // under "b".
        listOf("a", "b").forEach { manager.oneClickSubscribeData(it, connection, start, bioListener, { _, _ -> }) }
        manager.getAffectiveService("b")!!.appendHeartRateData(70)
        assertEquals(listOf("b"), keys)
    }

    @Test
    fun aFactoryWithoutAServiceIsReportedAsNull() {
        manager.mInstanceListener = { null }
        assertNull(manager.getAffectiveService("a"))
        manager.oneClickSubscribeData("a", connection, start, { _, _ -> }, { _, _ -> })
        // Only the connection error is logged; nothing reports "started".
        assertEquals(listOf("connectionError affectiveService is null"), calls)
    }
}
