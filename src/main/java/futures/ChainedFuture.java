/*
 * Mutable slot for a Result, which stays null until something fills it.
 */
package futures;

import concurrent.Result;

public class ChainedFuture {
    public Result result;
}
