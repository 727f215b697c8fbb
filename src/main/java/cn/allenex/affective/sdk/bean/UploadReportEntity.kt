package cn.allenex.affective.sdk.bean

/**
 * The report of one session.
 */
data class UploadReportEntity(
    val sessionId: String,
    val startTime: Long,
    val endTime: Long,
    val heartRateCount: Int,
    val meanHeartRate: Double,
    val eegCount: Int,
    val meanEeg: Double
)
