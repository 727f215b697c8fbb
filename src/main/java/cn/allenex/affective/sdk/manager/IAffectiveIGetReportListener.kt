/*
 * Delivers report results per key: a success carrying a nullable UploadReportEntity, or one of
 * three error callbacks, all defaulting to no-ops.
 */
package cn.allenex.affective.sdk.manager

import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.UploadReportEntity

interface IAffectiveIGetReportListener<Key> {
    fun onSuccess(key: Key, entity: UploadReportEntity?) {}

    fun onError(key: Key, error: Error?) {}

    fun getBioReportError(key: Key, error: Error?) {}

    fun getAffectiveReportError(key: Key, error: Error?) {}
}
