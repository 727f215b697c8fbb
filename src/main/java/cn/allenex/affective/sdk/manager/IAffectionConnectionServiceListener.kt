package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.bean.Error

/**
 * Every callback has an empty default, so implementers override only what they need.
 * hasConnected(key, sessionId) hands on to hasConnected(key), so overriding either form hears it.
 */
interface IAffectionConnectionServiceListener<Key> {
    fun connectionSuccess(
        key: Key,
        sessionId: String?,
    ) {
    }

    fun connectionError(
    key: Key,
    error: Error?,
) {
    }

    fun hasConnected(key: Key, sessionId: String) {
        hasConnected(key)
    }

    fun hasConnected(key: Key) {}
}
