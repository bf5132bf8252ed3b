/*
 * Empty close-event type plus a listener for Exception failures.
 */
package tasks

class CloseEvent

interface ErrorListener {
  fun onFailure(t: Exception)
}
