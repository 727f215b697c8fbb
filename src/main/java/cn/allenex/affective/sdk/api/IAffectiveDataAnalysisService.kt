/*
 * Defines one analysis session that the manager drives with per-key calls: connect, start, append
 * samples, subscribe, get the report, finish and close. Outcomes arrive through the listener
 * objects passed in, except in the suspend forms, which return or finish directly. The companion
 * maps a service kind to a new implementation.
 */
package cn.allenex.affective.sdk.api

import android.content.Context
import cn.allenex.affective.sdk.bean.AffectiveServiceWay
import cn.allenex.affective.sdk.bean.EnterAffectiveConfigProxy
import cn.allenex.affective.sdk.bean.RealtimeAffectiveData
import cn.allenex.affective.sdk.bean.RealtimeBioData
import cn.allenex.affective.sdk.bean.UploadReportEntity
import cn.allenex.affective.sdk.engine.LocalAffectiveDataAnalysisService
import java.io.InputStream

/**
 * One affective analysis session: connect, start, feed samples, subscribe to realtime data,
 * get the report, finish and close.
 */
interface IAffectiveDataAnalysisService {
    companion object {
        /**
         * A new service on every call.
         */
        fun getService(serviceWay: AffectiveServiceWay): IAffectiveDataAnalysisService = when (serviceWay) {
            // The when is an expression, so it must cover every AffectiveServiceWay value. A new
            // enum value needs a branch here.
            AffectiveServiceWay.AffectiveLocalService -> LocalAffectiveDataAnalysisService()
        }
    }

    fun connectAffectiveServiceConnection(
        listener: IConnectionServiceListener,
        configProxy: EnterAffectiveConfigProxy
    )

    fun closeAffectiveServiceConnection()

    fun hasConnectAffectiveService(): Boolean

    /**
     * The manager checks this and hasConnectAffectiveService to choose between reporting
     * hasStarted, starting, or connecting first.
     */
    fun hasStartAffectiveService(): Boolean

    fun getSessionId(): String?

    fun startAffectiveService(listener: IStartAffectiveServiceLister)

    fun startAffectiveService(
        authenticationInputStream: InputStream?,
        context: Context?,
        listener: IStartAffectiveServiceLister
    )

    fun appendHeartRateData(heartRate: Int)

    /**
     * The manager's appendEEGData overload without isEar relies on this default of false.
     */
    fun appendEEGData(eegData: List<Int>, isEar: Boolean = false)

    fun subscribeData(
        bioDataListener: (RealtimeBioData) -> Unit,
        affectiveDataListener: (RealtimeAffectiveData) -> Unit
    )

    /**
     * Both are nullable because the manager passes its cached adapters, which are null for a key
     * it never subscribed.
     */
    fun unSubscribeData(
        bioDataListener: ((RealtimeBioData) -> Unit)?,
        affectiveDataListener: ((RealtimeAffectiveData) -> Unit)?
    )

    fun getReport(listener: IGetReportListener, isEar: Boolean, needFinishService: Boolean)

    /**
     * Forwards to the full form with isEar set to false.
     */
    fun getReport(listener: IGetReportListener, needFinishService: Boolean) =
        getReport(listener, false, needFinishService)

    /**
     * Returns the report instead of calling a listener. The manager's suspendGetAffectiveReport
     * passes false here.
     */
    suspend fun suspendGetReport(needFinishService: Boolean): UploadReportEntity?

    fun finishAffectiveService(listener: IFinishAffectiveServiceListener)

    /**
     * The manager awaits this before it closes the connection of a started service.
     */
    suspend fun suspendFinishAffectiveService()

    fun addServiceConnectStatueListener(
        connectionListener: () -> Unit,
        disconnectListener: (String) -> Unit
    )
}
