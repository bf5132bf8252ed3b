/*
 * Takes a single message, which may be null.
 */
package channel

interface ReplyHandler {
  fun handleMessage(message: Any?)
}
