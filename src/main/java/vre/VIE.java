package vre;

import java.util.ArrayList;
import java.util.TreeMap;

import mlib.MException;

/**
 * VIE: Vertex Inference Engine.
 * <p>
 *Inference vertices and logical rules are added to the transition model.
 */
public class VIE
{
	public VIM iVIM;	// Vertex Inference Map
	private VIP iP;	// Vertex Inference Paths
	private VIB iVIB;	// Vertex Inference Branch
	public VIE()
	{
		iVIM = new VIM();
	}
	/**
	 * Registers a node with no rules, or reuses it if the key already exists.
	 */
	public void add(String pA) throws MException
	{
		iVIM.addVIN(pA, null, false); 
	}
	public void add(String pA, String pB, char pDom) throws MException
	{
		add(pA, pB, true, 0, pDom);	// +ve plain natural rule by default
	}
	public void add(String pA, String pB, boolean pPolarity, int pPrec, char pDom) throws MException
	{
		VIN na = iVIM.addVIN(pA, null, false);
		VIN nb = iVIM.addVIN(pB, null, false);
		iVIM.addVIR(na, nb, pPolarity, pPrec, pDom, false);
	}
	public void update(String pA, String pB, boolean pPolarity, int pPrec, char pDom) throws MException
	{
		VIN na = iVIM.addVIN(pA, null, false);
		VIN nb = iVIM.addVIN(pB, null, false);
		iVIM.updateVIR(na, nb, pPolarity, pPrec, pDom);
	}
	/**
	 * Returns 'U' when either node is unknown; each call replaces the path record returned by
	 * getVIP().
	 */
	public char isImplied(String pA,String pB,int pMaxPrec,int pMaxRec) throws MException
	{
		iP = new VIP();
		VIN na = iVIM.getVIN(pA, false);
		VIN nb = iVIM.getVIN(pB, false);
		if (na != null && nb != null) {} else
		{
			return 'U';
		}
		return imp(na,nb,pMaxPrec,pMaxRec,0);
	}
	/**
	 * Unknown nodes or an undecided result count as true; only a proven 'F' gives false.
	 */
	public boolean isImplied_optimistic(String pA,String pB,int pMaxPrec,int pMaxRec) throws MException
	{
		iP = new VIP();
		VIN na = iVIM.getVIN(pA, false);
		VIN nb = iVIM.getVIN(pB, false);
		if (na != null && nb != null) {} else
		{
			return true;	// true unless found false
		}
		if (imp(na,nb,pMaxPrec,pMaxRec,0) == 'F')
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	public VIP getVIP()
	{
		return iP;
	}
	/**
	 * A fresh loop guard is created per query, seeded with the start node.
	 */
	private char imp(VIN pA, VIN pB,int pMaxPrec,int pMaxRec,int pLvl) throws MException
	{
		iVIB = new VIB(pMaxRec, pA);
		return impb(pA,pB,pMaxPrec,pLvl,'T');	// the starting node counts as true
	}
	/**
	 * Depth-first search: each edge's rule result becomes the child's parent check, and the branch
	 * results are combined with And.
	 */
	private char impb(VIN pA,VIN pB,int pMaxPrec,int pLvl,char pParentChk) throws MException
	{
		if (pA.iKey.equals(pB.iKey))
		{
			iP.addLeaf(pA, pLvl);
			// Reaching the target returns the polarity of the edge used to get there.
			return pParentChk;
		}
		ArrayList<VIN> mV =iVIM.getNodeIndex(pA,VIX.IndexDirection.FWD);
		if (mV == null)
		{
			return 'U';
		}
		char mBranchChk='U';
		for (VIN n : mV)
		{
			char mNodeChk='U';
			if (iVIB.add(n))	// prevent loops
			{
				ArrayList<VIR> rules = iVIM.lookupMap(pA, n, pMaxPrec);
				VIL mL = new VIL(rules);	// natural logic
				char mRuleChk = mL.evaluate();	// +ve, -ve some u/k
				// An edge with no applicable rule is not followed.
				if (mRuleChk != 'U')
				{
				    mNodeChk = impb(n,pB,pMaxPrec,pLvl+1,mRuleChk);
				}
				// Undoes the add, so a node is only blocked along the current path, not across
				// sibling branches.
				iVIB.rev(n);
			}
			mBranchChk=TriState.And(mBranchChk,mNodeChk);
		}
		// Only nodes on a decided branch are recorded as path steps.
		if (mBranchChk != 'U')
		{
		    iP.addStep(pA,pLvl);
		}
		// Combined with Cat, so a single 'F' edge along the path makes the result 'F', and an
		// unresolved branch gives 'U'.
		return TriState.Cat(pParentChk,mBranchChk);
	}
	/**
	 * A lookaside list to prevent an implication engine from running into a node loop.<p>
	 * The instance of this class is unique to a single inference path
	 */
	private class VIB
	{
		private int iVIMaxRecursiveDepth;
		private TreeMap<String,Integer> iMap;
		public VIB(int pVIMaxRecursiveDepth,VIN pOriginatingNode)
		{
			iMap = new TreeMap<String,Integer>();
			iVIMaxRecursiveDepth = pVIMaxRecursiveDepth;
			add(pOriginatingNode);
		}
		/**
		 * Each node may be entered up to the max depth plus one times on the current path; with a
		 * max of 0 it is never re-entered.
		 */
		public boolean add(VIN pNode)
		{
			Integer i = iMap.get(pNode.iKey);
			if (i == null)
			{
				i = -1;
			}
			i++;
			if (i > iVIMaxRecursiveDepth)
			{
				return false;
			}
			iMap.put(pNode.iKey, i);
			return true;
		}
		public void rev(VIN pNode)
		{
			// Must only be called after a successful add; otherwise the unboxing of null throws.
			int i = iMap.get(pNode.iKey);
			iMap.put(pNode.iKey, --i);
		}
	}
}
