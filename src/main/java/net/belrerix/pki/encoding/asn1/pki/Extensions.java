/*
 * Copies an Extensions value into an array of Extension wrappers, in the order BouncyCastle lists
 * their OIDs, and looks them up by OID or by position.
 */
package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Extensions
{
	private final Extension[] list;

	Extensions(org.bouncycastle.asn1.x509.Extensions exts)
	{
		ASN1ObjectIdentifier[] oids = exts.getExtensionOIDs();
		this.list = new Extension[oids.length];
		for (int i = 0; i < oids.length; ++i)
		{
			this.list[i] = new Extension(exts.getExtension(oids[i]));
		}
	}

	/**
	 * @return the extension of this OID, null when absent
	 */
	public Extension get(String oid)
	{
		// This is a linear scan; the first wrapper with an equal dotted OID wins.
		for (Extension ext : this.list)
		{
			if (ext.getOid().equals(oid))
			{
				return ext;
			}
		}
		return null;
	}

	public Extension get(int index)
	{
		return this.list[index];
	}

	public int size()
	{
		return this.list.length;
	}
}
