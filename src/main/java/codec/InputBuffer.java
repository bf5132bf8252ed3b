/*
 * Wraps a caller's list of ByteBuffers: attach sets data and submit appends whatever data holds at
 * that moment, so attach must come first. The canceled and submitted fields are left for callers
 * to set.
 */
package codec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InputBuffer {
    public final AtomicBoolean canceled = new AtomicBoolean();
    public boolean submitted;
    public ByteBuffer data;
    private final List<ByteBuffer> queue;

    public InputBuffer(List<ByteBuffer> queue) {
        this.queue = queue;
    }

    public void attach(ByteBuffer data) {
        this.data = data;
    }

    public void submit() {
        queue.add(data);
    }
}
