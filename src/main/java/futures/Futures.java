/*
 * Builds ChainedFutures: wrap fills one immediately, while transform returns an empty one that is
 * filled when executor runs function on input's value.
 */
package futures;

import concurrent.Result;
import function.ValueFunction;

import java.util.concurrent.Executor;

public class Futures {
    public static ChainedFuture wrap(Object value) {
        ChainedFuture future = new ChainedFuture();
        future.result = new Result(value);
        return future;
    }

    public static ChainedFuture transform(ChainedFuture input, ValueFunction function, Executor executor) {
        ChainedFuture output = new ChainedFuture();
        // Reads input.result only when the task runs, so input must be filled by then; until the
        // task has run, output.result is null.
        executor.execute(() -> output.result = new Result(function.applyValue(input.result.value)));
        return output;
    }
}
