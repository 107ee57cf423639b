/*
 * Wraps a distinguished name whose only exposed form is the ASN1Object, and so its DER encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.encoding.asn1.ASN1Object;

public class X500Name
{
	private final ASN1Object name;

	X500Name(org.bouncycastle.asn1.x500.X500Name name)
	{
		this.name = new ASN1Object(name);
	}

	public ASN1Object getASN1Object()
	{
		return this.name;
	}
}
