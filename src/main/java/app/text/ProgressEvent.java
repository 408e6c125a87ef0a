package app.text;

import java.util.EventObject;

/**
 * Event carrying a progress value.
 */
public class ProgressEvent extends EventObject {
    public int progress = 0;

    public ProgressEvent(Object source) {
        super(source);
    }
}
