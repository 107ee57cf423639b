package net.belrerix.pki.encoding.asn1;

import net.belrerix.pki.PkiException;

/**
 * A DER structure could not be decoded or encoded.
 */
public class ASN1Exception extends PkiException
{
	private static final long serialVersionUID = 1L;

	public ASN1Exception(Throwable cause)
	{
		super(cause);
	}
}
