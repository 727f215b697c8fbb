package cn.allenex.affective.sdk.utils

object CharUtil {
    /**
     * The byte's unsigned value, 0..255.
     */
    fun converUnchart(byte: Byte): Int = byte.toInt() and 0xFF
}
