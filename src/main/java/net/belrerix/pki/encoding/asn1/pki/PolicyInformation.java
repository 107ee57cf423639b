/*
 * Holds one certificate policy as its OID alone, as built by CertificatePolicies and PolicyTree.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class PolicyInformation
{
	private final String policyIdentifier;

	PolicyInformation(String policyIdentifier)
	{
		this.policyIdentifier = policyIdentifier;
	}

	/**
	 * @return the policy OID, dotted
	 */
	public String getPolicyIdentifier()
	{
		return this.policyIdentifier;
	}
}
