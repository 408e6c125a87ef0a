package app.text;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC (Elliptic Curve) key
 */
public class EcCurveCodec extends AsymmetricKeyBase
{
	public BigInteger secretKey = null;
	public BigInteger publicKey2 = null;
	public BigInteger order = null;
	public int curveId = -1;

	public EcCurveCodec()
	{
		keyBits = 3;
	}

	/**
	 * Returns ECParameterSpec specification for a given curveId
	 * 
	 * @param curveId
	 *            Identifier of the curve
	 * @return ECParameterSpec for this curve
	 */
	public static ECParameterSpec getSpec(int curveId)
	{
		try
		{
			return buildSpec(curveId);
		}
		catch (CryptoException2 ex)
		{
			throw new CryptoException(280, ex.getMessage());
		}
	}

	/**
	 * Returns curve identifier from curve name
	 * 
	 * @param curveName
	 *            Name of the curve
	 * @return Curve identifier
	 */
	public static int idFromName(String curveName)
	{
		if (curveName == null)
			return -1;
		if (curveName.equalsIgnoreCase(IntFormat.formatTriple2(20027, 8, 3)))
			return 0;
		if (curveName.equalsIgnoreCase(IntFormat.formatTriple2(20035, 8, 116)))
			return 1;
		if (curveName.equalsIgnoreCase(IntFormat.formatTriple2(20043, 8, 93)))
			return 2;
		return -1;
	}

	/**
	 * Returns curve identifier from curve specification
	 * 
	 * @param spec
	 *            ECParameterSpec specification for a given curve
	 * @return Identifier of the curve
	 */
	public static int idFromSpec(ECParameterSpec spec)
	{
		if (spec == null)
			return -1;
		ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
		CurveParams params = new CurveParams(toBytes(field.getP()), toBytes(spec.getCurve().getA()), toBytes(spec.getCurve().getB()),
				toBytes(spec.getGenerator().getAffineX()), toBytes(spec.getGenerator().getAffineY()), toBytes(spec.getOrder()),
				spec.getCurve().getSeed());

		int curveId = params.getCurveId();
		if (curveId == 0)
			return 0;
		if (curveId == 1)
			return 1;
		if (curveId == 2)
			return 2;
		if (curveId == 14)
			return 10;
		if (curveId == 12)
			return 9;
		if (curveId == 10)
			return 8;
		if (curveId == 7)
			return 7;
		return -1;
	}

	public static ECParameterSpec buildSpec(int curveId) throws CryptoException2
	{
		int id = -1;
		if (curveId == 0)
			id = 0;
		else if (curveId == 1)
			id = 1;
		else if (curveId == 2)
			id = 2;
		else if (curveId == 10)
			id = 14;
		else if (curveId == 9)
			id = 12;
		else if (curveId == 8)
			id = 10;
		else if (curveId == 7)
			id = 7;

		CurveParams params = (CurveParams) CurveParams.CURVES.get(id);
		if (params == null)
			throw new CryptoException2(IntFormat.formatTriple2(19986, 41, 89));
		EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(1, params.prime)), new BigInteger(1, params.a), new BigInteger(1, params.b), null);
		return new ECParameterSpec(curve, new ECPoint(new BigInteger(1, params.gx), new BigInteger(1, params.gy)), new BigInteger(1, params.order), params.paramLevel);
	}

	/**
	 * Helper function for BigInteger. Converts number to byte array and returns null if the source number is null.
	 * 
	 * @param number BigInteger number to be converted to byte array.
	 * @return Converted byte array
	 */
	public static byte[] toBytes(BigInteger number)
	{
		return (number == null) ? null : number.toByteArray();
	}

	@Override
	public int getKeyType()
	{
		if (order != null)
			return order.bitLength();
		if (secretKey != null)
			return secretKey.bitLength();
		return 0;
	}
}
