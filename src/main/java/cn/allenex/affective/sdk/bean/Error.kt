/*
 * Failure code plus message. The manager uses code -1 when a key has no service.
 */
package cn.allenex.affective.sdk.bean

data class Error(val code: Int, val msg: String)
