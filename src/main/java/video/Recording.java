/*
 * Mutable recording state: a stopped flag and an error code that is null until set.
 */
package video;

public class Recording {
    public boolean stopped;
    public Integer errorCode;
}
