package net.belrerix.pki.encoding.asn1.pki;

public class NamedBitStringExtension
{
	private final byte[] bits;

	NamedBitStringExtension(byte[] bits)
	{
		this.bits = bits;
	}

	/**
	 * @param bit
	 *            the number of a named bit, 0 being the first
	 */
	public boolean isSet(int bit)
	{
		return bit / 8 < this.bits.length && (this.bits[bit / 8] & (0x80 >> bit % 8)) != 0;
	}
}
