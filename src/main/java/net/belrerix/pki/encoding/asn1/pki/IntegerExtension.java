/*
 * Holds the decoded integer of an extension such as inhibitAnyPolicy.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class IntegerExtension
{
	private final int value;

	IntegerExtension(int value)
	{
		this.value = value;
	}

	public int getIntegerValue()
	{
		return this.value;
	}
}
