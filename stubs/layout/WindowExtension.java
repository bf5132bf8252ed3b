// Stand-in for the device's window extension: keeps the layout listeners and hands each published
// layout info to all of them.
package layout;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class WindowExtension {
    private final List<Consumer> listeners = new ArrayList<>();

    public void addWindowLayoutInfoListener(Activity activity, Consumer consumer) {
        listeners.add(consumer);
    }

    public void removeWindowLayoutInfoListener(Consumer consumer) {
        listeners.remove(consumer);
    }

    @SuppressWarnings("unchecked")
    public void publish(Object info) {
        for (Consumer listener : new ArrayList<>(listeners)) {
            listener.accept(info);
        }
    }
}
