/*
 * Feeds 17-byte packets (a 2-byte big-endian order, then 15 sample bytes) to
 * BrainDataHelper.sceegToEeg and checks the frames it returns.
 */
package cn.allenex.affective.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class BrainDataHelperTest {
    private fun packet(order: Int, first: Int) =
        byteArrayOf((order shr 8).toByte(), order.toByte()) + ByteArray(15) { (first + it).toByte() }

    @Test
    fun packetsBecomeFramesWithARunningOrder() {
        val frames = BrainDataHelper.sceegToEeg(packet(0x01FF, 10)) + BrainDataHelper.sceegToEeg(packet(0x7777, 40))
        assertEquals(3, frames.size)
        val triples = listOf(10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51)
            .chunked(3)
        // Each expected frame is an order followed by three groups of three samples, each group
        // written twice. Of the 30 samples, 27 fill three frames, and the order counts on 0x01FF,
        // 0x0200, 0x0201, ignoring the second packet's 0x7777.
        val expected = listOf(0x01, 0xFF, 0x02, 0x00, 0x02, 0x01).chunked(2).mapIndexed { frame, order ->
            order + triples.subList(frame * 3, frame * 3 + 3).flatMap { it + it }
        }
        assertEquals(expected, frames.map { frame -> frame.map { it.toInt() and 0xFF } })
    }

    @Test
    fun aShortPacketGivesNoFrame() {
        assertEquals(listOf<ByteArray>(), BrainDataHelper.sceegToEeg(ByteArray(16)))
    }
}
