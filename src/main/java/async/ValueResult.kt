/*
 * Holds one value, possibly null, as the outcome of an async transform.
 */
package async

class ValueResult(val value: Any?)
