/*
 * Repacks incoming byte packets into 20-byte frames: two sequence-counter bytes, then three 3-byte
 * samples, each written twice. Input bytes beyond the nine used per frame are kept in a shared
 * queue and read first on later calls. Whenever nine or more are queued, extra frames are emitted.
 * The counter and the queue live in this singleton, so they persist across calls.
 */
package cn.allenex.affective.sdk.utils

import cn.allenex.log.api.AlleNexLogUtils
import kotlin.collections.ArrayDeque

object BrainDataHelper {
    private const val TAG = "BrainDataHelper"
    /**
     * Both stay -1 until the first ordered packet sets them from its bytes 0 and 1. After that,
     * incoming counters are ignored and these advance by one per frame.
     */
    private var highByte = -1
    private var lowByte = -1
    private val sceegDataCache = ArrayDeque<Byte>()
    fun sceegToEeg(sceegData: ByteArray, hasOrder: Boolean = true): List<ByteArray> {
        val eegData = ByteArray(20)
        val result = mutableListOf<ByteArray>()
        var sceegDataIndex = 2
        var eegDataIndex = 2
        if (hasOrder){
            AlleNexLogUtils.d(TAG, "sceegData ${sceegData.contentToString()} size ${sceegData.size} ")
            if (sceegData.size < 17)
                return listOf()
            if (highByte != -1 && lowByte != -1){
                incrementSceegOrder()
            }else{
                highByte = CharUtil.converUnchart(sceegData[0])
                lowByte = CharUtil.converUnchart(sceegData[1])
            }
        }else{
            incrementSceegOrder()
        }
        eegData[0] = highByte.toByte()
        eegData[1] = lowByte.toByte()
        repeat(3) {
            var byte1: Byte = 0
            var byte2: Byte = 0
            var byte3: Byte = 0
            // Queued bytes are used before new input. With 6 queued and a 17-byte packet, two
            // groups come from the queue and the third from input indices 2..4.
            if (sceegDataCache.size >= 3) {
                byte1 = sceegDataCache.removeFirst()
                byte2 = sceegDataCache.removeFirst()
                byte3 = sceegDataCache.removeFirst()
            } else {
                byte1 = sceegData[sceegDataIndex++]
                byte2 = sceegData[sceegDataIndex++]
                byte3 = sceegData[sceegDataIndex++]
            }
            eegData[eegDataIndex++] = byte1
            eegData[eegDataIndex++] = byte2
            eegData[eegDataIndex++] = byte3
            eegData[eegDataIndex++] = byte1
            eegData[eegDataIndex++] = byte2
            eegData[eegDataIndex++] = byte3
        }
        result.add(eegData)
        repeat(sceegData.size - sceegDataIndex) {
            sceegDataCache.addLast(sceegData[sceegDataIndex + it])
        }
        AlleNexLogUtils.d(TAG, "sceegDataCache: ${sceegDataCache.size}")
        // The recursive call reads only from the queue, which holds at least nine bytes here. In
        // that example, 12 leftover bytes give one extra frame and leave 3 queued.
        if (sceegDataCache.size >= 9) {
            result.addAll(sceegToEeg(byteArrayOf(),false))
        }
        if (hasOrder)
            result.forEach {
                AlleNexLogUtils.d(TAG, "result ${it.contentToString()}")
            }
        return result
    }
    private fun incrementSceegOrder(incrementStep : Int = 1){
        // Low 255 plus 1 becomes 0 and carries into high, which wraps from 255 to 0.
        lowByte += incrementStep
        if (lowByte > 255) {
            lowByte -= 256
            highByte++
            if (highByte > 255) {
                highByte = 0
            }
        }
    }
}
