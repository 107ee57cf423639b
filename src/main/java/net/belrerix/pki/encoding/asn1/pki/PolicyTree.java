package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The valid_policy_tree of RFC 5280, 6.1. Only the nodes of the greatest
 * depth are kept; the rest of the tree is their ancestors, so a node left
 * without children is pruned as the RFC asks.
 */
public class PolicyTree
{
	private static final String ANY = "2.5.29.32.0";

	static class Node
	{
		final String policy;
		final Node parent;
		Set<String> expected;

		Node(String policy, Node parent)
		{
			this.policy = policy;
			this.parent = parent;
			this.expected = Collections.singleton(policy);
		}
	}

	private ArrayList<Node> level = new ArrayList<Node>(Collections.singleton(new Node(ANY, null)));

	/** the valid_policy_node_set left by {@link #intersection(String[])} */
	ArrayList<Node> valid_policy_node_set;

	/**
	 * @param parent
	 *            null for any parent
	 */
	private static Node find(List<Node> nodes, Node parent, String policy)
	{
		for (Node n : nodes)
		{
			if ((parent == null || n.parent == parent) && n.policy.equals(policy))
			{
				return n;
			}
		}
		return null;
	}

	/**
	 * RFC 5280, 6.1.3 (d).
	 * 
	 * @param inhibitAnyPolicy
	 *            true when anyPolicy in cp must not be processed
	 * @return false when the tree becomes empty
	 */
	public boolean procCertificatePolicies(CertificatePolicies cp, boolean inhibitAnyPolicy)
	{
		ArrayList<Node> parents = this.level;
		this.level = new ArrayList<Node>();
		Node any = find(parents, null, ANY);
		boolean hasAny = false;
		for (PolicyInformation pi : cp.list)
		{
			String oid = pi.getPolicyIdentifier();
			if (oid.equals(ANY))
			{
				hasAny = true;
				continue;
			}
			int count = this.level.size();
			for (Node n : parents)
			{
				if (n.expected.contains(oid))
				{
					this.level.add(new Node(oid, n));
				}
			}
			if (count == this.level.size() && any != null)
			{
				this.level.add(new Node(oid, any));
			}
		}
		if (hasAny && !inhibitAnyPolicy)
		{
			for (Node n : parents)
			{
				for (String oid : n.expected)
				{
					if (find(this.level, n, oid) == null)
					{
						this.level.add(new Node(oid, n));
					}
				}
			}
		}
		return !this.level.isEmpty();
	}

	private static Map<String, Set<String>> mappings(PolicyMappingsExtension pm)
	{
		Map<String, Set<String>> map = new LinkedHashMap<String, Set<String>>();
		for (int i = 0; i < pm.size(); ++i)
		{
			PolicyMapping m = pm.get(i);
			Set<String> subjects = map.get(m.getIssuerDomainPolicy());
			if (subjects == null)
			{
				map.put(m.getIssuerDomainPolicy(), subjects = new HashSet<String>());
			}
			subjects.add(m.getSubjectDomainPolicy());
		}
		return map;
	}

	/**
	 * RFC 5280, 6.1.4 (b)(1).
	 */
	public void procPolicyMappings(PolicyMappingsExtension pm)
	{
		Node any = find(this.level, null, ANY);
		for (Map.Entry<String, Set<String>> e : mappings(pm).entrySet())
		{
			boolean found = false;
			for (Node n : this.level)
			{
				if (n.policy.equals(e.getKey()))
				{
					n.expected = e.getValue();
					found = true;
				}
			}
			if (!found && any != null)
			{
				Node n = new Node(e.getKey(), any.parent);
				n.expected = e.getValue();
				this.level.add(n);
			}
		}
	}

	/**
	 * RFC 5280, 6.1.4 (b)(2).
	 * 
	 * @return false when the tree becomes empty
	 */
	public boolean procLastPolicyMappings(PolicyMappingsExtension pm)
	{
		final Set<String> mapped = mappings(pm).keySet();
		this.level.removeIf(n -> mapped.contains(n.policy));
		return !this.level.isEmpty();
	}

	/**
	 * @return the ancestor (or n) whose parent is anyPolicy
	 */
	private static Node top(Node n)
	{
		while (!n.parent.policy.equals(ANY))
		{
			n = n.parent;
		}
		return n;
	}

	/**
	 * @return the nodes whose parent is anyPolicy, leaving out the anyPolicy
	 *         nodes above the greatest depth
	 */
	private ArrayList<Node> tops()
	{
		ArrayList<Node> tops = new ArrayList<Node>();
		for (Node n : this.level)
		{
			if (!tops.contains(top(n)))
			{
				tops.add(top(n));
			}
		}
		return tops;
	}

	/**
	 * @return the policies of the tree, in the domain of the trust anchor
	 */
	public ArrayList<PolicyInformation> getPolicySet()
	{
		ArrayList<PolicyInformation> set = new ArrayList<PolicyInformation>();
		Set<String> seen = new HashSet<String>();
		for (Node n : this.tops())
		{
			if (seen.add(n.policy))
			{
				set.add(new PolicyInformation(n.policy));
			}
		}
		return set;
	}

	/**
	 * RFC 5280, 6.1.5 (g)(iii), for a user-initial-policy-set that is not
	 * any-policy.
	 */
	public void intersection(String[] userInitialPolicySet)
	{
		final List<String> user = Arrays.asList(userInitialPolicySet);
		Node any = find(this.level, null, ANY);
		// deletes the anyPolicy node of the greatest depth too
		this.level.removeIf(n -> !user.contains(top(n).policy));
		if (any != null)
		{
			for (String oid : user)
			{
				if (find(this.tops(), null, oid) == null)
				{
					this.level.add(new Node(oid, any.parent));
				}
			}
		}
		this.valid_policy_node_set = this.tops();
	}
}
