/*
 * Decoded certificatePolicies extension, holding the policy list that Extension.getExtensionObject
 * builds.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class CertificatePoliciesExtension
{
	private final CertificatePolicies policies;

	CertificatePoliciesExtension(CertificatePolicies policies)
	{
		this.policies = policies;
	}

	public CertificatePolicies getCertificatePolicies()
	{
		return this.policies;
	}
}
