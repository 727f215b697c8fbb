package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.bean.Error

/**
 * Empty default bodies let implementers override only the callbacks they need.
 */
interface IAffectionConnectionServiceListener<KEY : Any> {
    fun connectionSuccess(key: KEY, sessionId: String?) {}
    fun connectionError(key: KEY, error: Error?) {}
    fun hasConnected(key: KEY) {}
}
