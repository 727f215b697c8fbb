package cn.allenex.affective.sdk.api

import cn.allenex.affective.sdk.bean.Error

/**
 * Connection callbacks of an analysis service. The service reports an existing connection through
 * hasConnected(sessionId), which by default hands on to hasConnected(), so overriding either form
 * hears it.
 */
interface IConnectionServiceListener {
    fun connectionSuccess(sessionId: String?)

    fun connectionError(error: Error?)

    fun hasConnected(sessionId: String) {
        hasConnected()
    }

    fun hasConnected() {
    }
}
