package vre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mlib.MException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VIM
{
	private static final Logger v8Logger = LogManager.getLogger(VIM.class);
	private HashMap<String,VIN> iNodes;	// collection of inference map nodes
	private HashMap<String,VIR> iRules;	// collection of logical rules
	private VIX iXA;	// Inference index source-to-destination
	private VIX iXB;	// Inference index destination-to-source
	public VIM()
	{
		iNodes = new HashMap<String, VIN>();
		iRules = new HashMap<String,VIR>();
		iXA= new VIX(VIX.IndexDirection.FWD);
		iXB= new VIX(VIX.IndexDirection.REV);
	}
	/**
	 * Add a node to the map.<p>
	 * If the key already exists, a check is made to see if it is flagged as needing to be unique, 
	 * if so an exception is thrown.
	 * @param pKey the key name for this entity
	 * @param pObject the object to associate with the node
	 * @param pUnique is this name unique in the VIM, if true, an exception is thrown if the name exists 
	 */
	public VIN addVIN(String pKey,Object pObject,boolean pUnique) throws MException
	{
		// Keys are case-sensitive.
		VIN mNode = iNodes.get(pKey);
		if (mNode != null)
		{
			if (pUnique)
			{
				throw new MException("Key "+pKey+" is not unique");
			}
			return mNode;
		}
		mNode = new VIN(pKey);
		// An existing node's client object is left unchanged when the key is reused.
		mNode.setClientObject(pObject);
		iNodes.put(pKey,mNode);
		return mNode;
	}
	/**
	 * Returns the VIN node addressed by pKey. If this key is not found, and the throwException parameter is set to true,
	 * an exception is thrown.
	 */
	public VIN getVIN(String pKey,boolean pThrowException) throws MException
	{
		VIN mNode = iNodes.get(pKey);
		if (mNode == null && pThrowException)
		{
			throw new MException("VIN: key not found: "+pKey);
		}
		return mNode;
	}
	/**
	 * Add an inference between two nodes. If pUnique is set and a matching non-sequential rule already exists,
	 * an exception is thrown; otherwise the existing rule is returned.
	 * @param pNA the from VIN
	 * @param pNB the to VIN 
	 * @param pPolarity the polarity of the tie, true is natural, false is reverse
	 * @param pPrec the precedence to observe this rule
	 * @param pDom the domain type for this rule as applied to the target rule
	 * @param pUnique requires that no rule exists matching this rule
	 * @return the instance of the rule added to the collection
	 */
	public VIR addVIR(VIN pNA,VIN pNB,boolean pPolarity,int pPrec,char pDom,boolean pUnique) throws MException
	{
		VIR r = new VIR(pNA,pNB,pPolarity,pPrec,pDom);
		String mKey = VIR.mkKey(r.iA, r.iB, pPrec,0);
		// Sequential rules never collide: each gets the next free sequence number, so pUnique is
		// ignored for them.
		if (pPrec == 1)
		{
			int mSeq=0;
			while (true)
			{
			    VIR s = iRules.get(mKey);
			    if (s == null)
			    {
			    	break;
			    }
			    mKey = VIR.mkKey(r.iA, r.iB, pPrec,++mSeq);
			}
		}
		else
		{
		    VIR s = iRules.get(mKey);
		    if (s != null)
		    {
		    	if (pUnique)
		    	{
				    throw new MException("Error: VIM.addVIR() - rule is not unique - key: "+mKey);
		    	}
			    return s;
		    }
		}
		// Both indexes are updated together so forward and reverse lookups stay consistent.
		iRules.put(mKey, r);
		iXA.add(r);
		iXB.add(r);
		return r;
	}
	/**
	 * Update an existing rule or create the new rule if it does not exist.
	 * @param pA the from VIN
	 * @param pB the to VIN 
	 * @param pPolarity the polarity of the tie, true is natural, false is reverse
	 * @param pPrec the precedence to observe this rule
	 * @param pDom the domain type for this rule as applied to the target rule
	 * @return the instance of the rule added to the collection
	 */
	public VIR updateVIR(VIN pA,VIN pB,boolean pPolarity,int pPrec,char pDom) throws MException
	{
		// Sequential rules are found here only at sequence 0.
		String mKey = VIR.mkKey(pA, pB, pPrec, 0);
		VIR s = iRules.get(mKey);
		if (s==null)
		{
			return addVIR(pA, pB, pPolarity, pPrec, pDom,false);	// not required to be a unique rule
		}
		// Only the polarity changes; precedence and domain stay as stored.
		s.iPolarity=pPolarity;	// preserve domain for key
		return s;
	}
	/**
	 * Looks up and assembles rules connecting nodes at different precedence levels to the precedence level specified.<p>
	 * In the case of sequential rules, the returned rule array will contain a whole sequence of rules accordingly.<p>
	 * By observing only the parameters given, maxPrec and nodes A and B, no account is made for multiple implications of A against B that are
	 * separated by intermediate node traversals.
	 */
	public ArrayList<VIR> lookupMap(VIN pA,VIN pB,int pMaxPrec)
	{
		ArrayList<VIR> mList=null;
		// A precise rule wins outright and hides all sequential and plain rules.
		if (pMaxPrec > 1)
		{
			VIR preciseRule = getMap(pA,pB,2,0);
			if (preciseRule != null)
			{
				mList=new ArrayList<VIR>();
				mList.add(preciseRule);
				return mList;
			}
		}
		if (pMaxPrec > 0)
		{
			int mSeq=0;
			VIR seqRule;
			// Stops at the first gap in the sequence numbers.
			while ((seqRule = getMap(pA,pB,1,mSeq++)) != null)
			{
				if (mList==null)
				{
					mList = new ArrayList<VIR>();
				}
				mList.add(seqRule);
			}
		}
		// The plain rule is appended after sequential rules; null means no rules at all.
		VIR plainRule = getMap(pA,pB,0,0);
		if (plainRule != null)
		{
			if (mList==null)
			{
				mList = new ArrayList<VIR>();
			}
			mList.add(plainRule);
		}
		return mList;
	}
	/**
	 * Returns the VIR object addressed by the parameter input. If the rule is not found, null is returned.
	 */
	public VIR getMap(VIN pA,VIN pB,int pPrec,int pSeq)
	{
		String mKey = VIR.mkKey(pA, pB, pPrec, pSeq);
		return iRules.get(mKey);
	}
	/**
	 * Return the indexed nodes for a specified node. This will be null if the node is a leaf.
	 * @param n the node instance
	 * @param pIndexDirection the direction of travel for observing the index of node: FWD or REV
	 * @return the nodes linked to this node in the given direction
	 */
	public ArrayList<VIN> getNodeIndex(VIN n,VIX.IndexDirection pIndexDirection)
	{
		if (pIndexDirection == VIX.IndexDirection.FWD)
		{
		    return iXA.get(n.iKey);
		}
		else
		{
		    return iXB.get(n.iKey);
		}
	}
	public void printRules()
	{
		Set<Map.Entry<String,VIR>> mSet = iRules.entrySet();
		for (Map.Entry<String,VIR> i : mSet)
		{
			String mKey = i.getKey();
			VIR r = i.getValue();
			v8Logger.info(mKey+" >> "+r.iA.iKey+" -> "+r.iB.iKey);
		}
	}
}
