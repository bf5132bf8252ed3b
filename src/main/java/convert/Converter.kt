/*
 * Maps one nullable value to another.
 */
package convert

interface Converter {
  fun convert(value: Any?): Any?
}
