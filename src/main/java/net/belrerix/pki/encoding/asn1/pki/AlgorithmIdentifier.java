/*
 * Wraps an X.509 AlgorithmIdentifier and keeps its OID as a dotted string, read once at
 * construction.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Object;

public class AlgorithmIdentifier extends ASN1Object
{
	private final String oid;

	AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm)
	{
		super(algorithm);
		this.oid = algorithm.getAlgorithm().getId();
	}

	/**
	 * @return the algorithm OID, dotted
	 */
	public String getOid()
	{
		return this.oid;
	}
}
