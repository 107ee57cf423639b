package net.belrerix.pki.encoding.asn1.pki;

/**
 * A key of an algorithm not known here, or a DSA key without parameters.
 */
public class UnknownPublicKey extends PublicKey
{
	UnknownPublicKey(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info)
	{
		super(info);
	}
}
