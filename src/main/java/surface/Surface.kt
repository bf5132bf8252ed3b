/*
 * Holders for optional completers, null until assigned.
 */
package surface

import futures.FutureCompleter

class DeferredFuture {
  var completer: FutureCompleter? = null
}

class SurfaceOutput {
  var closeCompleter: FutureCompleter? = null
}
