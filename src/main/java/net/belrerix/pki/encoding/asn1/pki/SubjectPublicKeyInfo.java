package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SubjectPublicKeyInfo
{
	final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info)
	{
		this.info = info;
	}

	/**
	 * @return a {@link DSAPublicKey} for a DSA key with parameters, a plain
	 *         {@link PublicKey} for an RSA or EC key, else an
	 *         {@link UnknownPublicKey}
	 */
	public PublicKey getPublicKey()
	{
		AlgorithmIdentifier algorithm = this.info.getAlgorithm();
		String oid = algorithm.getAlgorithm().getId();
		if (oid.equals("1.2.840.10040.4.1") && algorithm.getParameters() != null)
		{
			return new DSAPublicKey(this, null);
		}
		if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.10045.2.1"))
		{
			return new PublicKey(this.info);
		}
		return new UnknownPublicKey(this.info);
	}
}
