/*
 * Maps an input to a ValueResult.
 */
package transforms

import async.ValueResult

interface AsyncTransform {
  fun apply(input: Any?): ValueResult
}
