/*
 * Wraps one X.509 extension and decodes its value by OID into the small value classes of this
 * package, returning unknown extensions as raw octets. Decoding runs on each call to
 * getExtensionObject rather than at construction, so a malformed value fails only when it is asked
 * for.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.PolicyConstraints;

public class Extension
{
	private final org.bouncycastle.asn1.x509.Extension ext;

	Extension(org.bouncycastle.asn1.x509.Extension ext)
	{
		this.ext = ext;
	}

	public String getOid()
	{
		return this.ext.getExtnId().getId();
	}

	public boolean isCritical()
	{
		return this.ext.isCritical();
	}

	/**
	 * @return the decoded value: a {@link CertificatePoliciesExtension},
	 *         {@link PolicyConstraintsExtension}, {@link IntegerExtension}
	 *         (inhibitAnyPolicy), {@link BasicConstraintsExtension},
	 *         {@link NamedBitStringExtension} (keyUsage) or
	 *         {@link PolicyMappingsExtension}; for other extensions the
	 *         extnValue octets
	 */
	public Object getExtensionObject() throws ASN1Exception
	{
		// These are the OCTET STRING contents, i.e. the DER of the extension's own structure,
		// which each case parses.
		byte[] value = this.ext.getExtnValue().getOctets();
		try
		{
			switch (this.getOid())
			{
			case "2.5.29.32":
				return new CertificatePoliciesExtension(new CertificatePolicies(
						org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(value)));
			case "2.5.29.36":
				PolicyConstraints pc = PolicyConstraints.getInstance(value);
				return new PolicyConstraintsExtension(toInt(pc.getRequireExplicitPolicyMapping()),
						toInt(pc.getInhibitPolicyMapping()));
			case "2.5.29.54":
				return new IntegerExtension(toInt(ASN1Integer.getInstance(value).getValue()));
			case "2.5.29.19":
				BasicConstraints bc = BasicConstraints.getInstance(value);
				return new BasicConstraintsExtension(bc.isCA(), toInt(bc.getPathLenConstraint()));
			case "2.5.29.15":
				return new NamedBitStringExtension(ASN1BitString.getInstance(value).getBytes());
			case "2.5.29.33":
				return new PolicyMappingsExtension(ASN1Sequence.getInstance(value));
			default:
				// The raw array comes back, so callers must check the result's type before
				// casting.
				return value;
			}
		}
		catch (RuntimeException e)
		{
			// BouncyCastle getInstance calls report bad encodings with runtime exceptions;
			// wrapping turns them into the checked ASN1Exception.
			throw new ASN1Exception(e);
		}
	}

	private static int toInt(BigInteger value)
	{
		// Absent optional integers become -1: no pathLenConstraint gives -1, while a value of 3
		// gives 3; intValue keeps only the low 32 bits of larger values.
		return value == null ? -1 : value.intValue();
	}
}
