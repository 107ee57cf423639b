/*
 * Builds small EC certificate chains with Bouncy Castle and runs X509CertificatePathValidator on
 * them. The checks cover signatures, validity time, CA basic constraints and path length, policies
 * with mapping and explicit-policy constraints, and critical extensions that only a registered
 * processor can handle. Paths are given root first, and each failure is matched by its exact
 * PkiException message. Signatures are checked by a verifier lambda that maps the algorithm OID to
 * a JDK Signature.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import net.belrerix.pki.PkiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class X509CertificatePathValidatorTest
{
	/**
	 * ANY is anyPolicy and BC is basicConstraints; X is an OID that no processor knows until the
	 * last test registers one.
	 */
	private static final String ANY = "2.5.29.32.0", P1 = "1.2.3.1", P2 = "1.2.3.2", Q2 = "1.2.3.12",
			P4 = "1.2.3.4", X = "1.2.3.99", BC = "2.5.29.19";
	private static final BasicConstraints YES = new BasicConstraints(true);
	/**
	 * Key pairs for the root, the intermediate CA and the leaf; every test shares the one root
	 * certificate.
	 */
	private static KeyPair r, c, l;
	private static X509Certificate root;

	@BeforeClass
	public static void setUp() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		r = g.generateKeyPair();
		c = g.generateKeyPair();
		l = g.generateKeyPair();
		// The root signs itself and carries a critical basicConstraints that marks it as a CA.
		root = cert("CN=r", r, "CN=r", r, BC, true, YES);
	}

	/**
	 * @param ext
	 *            (oid, critical, value) triples
	 */
	private static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair signer, Object... ext)
			throws Exception
	{
		// By default a certificate expires one day from now.
		return cert(new Date(System.currentTimeMillis() + 86400000), subject, key, issuer, signer, ext);
	}

	private static X509Certificate cert(Date notAfter, String subject, KeyPair key, String issuer, KeyPair signer,
			Object... ext) throws Exception
	{
		// notBefore is 25 hours (86400000 + 3600000 ms) before notAfter, so a default certificate
		// became valid an hour ago; every certificate has serial 1.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name(issuer),
				BigInteger.ONE, new Date(notAfter.getTime() - 86400000 - 3600000), notAfter,
				new org.bouncycastle.asn1.x500.X500Name(subject), key.getPublic());
		// ext is read in threes, so its length must be a multiple of 3 and the types must match,
		// or the casts throw.
		for (int i = 0; i < ext.length; i += 3)
		{
			b.addExtension(new ASN1ObjectIdentifier((String) ext[i]), (Boolean) ext[i + 1], (ASN1Encodable) ext[i + 2]);
		}
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate()))
				.getEncoded());
	}

	/** a SEQUENCE of OIDs (given dotted) and values */
	private static DERSequence seq(Object... items)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Object o : items)
		{
			v.add(o instanceof String ? new ASN1ObjectIdentifier((String) o) : (ASN1Encodable) o);
		}
		return new DERSequence(v);
	}

	/** a validator checking signatures with the JDK */
	private static X509CertificatePathValidator validator()
	{
		X509CertificatePathValidator v = new X509CertificatePathValidator();
		// The verifier gets the key, the signature algorithm, the signed bytes as an array with
		// offset and length, and the signature. JDK errors are wrapped in PkiException so they
		// reach the caller like validator errors.
		v.setVerifier((key, algorithm, data, offset, length, signature) ->
		{
			try
			{
				Signature s = Signature.getInstance(new DefaultAlgorithmNameFinder()
						.getAlgorithmName(new ASN1ObjectIdentifier(algorithm.getOid())));
				// Every key in these tests is EC, so the key's encoding is always rebuilt with the
				// EC KeyFactory.
				s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key.encode())));
				s.update(data, offset, length);
				return s.verify(signature);
			}
			catch (GeneralSecurityException e)
			{
				throw new PkiException(e);
			}
		});
		return v;
	}

	private static void fails(String message, X509CertificatePathValidator v, X509Certificate... path)
	{
		// Both the exception type and its exact message must match.
		assertEquals(message, assertThrows(PkiException.class, () -> v.verify(path)).getMessage());
	}

	private static TreeSet<String> ids(PolicyInformation[] policies)
	{
		TreeSet<String> ids = new TreeSet<String>();
		for (PolicyInformation p : policies)
		{
			ids.add(p.getPolicyIdentifier());
		}
		return ids;
	}

	@Test
	public void pathChecks() throws Exception
	{
		X509Certificate ca = cert("CN=c", c, "CN=r", r, BC, true, YES);
		X509Certificate leaf = cert("CN=l", l, "CN=c", c);
		validator().verify(new X509Certificate[] { root, ca, leaf });
		// This leaf names c as its issuer but is signed with r's key, so its signature check
		// fails.
		fails("verify signature fail", validator(), root, ca, cert("CN=l", l, "CN=c", r));
		X509CertificatePathValidator v = validator();
		// Two days ahead is past every default notAfter, which is one day ahead.
		v.setCheckTime(new Date(System.currentTimeMillis() + 2 * 86400000L));
		fails("cert not in validity", v, root, ca, leaf);
		// with no check time set, a reused validator checks each call at its own time
		v = validator();
		v.verify(new X509Certificate[] { root, ca, leaf });
		// Rounding down to whole seconds and adding 1000 gives an expiry at most one second ahead,
		// so after sleeping 1100 ms the same validator, checking at call time, finds it expired.
		X509Certificate expiring = cert(new Date(System.currentTimeMillis() / 1000 * 1000 + 1000), "CN=l", l, "CN=c", c);
		Thread.sleep(1100);
		fails("cert not in validity", v, root, ca, expiring);
		// basicConstraints with cA false on the intermediate makes it unfit to issue the leaf.
		fails("not ca cert", validator(), root, cert("CN=c", c, "CN=r", r, BC, true, new BasicConstraints(false)), leaf);
		// pathLen 0 on c0 allows no CA below it, so the CA c it issued breaks the constraint.
		fails("break path constraint", validator(), root, cert("CN=c0", l, "CN=r", r, BC, true, new BasicConstraints(0)),
				cert("CN=c", c, "CN=c0", l, BC, true, YES), leaf);
	}

	@Test
	public void policies() throws Exception
	{
		// ca: P1, anyPolicy, P2 mapped to Q2, explicit policy required; leaf: P1, Q2, anyPolicy
		X509Certificate ca = cert("CN=c", c, "CN=r", r, BC, true, YES, "2.5.29.32", false, seq(seq(P1), seq(ANY)),
				"2.5.29.33", false, seq(seq(P2, Q2)), "2.5.29.36", false, new PolicyConstraints(BigInteger.ZERO, null));
		X509CertificatePathValidator v = validator();
		v.setUserInitialPolicySet(new String[] { P2, P4 });
		v.verify(new X509Certificate[] { root, ca, cert("CN=l", l, "CN=c", c, "2.5.29.32", false, seq(seq(P1), seq(Q2), seq(ANY))) });
		// The authority set shows P2 where the leaf has Q2, which follows the CA's mapping from P2
		// to Q2; the user set keeps P4, which no certificate names, alongside P2.
		assertEquals(new TreeSet<String>(Arrays.asList(P1, P2, ANY)), ids(v.getAuthoritiesConstrainedPolicySet()));
		assertEquals(new TreeSet<String>(Arrays.asList(P2, P4)), ids(v.getUserConstrainedPolicySet()));

		v = validator();
		// With explicit policy required from the start, a leaf with only P1 leaves nothing from
		// the user set {P4}, so validation fails.
		v.setInitialExplicitPolicy(true);
		v.setUserInitialPolicySet(new String[] { P4 });
		fails("explicit policy require", v, root, cert("CN=l", l, "CN=r", r, "2.5.29.32", false, seq(seq(P1))));
	}

	@Test
	public void unknownCriticalExtension() throws Exception
	{
		// The CA and the leaf both carry X as critical, and no processor is registered yet.
		X509Certificate[] path = { root, cert("CN=c", c, "CN=r", r, BC, true, YES, X, true, DERNull.INSTANCE),
				cert("CN=l", l, "CN=c", c, X, true, DERNull.INSTANCE) };
		fails("has critical extension:" + X, validator(), path);

		final List<Integer> indexes = new ArrayList<Integer>();
		X509CertificatePathValidator v = validator();
		// A processor that accepts X is called for each certificate that carries it, with the path
		// and that certificate's index.
		v.addExtensionProcessor(new IProcessExtension()
		{
			public boolean canProcess(String oid)
			{
				return oid.equals(X);
			}

			public void process(Extension ext, X509Certificate[] certPath, int index)
			{
				// The Extension passed in is the same object that the certificate's extension map
				// holds.
				assertSame(ext, certPath[index].getExtensions().get(X));
				indexes.add(index);
			}
		});
		v.verify(path);
		// Calls come for the CA and then the leaf, in path order, with indexes counted from the
		// root at 0.
		assertEquals(Arrays.asList(1, 2), indexes);
	}
}
