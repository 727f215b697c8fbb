/*
 * Reports start outcomes per key; startSuccess and the three failure callbacks default to no-ops,
 * but hasStarted has no body, so implementers must override it.
 */
package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.bean.Error

interface IAffectiveStartServiceLister<Key> {
    fun startSuccess(
        key: Key
    ) {
    }

    fun startFail(
        key: Key,
        error: Error?
    ) {
    }

    fun startBioFail(
        key: Key,
        error: Error?
    ) {
    }

    fun startAffectionFail(
        key: Key,
        error: Error?
    ) {
    }

    fun hasStarted(key: Key)
}
