package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Checks a signature; supplied by the caller of the path validator.
 */
public interface Verifible
{
	/**
	 * @return true when signature is a good signature of data[offset,
	 *         offset+length) by key with algorithm
	 */
	boolean verify(PublicKey key, AlgorithmIdentifier algorithm, byte[] data,
			int offset, int length, byte[] signature) throws PkiException;
}
