/*
 * Wraps one Payload that holds a key. The algorithm is read and set through the payload's type
 * field, and emptiness and the private part are answered by the payload itself.
 */
package app.text;

/**
 * Holds one key as a Payload. As a JSON web key, x, y and d are the payload's encodedA, encodedB
 * and publicKey, and the algorithm is its type.
 */
public class ByteQueue {
    public Payload payload = new Payload();

    public void clear() {
        payload.reset();
    }

    /** True when the queue holds neither a public nor a private part. */
    public boolean isEmpty() {
        return !payload.hasPublic() && !payload.hasPrivate();
    }

    public int getAlgorithm() {
        return payload.type;
    }

    public void setAlgorithm(int algorithm) {
        payload.type = algorithm;
    }

    public boolean hasPrivateD() {
        return payload.hasPrivate();
    }
}
