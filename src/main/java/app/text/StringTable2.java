/*
 * Interns character ranges of a StringBuilder in a chained hash table, returning the stored String
 * when the same characters were seen before, so equal ranges share one instance. The hash is
 * seeded from the clock when the table is built, and the bucket array doubles as entries are
 * added.
 */
package app.text;

public class StringTable2 {

	public StringEntry[] buckets;
	public int size;
	public int seed;
	public int mask;

	public StringTable2() {
		mask = 31;
		buckets = new StringEntry[32];
		seed = (int) System.currentTimeMillis();
	}

	public String intern(StringBuilder sb, int start, int end) {
		// An empty or reversed range returns "" and stores nothing.
		if (end - start <= 0)
			return "";
		int hash = seed + (end - start);
		hash += (sb.charAt(start) ^ (hash << 7));
		for (int i = start + 1; i < end; i++)
			hash += (sb.charAt(i) ^ (hash << 7));
		// These shifts mix the high bits down into the low bits that the mask keeps.
		hash = hash - (hash >> 17);
		hash = hash - (hash >> 11);
		hash = hash - (hash >> 5);
		// Since mask is 2^n - 1, mask & hash is always a valid bucket index, even for a negative
		// hash.
		StringEntry entry = buckets[mask & hash];
		boolean matched = false;
		StringEntry entryCursor = entry;
		while (entryCursor != null) {
			// Stored hashes are compared first, so the character loop runs only on a hash match.
			if (entryCursor.hash != hash)
				entryCursor = entryCursor.next;
			else {
				String entryText = entryCursor.text;
				matched = end - start == entryText.length();
				for (int i = 0; matched && (i < end - start); i++) {
					char entryChar = entryText.charAt(i);
					char sbChar = sb.charAt(start + i);
					if (entryChar != sbChar)
						matched = false;
				}
				if (matched)
					return entryCursor.text;
				entryCursor = entryCursor.next;
			}
		}
		String text = sb.substring(start, end);
		// The new entry goes at the head of its chain.
		buckets[mask & hash] = new StringEntry(text, hash, buckets[mask & hash]);
		// grow once the count before this insert reached the mask
		if (size++ == mask) {
			int newMask = (mask << 1) + 1;
			StringEntry[] newBuckets = new StringEntry[newMask + 1];
			for (int i = 0; i < buckets.length; i++) {
				StringEntry currentEntry = buckets[i];
				while (currentEntry != null) {
					// Entries are rehashed from their stored hash, so no text is hashed again.
					int bucketIndex = currentEntry.hash & newMask;
					StringEntry next = currentEntry.next;
					currentEntry.next = newBuckets[bucketIndex];
					newBuckets[bucketIndex] = currentEntry;
					currentEntry = next;
				}
			}
			buckets = newBuckets;
			mask = newMask;
		}
		return text;
	}

	public class StringEntry {
		public String text;

		public int hash;

		public StringEntry next;

		public StringEntry(String text, int hash, StringEntry next) {
			super();
			this.text = text;
			this.hash = hash;
			this.next = next;
		}
	}
}
