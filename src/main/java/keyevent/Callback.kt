/*
 * Reports whether an event was handled.
 */
package keyevent

interface Callback {
  fun onResponse(handled: Boolean)
}
