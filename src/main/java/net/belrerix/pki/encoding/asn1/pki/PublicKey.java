package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * A public key; {@link #encode()} gives its DER SubjectPublicKeyInfo.
 */
public class PublicKey extends ASN1Object
{
	PublicKey(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info)
	{
		super(info);
	}
}
