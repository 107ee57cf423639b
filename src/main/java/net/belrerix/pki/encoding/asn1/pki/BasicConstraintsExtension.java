/*
 * Decoded basicConstraints value: the cA flag and the path length limit, which Extension sets to
 * -1 when that field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

public class BasicConstraintsExtension
{
	private final boolean ca;
	private final int pathLenConstraint;

	BasicConstraintsExtension(boolean ca, int pathLenConstraint)
	{
		this.ca = ca;
		this.pathLenConstraint = pathLenConstraint;
	}

	public boolean isCA()
	{
		return this.ca;
	}

	/**
	 * @return the pathLenConstraint, -1 when absent
	 */
	public int getPathLenConstraint()
	{
		return this.pathLenConstraint;
	}
}
