package app.text;

/**
 * Array min-heap by weight, filled with one leaf per used symbol. Code 132 means fewer than two
 * symbols are used, or the heap is empty on pop.
 */
public class MinHeap {
    public HuffmanNode[] items;
    public int size = 0;

    public MinHeap(short[] freqs, int n) {
        int used = 0;
        for (int i = 0; i < n; i++)
            if (freqs[i] != 0)
                used++;
        if (used < 2)
            throw new CryptoException(132, "fewer than two symbols");
        items = new HuffmanNode[used];
        for (int i = 0; i < n; i++) {
            if (freqs[i] == 0)
                continue;
            HuffmanNode node = new HuffmanNode(i, freqs[i] & 0xffff);
            int k = size++;
            while (k > 0 && items[(k - 1) / 2].weight > node.weight) {
                items[k] = items[(k - 1) / 2];
                k = (k - 1) / 2;
            }
            items[k] = node;
        }
    }

    public HuffmanNode pop() {
        if (size == 0)
            throw new CryptoException(132, "empty heap");
        HuffmanNode top = items[0];
        HuffmanNode last = items[--size];
        items[size] = null;
        int k = 0;
        while (size > 0) {
            int c = 2 * k + 1;
            if (c >= size)
                break;
            if (c + 1 < size && items[c + 1].weight < items[c].weight)
                c++;
            if (items[c].weight >= last.weight)
                break;
            items[k] = items[c];
            k = c;
        }
        if (size > 0)
            items[k] = last;
        return top;
    }
}
