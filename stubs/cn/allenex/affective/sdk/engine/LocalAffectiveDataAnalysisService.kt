/*
 * Stand-in for the affective analysis engine that getService(AffectiveLocalService) hands out. The
 * real engine cannot be had here; this one keeps one session, answers on the caller's thread and
 * computes plain statistics of the samples it takes in (no emotion model). It cannot verify an
 * authentication, so the authenticated start always fails. Ear and forehead EEG are pooled alike.
 */
package cn.allenex.affective.sdk.engine

import android.content.Context
import cn.allenex.affective.sdk.api.IAffectiveDataAnalysisService
import cn.allenex.affective.sdk.api.IConnectionServiceListener
import cn.allenex.affective.sdk.api.IFinishAffectiveServiceListener
import cn.allenex.affective.sdk.api.IGetReportListener
import cn.allenex.affective.sdk.api.IStartAffectiveServiceLister
import cn.allenex.affective.sdk.bean.EnterAffectiveConfigProxy
import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.RealtimeAffectiveData
import cn.allenex.affective.sdk.bean.RealtimeBioData
import cn.allenex.affective.sdk.bean.UploadReportEntity
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LocalAffectiveDataAnalysisService : IAffectiveDataAnalysisService {
    private var sessionId: String? = null
    private var started = false
    private var startTime = 0L
    private val heartRates = mutableListOf<Int>()
    private val eegSamples = mutableListOf<Int>()
    private val bioDataListeners = CopyOnWriteArrayList<(RealtimeBioData) -> Unit>()
    private val affectiveDataListeners = CopyOnWriteArrayList<(RealtimeAffectiveData) -> Unit>()
    private val connectionListeners = CopyOnWriteArrayList<() -> Unit>()
    private val disconnectListeners = CopyOnWriteArrayList<(String) -> Unit>()

    override fun connectAffectiveServiceConnection(
        listener: IConnectionServiceListener,
        configProxy: EnterAffectiveConfigProxy
    ) {
        sessionId?.let {
            listener.hasConnected(it)
            return
        }
        val id = UUID.randomUUID().toString()
        sessionId = id
        listener.connectionSuccess(id)
        connectionListeners.forEach { it() }
    }

    override fun closeAffectiveServiceConnection() {
        val id = sessionId ?: return
        sessionId = null
        started = false
        disconnectListeners.forEach { it("session $id closed") }
    }

    override fun hasConnectAffectiveService() = sessionId != null

    override fun hasStartAffectiveService() = started

    override fun getSessionId() = sessionId

    override fun startAffectiveService(listener: IStartAffectiveServiceLister) {
        when {
            sessionId == null -> listener.startFail(Error(-2, "service is not connected"))
            started -> listener.hasStarted()
            else -> {
                heartRates.clear()
                eegSamples.clear()
                startTime = System.currentTimeMillis()
                started = true
                listener.startSuccess()
            }
        }
    }

    override fun startAffectiveService(
        authenticationInputStream: InputStream?,
        context: Context?,
        listener: IStartAffectiveServiceLister
    ) {
        listener.startFail(Error(-4, "authentication cannot be verified"))
    }

    override fun appendHeartRateData(heartRate: Int) {
        if (started) {
            heartRates.add(heartRate)
            publish(RealtimeBioData(listOf(heartRate), listOf()))
        }
    }

    override fun appendEEGData(eegData: List<Int>, isEar: Boolean) {
        if (started) {
            eegSamples.addAll(eegData)
            publish(RealtimeBioData(listOf(), eegData.toList()))
        }
    }

    private fun publish(bioData: RealtimeBioData) {
        bioDataListeners.forEach { it(bioData) }
        val affectiveData = RealtimeAffectiveData(heartRates.average(), eegSamples.average())
        affectiveDataListeners.forEach { it(affectiveData) }
    }

    override fun subscribeData(
        bioDataListener: (RealtimeBioData) -> Unit,
        affectiveDataListener: (RealtimeAffectiveData) -> Unit
    ) {
        bioDataListeners.addIfAbsent(bioDataListener)
        affectiveDataListeners.addIfAbsent(affectiveDataListener)
    }

    override fun unSubscribeData(
        bioDataListener: ((RealtimeBioData) -> Unit)?,
        affectiveDataListener: ((RealtimeAffectiveData) -> Unit)?
    ) {
        bioDataListeners.removeIf { it === bioDataListener }
        affectiveDataListeners.removeIf { it === affectiveDataListener }
    }

    override fun getReport(listener: IGetReportListener, isEar: Boolean, needFinishService: Boolean) {
        val report = report(needFinishService)
        if (report == null) {
            listener.onError(Error(-3, "service is not started"))
        } else {
            listener.onSuccess(report)
        }
    }

    override suspend fun suspendGetReport(needFinishService: Boolean) = report(needFinishService)

    private fun report(needFinishService: Boolean): UploadReportEntity? {
        val id = sessionId
        if (!started || id == null) return null
        val report = UploadReportEntity(
            id, startTime, System.currentTimeMillis(),
            heartRates.size, heartRates.average(), eegSamples.size, eegSamples.average()
        )
        if (needFinishService) started = false
        return report
    }

    override fun finishAffectiveService(listener: IFinishAffectiveServiceListener) {
        if (started) {
            started = false
            listener.finishSuccess()
        } else {
            listener.finishError(Error(-3, "service is not started"))
        }
    }

    override suspend fun suspendFinishAffectiveService() {
        started = false
    }

    override fun addServiceConnectStatueListener(
        connectionListener: () -> Unit,
        disconnectListener: (String) -> Unit
    ) {
        connectionListeners.add(connectionListener)
        disconnectListeners.add(disconnectListener)
    }
}
