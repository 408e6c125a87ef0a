/*
 * Produces keystream bytes from a key block and a counter input. The block is split into two
 * halves, each drives a two-stage generator, and the two streams are XORed. When
 * Constants.forceProvider is set, the work goes instead through a chain of reflective calls whose
 * class and member names are decoded at run time. Failures on that path leave as unchecked
 * rethrows of CryptoException2.
 */
package app.text;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CryptoUtil {

    /**
     * xorHalves passes this value to reflectiveEncrypt, which compares its argument against it.
     */
    public static int mode;

    public static byte[] deriveKeyStream(CipherEngine2 params, byte[] counter, int length) {
        int sz = length;
        byte[] generated = new byte[sz];

        int bscSz = params.bufferLength / 8;
        // buffer holds bufferLength / 8 leading bytes, which receive each newly encrypted counter,
        // followed by the initial counter, which never changes.
        byte[] buffer = new byte[bscSz + counter.length];
        System.arraycopy(counter, 0, buffer, bscSz, counter.length);

        byte[] halfBlock;
        int k = 0;

        while (length > 0) {
            // Each pass encrypts counter to advance it, copies it to the front of buffer and
            // encrypts the whole buffer, keeping at most length bytes. Example: length 20 with
            // 16-byte outputs keeps 16 bytes, then 4.
            counter = params.encryptBlock(counter).clone();
            System.arraycopy(counter, 0, buffer, 0, counter.length);
            halfBlock = params.encryptBlock(buffer);
            halfBlock = halfBlock.clone();
            int bc = Math.min(halfBlock.length, length);
            System.arraycopy(halfBlock, 0, generated, k, bc);
            k += bc;
            length -= bc;
        }

        return generated;
    }

    public static byte[] xorHalves(byte[] block, byte[] kb, int xlen) {

        if (Constants.forceProvider) {
            return reflectiveEncrypt(block, kb, xlen, CryptoUtil.mode);
        } else {
            int blkSz = block.length;
            // Rounding up keeps both halves the same size, so an odd-length block shares its
            // middle byte. A 5-byte block gives mid 3, left bytes 0..2 and right bytes 2..4.
            int mid = (int) Math.ceil(blkSz / 2.0);

            byte[] leftPart = new byte[mid];
            byte[] rightPart = new byte[mid];
            System.arraycopy(block, 0, leftPart, 0, mid);
            System.arraycopy(block, blkSz - mid, rightPart, 0, mid);

            TaggedBytes hcA = new TaggedBytes(leftPart);
            HalfCipherB hcB = new HalfCipherB(rightPart);

            byte[] xaPart = deriveKeyStream(hcA, kb, xlen);
            byte[] xbPart = deriveKeyStream(hcB, kb, xlen);

            byte[] encData = new byte[xaPart.length];
            // Both streams are xlen bytes long, so the result is xlen bytes too.
            for (int i = 0; i < encData.length; i++) {
                encData[i] = (byte) (xaPart[i] ^ xbPart[i]);
            }

            return encData;

        }
    }

    // All classes and members used here are resolved by name at run time.
    public static byte[] reflectiveEncrypt(byte[] block, byte[] kb, int xlen, int mode) {
        try {
            Class<byte[]> byteArrayClass = byte[].class;
            Class<byte[][]> byte2dArrayClass = byte[][].class;
            byte[] encryptedData = new byte[xlen];

            try {
                String className = StringDecoder2.decodeRight(64, 55, 45);
                Class<?> ownerClass = Class.forName(className);
                Constructor<?> constructor = ownerClass.getConstructor();
                Object owner = constructor.newInstance();

                className = StringDecoder2.decodeRight(119, 36, 9);
                Class<?> holderClass = Class.forName(className);

                className = StringDecoder2.decodeRight(155, 50, 86);
                Class<?> argClass = Class.forName(className);
                String methodName = StringDecoder2.decodeRight(205, 19, 22);
                Method ownerMethod = ownerClass.getDeclaredMethod(methodName, argClass);

                Object valueObj = new Object();
                Method valueObjMethod;

                // When called from xorHalves, mode always equals CryptoUtil.mode, so the
                // static-field branch runs. Otherwise a selector method picks the value object,
                // given the first enum constant for mode 1 or the second for mode 2.
                if (mode == CryptoUtil.mode) {
                    String fieldName = StringDecoder2.decodeRight(224, 6, 19);
                    Field holderField = holderClass.getDeclaredField(fieldName);
                    valueObj = holderField.get(null);

                    className = StringDecoder2.decodeRight(230, 57, 99);
                    Class<?> valueClass = Class.forName(className);
                    valueObjMethod = valueClass.getMethod(StringDecoder2.decodeRight(287, 5, 60), byteArrayClass, String.class, byte2dArrayClass);

                } else {
                    String fieldName = StringDecoder2.decodeRight(292, 6, 108);
                    Field holderField = holderClass.getDeclaredField(fieldName);
                    Object holderValue = holderField.get(null);

                    className = StringDecoder2.decodeRight(298, 43, 107);
                    Class<?> enumClass = Class.forName(className);
                    Object[] enumValues = enumClass.getEnumConstants();

                    className = StringDecoder2.decodeRight(341, 64, 39);
                    Class<?> valueClass = Class.forName(className);
                    methodName = StringDecoder2.decodeRight(405, 7, 71);
                    Method selectMethod = valueClass.getMethod(methodName, enumClass);
                    valueObjMethod = valueClass.getMethod(StringDecoder2.decodeRight(412, 5, 29), byteArrayClass, String.class, byte2dArrayClass);

                    if (mode == 1) {
                        valueObj = selectMethod.invoke(holderValue, enumValues[0]);
                    } else if (mode == 2) {
                        valueObj = selectMethod.invoke(holderValue, enumValues[1]);
                    }
                }

                // The value object's method gets the block, an empty string and kb wrapped in a
                // one-element array, and its result goes to the owner method. A method on that
                // result then fills encryptedData, so the output is always xlen bytes. For any
                // other mode, valueObj stays a plain Object, this invoke throws, and the error is
                // reported as CryptoException2.
                Object result = ownerMethod.invoke(owner, valueObjMethod.invoke(valueObj, block, "", new byte[][]{kb}));
                Class.forName(StringDecoder2.decodeRight(417, 37, 69))
                        .getMethod(StringDecoder2.decodeRight(454, 13, 96), byteArrayClass)
                        .invoke(result, new Object[]{encryptedData});

                return encryptedData;
            } catch (Exception e) {
                // Every reflective failure becomes a CryptoException2 that carries only the
                // message, and the outer catch rethrows it unchecked.
                throw new CryptoException2(e.getMessage());
            }

        } catch (Throwable th) {
            throw CryptoUtil.<RuntimeException>sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
