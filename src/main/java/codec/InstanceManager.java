/*
 * Pairs a Recorder with an executor and records the last failure; each call to fail replaces error
 * with a new CameraXError built from code, message and cause.
 */
package codec;

import camera.CameraXError;

import java.util.concurrent.Executor;

public class InstanceManager {
    public final Recorder recorder;
    public final Executor executor;
    public CameraXError error;

    public InstanceManager(Recorder recorder, Executor executor) {
        this.recorder = recorder;
        this.executor = executor;
    }

    public void fail(int code, String message, Throwable cause) {
        error = new CameraXError(code, message, cause);
    }
}
