package cn.allenex.affective.sdk.bean

/**
 * The samples that one append call took in.
 */
data class RealtimeBioData(val heartRate: List<Int>, val eeg: List<Int>)
