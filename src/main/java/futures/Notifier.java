/*
 * Accepts a Result and returns an arbitrary object.
 */
package futures;

import concurrent.Result;

public interface Notifier {
    Object setResult(Result result);
}
