/*
 * Mutable slot holding one l_2 renderer, null until set.
 */
package rendering;

import io.flutter.embedding.engine.renderer.l_2;

public class RendererHolder {
    public l_2 renderer;
}
