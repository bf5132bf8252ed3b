/*
 * Copies an array's elements into a new list.
 */
package lists

object Pigeon {
  fun toList(values: Array<Any?>): List<Any?> = values.toList()
}
