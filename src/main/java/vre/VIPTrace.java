/*
 * An ordered list of steps making up one inference path, which can be identified by its node keys
 * and copied step by step.
 */
package vre;

import java.util.ArrayList;

public class VIPTrace
{
	private ArrayList<VIPStep> iSteps;
	public VIPTrace()
	{
		iSteps = new ArrayList<VIPStep>();
	}
	public void addStep(VIPStep pStep)
	{
		iSteps.add(pStep);
	}
	public ArrayList<VIPStep> getSteps()
	{
		return iSteps;
	}
	/**
	 * Returns the id associated with this trace
	 */
	public String getId()
	{
		StringBuilder mID = new StringBuilder();
		for (VIPStep s : iSteps)
		{
			// Each node key gets a "~" prefix, so steps a then b give "~a~b".
			mID.append("~"+s.getId());
		}
		return mID.toString();
	}
	public VIPTrace clone()
	{
		VIPTrace mTrace = new VIPTrace();
		for (VIPStep s : iSteps)
		{
			// Steps are copied through VIPStep.clone, so attached objects are not carried over.
			mTrace.addStep(s.clone());
		}
		return mTrace;
	}
}
