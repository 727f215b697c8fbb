/*
 * Finish callbacks: only finishSuccess and finishError are required, and the other three default
 * to no-ops.
 */
package cn.allenex.affective.sdk.api

import cn.allenex.affective.sdk.bean.Error

interface IFinishAffectiveServiceListener {
    fun finishSuccess()

    fun finishError(error: Error?)

    fun finishAffectiveFail(error: Error?) {
    }

    fun finishBioFail(error: Error?) {
    }

    fun hasFinished() {
    }
}
