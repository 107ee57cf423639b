/*
 * Validates an X.509 chain ordered from the trust anchor to the leaf in a single pass, using the
 * first certificate only to seed the working issuer name and public key. verify calls init, then
 * runs basicProcessing and preparationNexCert for each intermediate, and ends with basicProcessing
 * and wrapUp for the leaf; any rejection surfaces as a PkiException. The issuer name, key, policy
 * tree and the explicit-policy, policy-mapping, inhibit-anyPolicy and path-length counters are
 * fields shared by these steps and reset by init, so one instance must not run two verify calls at
 * once. A verifier must be set first, and the two getters return the policy sets computed by the
 * latest wrapUp.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;

public class X509CertificatePathValidator
{

	/**
	 * When any of these three flags is true, init starts the matching counter at 0 instead of at
	 * the path length.
	 */
	private boolean initial_policy_mapping_inhibit = false;
	private boolean initial_explicit_policy = false;
	private boolean initial_any_policy_inhibit = false;
	/**
	 * Counts how many more non-self-issued certificates may follow before a valid policy tree is
	 * required; at 0 or below, a null tree causes a throw.
	 */
	private int explicit_policy;
	/**
	 * While above 0, anyPolicy in a certificate's policies is still honoured, because verify then
	 * passes false as the inhibit flag.
	 */
	private int inhibit_anyPolicy;
	/**
	 * Above 0, policy mappings are applied to the tree; at exactly 0 they go through
	 * procLastPolicyMappings instead.
	 */
	private int policy_mapping;
	/**
	 * Starts at certCount - 1, and preparationNexCert checks it before decrementing it.
	 */
	private int max_path_length;
	private Verifible verifier;
	/**
	 * Processors are consulted in insertion order for every extension, and null entries are
	 * skipped.
	 */
	private ArrayList<IProcessExtension> processorList = new ArrayList<IProcessExtension>();
	/**
	 * Null means no acceptable policy remains; once null, the tree is never rebuilt within the
	 * same verify call.
	 */
	private PolicyTree valid_policy_tree;
	/**
	 * Subject name and key of the last certificate processed; the next certificate's issuer and
	 * signature are checked against them.
	 */
	private X500Name working_issuer_name;
	private PublicKey working_public_key;
	private SubjectPublicKeyInfo spki;
	/**
	 * Null means init uses the current time, fixed once per verify so that every certificate is
	 * checked against the same instant.
	 */
	private Date checkTime;
	private Date validity_check_time;
	private String[] user_initial_policy_set;
	private ArrayList<PolicyInformation> authorities_constrained_policy_set;
	private ArrayList<PolicyInformation> user_constrained_policy_set;

	/**
	 * default any policy
	 */
	public X509CertificatePathValidator()
	{
		super();
		// anyPolicy
		this.user_initial_policy_set = new String[] { "2.5.29.32.0" };
	}

	public void setUserInitialPolicySet(String[] user_initial_policy_set)
			throws PkiException
	{
		if (user_initial_policy_set == null
				|| user_initial_policy_set.length == 0)
		{
			throw new PkiException("bad user_initial_policy_set");
		}
		this.user_initial_policy_set = user_initial_policy_set;
	}

	public void setInitialPolicyMappingInhibit(boolean value)
	{
		this.initial_policy_mapping_inhibit = value;
	}

	public void setInitialExplicitPolicy(boolean value)
	{
		this.initial_explicit_policy = value;
	}

	public void setInitialAnyPolicyInhibit(boolean value)
	{
		this.initial_any_policy_inhibit = value;
	}

	public void setCheckTime(Date checkTime)
	{
		this.checkTime = checkTime;
	}

	public void setVerifier(Verifible verifier)
	{
		this.verifier = verifier;
	}

	public void addExtensionProcessor(IProcessExtension processor)
	{

		this.processorList.add(processor);
	}

	/**
	 * 
	 * @param certPath
	 *            must be sorted from root to leaf
	 * @throws PkiException
	 */
	public void verify(X509Certificate[] certPath) throws PkiException
	{
		// A path holding only the anchor returns at once with no checks and leaves the output sets
		// unchanged. An empty array reaches certPath[0] in init and throws
		// ArrayIndexOutOfBoundsException.
		int certCount = certPath.length;
		if (certCount == 1)
		{
			return;
		}

		// init
		this.init(certPath[0], certCount);

		boolean inhibitAnyPolicy = false;

		// from first to end of last but one
		for (int i = 1; i < certCount - 1; ++i)
		{
			X509Certificate cert = certPath[i];
			boolean isSelfIssuer = this.isSelfIssuerCert(cert);
			// basic processing
			if (this.inhibit_anyPolicy > 0 || isSelfIssuer)
			{
				inhibitAnyPolicy = false;
			}
			else
			{
				inhibitAnyPolicy = true;
			}
			this.basicProcessing(cert, inhibitAnyPolicy);
			// prepare for next cert
			this.preparationNexCert(cert, isSelfIssuer, certPath, i);
		}

		// process end entity certificate
		X509Certificate cert = certPath[certCount - 1];
		// The leaf is not tested for self-issuance, so only the counter decides here.
		if (this.inhibit_anyPolicy > 0)
		{
			inhibitAnyPolicy = false;
		}
		else
		{
			inhibitAnyPolicy = true;
		}
		this.basicProcessing(cert, inhibitAnyPolicy);

		this.wrapUp(cert, certPath, certCount - 1);
	}

	private boolean isSelfIssuerCert(X509Certificate cert) throws ASN1Exception,
			PkiException
	{
		// Compares DER encodings byte for byte, so names that are equal but encoded differently do
		// not count as self-issued.
		return Arrays.equals(cert.getIssuer().getASN1Object().encode(), cert
				.getSubject().getASN1Object().encode());
	}

	private void init(X509Certificate rootCert, int certCount)
			throws PkiException
	{
		if (this.verifier == null)
		{
			throw new PkiException("no verifier");
		}
		// The anchor's own signature and validity period are not checked; only its subject and key
		// are used.
		this.working_issuer_name = rootCert.getSubject();
		this.validity_check_time = this.checkTime;
		if (this.validity_check_time == null)
		{
			this.validity_check_time = new Date();
		}
		this.spki = rootCert.getSubjectPublicKeyInfo();
		this.working_public_key = this.spki.getPublicKey();
		if (this.working_public_key instanceof UnknownPublicKey)
		{
			throw new PkiException("unknown root cert public key");
		}
		if (this.initial_explicit_policy)
		{
			this.explicit_policy = 0;
		}
		else
		{
			// At certCount, the counter cannot reach 0 through decrements alone. For example, with
			// 4 certificates it falls to 2 after the two intermediates and to 1 in wrapUp, unless
			// an extension lowers it.
			this.explicit_policy = certCount;
		}
		if (this.initial_any_policy_inhibit)
		{
			this.inhibit_anyPolicy = 0;
		}
		else
		{
			this.inhibit_anyPolicy = certCount;
		}
		if (this.initial_policy_mapping_inhibit)
		{
			this.policy_mapping = 0;
		}
		else
		{
			this.policy_mapping = certCount;
		}
		this.max_path_length = certCount - 1;
		this.valid_policy_tree = new PolicyTree();

	}

	private void basicProcessing(X509Certificate cert, boolean inhibitAnyPolicy)
			throws PkiException
	{
		// check issuer
		if (!Arrays.equals(cert.getIssuer().getASN1Object().encode(),
				this.working_issuer_name.getASN1Object().encode()))
		{
			throw new PkiException("cert issuer name mismatch");
		}
		byte[] tbs = cert.getTbs();
		// The signature over the raw TBS bytes is checked with the outer algorithm identifier and
		// the previous certificate's key.
		if (!this.verifier.verify(this.working_public_key, cert
				.getOutterSignatureAlgorithmIdentifier(), tbs, 0, tbs.length,
				cert.getSignature()))
		{
			throw new PkiException("verify signature fail");
		}

		Date notBefore = cert.getNotBefore();
		// The bounds are inclusive: a notBefore or notAfter equal to the check time passes.
		if (notBefore.after(this.validity_check_time))
		{
			throw new PkiException("cert not in validity");
		}
		Date notAfter = cert.getNotAfter();
		if (notAfter.before(this.validity_check_time))
		{
			throw new PkiException("cert not in validity");
		}

		if (this.valid_policy_tree != null)
		{
			Extensions exts = cert.getExtensions();
			// A missing extensions block or certificatePolicies extension drops the tree, and this
			// is fatal only once explicit_policy has reached 0.
			if (exts == null)
			{
				this.valid_policy_tree = null;
				if (this.explicit_policy <= 0)
				{
					throw new PkiException("explicit policy require");
				}
			}
			else
			{
				// certificatePolicies
				Extension ext = exts.get("2.5.29.32");
				if (ext == null)
				{
					this.valid_policy_tree = null;
					if (this.explicit_policy <= 0)
					{
						throw new PkiException("explicit policy require");
					}
				}
				if (ext != null)
				{
					CertificatePoliciesExtension cpExts = (CertificatePoliciesExtension) ext
							.getExtensionObject();
					CertificatePolicies cp = cpExts.getCertificatePolicies();
					// A false result means no policy node survived this certificate.
					if (!this.valid_policy_tree.procCertificatePolicies(cp,
							inhibitAnyPolicy))
					{
						this.valid_policy_tree = null;
						if (this.explicit_policy <= 0)
						{
							throw new PkiException("explicit policy require");
						}
					}
				}
			}
		}
		else if (this.explicit_policy <= 0)
		{
			throw new PkiException("explicit policy require");
		}
	}

	private void preparationNexCert(X509Certificate cert,
			boolean isSelfIssuer, X509Certificate[] certPath, int index)
			throws PkiException
	{

		// Mappings run before the counters are decremented, so this certificate's mappings see the
		// policy_mapping value that was in effect when it was issued.
		this.procPolicyMappings(cert);
		// Self-issued intermediates consume none of the counters or the path length.
		if (!isSelfIssuer)
		{
			if (this.explicit_policy > 0)
			{
				this.explicit_policy--;
			}
			if (this.policy_mapping > 0)
			{
				this.policy_mapping--;
			}

			if (this.inhibit_anyPolicy > 0)
			{
				this.inhibit_anyPolicy--;
			}

			// A value of 0 forbids any further non-self-issued intermediate. For example,
			// pathLenConstraint 0 in certificate i sets it to 0, and the next non-self-issued
			// intermediate throws, although the leaf is not checked.
			if (this.max_path_length <= 0)
			{
				throw new PkiException("break path constraint");
			}
			--this.max_path_length;
		}
		Extensions exts = cert.getExtensions();
		if (exts != null)
		{
			// policyConstraints
			Extension ext = exts.get("2.5.29.36");
			if (ext != null)
			{
				PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension) ext
						.getExtensionObject();
				int requireExplicitPolicy = pcExt.getRequireExplicitPolicy();
				if (requireExplicitPolicy != -1)
				{
					// Constraints only ever lower a counter. Because they are applied after the
					// decrement, requireExplicitPolicy 0 takes effect from the next certificate
					// on.
					if (requireExplicitPolicy < this.explicit_policy)
					{
						this.explicit_policy = requireExplicitPolicy;
					}

				}
				int inhibitPolicyMapping = pcExt.getInhibitPolicyMapping();
				if (inhibitPolicyMapping != -1)
				{
					if (inhibitPolicyMapping < this.policy_mapping)
					{
						this.policy_mapping = inhibitPolicyMapping;
					}
				}
			}
			// inhibitAnyPolicy
			ext = exts.get("2.5.29.54");
			if (ext != null)
			{
				IntegerExtension intExt = (IntegerExtension) ext
						.getExtensionObject();
				int inhibitAnyPolicy = intExt.getIntegerValue();
				if (inhibitAnyPolicy < this.inhibit_anyPolicy)
				{
					this.inhibit_anyPolicy = inhibitAnyPolicy;
				}
			}
			// basicConstraints
			ext = exts.get("2.5.29.19");
			// Every intermediate must carry basicConstraints with cA set; an intermediate with no
			// extensions at all is rejected the same way.
			if (ext == null)
			{
				throw new PkiException("not ca cert");
			}
			BasicConstraintsExtension bcExt = (BasicConstraintsExtension) ext
					.getExtensionObject();
			if (!bcExt.isCA())
			{
				throw new PkiException("not ca cert");
			}
			int pathLenConstraint = bcExt.getPathLenConstraint();
			if (pathLenConstraint != -1)
			{
				if (pathLenConstraint < this.max_path_length)
				{
					this.max_path_length = pathLenConstraint;
				}
			}
			// keyUsage
			ext = exts.get("2.5.29.15");
			if (ext != null)
			{
				NamedBitStringExtension kuExt = (NamedBitStringExtension) ext
						.getExtensionObject();
				// keyCertSign bit
				if (!kuExt.isSet(5))
				{
					throw new PkiException("not ca cert,no keyCertSign bits");
				}
			}
			// All extensions, including those handled above, are then offered to the processors
			// and checked for criticality.
			this.procOtherExtension(exts, certPath, index);
		}
		else
		{
			throw new PkiException("not ca cert");
		}
		this.working_issuer_name = cert.getSubject();
		SubjectPublicKeyInfo newSpki = cert.getSubjectPublicKeyInfo();
		PublicKey newPublicKey = newSpki.getPublicKey();
		// A key of unknown type is accepted only when DSA parameters can be inherited from the
		// working DSA key.
		if (newPublicKey instanceof UnknownPublicKey)
		{
			if (this.working_public_key instanceof DSAPublicKey)
			{
				newPublicKey = new DSAPublicKey(newSpki,
						(DSAPublicKey) this.working_public_key);
			}
			else
			{
				throw new PkiException("unknown cert public key");
			}
		}
		this.spki = newSpki;
		this.working_public_key = newPublicKey;
	}

	private void procPolicyMappings(X509Certificate cert) throws PkiException
	{
		Extensions exts = cert.getExtensions();
		if (exts == null)
		{
			return;
		}
		// policyMappings
		Extension ext = exts.get("2.5.29.33");
		if (ext == null)
		{
			return;
		}
		PolicyMappingsExtension pmExts = (PolicyMappingsExtension) ext
				.getExtensionObject();
		int count = pmExts.size();
		for (int i = 0; i < count; ++i)
		{
			PolicyMapping policyMapping = pmExts.get(i);
			// Any mapping that involves anyPolicy rejects the certificate, whether or not a policy
			// tree still exists.
			if (policyMapping.getIssuerDomainPolicy().equals(
					"2.5.29.32.0"))
			{
				throw new PkiException("issuer domain include any policy");
			}
			if (policyMapping.getSubjectDomainPolicy().equals(
					"2.5.29.32.0"))
			{
				throw new PkiException("subjcet domain include any policy");
			}
		}
		if (this.valid_policy_tree == null)
		{
			return;
		}

		// Above 0, the mappings are applied; at exactly 0, a false result from
		// procLastPolicyMappings drops the tree.
		if (this.policy_mapping > 0)
		{
			this.valid_policy_tree.procPolicyMappings(pmExts);
		}
		else if (this.policy_mapping == 0)
		{
			if (!this.valid_policy_tree.procLastPolicyMappings(pmExts))
			{
				this.valid_policy_tree = null;
			}
		}

	}

	private void procOtherExtension(Extensions exts,
			X509Certificate[] certPath, int index) throws PkiException
	{
		// A critical extension that no processor handles passes only if isKnownCriticalExtension
		// lists its OID.
		int count = exts.size();
		for (int i = 0; i < count; ++i)
		{
			Extension ext = exts.get(i);
			if (this.procOtherExtension(ext, certPath, index))
			{
				continue;
			}
			if (ext.isCritical())
			{
				if (this.isKnownCriticalExtension(ext.getOid()))
				{
					continue;
				}
				throw new PkiException("has critical extension:" + ext.getOid());
			}
		}
	}

	/**
	 * Lists the OIDs this class either checks itself or accepts as critical without checking.
	 */
	private boolean isKnownCriticalExtension(String oid)
	{
		// authorityKeyIdentifier
		if (oid.equals("2.5.29.35"))
		{
			return true;
		}
		// subjectKeyIdentifier
		if (oid.equals("2.5.29.14"))
		{
			return true;
		}

		// basicConstraints
		if (oid.equals("2.5.29.19"))
		{
			return true;
		}

		// keyUsage
		if (oid.equals("2.5.29.15"))
		{
			return true;
		}

		// certificatePolicies
		if (oid.equals("2.5.29.32"))
		{
			return true;
		}

		// policyConstraints
		if (oid.equals("2.5.29.36"))
		{
			return true;
		}

		// policyMappings
		if (oid.equals("2.5.29.33"))
		{
			return true;
		}
		// inhibitAnyPolicy
		if (oid.equals("2.5.29.54"))
		{
			return true;
		}
		return false;
	}

	private boolean procOtherExtension(Extension ext,
			X509Certificate[] certPath, int index) throws PkiException
	{
		String oid = ext.getOid();
		boolean success = false;
		int count = this.processorList.size();
		// Every matching processor runs, not just the first, and exceptions from process propagate
		// out of verify.
		for (int i = 0; i < count; ++i)
		{
			IProcessExtension processor = this.processorList.get(i);
			if(processor==null)
			{
				continue;
			}
			if (processor.canProcess(oid))
			{
				processor.process(ext, certPath, index);
				success = true;
			}
		}
		return success;
	}

	private void wrapUp(X509Certificate cert, X509Certificate[] certPath,
			int index) throws PkiException
	{
		// The leaf decrements the counter without any self-issued check.
		if (this.explicit_policy > 0)
		{
			this.explicit_policy--;
		}
		this.working_issuer_name = cert.getSubject();
		SubjectPublicKeyInfo newSpki = cert.getSubjectPublicKeyInfo();
		PublicKey newPublicKey = newSpki.getPublicKey();
		// For the leaf, an unknown key stays in place if DSA inheritance fails or does not apply,
		// since no later signature uses it.
		if (newPublicKey instanceof UnknownPublicKey)
		{
			if (this.working_public_key instanceof DSAPublicKey)
			{
				try
				{
					newPublicKey = new DSAPublicKey(newSpki,
							(DSAPublicKey) this.working_public_key);
				}
				catch (Exception e)
				{
					newPublicKey = newSpki.getPublicKey();
				}
			}
		}
		this.spki = newSpki;
		this.working_public_key = newPublicKey;
		Extensions exts = cert.getExtensions();
		if (exts != null)
		{
			// policyConstraints
			Extension ext = exts.get("2.5.29.36");
			if (ext != null)
			{
				PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension) ext
						.getExtensionObject();
				int requireExplicitPolicy = pcExt.getRequireExplicitPolicy();
				// For the leaf, only a requireExplicitPolicy of 0 matters, and
				// inhibitPolicyMapping, basicConstraints and keyUsage are not examined.
				if (requireExplicitPolicy != -1)
				{
					if (requireExplicitPolicy == 0)
					{
						this.explicit_policy = 0;
					}
				}

			}
			this.procOtherExtension(exts, certPath, index);
		}
		// compute output
		if (this.valid_policy_tree == null)
		{
			this.authorities_constrained_policy_set = null;
			this.user_constrained_policy_set = null;
		}
		else
		{
			// The authorities' set is taken before the intersection; if the intersection with the
			// user's policies leaves no nodes, the tree is dropped.
			if (!this.isAnyPolicy())
			{
				this.authorities_constrained_policy_set = this.valid_policy_tree
						.getPolicySet();
				this.valid_policy_tree
						.intersection(this.user_initial_policy_set);
				if (this.valid_policy_tree.valid_policy_node_set.size() == 0)
				{
					this.valid_policy_tree = null;
					this.user_constrained_policy_set = null;
				}
				else
				{
					this.user_constrained_policy_set = this.valid_policy_tree
							.getPolicySet();
				}
			}
			else
			{
				// When the user accepts anyPolicy, both output fields refer to the same list.
				this.authorities_constrained_policy_set = this.valid_policy_tree
						.getPolicySet();
				this.user_constrained_policy_set = this.authorities_constrained_policy_set;
			}
		}
		// Throws after the output fields are already set, so the getters still expose the computed
		// values.
		if (this.explicit_policy <= 0 && this.valid_policy_tree == null)
		{
			throw new PkiException("explicit policy require");
		}
	}

	private boolean isAnyPolicy()
	{
		// Returns true if the anyPolicy OID appears anywhere in the user's initial set.
		int count = this.user_initial_policy_set.length;
		for (int i = 0; i < count; ++i)
		{
			if (this.user_initial_policy_set[i]
					.equals("2.5.29.32.0"))
			{
				return true;
			}
		}
		return false;
	}

	public PolicyInformation[] getAuthoritiesConstrainedPolicySet()
	{
		// Null means no valid policy tree survived; otherwise each call returns a new array.
		if (this.authorities_constrained_policy_set == null)
		{
			return null;
		}
		return this.authorities_constrained_policy_set
				.toArray(new PolicyInformation[0]);
	}

	public PolicyInformation[] getUserConstrainedPolicySet()
	{
		if (this.user_constrained_policy_set == null)
		{
			return null;
		}
		return this.user_constrained_policy_set
				.toArray(new PolicyInformation[0]);
	}
}
