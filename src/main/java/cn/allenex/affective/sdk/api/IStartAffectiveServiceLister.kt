package cn.allenex.affective.sdk.api

import cn.allenex.affective.sdk.bean.Error

/**
 * Start callbacks of an analysis service; every callback defaults to a no-op.
 */
interface IStartAffectiveServiceLister {
    fun startSuccess() {
    }

    fun startFail(error: Error?) {
    }

    fun startBioFail(error: Error?) {
    }

    fun startAffectionFail(error: Error?) {
    }

    fun hasStarted() {
    }
}
