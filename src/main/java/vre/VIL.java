package vre;

import java.util.ArrayList;

import mlib.MException;

/**
 * List of VIR implication logic rules which are temporally sensitive. These dynamic implications describe different behavioural facets relating to a single name, entity, concept or node.
 */
public class VIL
{
	private ArrayList<VIR> iRules;
	private char iResult;	// +ve, -ve some u/k
	/**
	 * Init With a validly constructed VIR Array.
	 */
	public VIL(ArrayList<VIR> pRules)
	{
		iRules=pRules;
	}
	/**
	 * Returns the object implication result for a VIR rule relating to A implies B.
	 * 'T' and 'F' return values indicates positive and negative implications respectively. 'U' indicates neither positive nor negative.
	 */
	public char evaluate() throws MException
	{
		iResult=eval();
		return iResult;
	}
	/**
	 * A null list means no rules, so the result is 'U'; a single rule skips precedence handling.
	 */
	private char eval() throws MException
	{
		if (iRules == null)
		{
			return 'U';
		}
		if (iRules.size()==1)
		{
			return eval_rule(iRules.get(0));
		}
		// Rules are folded in list order, so a higher-precedence rule overrides the results of
		// lower ones.
		TriState mState = new TriState();
		for (VIR r : iRules)
		{
			mState.And(eval_rule(r),r.iPrecedence);
		}
		return mState.getState();
	}
	private char eval_rule(VIR pRule) throws MException
	{
		return pRule.implies();
	}
	/**
	 * Getter
	 */
	public ArrayList<VIR> getRules()
	{
		return iRules;
	}
	/**
	 * Getter
	 */
	public char getResult()
	{
		return iResult;
	}
}
