package cn.allenex.affective.sdk.bean

/**
 * Where the analysis service runs.
 */
enum class AffectiveServiceWay {
    AffectiveLocalService
}
