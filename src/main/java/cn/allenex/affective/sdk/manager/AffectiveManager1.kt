/*
 * Keeps one analysis service per key and routes connect, start, finish, report and
 * data-subscription calls to the service for that key. Every public method resolves its service
 * through getAffectiveService, so the first call for any key creates and caches that key's
 * service. Connection events and data from each service are relayed to listener lists shared by
 * all keys, and each callback carries the key that produced it. oneClickSubscribeData chains
 * connect, start and subscribe, and skips any step the service reports as already done.
 */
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AffectiveManager1<Key : Any?> {
    /**
     * Holds only non-null services, because a null result from the factory is never stored.
     */
    private val managerMap: MutableMap<Key, IAffectiveDataAnalysisService?> by lazy {
        ConcurrentHashMap<Key, IAffectiveDataAnalysisService?>()
    }

    /**
     * Factory called with the key on a cache miss; the default ignores the key and always asks
     * getService for the local service way.
     */
    var mInstanceListener: ((Key) -> IAffectiveDataAnalysisService?) = {
        IAffectiveDataAnalysisService.getService(AffectiveServiceWay.AffectiveLocalService)
    }

    /**
     * Returns the cached service for [key], creating it through [mInstanceListener]
     * on first use and forwarding its connection state to the registered listeners.
     */
    @Synchronized
    fun getAffectiveService(key: Key): IAffectiveDataAnalysisService? {
        // Copied to a local so that the whole miss path uses one factory, even if the property is
        // reassigned while the call runs.
        val instanceListener = mInstanceListener
        var affectiveService = managerMap[key]
        if (affectiveService == null) {
            affectiveService = instanceListener(key)
            // The relay is attached only when the service is created. It reads the listener lists
            // at event time, so listeners added later still receive events from services created
            // earlier.
            affectiveService?.addServiceConnectStatueListener({
                connectionListeners.forEach {
                    it(key)
                }
            }, { msg ->
                disconnectListeners.forEach {
                    it(key, msg)
                }
            })
            // A null service is not cached, so a failing factory is tried again on every call;
            // callers chain with ?. and then do nothing.
            if (affectiveService != null)
                managerMap[key] = affectiveService
        }
        return affectiveService
    }

    /**
     * Shared across keys, so each listener hears from every key's service and must tell them apart
     * by the key argument.
     */
    private val connectionListeners by lazy { CopyOnWriteArrayList<((Key) -> Unit)>() }
    private val disconnectListeners by lazy { CopyOnWriteArrayList<((Key, String) -> Unit)>() }

    fun addServiceConnectStatueListener(
        connectionListener: (Key) -> Unit,
        disconnectListener: (Key, String) -> Unit
    ) {
        // No duplicate check here, so adding the same lambda twice delivers each event twice until
        // it is removed twice.
        connectionListeners.add(connectionListener)
        disconnectListeners.add(disconnectListener)
    }

    fun removeServiceConnectStatueListener(
        connectionListener: (Key) -> Unit,
        disconnectListener: ((Key, String) -> Unit)?
    ) {
        connectionListeners.remove(connectionListener)
        // A null disconnect listener removes nothing, since the list only ever receives non-null
        // entries.
        disconnectListeners.remove(disconnectListener)
    }

    fun connectAffectiveServiceConnection(
        key: Key, listener: IConnectionServiceListener,
        configProxy: EnterAffectiveConfigProxy
    ) {
        // Going through getAffectiveService means that a call for an unseen key first creates that
        // key's service.
        getAffectiveService(key)?.connectAffectiveServiceConnection(listener, configProxy)
    }

    fun closeAffectiveServiceConnection(key: Key) {
        getAffectiveService(key)?.closeAffectiveServiceConnection()
    }

    fun startAffectiveService(key: Key, listener: IStartAffectiveServiceLister) {
        getAffectiveService(key)?.startAffectiveService(listener)
    }

    fun finishAffectiveService(key: Key, listener: IFinishAffectiveServiceListener) {
        getAffectiveService(key)?.finishAffectiveService(listener)
    }

    fun getReport(key: Key, listener: IGetReportListener, needFinishService: Boolean) {
        getAffectiveService(key)?.getReport(listener, needFinishService)
    }

    /**
     * Like the connection lists, these lists are shared by all keys.
     */
    private val adListeners by lazy { CopyOnWriteArrayList<((Key, RealtimeAffectiveData?) -> Unit)>() }
    private val bdListeners by lazy { CopyOnWriteArrayList<((Key, RealtimeBioData?) -> Unit)>() }

    fun subscribeData(
        key: Key,
        bdListener: (Key, RealtimeBioData?) -> Unit,
        listener: (Key, RealtimeAffectiveData?) -> Unit
    ) {
        // Each key's service is subscribed only once; further listeners are fanned out locally.
        if (!bdListenerMap.containsKey(key)) {
            // The relay closures capture the key from this key's first subscription.
            getAffectiveService(key)?.subscribeData(
                { bioData: RealtimeBioData ->
                    bdListeners.forEach {
                        // The relay forwards the data that the service delivers and widens it to
                        // the listeners' nullable parameter type.
                        it(key, bioData)
                    }
                }.also { bdListenerMap[key] = it }, { affectiveData: RealtimeAffectiveData ->
                    adListeners.forEach {
                        it(key, affectiveData)
                    }
                }.also { adListenerMap[key] = it }
            )
        }

        // Each lambda is kept at most once, even when it is subscribed for several keys; that one
        // entry still receives data from each of those keys.
        if (!bdListeners.contains(bdListener)) {
            bdListeners.add(bdListener)
        }
        if (!adListeners.contains(listener)) {
            adListeners.add(listener)
        }
    }

    /**
     * Stores the exact relay instances per key so that unSubscribeData can hand the same objects
     * back to the service. If the service was null, the ?. call skips its arguments, the map stays
     * empty, and the next subscribeData tries again.
     */
    private val bdListenerMap by lazy { ConcurrentHashMap<Key, (RealtimeBioData) -> Unit>() }
    private val adListenerMap by lazy { ConcurrentHashMap<Key, (RealtimeAffectiveData) -> Unit>() }

    fun unSubscribeData(
        key: Key,
        bdListener: (Key, RealtimeBioData?) -> Unit,
        listener: (Key, RealtimeAffectiveData?) -> Unit
    ) {
        // Removal affects all keys, because the lists are shared.
        bdListeners.remove(bdListener)
        adListeners.remove(listener)
        // The key's service is unsubscribed only once both lists are empty.
        if (bdListeners.isEmpty() && adListeners.isEmpty()) {
            // Removing the map entries also clears the key's subscribed mark, so a later
            // subscribeData subscribes the service afresh. If the key was never subscribed, nulls
            // are passed.
            getAffectiveService(key)?.unSubscribeData(bdListenerMap.remove(key), adListenerMap.remove(key))
        }
    }

    fun oneClickSubscribeData(
        key: Key,
        listener: IConnectionServiceListener? = null,
        startListener: IStartAffectiveServiceLister,
        bdListener: (Key, RealtimeBioData?) -> Unit,
        adListener: (Key, RealtimeAffectiveData?) -> Unit,
        configProxy: EnterAffectiveConfigProxy = EnterAffectiveConfigProxy()
    ) {
        val affectiveService = getAffectiveService(key)
        if (affectiveService != null) {
            // An already connected service goes straight to the start step, and the optional
            // connection listener is then not called.
            if (affectiveService.hasConnectAffectiveService()) {
                startAffectiveService(
                    key = key,
                    affective = affectiveService,
                    listener = startListener,
                    bdListener = bdListener,
                    adListener = adListener
                )
            } else {
                affectiveService.connectAffectiveServiceConnection(object : IConnectionServiceListener {
                    override fun connectionSuccess(sessionId: String?) {
                        // The caller's listener hears of success before the start step begins.
                        listener?.connectionSuccess(sessionId)
                        startAffectiveService(
                            key = key,
                            affective = affectiveService,
                            listener = startListener,
                            bdListener = bdListener,
                            adListener = adListener
                        )
                    }

                    override fun connectionError(error: Error?) {
                       listener?.connectionError(error)
                    }
                }, configProxy)
            }
        } else {
            // A missing service is reported as a connection error with code -1; with no listener,
            // nothing is reported at all.
            listener?.connectionError(Error(-1, "affectiveService is null"))
        }
    }

    /**
     * Takes the already resolved service, so no second lookup is needed. This overload differs
     * from the public startAffectiveService(key, listener) only by its parameters.
     */
    internal fun startAffectiveService(
        key: Key,
        affective: IAffectiveDataAnalysisService,
        listener: IStartAffectiveServiceLister,
        bdListener: (Key, RealtimeBioData?) -> Unit,
        adListener: (Key, RealtimeAffectiveData?) -> Unit
    ) {
        // An already started service is subscribed directly, and the start listener is not called
        // in that case.
        if (affective.hasStartAffectiveService()) {
            subscribeData(key = key, bdListener = bdListener, listener = adListener)
        } else {
            affective.startAffectiveService(object : IStartAffectiveServiceLister {
                override fun startSuccess() {
                    listener.startSuccess()
                    // Subscription happens only after a successful start; each failure callback is
                    // forwarded and leaves the key unsubscribed.
                    subscribeData(key = key, bdListener = bdListener, listener = adListener)
                }

                override fun startBioFail(error: Error?) {
                    listener.startBioFail(error)
                }

                override fun startAffectionFail(error: Error?) {
                    listener.startAffectionFail(error)
                }

                override fun startFail(error: Error?) {
                    listener.startFail(error)
                }

            })
        }
    }

}
