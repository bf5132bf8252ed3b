/*
 * Empty options type with no fields or behavior.
 */
package decoding;

public class DecodeOptions {
}
