// Stand-in for the profile installer's receiver: a plain class that keeps the result code.
package androidx.profileinstaller;

public class ProfileInstallReceiver {
    public int resultCode;

    public void setResultCode(int code) {
        resultCode = code;
    }
}
