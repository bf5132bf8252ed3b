/*
 * Something that can be closed.
 */
package resource

interface ClosableResource {
  fun close()
}
