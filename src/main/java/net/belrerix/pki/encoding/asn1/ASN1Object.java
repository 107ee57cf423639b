/*
 * Base wrapper around a BouncyCastle ASN.1 value that can give its DER encoding.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * A decoded ASN.1 value.
 */
public class ASN1Object
{
	protected final ASN1Encodable value;

	public ASN1Object(ASN1Encodable value)
	{
		this.value = value;
	}

	/**
	 * @return the DER encoding
	 */
	public byte[] encode() throws ASN1Exception
	{
		try
		{
			return this.value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			// The IOException from getEncoded becomes the checked ASN1Exception used across this
			// package.
			throw new ASN1Exception(e);
		}
	}
}
