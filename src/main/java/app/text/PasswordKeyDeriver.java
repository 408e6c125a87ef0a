/*
 * Derives key bytes by hashing a 64-byte block of one ID value followed by the salt and password,
 * each repeated out to a multiple of 64 bytes. Each pass yields a digest, which is then added into
 * every 64-byte block of the salt-and-password data before the next pass. The digests are joined
 * and cut to the requested length. deriveKeyOnes and deriveKeyTwos differ only in the ID byte, 1
 * or 2.
 */
package app.text;

import java.io.UnsupportedEncodingException;

/**
 * Derives key material from a password and salt by iterated hashing.
 */
public class PasswordKeyDeriver
{
	public String algorithm = TextDecoder.decode("", 0, 3, 47);
	public String password = "";
	public byte[] salt = new byte[0];

	public byte[] deriveKeyOnes(int rounds, int length) throws UnsupportedEncodingException
	{
		byte[] input = new byte[64];

		for (int i = 0; i < 64; i++) {
			input[i] = (byte) 1;
		}
		return deriveKey(rounds, input, length);
	}
	public byte[] deriveKeyTwos(int rounds, int length) throws UnsupportedEncodingException
	{
		byte[] input = new byte[64];

		for (int i = 0; i < 64; i++) {
			input[i] = (byte) 2;
		}
		return deriveKey(rounds, input, length);
	}
	public final byte[] deriveKey(int rounds, byte[] input, int length) throws UnsupportedEncodingException
	{
		Digest day = IntUtil.lookupKeyParams(algorithm);
		// bufferLength divided by 8 gives the bytes each pass contributes.
		int digestLength = day.bufferLength / 8;
		byte[] saltKey = salt;
		byte[] fullSalt;

		if (saltKey != null && saltKey.length != 0) {
			// Example: a 20-byte salt rounds up to 64 bytes, holding three full copies and then
			// its first 4 bytes again.
			int hashRounds = (int) Math.ceil(saltKey.length / 64d) * 64;

			fullSalt = new byte[hashRounds];

			for (int i = 0; i < hashRounds; i++) {
				fullSalt[i] = salt[i % salt.length];
			}
		} else {
			fullSalt = Constants.EMPTY_BYTES;
		}
		byte[] passwordKey;

		if (password.length() == 0) {
			passwordKey = Constants.EMPTY_BYTES;
		} else {
			// The buffer is sized 2 * (length + 1), e.g. 8 bytes for "abc", and bytes past the
			// encoded password stay zero.
			passwordKey = new byte[2 * (password.length() + 1)];
			byte[] encoded = password.getBytes(IntStrings.formatInts7(3, 8, 93));

			System.arraycopy(encoded, 0, passwordKey, 0, encoded.length);
		}
		byte[] fullPassword;

		if (passwordKey != null && passwordKey.length != 0) {
			int hashRounds = (int) Math.ceil(passwordKey.length / 64d) * 64;

			fullPassword = new byte[hashRounds];

			for (int i = 0; i < hashRounds; i++) {
				fullPassword[i] = passwordKey[i % passwordKey.length];
			}
		} else {
			fullPassword = Constants.EMPTY_BYTES;
		}
		ByteBuffer merged = new ByteBuffer();

		merged.write(fullSalt);
		merged.write(fullPassword);

		byte[] inputData = merged.toByteArray();
		// Passes round up: 32 bytes from a 20-byte digest takes 2 passes giving 40 bytes, trimmed
		// to 32 at the end.
		int passCount = (int) Math.ceil(length / (double) digestLength);
		byte[] outputData = Constants.EMPTY_BYTES;

		for (int passIndex = 0; passIndex < passCount; passIndex++) {
			day.reset();
			int count = input.length;

			day.update(input, 0, count);
			System.arraycopy(input, 0, input, 0, count);
			day.processBytes(inputData, 0, inputData.length);

			byte[] digest = day.lastDigest;

			// A rounds value of 1 or less keeps the single first hash.
			for (int roundIndex = 1; roundIndex < rounds; roundIndex++) {
				day.reset();
				digest = day.digest(digest);
			}
			Object inputKey = new byte[64];

			for (int keyIndex = 0; keyIndex < ((byte[]) inputKey).length; keyIndex++) {
				((byte[]) inputKey)[keyIndex] = digest[keyIndex % digest.length];
			}
			// Add the expanded digest plus one to every 64-byte block of the input data.
			for (int blockIndex = 0; blockIndex < inputData.length / 64; blockIndex++) {
				int carry = 1;

				// Bytes are added from last to first, so each block acts as a big-endian number.
				// The carry out of byte 0 is dropped, which keeps the sum modulo 2^512.
				for (int byteIndex = 63; byteIndex >= 0; byteIndex--) {
					int dataIndex = (blockIndex * 64) + byteIndex;
					int sum = (inputData[dataIndex] & 0xff) + (((byte[]) inputKey)[byteIndex] & 0xff) + carry;

					carry = sum >> 8;
					inputData[dataIndex] = (byte) sum;
				}
			}
			Object priorOutput = ByteUtil.copyBytes(outputData);
			byte[] collected = new byte[((byte[]) priorOutput).length + digest.length];

			System.arraycopy(priorOutput, 0, collected, 0, ((byte[]) priorOutput).length);
			System.arraycopy(digest, 0, collected, ((byte[]) priorOutput).length, digest.length);
			outputData = collected;
		}
		ByteBuffer trimmed = new ByteBuffer();

		trimmed.write(outputData);
		return trimmed.copyRange(0, length);
	}
}
