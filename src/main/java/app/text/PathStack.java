package app.text;

/**
 * Position of a JSON element: for each level from the root, the member name ("" inside an array)
 * and the 1-based index among its siblings. The root's own name is kept apart.
 */
public class PathStack {
    public String[] names = new String[0];
    public int[] indexes = new int[0];
    public int size = 0;
    public String root = "";

    public void setRoot(String name) {
        root = name == null ? "" : name;
    }

    public void set(int level, String name, int index) {
        if (level >= names.length) {
            String[] n = new String[level + 8];
            int[] x = new int[level + 8];
            System.arraycopy(names, 0, n, 0, size);
            System.arraycopy(indexes, 0, x, 0, size);
            names = n;
            indexes = x;
        }
        names[level] = name;
        indexes[level] = index;
        size = level + 1;
    }
}
