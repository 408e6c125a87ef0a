/*
 * Holds a key, an IV and an optional name with the creation time in milliseconds, and compares a
 * candidate key or name against them.
 */
package app.text;

public class CachedKey {
    public long createdAt;

    public byte[] key;
    public byte[] iv;
    public String name;

    public CachedKey(byte key[], byte iv[]) {
        this.key = key;
        this.iv = iv;
        createdAt = System.currentTimeMillis();
    }

    /**
     * check name string
     */
    public boolean nameEquals(String name){
        // A null argument never matches, even when name is also null.
        if(name != null){
            return name.equals(this.name);
        }
        return false;
    }

    /**
     * whether the given key equals this key
     */
    public boolean keyEquals(byte[] key){
        if(key.length != this.key.length) return false;
        for(int i = 0; i < key.length; i++){
            if(key[i] != this.key[i]) return false;
        }
        return true;
    }
}
