// Stand-in for the host engine's renderer object that is handed around: an empty class.
package io.flutter.embedding.engine.renderer;

public class l_2 {
}
