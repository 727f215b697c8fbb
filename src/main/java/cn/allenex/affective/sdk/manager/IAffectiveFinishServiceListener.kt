/*
 * Reports per key whether finishing succeeded or failed; both callbacks default to no-ops.
 */
package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.bean.Error

interface IAffectiveFinishServiceListener<Key> {
    fun finishSuccess(
        key: Key
    ) {
    }

    fun finishError(
        key: Key,
        error: Error?
    ) {
    }

}
