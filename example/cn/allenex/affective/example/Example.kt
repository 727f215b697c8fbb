/*
 * Drives the multi-key manager end to end with string keys. It registers one listener of each kind
 * and two manager-wide data listeners. Then, for each key, it connects and starts a service,
 * subscribes the key, feeds heart-rate and EEG samples, requests a report and finishes. Every
 * result comes back only through the registered listeners, each call tagged with its key. Last, it
 * passes two 17-byte packets to BrainDataHelper.sceegToEeg and prints each frame it returns.
 */
package cn.allenex.affective.example

import cn.allenex.affective.sdk.bean.Error
import cn.allenex.affective.sdk.bean.UploadReportEntity
import cn.allenex.affective.sdk.manager.AffectiveManager
import cn.allenex.affective.sdk.manager.IAffectionConnectionServiceListener
import cn.allenex.affective.sdk.manager.IAffectiveFinishServiceListener
import cn.allenex.affective.sdk.manager.IAffectiveIGetReportListener
import cn.allenex.affective.sdk.manager.IAffectiveStartServiceLister
import cn.allenex.affective.sdk.utils.BrainDataHelper

/**
 * What a caller does: two users' sessions through one AffectiveManager, then two EEG packets
 * turned into frames.
 */
fun main() {
    val manager = AffectiveManager<String>()
    manager.addAffectionConnectionServiceListener(object : IAffectionConnectionServiceListener<String> {
        override fun connectionSuccess(key: String, sessionId: String?) = println("$key connected, session $sessionId")
        override fun connectionError(key: String, error: Error?) = println("$key connection error $error")
    })
    manager.addAffectiveStartServiceLister(object : IAffectiveStartServiceLister<String> {
        override fun startSuccess(key: String) = println("$key started")
        override fun startFail(key: String, error: Error?) = println("$key start failed $error")
        override fun hasStarted(key: String) = println("$key was started already")
    })
    manager.addAffectiveIGetReportListener(object : IAffectiveIGetReportListener<String> {
        override fun onSuccess(key: String, entity: UploadReportEntity?) = println("$key report $entity")
        override fun onError(key: String, error: Error?) = println("$key report error $error")
    })
    manager.addAffectiveFinishServiceListener(object : IAffectiveFinishServiceListener<String> {
        override fun finishSuccess(key: String) = println("$key finished")
        override fun finishError(key: String, error: Error?) = println("$key finish error $error")
    })
    // These manager-wide listeners receive data from every key that is later subscribed with
    // subscribeData(key).
    manager.subscribeData({ key, bioData -> println("$key bio $bioData") }, { key, affectiveData -> println("$key affective $affectiveData") })

    // Each key maps to a pair of heart-rate values and EEG values. For example, alice has three of
    // each and bob has two heart-rate values and four EEG values.
    val samples = mapOf("alice" to (listOf(62, 66, 70) to listOf(12, -8, 30)), "bob" to (listOf(88, 92) to listOf(5, 7, 9, 11)))
    samples.keys.forEach {
        // The first lookup for a key creates and caches its service. A successful connect then
        // starts it through the cached per-key connection listener.
        manager.connectAndStartAffectiveService(it)
        manager.subscribeData(it)
    }
    // Heart-rate values reach the service one at a time. The EEG list is handed over in one call.
    samples.forEach { (key, data) ->
        manager.appendHeartRateData(key, data.first)
        manager.appendEEGData(key, data.second, failure = { error -> println(error) })
    }
    samples.keys.forEach {
        manager.getAffectiveReport(it)
        // finishService removes the key right after it asks the service to finish, so a later call
        // with the same key gets a new service.
        manager.finishService(it)
    }

    // The first packet holds 0, 3, …, 48 and the second holds 100 to 116. Every value is below
    // 128, so toByte keeps it unchanged.
    val packets = listOf(ByteArray(17) { (it * 3).toByte() }, ByteArray(17) { (100 + it).toByte() })
    // Masking with 0xFF prints each frame byte as 0 to 255. For example, byte -56 prints as 200.
    packets.forEach { packet ->
        BrainDataHelper.sceegToEeg(packet).forEach { println("frame ${it.map { byte -> byte.toInt() and 0xFF }}") }
    }
}
