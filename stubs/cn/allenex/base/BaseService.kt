/*
 * Stand-in for the maker's base library class that the SDK's services extend; the real library
 * cannot be had here. It adds nothing to android.app.Service.
 */
package cn.allenex.base

import android.app.Service

abstract class BaseService : Service()
