/*
 * Report callbacks: every member is abstract, so implementations must handle success and all three
 * error kinds.
 */
package cn.allenex.affective.sdk.api

import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.UploadReportEntity

interface IGetReportListener {
    fun onSuccess(entity: UploadReportEntity?)

    fun onError(error: Error?)

    fun getBioReportError(error: Error?)

    fun getAffectiveReportError(error: Error?)
}
