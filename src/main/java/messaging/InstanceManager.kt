/*
 * Maps identifiers to instances; addInstance replaces any instance already stored under the same
 * identifier.
 */
package messaging

import bridge.ResultListener

class InstanceManager {
  private val instances = HashMap<Long?, Any>()

  fun addInstance(instance: Any, identifier: Long) {
    instances[identifier] = instance
  }

  fun getInstance(identifier: Long?): Any? = instances[identifier]

  /**
   * Removing an identifier that has no instance throws IllegalArgumentException naming that
   * identifier.
   */
  fun release(identifier: Long, listener: ResultListener) {
    requireNotNull(instances.remove(identifier)) { "No instance was found with identifier $identifier." }
  }
}
