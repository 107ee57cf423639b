/*
 * Parses a DER certificate once and exposes what a path validator needs: names, validity,
 * extensions, public key, signature algorithm and the signed TBS bytes. The TBS encoding, the
 * dates and the extension wrappers are computed in the constructor. The name, key-info and
 * algorithm wrappers are built anew on each getter call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.Certificate;

public class X509Certificate
{
	private final Certificate cert;
	private final byte[] tbs;
	private final Date notBefore;
	private final Date notAfter;
	private final Extensions extensions;

	/**
	 * @param encoded
	 *            the DER encoding of the certificate
	 */
	public X509Certificate(byte[] encoded) throws PkiException
	{
		try
		{
			this.cert = Certificate.getInstance(encoded);
			// Re-encoding in DER yields the bytes the signature covers, ready to pass to
			// Verifible.verify.
			this.tbs = this.cert.getTBSCertificate().getEncoded(ASN1Encoding.DER);
			this.notBefore = this.cert.getStartDate().getDate();
			this.notAfter = this.cert.getEndDate().getDate();
			org.bouncycastle.asn1.x509.Extensions exts = this.cert.getTBSCertificate().getExtensions();
			this.extensions = exts == null ? null : new Extensions(exts);
		}
		catch (IOException | RuntimeException e)
		{
			// Malformed input raises an IOException or a runtime exception from BouncyCastle, and
			// both leave as ASN1Exception.
			throw new ASN1Exception(e);
		}
	}

	public X500Name getIssuer()
	{
		return new X500Name(this.cert.getIssuer());
	}

	public X500Name getSubject()
	{
		return new X500Name(this.cert.getSubject());
	}

	/**
	 * @return the DER encoding of the TBSCertificate, the signed data
	 */
	public byte[] getTbs()
	{
		return this.tbs;
	}

	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier()
	{
		return new AlgorithmIdentifier(this.cert.getSignatureAlgorithm());
	}

	public byte[] getSignature()
	{
		// These are the content octets of the signature BIT STRING.
		return this.cert.getSignature().getBytes();
	}

	public Date getNotBefore()
	{
		return this.notBefore;
	}

	public Date getNotAfter()
	{
		return this.notAfter;
	}

	/**
	 * @return the extensions, null when the certificate has none
	 */
	public Extensions getExtensions()
	{
		return this.extensions;
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
	{
		return new SubjectPublicKeyInfo(this.cert.getSubjectPublicKeyInfo());
	}
}
