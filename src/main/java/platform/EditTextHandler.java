/*
 * Holds a reference to one EditText.
 */
package platform;

import android.widget.EditText;

public class EditTextHandler {
    public final EditText editText;

    public EditTextHandler(EditText editText) {
        this.editText = editText;
    }
}
