/*
 * Tracks the active recording; finish stamps its error code and clears it, so a recording must be
 * active when finish is called.
 */
package video;

public class RecordingSession {
    public Recording activeRecording;
    public int pendingReason;
    public Throwable error;

    public void finish(int errorCode) {
        activeRecording.errorCode = errorCode;
        activeRecording = null;
    }
}
