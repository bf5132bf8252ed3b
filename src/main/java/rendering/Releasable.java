/*
 * Can be released and can receive an l_2 renderer.
 */
package rendering;

import io.flutter.embedding.engine.renderer.l_2;

public interface Releasable {
    void release();

    void setRenderer(l_2 renderer);
}
