package app.text;

import java.util.ArrayList;
import java.util.List;

/** Groups of entries, searched newest group first by name */
public class NamedGroups {
    public List<List<QualifiedName>> groups = new java.util.ArrayList<List<QualifiedName>>();
    public List<QualifiedName> currentGroup;
    /** Tracks the number of pending null group separators */
    public int pendingNulls = 0;

    public QualifiedName findByName(String name) {
        if (name == null) {
            name = "";
        }
        // Search from most recent to oldest
        for (int i = groups.size() - 1; i >= 0; i--) {
            List<QualifiedName> group = (List<QualifiedName>) groups.get(i);
            if (group == null) {
                continue;
            }
            for (int j = 0; j < group.size(); j++) {
                QualifiedName entry = (QualifiedName) group.get(j);
                if (name.equals(entry.prefix)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void add(QualifiedName entry) {
        if (currentGroup == null) {
            // Flush any pending null separators (one fewer than pendingNulls)
            if (pendingNulls > 0) {
                for (int p = 0; p < pendingNulls - 1; p++) {
                    groups.add(null);
                }
                pendingNulls = 0;
            }

            currentGroup = new ArrayList<QualifiedName>();
            groups.add(currentGroup);
        }
        currentGroup.add(entry);
    }
}
