/*
 * One pair from a policyMappings value: the issuer's policy OID and the subject policy OID it maps
 * to, both as dotted strings.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class PolicyMapping
{
	private final String issuerDomainPolicy;
	private final String subjectDomainPolicy;

	PolicyMapping(String issuerDomainPolicy, String subjectDomainPolicy)
	{
		this.issuerDomainPolicy = issuerDomainPolicy;
		this.subjectDomainPolicy = subjectDomainPolicy;
	}

	public String getIssuerDomainPolicy()
	{
		return this.issuerDomainPolicy;
	}

	public String getSubjectDomainPolicy()
	{
		return this.subjectDomainPolicy;
	}
}
