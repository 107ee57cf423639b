/*
 * Keeps only the policy OIDs of a certificatePolicies value, in encoded order, and drops any
 * qualifiers.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class CertificatePolicies
{
	final PolicyInformation[] list;

	CertificatePolicies(org.bouncycastle.asn1.x509.CertificatePolicies policies)
	{
		org.bouncycastle.asn1.x509.PolicyInformation[] infos = policies.getPolicyInformation();
		this.list = new PolicyInformation[infos.length];
		for (int i = 0; i < infos.length; ++i)
		{
			// Duplicate OIDs stay as separate entries.
			this.list[i] = new PolicyInformation(infos[i].getPolicyIdentifier().getId());
		}
	}
}
