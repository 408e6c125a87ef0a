/*
 * Plain holder of connection settings: the strings default to empty, proxy to null and enabled to
 * false.
 */
package app.text;

public class NetOptions {
    public String host = "";
    public String userName = "";
    public String secret = "";
    public String realm = "";
    public String displayName = "";
    public FileInfo proxy = null;
    public boolean enabled = false;
}
