package vre;

import java.util.ArrayList;
import java.util.HashMap;

import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains the inference paths for a traversal from one node to all other qualifying nodes in the plane.
 * Intermediate nodes taken together define the contiguous path that links trace node X to node Y.
 */
public class VIP
{
	private static final Logger v8Logger = LogManager.getLogger(VIP.class);
	private XO iCurrentNode;
	private int iCurrentNodeLvl;
	private ArrayList<XO> iLeaves;
	private HashMap<String,ArrayList<XO>> iOrphans;
	public VIP()
	{
		iLeaves = new ArrayList<XO>();
		iOrphans = new HashMap<String,ArrayList<XO>>();
	}
	/**
	 * Get the trace data as a tree structure. The top element is the top source node with the implication branch references for a given trace.
	 */
	public XO getResult()
	{
		return iCurrentNode;
	}
	/**
	 * Start a new trace path with the end leaf node.
	 */
	public void addLeaf(VIN n,int pLvl)
	{
		// The previous partial tree is parked by its level until a step one level up adopts it.
		if (iCurrentNode != null)
		{
			String mLvlKey = Integer.toString(iCurrentNodeLvl);
			ArrayList<XO> mOrphs = iOrphans.get(mLvlKey);
			if (mOrphs == null)
			{
				mOrphs=new ArrayList<XO>();
				iOrphans.put(mLvlKey, mOrphs);
			}
			mOrphs.add(iCurrentNode);
		}
		XO xo = new XO(null);
		xo.setName(n.iKey);
		xo.setClientObject(new VIPStep(n));
		iCurrentNode=xo;
		iCurrentNodeLvl=pLvl;
		iLeaves.add(xo);
	}
	/**
	 * Add a line item to the trace
	 */
	public void addStep(VIN n,int pLvl)
	{
		XO xo = new XO(null);
		xo.setName(n.iKey);
		xo.setClientObject(new VIPStep(n));
		// Requires a prior addLeaf; otherwise iCurrentNode is null.
		iCurrentNode.setParent(xo);
		xo.add(iCurrentNode);
		iCurrentNode=xo;
		iCurrentNodeLvl=pLvl;
		// grab orphans from next level down, if any
		String mLvlKey = Integer.toString(pLvl+1);
		ArrayList<XO> mOrphs = iOrphans.get(mLvlKey);
		if (mOrphs != null)
		{
			for (XO o : mOrphs)
			{
				o.setParent(xo);
				xo.add(o);
			}
			mOrphs.clear();
		}
	}
	/**
	 * Convert the current outbound trace tree structure into a 2 dimensional array<br>
	 * For each leaf, the set of nodes from leaf to the top most node represent a 
	 * entry in the generated array.
	 */
	public VIPTraceSet trace()
	{
		VIPTraceSet mTraces = new VIPTraceSet();
		for (XO l : iLeaves)
		{
			mTraces.startTrace();
			tracePath(l,mTraces);
		}
		return mTraces;
	}
	/**
	 * Traverses the XO trace from leaf to root and creates a trace entry for each node accordingly.
	 */
	private void tracePath(XO pXO,VIPTraceSet pTraceSet)
	{
		VIPStep mStep = (VIPStep)pXO.getClientObject();
		pTraceSet.addStep(mStep);
		if (pXO.hasParent())
		{
		    // Recursion depth equals the path length.
		    tracePath(pXO.parent(),pTraceSet);
		}
	}
	/**
	 * Prints this trace set to the logging console
	 */
	public void print()
	{
		print(trace());
	}
	/**
	 * Prints the provided trace set to the logging console
	 */
	public static void print(VIPTraceSet pTS)
	{
		ArrayList<VIPTrace> mAT = pTS.getTraces();
		for (VIPTrace t : mAT)
		{
			print(t);
		}
	}
	/**
	 * Prints the provided trace to the logging console
	 */
	public static void print(VIPTrace pTrace)
	{
		if (pTrace == null)
		{
			return;
		}
		ArrayList<VIPStep> mSteps=pTrace.getSteps();
		// starts with leaf and goes up to root
		String mLine="";
		for (VIPStep s : mSteps)
		{	
			if (mLine.equals(""))
			{
				// first time through
			}
			else
			{
				// Steps run from leaf to root, so prefixing prints the root first.
				mLine=" -> "+mLine;
			}
			mLine=s.iNode.iKey+mLine;
		}
		v8Logger.info(mLine);
	}
}
