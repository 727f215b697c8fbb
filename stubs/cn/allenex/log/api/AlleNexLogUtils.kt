/*
 * Stand-in for the maker's log library; the real library cannot be had here. It writes each line to
 * standard output, so that it runs on and off Android.
 */
package cn.allenex.log.api

object AlleNexLogUtils {
    fun d(tag: String, msg: String) {
        println("D/$tag: $msg")
    }
}
