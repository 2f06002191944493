package vre;

import mlib.MException;

/**
 * A directed inference rule from node A to node B.
 */
public class VIR 
{
	public VIN iA;	// from
	public VIN iB;	// to
	public boolean iPolarity;	// true := natural, false := opposite
	/** 
	 * Precedence determines the right to apply a rule and, for sequential rules, how they are keyed.
	 * 0 - A straight up inference between 2 linked nodes, the simplest case
	 * 1 - A sequential inference between 2 linked nodes, keyed by a sequence number
	 * 2 - A precise inference between 2 linked nodes; when looked up, it is used in place of the other rules
	 */
	public int iPrecedence;
	public char iDomain;	// domain type for this rule
	/**
	 * The id associated with the rule instance
	 */
	private long iRuleId;
	/**
	 * If used, lists the name (or id) for the subclass of inference rules that this rule belongs to.
	 */
	private String iRuleType;
	/**
	 * Reference to the rule that superseded this rule if any
	 */
	private VIR iSupersededBy;
	/**
	 * Init With dependants
	 */
	public VIR(VIN pA,VIN pB,boolean pPolarity,int pPrec,char pDomain)
	{
		iA=pA;
		iB=pB;
		iPolarity=pPolarity;
		iPrecedence=pPrec;
		iDomain=pDomain;
	}
	/**
	* Used to retrieve a rule of precedence p sequence s
	* @param pA first part of key (A)
	* @param pB second part of key (B) 
	* @param pPrec precedence, to format key accordingly
	* @param pSeq sequence number for rules with sequential flag, ignored for other levels
	* @return the map key struct used internally by the VIM component
	*/
	public static String mkKey(VIN pA,VIN pB,int pPrec,int pSeq)
	{
		// The separator is U+00BB (») with spaces, so keys such as "a b" and "a" + "b" do not
		// clash.
		String mKey = pA.iKey+" \u00bb "+pB.iKey;// reduce chance of collision
		// Precedence 0 and any other value get no suffix, so those rules share one key.
		if (pPrec==1)
		{
			mKey+=" ("+pSeq+")";
		}
		else if (pPrec==2)
		{
			mKey+=" (A)";
		}
		return mKey;
	}
	/**
	 * Setter. The entity key - specific to the data-store type.
	 */
	public void setRuleId(long pRuleId)
	{
		iRuleId = pRuleId;
	}
	/**
	 * Getter. The entity key - specific to the data-store type.
	 */
	public long getRuleId()
	{
		return iRuleId;
	}
	/**
	 * Determine which class of rules this rule belongs to.
	 */
	public void setRuleType(String pRuleType)
	{
		iRuleType=pRuleType;
	}
	/**
	 * Return the name (or id) of the rule type this rule belongs to.
	 */
	public String getRuleType()
	{
		return iRuleType;
	}
	/**
	 * Assigns a reference to the superseding rule.
	 */
	public void setSupersededBy(VIR pRule)
	{
		iSupersededBy = pRule;
	}
	/**
	 * Return true if this rule has been superseded
	 */
	public boolean isSuperseded()
	{
		if (iSupersededBy != null)
		{
			return true;
		}
		return false;
	}
	/**
	 * Returns 'T' if this rule has natural polarity, otherwise 'F'.
	 */
	public char implies() throws MException
	{
		if (iPolarity)
		{
			return 'T';
		}
		else
		{
			return 'F';
		}
	}
}
