/*
 * Runs a Feistel block cipher on 8-byte blocks with a four-word key and a configurable round
 * count. processBlock either hands the block to XteaCipher2.transform or undoes the rounds inline.
 */
package app.text;

/*
Tiny Encryption Algorithm (TEA)
*/

public class XteaCipher extends CipherModeBase
{
	public int key[] = new int[4];
	public int rounds = 32;

	public XteaCipher(byte[] key, byte[] initVector, int mode, int padding, int rounds, int noKeySet)
	{
		super(initVector, 8, 8, mode, padding, noKeySet);
		XteaCipher2.readKey(key, this.key);
		this.rounds = rounds;
		finished = true; // Init is complete
	}

	@Override
	public void processBlock()
	{
		final int n = rounds;

		// Modes 4, 3 and 6 take the transform path, and every other mode runs the subtracting
		// rounds below.
		if ((mode == 4) || mode == 3 || mode == 6)
		{
			XteaCipher2.transform(blockBuffer, key, n);
			return;
		}

		int v[] = new int[2];
		v[0] = XteaCipher2.readInt(blockBuffer, 0);
		v[1] = XteaCipher2.readInt(blockBuffer, 4);

		int delta = 0x9e3779b9;
		int sum;

		// sum starts at delta times the round count, and 0xc6ef3720 is that product modulo 2^32
		// for 32 rounds. Each pass then subtracts delta, so the last pass uses delta itself.
		if (rounds == 32)
			sum = 0xc6ef3720;
		else
			sum = delta * n;

		for (int i = 0; i < n; i++)
		{
			v[1] -= ((v[0] << 4) + key[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + key[3]);
			v[0] -= ((v[1] << 4) + key[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + key[1]);
			sum -= delta;
		}

		XteaCipher2.writeInt(v[0], blockBuffer, 0);
		XteaCipher2.writeInt(v[1], blockBuffer, 4);
	}
}
