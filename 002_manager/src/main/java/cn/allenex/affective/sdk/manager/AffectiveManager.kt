package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.api.IAffectiveDataAnalysisService
import cn.allenex.affective.sdk.api.IConnectionServiceListener
import cn.allenex.affective.sdk.api.IFinishAffectiveServiceListener
import cn.allenex.affective.sdk.api.IGetReportListener
import cn.allenex.affective.sdk.api.IStartAffectiveServiceLister
import cn.allenex.affective.sdk.bean.AffectiveServiceWay
import cn.allenex.affective.sdk.bean.EnterAffectiveConfigProxy
import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.RealtimeAffectiveData
import cn.allenex.affective.sdk.bean.RealtimeBioData
import cn.allenex.affective.sdk.bean.UploadReportEntity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@Suppress("DuplicatedCode")
open class AffectiveManager<Key> {

    /**
     * 情感SDK服务
     */
    private val affectiveServiceMap: MutableMap<Key, IAffectiveDataAnalysisService> by lazy {
        HashMap<Key, IAffectiveDataAnalysisService>()
    }

    /**
     * 连接服务的监听器
     */
    private val connectionServiceListenerMap: MutableMap<Key, IConnectionServiceListener> by lazy {
        HashMap<Key, IConnectionServiceListener>()
    }

    /**
     * 开始情感SDK服务的监听器
     */
    private val startAffectiveServiceListerMap: MutableMap<Key, IStartAffectiveServiceLister> by lazy {
        HashMap<Key, IStartAffectiveServiceLister>()
    }

    /**
     * 结束情感服务的监听器
     */
    private val finishAffectiveServiceListenerMap: MutableMap<Key, IFinishAffectiveServiceListener> by lazy {
        HashMap<Key, IFinishAffectiveServiceListener>()
    }

    /**
     * 脑电数据监听器
     */
    private val bioDataListenerMap: MutableMap<Key, (RealtimeBioData?) -> Unit> by lazy {
        HashMap<Key, (RealtimeBioData?) -> Unit>()
    }

    /**
     * 情感数据监听器
     */
    private val affectiveDataListenerMap: MutableMap<Key, (RealtimeAffectiveData?) -> Unit> by lazy {
        HashMap<Key, (RealtimeAffectiveData?) -> Unit>()
    }

    /**
     * 获取情感报告的监听器
     */
    private val getReportListenerMap: MutableMap<Key, IGetReportListener> by lazy {
        HashMap<Key, IGetReportListener>()
    }

    /**
     * 连接服务的监听器
     */
    private val affectionConnectionServiceListeners: CopyOnWriteArrayList<IAffectionConnectionServiceListener<Key>> by lazy {
        CopyOnWriteArrayList<IAffectionConnectionServiceListener<Key>>()
    }

    /**
     * 开始情感SDK服务的监听器
     */
    private val affectiveStartServiceLister: CopyOnWriteArrayList<IAffectiveStartServiceLister<Key>> by lazy {
        CopyOnWriteArrayList<IAffectiveStartServiceLister<Key>>()
    }

    /**
     * 脑电数据监听器
     */
    private val bioDataListeners: MutableList<(Key, RealtimeBioData?) -> Unit> by lazy {
        mutableListOf<(Key, RealtimeBioData?) -> Unit>()
    }

    /**
     * 情感数据监听器
     */
    private val affectiveDataListeners: MutableList<(Key, RealtimeAffectiveData?) -> Unit> by lazy {
        mutableListOf<(Key, RealtimeAffectiveData?) -> Unit>()
    }


    /**
     * 获取情感报告的监听器
     */
    private val affectiveIGetReportListener: MutableList<IAffectiveIGetReportListener<Key>> by lazy {
        mutableListOf<IAffectiveIGetReportListener<Key>>()
    }


    /**
     * 结束服务的监听器
     */
    private val affectiveFinishServiceListener: MutableList<IAffectiveFinishServiceListener<Key>> by lazy {
        mutableListOf<IAffectiveFinishServiceListener<Key>>()
    }

    private val affectiveStartTimeMap: MutableMap<Key, Long> by lazy {
        HashMap<Key, Long>()
    }

    private val affectiveEndTimeMap: MutableMap<Key, Long> by lazy {
        HashMap<Key, Long>()
    }

    /**
     * 只连接服务
     */
    fun connectAffectiveServiceConnection(
        key: Key,
        connectionServiceListener: IConnectionServiceListener,
        configProxy: EnterAffectiveConfigProxy
    ) {
        val service = getAffectiveService(key)
        if (service != null) {
            service.connectAffectiveServiceConnection(connectionServiceListener, configProxy)
        } else {
            connectionServiceListener.connectionError(
                Error(
                    -1,
                    "key service is null"
                )
            )
        }
    }

    /**
     * 只开始服务
     */
    fun startAffectiveService(key: Key, initListener: IStartAffectiveServiceLister) {
        val service = getAffectiveService(key)
        if (service != null) {
            service.startAffectiveService(initListener)
        } else {
            initListener.startFail(
                Error(
                    -1,
                    "key service is null"
                )
            )
        }
    }

    /**
     * 连接且开始服务
     * 建议使用他
     */
    fun connectAndStartAffectiveService(
        key: Key,
        configProxy: EnterAffectiveConfigProxy = EnterAffectiveConfigProxy(),
        failure: (error: String) -> Unit = {}
    ) {
        val service = getAffectiveService(key)
        if (service != null) {
            if (service.hasConnectAffectiveService()) {
                if (service.hasStartAffectiveService()) {
                    affectiveStartServiceLister.forEach {
                        it.hasStarted(key)
                    }
                } else {
                    startAffectiveService(key)
                }
            } else {
                val connectionServiceListener = getConnectionServiceListener(key)
                if (connectionServiceListener != null) {
                    service.connectAffectiveServiceConnection(
                        connectionServiceListener,
                        configProxy
                    )
                }
            }
        } else {
            failure(
                "  $key affective Service is null"
            )
        }
    }

    /**
     * Suspends until the service has started, connecting first with a default config if needed. A
     * start or connect failure resumes with a RuntimeException that names the key. hasConnected is
     * treated like connectionSuccess and moves on to start.
     */
    suspend fun suspendConnectAndStartAffectiveService(key: Key) {
        return suspendCoroutine { continuation ->
            val service = getAffectiveService(key)
            if (service != null) {
                if (service.hasStartAffectiveService()) {
                    continuation.resume(Unit)
                } else {
                    val startAffectiveServiceLister =
                        object : IStartAffectiveServiceLister {
                            override fun startSuccess() {
                                continuation.resume(Unit)
                            }

                            override fun startFail(error: Error?) {
                                continuation.resumeWithException(java.lang.RuntimeException("key $key service start error"))
                            }

                            override fun hasStarted() {
                                continuation.resume(Unit)
                            }
                        }
                    if (service.hasConnectAffectiveService()) {
                        startAffectiveService(key, startAffectiveServiceLister)
                    } else {
                        val connectionListener =
                            object : IConnectionServiceListener {
                                override fun connectionSuccess(sessionId: String?) {
                                    startAffectiveService(key, startAffectiveServiceLister)
                                }

                                override fun connectionError(error: Error?) {
                                    continuation.resumeWithException(java.lang.RuntimeException("key $key service connect error"))
                                }

                                override fun hasConnected() {
                                    super.hasConnected()
                                    startAffectiveService(key, startAffectiveServiceLister)
                                }
                            }
                        service.connectAffectiveServiceConnection(
                            connectionListener,
                            EnterAffectiveConfigProxy()
                        )
                    }
                }
            }
        }
    }

    /**
     * serviceType only matters when no service is cached for the key. Later calls return the
     * cached service whatever type is passed, until finishService or suspendFinishService removes
     * the entry.
     */
    fun getAffectiveService(
        key: Key,
        serviceType: AffectiveServiceWay = AffectiveServiceWay.AffectiveLocalService
    ): IAffectiveDataAnalysisService? {
        return getValueWithInit(
            affectiveServiceMap,
            key,
            {
                IAffectiveDataAnalysisService.getService(serviceType)
            }
        )
    }

    /**
     * Does nothing if no start adapter is available for the key, so no start callback fires in
     * that case.
     */
    private fun startAffectiveService(key: Key) {
        val startAffectiveServiceLister = getStartAffectiveServiceLister(key)
        if (startAffectiveServiceLister != null) {
            getAffectiveService(key)?.startAffectiveService(startAffectiveServiceLister)
        }

    }

    /**
     * One adapter per key, reused across reconnects. It tags every callback with the key for the
     * registered listeners. On connectionSuccess it also starts the service, which makes
     * connect-and-start a single call.
     */
    private fun getConnectionServiceListener(key: Key): IConnectionServiceListener {
        return getValueWithInit(connectionServiceListenerMap, key,
            {
                object : IConnectionServiceListener {
                    override fun connectionSuccess(sessionId: String?) {
                        affectionConnectionServiceListeners.forEach {
                            it.connectionSuccess(key, sessionId)
                        }
                        startAffectiveService(key)
                    }


                    override fun connectionError(error: Error?) {
                        affectionConnectionServiceListeners.forEach {
                            it.connectionError(
                                key,
                                error
                            )
                        }
                    }


                    override fun hasConnected() {
                        super.hasConnected()
                        affectionConnectionServiceListeners.forEach {
                            it.hasConnected(key)
                        }
                    }
                }
            }
        )
    }

    /**
     * Samples are appended one at a time, in list order. success runs after the whole list, and an
     * empty list still reports success.
     */
    fun appendHeartRateData(
        key: Key,
        hrData: List<Int>,
        success: () -> Unit = {},
        failure: (error: String) -> Unit = {}
    ) {
        val service = getAffectiveService(key)
        if (service != null) {
            hrData.forEach {
                service.appendHeartRateData(it)
            }
            success()
        } else {
            failure("key $key service is null")
        }
    }

    /**
     * Unlike heart rate, the whole EEG list is handed to the service in one call.
     */
    fun appendEEGData(
        key: Key,
        eegData: List<Int>,
        success: () -> Unit = {},
        failure: (error: String) -> Unit = {}
    ) {
        val service = getAffectiveService(key)
        if (service != null) {
            service.appendEEGData(eegData)
            success()
        } else {
            failure("key $key service is null")
        }

    }

    /**
     * The per-key adapter lambdas are cached so that unSubscribeData(key) hands the service the
     * same instances it was subscribed with. Each adapter forwards data, tagged with the key, to
     * every listener added through subscribeData(bioDataListener, affectiveDataListener).
     */
    fun subscribeData(key: Key) {
        val bioDataListener = getValueWithInit(
            bioDataListenerMap, key,
            {
                { bioData: RealtimeBioData? ->
                    bioDataListeners.forEach {
                        it(key, bioData)
                    }
                }
            }
        )
        val affectiveDataListener = getValueWithInit(
            affectiveDataListenerMap, key,
            {
                { affectiveData: RealtimeAffectiveData? ->
                    affectiveDataListeners.forEach {
                        it(key, affectiveData)
                    }
                }
            }
        )

        getAffectiveService(key)?.subscribeData(bioDataListener, affectiveDataListener)

    }

    /**
     * Before any subscribeData(key), both map lookups return null, and those nulls are passed to
     * the service.
     */
    fun unSubscribeData(key: Key) {
        getAffectiveService(key)?.unSubscribeData(
            bioDataListenerMap[key],
            affectiveDataListenerMap[key]
        )
    }

    /**
     * One adapter per key. All five start callbacks are forwarded with the key to the registered
     * start listeners after the interface default runs.
     */
    private fun getStartAffectiveServiceLister(key: Key): IStartAffectiveServiceLister? {
        return getValueWithInit(startAffectiveServiceListerMap, key,
            {
                object : IStartAffectiveServiceLister {
                    override fun startSuccess() {
                        super.startSuccess()
                        affectiveStartServiceLister.forEach {
                            it.startSuccess(key)
                        }
                    }

                    override fun startFail(error: Error?) {
                        super.startFail(error)
                        affectiveStartServiceLister.forEach {
                            it.startFail(key, error)
                        }
                    }

                    override fun startAffectionFail(error: Error?) {
                        super.startAffectionFail(error)
                        affectiveStartServiceLister.forEach {
                            it.startAffectionFail(key, error)
                        }
                    }

                    override fun startBioFail(error: Error?) {
                        super.startBioFail(error)
                        affectiveStartServiceLister.forEach {
                            it.startBioFail(key, error)
                        }
                    }

                    override fun hasStarted() {
                        super.hasStarted()
                        affectiveStartServiceLister.forEach {
                            it.hasStarted(key)
                        }
                    }
                }
            }
        )
    }

    /**
     * false means the service is left running after the report. The result is null when no service
     * exists for the key.
     */
    suspend fun suspendGetAffectiveReport(key: Key): UploadReportEntity? {
        return getAffectiveService(key)?.suspendGetReport(false)
    }

    /**
     * The elvis branch runs when the call chain yields null, which includes having no service for
     * the key. In that case every report listener gets onError with code -1.
     */
    fun getAffectiveReport(key: Key, needFinishService: Boolean = false) {
        getAffectiveService(key)?.getReport(
            getValueWithInit(getReportListenerMap, key,
                {
                    object : IGetReportListener {
                        override fun onError(error: Error?) {
                            affectiveIGetReportListener.forEach {
                                it.onError(key, error)
                            }
                        }

                        override fun onSuccess(entity: UploadReportEntity?) {
                            affectiveIGetReportListener.forEach {
                                it.onSuccess(key, entity)
                            }
                        }

                        override fun getAffectiveReportError(error: Error?) {
                            affectiveIGetReportListener.forEach {
                                it.getAffectiveReportError(key, error)
                            }
                        }

                        override fun getBioReportError(error: Error?) {
                            affectiveIGetReportListener.forEach {
                                it.getBioReportError(key, error)
                            }
                        }
                    }
                }
            ), needFinishService
        )
            ?: affectiveIGetReportListener.forEach {
                it.onError(
                    key,
                    Error(
                        -1,
                        "key service is null"
                    )
                )
            }
    }

    /**
     * The map entry is removed only after the finish call returns, so a later call with the same
     * key creates a fresh service.
     */
    suspend fun suspendFinishService(key: Key) {
        getAffectiveService(key)?.suspendFinishAffectiveService()
        affectiveServiceMap.remove(key)
    }

    /**
     * The map entry is removed right after finish is requested, without waiting for its callbacks.
     * The per-key adapters stay cached and are reused by the next service for this key.
     */
    fun finishService(key: Key) {
        getAffectiveService(key)?.finishAffectiveService(
            getValueWithInit(finishAffectiveServiceListenerMap, key,
                {
                    // Only finishSuccess and finishError reach the key-aware finish listeners. The
                    // other callbacks keep the interface defaults.
                    object : IFinishAffectiveServiceListener {
                        override fun finishAffectiveFail(error: Error?) {
                            super.finishAffectiveFail(error)
                        }


                        override fun finishBioFail(error: Error?) {
                            super.finishBioFail(error)
                        }

                        override fun finishSuccess() {
                            affectiveFinishServiceListener.forEach { it.finishSuccess(key) }
                        }

                        override fun finishError(error: Error?) {
                            affectiveFinishServiceListener.forEach {
                                it.finishError(
                                    key,
                                    error
                                )
                            }
                        }

                        override fun hasFinished() {
                            super.hasFinished()
                        }
                    }
                }
            )
        )
            ?: affectiveFinishServiceListener.forEach {
                it.finishError(key, Error(-1, "key service is null"))
            }
        affectiveServiceMap.remove(key)
    }

    fun addAffectionConnectionServiceListener(listener: IAffectionConnectionServiceListener<Key>) {
        addWithoutRepeat(
            affectionConnectionServiceListeners,
            listener
        )
    }

    fun removeAffectionConnectionServiceListener(listener: IAffectionConnectionServiceListener<Key>) {
        affectionConnectionServiceListeners.remove(listener)
    }

    fun addAffectiveStartServiceLister(listener: IAffectiveStartServiceLister<Key>) {
        addWithoutRepeat(affectiveStartServiceLister, listener)
    }

    fun removeAffectiveStartServiceLister(listener: IAffectiveStartServiceLister<Key>) {
        affectiveStartServiceLister.remove(listener)
    }

    fun addAffectiveIGetReportListener(listener: IAffectiveIGetReportListener<Key>) {
        addWithoutRepeat(
            affectiveIGetReportListener,
            listener
        )
    }

    fun removeAffectiveIGetReportListener(listener: IAffectiveIGetReportListener<Key>) {
        affectiveIGetReportListener.remove(listener)
    }

    fun addAffectiveFinishServiceListener(listener: IAffectiveFinishServiceListener<Key>) {
        addWithoutRepeat(
            affectiveFinishServiceListener,
            listener
        )
    }

    fun removeAffectiveFinishServiceListener(listener: IAffectiveFinishServiceListener<Key>) {
        affectiveFinishServiceListener.remove(listener)
    }

    /**
     * These listeners receive data from every key subscribed with subscribeData(key). Null
     * arguments are ignored.
     */
    fun subscribeData(
        bioDataListener: ((Key, RealtimeBioData?) -> Unit)? = null,
        affectiveDataListener: ((Key, RealtimeAffectiveData?) -> Unit)? = null
    ) {
        if (bioDataListener != null)
            addWithoutRepeat(bioDataListeners, bioDataListener)
        if (affectiveDataListener != null)
            addWithoutRepeat(affectiveDataListeners, affectiveDataListener)
    }

    fun unSubscribeData(
        bioDataListener: ((Key, RealtimeBioData?) -> Unit)? = null,
        affectiveDataListener: ((Key, RealtimeAffectiveData?) -> Unit)? = null
    ) {
        if (bioDataListener != null)
            bioDataListeners.remove(bioDataListener)
        if (affectiveDataListener != null)
            affectiveDataListeners.remove(affectiveDataListener)
    }

    /**
     * Duplicates are judged by equals, so adding the same instance twice still delivers each
     * callback once.
     */
    private fun <T> addWithoutRepeat(list: MutableList<T>, t: T) {
        if (!list.contains(t)) {
            list.add(t)
        }
    }

    /**
     * Returns the cached value for the key, creating and storing one when the cached value fails
     * checkValidValue (by default, when it is null). A null from initValue is stored but fails the
     * check next time, so creation is retried on every call. The cast holds because the value is
     * either a cached value that passed the check or the one just created.
     */
    private fun <K> getValueWithInit(
        map: MutableMap<Key, K>, key: Key, initValue: () -> K,
        checkValidValue: (K?) -> Boolean = { it != null }
    ): K {
        var value: K? = map[key]
        if (!checkValidValue(value)) {
            value = initValue()
            map[key] = value
        }
        @Suppress("UNCHECKED_CAST")
        return value as K
    }
}
