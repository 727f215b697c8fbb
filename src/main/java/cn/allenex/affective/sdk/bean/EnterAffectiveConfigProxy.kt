package cn.allenex.affective.sdk.bean

/**
 * Configuration handed to a service when it connects.
 */
class EnterAffectiveConfigProxy
