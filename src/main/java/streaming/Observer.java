/*
 * Receives emitted values through a call that takes a Continuation.
 */
package streaming;

import kotlin.coroutines.Continuation;

public interface Observer {
    Object emit(Object value, Continuation continuation);
}
