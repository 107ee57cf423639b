package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Processes extensions the path validator does not know.
 */
public interface IProcessExtension
{
	boolean canProcess(String oid);

	/**
	 * @param index
	 *            the index in certPath of the certificate holding ext
	 * @throws PkiException
	 *             when ext does not allow the path
	 */
	void process(Extension ext, X509Certificate[] certPath, int index)
			throws PkiException;
}
