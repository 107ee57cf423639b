/*
 * Plain holder of the two policyConstraints integers that Extension decodes.
 */
package net.belrerix.pki.encoding.asn1.pki;

/**
 * policyConstraints; a field is -1 when absent.
 */
public class PolicyConstraintsExtension
{
	/**
	 * Each field holds the raw integer from the encoding; values beyond int range keep only their
	 * low 32 bits through toInt.
	 */
	private final int requireExplicitPolicy;
	private final int inhibitPolicyMapping;

	PolicyConstraintsExtension(int requireExplicitPolicy, int inhibitPolicyMapping)
	{
		this.requireExplicitPolicy = requireExplicitPolicy;
		this.inhibitPolicyMapping = inhibitPolicyMapping;
	}

	public int getRequireExplicitPolicy()
	{
		return this.requireExplicitPolicy;
	}

	public int getInhibitPolicyMapping()
	{
		return this.inhibitPolicyMapping;
	}
}
