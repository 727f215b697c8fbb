package cn.allenex.affective.sdk.bean

/**
 * Figures over all of a session's samples so far.
 */
data class RealtimeAffectiveData(val meanHeartRate: Double, val meanEeg: Double)
