package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DSAPublicKey extends PublicKey
{
	/**
	 * @param issuerKey
	 *            the key whose DSA parameters this key inherits (RFC 5280,
	 *            6.1.4 (f)), or null to keep the parameters of spki
	 */
	public DSAPublicKey(SubjectPublicKeyInfo spki, DSAPublicKey issuerKey)
	{
		super(issuerKey == null ? spki.info : new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
				new AlgorithmIdentifier(spki.info.getAlgorithm().getAlgorithm(),
						org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(issuerKey.value)
								.getAlgorithm().getParameters()),
				spki.info.getPublicKeyData()));
	}
}
