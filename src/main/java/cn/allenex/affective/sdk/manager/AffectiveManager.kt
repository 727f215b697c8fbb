/*
 * Keeps one affective analysis service per caller-chosen key and turns each service's
 * single-listener callbacks into key-tagged broadcasts to any number of registered listeners.
 * getAffectiveService creates a key's service on first lookup, and every other method goes through
 * it. Small adapter objects are built once per key, cached in the per-key maps and handed to the
 * service; each adapter loops over the matching broadcast list and adds the key to every callback.
 * Callers register broadcast listeners with the add/remove methods, then connect and start a key's
 * service, feed it heart-rate and EEG samples, subscribe to realtime data, request reports and
 * finish or close it. Finishing or closing removes the key's service, so the next lookup builds a
 * new one while the cached adapters stay in place.
 */
package cn.allenex.affective.sdk.manager

import android.content.Context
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
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * 情感服务管理器，维护 多个key 与情感服务的关系[affectiveServiceMap]，服务状态监控回调[affectionConnectionServiceListeners]
 * [affectiveStartServiceLister]，获取心理健康报告回调[affectiveIGetReportListener],情感服务终止回调[affectiveFinishServiceListener]
 */

@Suppress("DuplicatedCode")
open class AffectiveManager<Key> {

    /**
     * 情感SDK服务
     */
    private val affectiveServiceMap: MutableMap<Key, IAffectiveDataAnalysisService> by lazy {
        // Filled only by getAffectiveService through getOrPut, so a key keeps the same service
        // instance until finishService, suspendFinishService or
        // suspendCloseAffectiveServiceConnection removes it.
        HashMap<Key, IAffectiveDataAnalysisService>()
    }

    /**
     * 连接服务的监听器
     */
    private val connectionServiceListenerMap: MutableMap<Key, IConnectionServiceListener> by lazy {
        // One connection adapter per key, built by getConnectionServiceListener; it is never
        // removed, so a service built again for the same key is handed the same adapter.
        HashMap<Key, IConnectionServiceListener>()
    }

    /**
     * 开始情感SDK服务的监听器
     */
    private val startAffectiveServiceListerMap: MutableMap<Key, IStartAffectiveServiceLister> by lazy {
        // One start adapter per key from getStartAffectiveServiceLister, which forwards each start
        // callback to affectiveStartServiceLister with the key added.
        HashMap<Key, IStartAffectiveServiceLister>()
    }

    /**
     * 结束情感服务的监听器
     */
    private val finishAffectiveServiceListenerMap: MutableMap<Key, IFinishAffectiveServiceListener> by lazy {
        // One finish adapter per key, built inside finishService the first time that key is
        // finished.
        HashMap<Key, IFinishAffectiveServiceListener>()
    }

    /**
     * 脑电数据监听器
     */
    private val bioDataListenerMap: MutableMap<Key, (RealtimeBioData?) -> Unit> by lazy {
        // Per-key forwarding lambdas built by subscribeData(key); the same instance must be passed
        // back to the service by unSubscribeData(key) so it can find the subscription it holds.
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
        // Shared by both non-suspend getAffectiveReport overloads: whichever runs first for a key
        // builds the adapter and the other reuses it.
        HashMap<Key, IGetReportListener>()
    }

    /**
     * 连接服务的监听器
     */
    private val affectionConnectionServiceListeners: CopyOnWriteArrayList<IAffectionConnectionServiceListener<Key>> by lazy {
        // Broadcast targets for connection events of every key; each receives the key along with
        // the event.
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
        // App-level raw data listeners; they receive data only for keys whose service was
        // subscribed through subscribeData(key).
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
        // Receives the report results that the getReportListenerMap adapters forward, plus the
        // "key service is null" errors raised here.
        mutableListOf<IAffectiveIGetReportListener<Key>>()
    }


    /**
     * 结束服务的监听器
     */
    private val affectiveFinishServiceListener: MutableList<IAffectiveFinishServiceListener<Key>> by lazy {
        // Receives only finishError and finishSuccess from the finish adapters; other finish
        // callbacks are not forwarded.
        mutableListOf<IAffectiveFinishServiceListener<Key>>()
    }

    private val affectiveStartTimeMap: MutableMap<Key, Long> by lazy {
        HashMap<Key, Long>()
    }

    private val affectiveEndTimeMap: MutableMap<Key, Long> by lazy {
        HashMap<Key, Long>()
    }

    /**
     * 连接且不开启情感服务。主要功能是连接服务。
     */
    fun connectAffectiveServiceConnection(
        key: Key,
        connectionServiceListener: IConnectionServiceListener,
        configProxy: EnterAffectiveConfigProxy
    ) {
        // The caller's listener goes straight to the service, so the broadcast listeners hear
        // nothing and no start follows a successful connection.
        val affectiveService = getAffectiveService(key)
        if (affectiveService != null) {
            affectiveService.connectAffectiveServiceConnection(
                connectionServiceListener,
                configProxy
            )
        } else {
            // Error code -1 marks a failure raised by this manager, not by the service.
            connectionServiceListener.connectionError(Error(-1, "key service is null"))
        }
    }

    /**
     * 只开始服务
     */
    fun startAffectiveService(key: Key, initListener: IStartAffectiveServiceLister) {
        // Uses the caller's listener directly instead of the key's start adapter, so
        // affectiveStartServiceLister is not told about this start.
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
     * 开启情感服务
     */
    fun startAffectiveService(
        key: Key,
        authenticationInputStream: InputStream?,
        context: Context?,
        initListener: IStartAffectiveServiceLister
    ) {
        // Same as the overload above, but the stream and context are passed to the service for an
        // authenticated start.
        val affectiveService = getAffectiveService(key)
        if (affectiveService != null) {
            affectiveService.startAffectiveService(
                authenticationInputStream,
                context,
                initListener
            )
        } else {
            initListener.startFail(Error(-1, "key service is null"))
        }
    }

    /**
     * 这个方法会先从[affectiveServiceMap]检查key是否有对应的情感服务，如果有情感服务对象，就检查该情感服务是否连接，如果连接，就检查
     * 该服务是否已开启，如果开启，就回调[affectiveStartServiceLister]中的[IAffectiveStartServiceLister.hasStarted].
     * 如果连接了但是没有开启，就调用[startAffectiveService]。如果没有连接就调用[connectAffectiveServiceConnection]来连接服务
     */
    fun connectAndStartAffectiveService(key: Key, configProxy: EnterAffectiveConfigProxy = EnterAffectiveConfigProxy()) {
        // Every result comes back through listeners, not a return value: started sends
        // hasStarted(key) at once; connected but not started starts with the key's start adapter;
        // not connected connects with the key's connection adapter, whose connectionSuccess then
        // starts the service.
        val affectiveService = getAffectiveService(key)
        if (affectiveService != null) {
            if (affectiveService.hasConnectAffectiveService()) {
                if (affectiveService.hasStartAffectiveService()) {
                    affectiveStartServiceLister.forEach {
                        it.hasStarted(key)
                    }

                } else {
                    startAffectiveService(key)
                }
            } else {
                affectiveService.connectAffectiveServiceConnection(
                    getConnectionServiceListener(
                        key
                    ), configProxy
                )
            }
        } else {
            // Failure to obtain a service is reported as a connection error to every registered
            // connection listener.
            affectionConnectionServiceListeners.forEach {
                it.connectionError(key, Error(-1, "key $key affective service is null"))
            }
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
        // Same decision tree as the overload above; only a missing service is reported
        // differently, through the caller's failure lambda.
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
                service.connectAffectiveServiceConnection(
                    getConnectionServiceListener(key),
                    configProxy
                )
            }
        } else {
            failure(
                "  $key affective Service is null"
            )
        }
    }

    /**
     * 这个方法会先从[affectiveServiceMap]检查key是否有对应的情感服务，如果有情感服务对象，就检查该情感服务是否连接，如果连接，就检查
     * 该服务是否已开启，如果开启，就回调[affectiveStartServiceLister]中的[IAffectiveStartServiceLister.hasStarted].
     * 如果连接了但是没有开启，就调用[startAffectiveService]。如果没有连接就调用[connectAffectiveServiceConnection]来连接服务
     */
    fun connectAndStartAffectiveService(
        key: Key,
        authenticationInputStream: InputStream?,
        context: Context?,
        configProxy: EnterAffectiveConfigProxy = EnterAffectiveConfigProxy()
    ) {
        // Same decision tree, but the stream and context go both to the direct start and into the
        // key's connection adapter for a start after connecting.
        val affectiveService = getAffectiveService(key)
        if (affectiveService != null) {
            if (affectiveService.hasConnectAffectiveService()) {
                if (affectiveService.hasStartAffectiveService()) {
                    affectiveStartServiceLister.forEach {
                        it.hasStarted(key)
                    }

                } else {
                    startAffectiveService(key, authenticationInputStream, context)
                }
            } else {
                // getConnectionServiceListener stores the adapter the first time it is called for
                // a key, so the stream and context captured then are the ones used on every later
                // connect for that key.
                affectiveService.connectAffectiveServiceConnection(
                    getConnectionServiceListener(
                        key,
                        authenticationInputStream,
                        context
                    ), configProxy
                )
            }
        } else {
            affectionConnectionServiceListeners.forEach {
                it.connectionError(key, Error(-1, "key $key affective service is null"))
            }
        }
    }

    suspend fun suspendConnectAndStartAffectiveService(key: Key) {
        // The continuation may be resumed only once; each branch below ends in exactly one resume
        // or resumeWithException, and another resume on the same continuation would throw
        // IllegalStateException.
        return suspendCoroutine { continuation ->
            val service = getAffectiveService(key)
            if (service != null) {
                // Already started: resume at once, skipping both connect and start.
                if (service.hasStartAffectiveService()) {
                    continuation.resume(Unit)
                } else {
                    // A one-off start listener for this call only; it bypasses the key's start
                    // adapter, so the broadcast start listeners are not notified.
                    val startAffectiveServiceLister =
                        object : IStartAffectiveServiceLister {
                            override fun startSuccess() {
                                continuation.resume(Unit)
                            }

                            override fun startFail(error: Error?) {
                                // The service's Error is not carried into the exception; only the
                                // key appears in the message.
                                continuation.resumeWithException(RuntimeException("key $key service start error"))
                            }

                            override fun hasStarted() {
                                continuation.resume(Unit)
                            }
                        }
                    if (service.hasConnectAffectiveService()) {
                        startAffectiveService(key, startAffectiveServiceLister)
                    } else {
                        // Both a fresh connection and an existing one lead to the same start call,
                        // so the coroutine resumes only after the start reports back.
                        val connectionListener =
                            object : IConnectionServiceListener {
                                override fun connectionSuccess(sessionId: String?) {
                                    startAffectiveService(key, startAffectiveServiceLister)
                                }

                                override fun connectionError(error: Error?) {
                                    continuation.resumeWithException(RuntimeException("key $key service connect error"))
                                }

                                override fun hasConnected() {
                                    super.hasConnected()
                                    startAffectiveService(key, startAffectiveServiceLister)
                                }
                            }
                        // A default config is always used here; this path takes no config
                        // argument.
                        service.connectAffectiveServiceConnection(
                            connectionListener,
                            EnterAffectiveConfigProxy()
                        )
                    }
                }
            } else {
                // A missing service surfaces as a NullPointerException thrown from the suspend
                // point.
                continuation.resumeWithException(NullPointerException("key $key service is null"))
            }
        }
    }

    /**
     * 连接并开启情感服务，协程形式。服务已开启时直接返回；已连接时直接开启；未连接时先连接再开启。
     */

    suspend fun suspendConnectAndStartAffectiveService(
        key: Key,
        authenticationInputStream: InputStream?,
        context: Context?
    ) =
        suspendCoroutine<Unit> {

            // Authenticated counterpart of the suspend overload above: the stream and context go
            // to the service whenever a start is needed.
            val affectiveService = getAffectiveService(key)
            if (affectiveService != null) {
                if (affectiveService.hasStartAffectiveService()) {
                    // Resumes without connecting or starting when the service is already started.
                    it.resume(Unit)
                } else {
                    // Only startSuccess and startFail resume the coroutine, and the exception
                    // message for startFail carries only the key.
                    val startAffectiveServiceLister = object : IStartAffectiveServiceLister {
                        override fun startSuccess() {
                            it.resume(Unit)
                        }

                        override fun startFail(error: Error?) {
                            it.resumeWithException(RuntimeException("key $key service start error"))
                        }
                    }
                    if (affectiveService.hasConnectAffectiveService()) {
                        startAffectiveService(
                            key,
                            authenticationInputStream,
                            context,
                            startAffectiveServiceLister
                        )
                    } else {
                        // Both connectionSuccess and hasConnected go on to start with the same
                        // one-off listener, so the coroutine waits for the start outcome either
                        // way.
                        val connectionListener = object : IConnectionServiceListener {
                            override fun connectionSuccess(sessionId: String?) {
                                startAffectiveService(
                                    key,
                                    authenticationInputStream,
                                    context,
                                    startAffectiveServiceLister
                                )
                            }

                            override fun connectionError(error: Error?) {
                                it.resumeWithException(RuntimeException("key $key service connect error"))
                            }

                            override fun hasConnected(sessionId: String) {
                                super.hasConnected(sessionId)
                                startAffectiveService(
                                    key,
                                    authenticationInputStream,
                                    context,
                                    startAffectiveServiceLister
                                )
                            }
                        }
                        // Connects with a default config; the start happens later from the
                        // connection callbacks.
                        affectiveService.connectAffectiveServiceConnection(
                            connectionListener,
                            EnterAffectiveConfigProxy()
                        )
                    }
                }
            }
        }


    /**
     * serviceType matters only when the key has no service yet; once one is stored, the stored
     * instance is returned whatever type is passed.
     */
    fun getAffectiveService(
        key: Key,
        serviceType: AffectiveServiceWay = AffectiveServiceWay.AffectiveLocalService
    ): IAffectiveDataAnalysisService? {
        // getOrPut calls the factory only when the key is absent, so repeated lookups never build
        // a second service for the same key.
        return affectiveServiceMap.getOrPut(key, defaultValue = {
            IAffectiveDataAnalysisService.getService(serviceType)
        })
    }

    private fun startAffectiveService(key: Key) {
        // Starts with the key's cached start adapter, so the outcome reaches every
        // IAffectiveStartServiceLister with the key.
        getAffectiveService(key)?.startAffectiveService(getStartAffectiveServiceLister(key))
    }


    private fun startAffectiveService(
        key: Key,
        authenticationInputStream: InputStream?,
        context: Context?
    ) {
        // getStartAffectiveServiceLister returns a non-null adapter, so the let block always runs;
        // the service lookup inside decides whether the start happens.
        getStartAffectiveServiceLister(key)?.let {
            val affectiveService = getAffectiveService(key)
            if (affectiveService != null) {
                affectiveService.startAffectiveService(
                    authenticationInputStream,
                    context,
                    it
                )
            }
        }
    }


    private fun getConnectionServiceListener(
        key: Key,
        authenticationInputStream: InputStream? = null,
        context: Context? = null
    ): IConnectionServiceListener {
        // The adapter is built only on the first call for a key; later calls return it unchanged
        // and ignore their own stream and context arguments.
        return connectionServiceListenerMap.getOrPut(key, defaultValue = {
            object : IConnectionServiceListener {
                override fun connectionError(error: Error?) {
                    affectionConnectionServiceListeners.forEach {
                        it.connectionError(key, error)
                    }
                }

                /**
                 * Listeners hear about the connection before the start is requested, so a
                 * connectionSuccess handler runs before any start callback for the same key.
                 */
                override fun connectionSuccess(sessionId: String?) {
                    affectionConnectionServiceListeners.forEach {
                        it.connectionSuccess(key, sessionId)
                    }
                    // The authenticated start is chosen only when both the stream and the context
                    // were given; if either is null, the plain start is used.
                    if (authenticationInputStream != null && context != null) {
                        startAffectiveService(key, authenticationInputStream, context)
                    } else {
                        startAffectiveService(key)
                    }
                }

                /**
                 * An already-connected service only reports hasConnected; unlike
                 * connectionSuccess, no start is triggered from here.
                 */
                override fun hasConnected(sessionId: String) {
                    super.hasConnected(sessionId)
                    affectionConnectionServiceListeners.forEach {
                        it.hasConnected(key, sessionId)
                    }
                }
            }
        })
    }


    /**
     * Like any lookup here, this creates the key's service if none exists yet, then asks it for
     * the session id.
     */
    fun getSessionId(
        key: Key,
        serviceType: AffectiveServiceWay = AffectiveServiceWay.AffectiveLocalService
    ) = getAffectiveService(key, serviceType)?.getSessionId()

    /**
     * 把心率数据传递给后台服务
     */
    fun appendHeartRateData(
        key: Key,
        hrData: List<Int>,
        success: () -> Unit = {},
        failure: (String) -> Unit = {}
    ) {
        // Values are handed to the service one at a time, in list order; an empty list still calls
        // success.
        getAffectiveService(key)?.run {
            hrData.forEach {
                appendHeartRateData(it)
            }
            // success() returns Unit, which is non-null, so the elvis failure branch runs only
            // when no service is returned for the key.
            success()
        } ?: failure("key $key service is null")
    }

    /**
     * 把脑电数据传递给后台服务
     */
    fun appendEEGData(
        key: Key,
        eegData: List<Int>,
        isEar: Boolean = false,
        success: () -> Unit = {},
        failure: (String) -> Unit = {}
    ) {
        // The whole list goes to the service in one call with the isEar flag; as above, failure
        // runs only when there is no service.
        getAffectiveService(key)?.run {
            appendEEGData(eegData, isEar)
            success()
        } ?: failure ("key $key service is null")
    }

    fun appendEEGData(
        key: Key,
        eegData: List<Int>,
        success: () -> Unit = {},
        failure: (error: String) -> Unit = {}
    ) {
        // Same as the overload above, but without the isEar argument, so the service's own
        // single-argument method is called.
        val service = getAffectiveService(key)
        if (service != null) {
            service.appendEEGData(eegData)
            success()
        } else {
            failure("key $key service is null")
        }

    }

    fun subscribeData(key: Key) {
        // The forwarding lambdas are built once per key and reused, so subscribing a key again
        // hands the service the same instances instead of new ones.
        val bioDataListener = getValueWithInit(
            bioDataListenerMap, key,
            {
                { bioData: RealtimeBioData? ->
                    bioDataListeners.forEach {
                        // Each sample is sent to every app-level listener, tagged with the key it
                        // came from.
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

        // Data flows only while both this per-key subscription and at least one app-level listener
        // from subscribeData(listeners) are in place.
        getAffectiveService(key)?.subscribeData(bioDataListener, affectiveDataListener)

    }

    fun unSubscribeData(key: Key) {
        // Passes the cached lambdas from subscribeData(key); for a key never subscribed, both
        // lookups give null.
        getAffectiveService(key)?.unSubscribeData(
            bioDataListenerMap[key],
            affectiveDataListenerMap[key]
        )
    }

    /**
     * 关闭情感服务连接，协程形式
     */
    suspend fun suspendCloseAffectiveServiceConnection(
        key: Key,
    ) {
        // Finishes only a started service and closes only a connected one, so a service that was
        // never connected is just dropped.
        getAffectiveService(key)?.let {
            if (it.hasConnectAffectiveService()) {
                if (it.hasStartAffectiveService()) {
                    it.suspendFinishAffectiveService()
                }
                it.closeAffectiveServiceConnection()
            }
        }
        // Removed whether or not a service existed or was connected; the next lookup for this key
        // builds a new service.
        affectiveServiceMap.remove(key)
    }

    private fun getStartAffectiveServiceLister(key: Key): IStartAffectiveServiceLister {
        // Each override calls the interface default first, then forwards the event with the key to
        // every registered start listener.
        return startAffectiveServiceListerMap.getOrPut(key, defaultValue = {
            object : IStartAffectiveServiceLister {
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

                override fun startFail(error: Error?) {
                    super.startFail(error)
                    affectiveStartServiceLister.forEach {
                        it.startFail(key, error)
                    }
                }

                override fun startSuccess() {
                    super.startSuccess()
                    affectiveStartServiceLister.forEach {
                        it.startSuccess(key)
                    }
                }

                override fun hasStarted() {
                    super.hasStarted()
                    affectiveStartServiceLister.forEach {
                        it.hasStarted(key)
                    }
                }
            }
        })
    }

    /**
     * 生成报告，协程形式。
     */
    suspend fun suspendGetAffectiveReport(key: Key): UploadReportEntity? {
         // Awaits the service's report with false as its argument; the key's report adapter and
         // the report broadcast listeners play no part here.
         return getAffectiveService(key)?.run {
            suspendGetReport(false)
        }
    }



    /**
     * 生成报告
     */
    fun getAffectiveReport(key: Key, isEar: Boolean = false,needFinishService:Boolean = false) {
        // The report adapter is cached per key, so the adapter built by the first call is reused
        // by later calls whatever isEar and needFinishService they pass.
        getAffectiveService(key)?.run {
            getReport(
                getReportListenerMap.getOrPut(key, defaultValue = {
                    object : IGetReportListener {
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
                    }
                }), isEar,needFinishService
            )
        } ?: affectiveIGetReportListener.forEach {
            it.onError(key, Error(-1, "key service is null"))
        }


    }

    fun getAffectiveReport(key: Key, needFinishService: Boolean = false) {
        // Same forwarding as the overload above, but the service's getReport is called without
        // isEar; the adapter from getReportListenerMap may already have been built by the other
        // overload.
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
     * 通知后台结束情感服务，协程形式。
     */
    suspend fun suspendFinishService(key: Key) {
        // The key is removed only after the suspending finish returns, unlike finishService, which
        // removes it right after starting the finish.
        getAffectiveService(key)?.let {
            it.suspendFinishAffectiveService()
        }
        affectiveServiceMap.remove(key)
    }

    /**
     * 通知后台结束情感服务
     */
    fun finishService(key: Key) {
        // The finish runs asynchronously through the adapter, while the key's service is removed
        // from the map below right after this call returns.
        getAffectiveService(key)?.run {
            finishAffectiveService(
                finishAffectiveServiceListenerMap.getOrPut(key, defaultValue = {
                    object : IFinishAffectiveServiceListener {
                        override fun finishError(error: Error?) {
                            affectiveFinishServiceListener.forEach {
                                it.finishError(key, error)
                            }
                        }

                        override fun finishSuccess() {
                            affectiveFinishServiceListener.forEach {
                                it.finishSuccess(key)
                            }
                        }

                        /**
                         * These three callbacks only run the interface defaults and are not passed
                         * on to affectiveFinishServiceListener.
                         */
                        override fun finishAffectiveFail(error: Error?) {
                            super.finishAffectiveFail(error)
                        }

                        override fun finishBioFail(error: Error?) {
                            super.finishBioFail(error)
                        }

                        override fun hasFinished() {
                            super.hasFinished()
                        }
                    }
                })
            )
        } ?: affectiveFinishServiceListener.forEach {
            // With no service, every finish listener receives finishError with code -1.
            it.finishError(key, Error(-1, "key service is null"))
        }
        // Removed whether the finish succeeded, failed or never ran, so the next lookup for this
        // key builds a new service.
        affectiveServiceMap.remove(key)
    }

    fun addAffectionConnectionServiceListener(listener: IAffectionConnectionServiceListener<Key>) {
        // addWithoutRepeat uses equals, so registering the same listener twice still yields one
        // callback per event.
        addWithoutRepeat(affectionConnectionServiceListeners, listener)
    }

    fun removeAffectionConnectionServiceListener(listener: IAffectionConnectionServiceListener<Key>) {
        affectionConnectionServiceListeners.remove(listener)

    }

    fun addAffectiveStartServiceLister(listener: IAffectiveStartServiceLister<Key>) {
        addWithoutRepeat(
            affectiveStartServiceLister,
            listener
        )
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
     * Registers app-level listeners for every key at once; this alone does not subscribe any
     * service, which needs subscribeData(key).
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

    /**
     * 取消订阅实时数据
     * 这个方法是专门提供给上层业务使用的，不是内部使用
     */
    fun unSubscribeData(
        bioDataListener: ((key: Key, bioData: RealtimeBioData?) -> Unit)? = null,
        affectiveDataListener: ((key: Key, bioData: RealtimeAffectiveData?) -> Unit)? = null
    ) {
        // Lambdas are removed by equality, which for lambdas is normally identity, so the same
        // instance that was registered must be passed.
        bioDataListener?.run {
            bioDataListeners.remove(bioDataListener)
        }
        affectiveDataListener?.run {
            affectiveDataListeners.remove(affectiveDataListener)
        }
    }

    private fun <T> addWithoutRepeat(list: MutableList<T>, t: T) {
        // The contains check keeps each list free of duplicates, so a listener added repeatedly is
        // called once per event.
        if (!list.contains(t)) {
            list.add(t)
        }
    }


    /**
     * Works like getOrPut when checkValidValue has its default: a missing or null entry is
     * replaced by initValue() and stored before being returned.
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
        // value is either the stored entry that passed the check or the freshly stored initValue()
        // result, so the cast to K matches what the map holds.
        @Suppress("UNCHECKED_CAST")
        return value as K
    }
}
