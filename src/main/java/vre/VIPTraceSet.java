package vre;

import java.util.ArrayList;

public class VIPTraceSet
{
	private ArrayList<VIPTrace> iTraces;
	private VIPTrace iCurrentTrace;	// buffer
	public VIPTraceSet()
	{
		iTraces = new ArrayList<VIPTrace>();
	}
	public void addTrace(VIPTrace pTrace)
	{
		iTraces.add(pTrace);
	}
	/**
	 * Insert a Trace at position index. Later traces are shifted ahead one place to accommodate.
	 */
	public void addTrace(int pIndex,VIPTrace pTrace)
	{
		iTraces.add(pIndex,pTrace);
	}
	/**
	 * Allocates a buffer for subsequent steps for this trace
	 */
	public void startTrace()
	{
		iCurrentTrace = new VIPTrace();
		iTraces.add(iCurrentTrace);
	}
	public void addStep(VIPStep pStep)
	{
		iCurrentTrace.addStep(pStep);
	}
	public ArrayList<VIPTrace> getTraces()
	{
		return iTraces;
	}
	public VIPTraceSet clone()
	{
		VIPTraceSet mTraceSet = new VIPTraceSet();
		for (VIPTrace t : iTraces)
		{
			mTraceSet.addTrace(t.clone());
		}
		return mTraceSet;
	}
}
