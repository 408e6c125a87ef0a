/*
 * Holds an elliptic-curve private scalar together with two further big integers, a parameter spec
 * and a curve name. getEncoded sets the payload type from the curve name. It then fits the scalar,
 * order and cofactor to that type's byte size as publicKey, encodedA and encodedB before encoding.
 */
package app.text;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl implements ECPrivateKey {
	public BigInteger scalar;
	public BigInteger orderValue;
	public BigInteger cofactorValue;
	public ECParameterSpec params;
	public String curveOid;

	public EcPrivateKeyImpl(BigInteger s, BigInteger order, BigInteger cofactor, ECParameterSpec spec, String ellipticCurveName)
	{
		this.scalar = s;
		this.orderValue = order;
		this.cofactorValue = cofactor;
		this.params = spec;
		this.curveOid = ellipticCurveName;
	}

	@Override
	public BigInteger getS()
	{
		return this.scalar;
	}

	@Override
	public String getAlgorithm()
	{
		return DnNode.KIND_NAME_THREE;
	}

	@Override
	public String getFormat()
	{
		return "";
	}

	@Override
	public byte[] getEncoded()
	{
		EcKeyEncoder encoder = new EcKeyEncoder();

		encoder.payload = new Payload();
		encoder.payload.setType(this.curveOid);

		// Depends on the type set just above, so setType must come first.
		int size =
				encoder.payload.getSizeBytes();

		// BigInteger.toByteArray can be one byte longer because of a sign byte, or shorter than
		// size, so each value goes through resizeBytes.
		encoder.payload.publicKey =
				Payload.resizeBytes(this.scalar.toByteArray(), size);

		encoder.payload.encodedA =
				Payload.resizeBytes(this.orderValue.toByteArray(), size);

		encoder.payload.encodedB =
				Payload.resizeBytes(this.cofactorValue.toByteArray(), size);

		return encoder.encode();
	}

	@Override
	public ECParameterSpec getParams()
	{
		return this.params;
	}
}
