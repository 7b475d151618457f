// Stand-in for Fetch's callback type (com.tonyodev.fetch2core.Func), not served by any registry here.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
