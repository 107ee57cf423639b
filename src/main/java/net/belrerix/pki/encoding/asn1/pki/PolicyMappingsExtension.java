/*
 * Decodes policyMappings into an array of issuer and subject OID pairs, kept in encoded order with
 * any duplicates.
 */
package net.belrerix.pki.encoding.asn1.pki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyMappingsExtension
{
	private final PolicyMapping[] mappings;

	PolicyMappingsExtension(ASN1Sequence seq)
	{
		this.mappings = new PolicyMapping[seq.size()];
		for (int i = 0; i < this.mappings.length; ++i)
		{
			ASN1Sequence m = ASN1Sequence.getInstance(seq.getObjectAt(i));
			// Each element must be a SEQUENCE of two OIDs; anything else throws a runtime
			// exception, which getExtensionObject wraps.
			this.mappings[i] = new PolicyMapping(ASN1ObjectIdentifier.getInstance(m.getObjectAt(0)).getId(),
					ASN1ObjectIdentifier.getInstance(m.getObjectAt(1)).getId());
		}
	}

	public int size()
	{
		return this.mappings.length;
	}

	public PolicyMapping get(int index)
	{
		return this.mappings[index];
	}
}
