/*
 * Holds the pipe-separated "V8-Options" argument as a list of trimmed, uppercased flags. The list
 * is built once per session and then cached in the session objects, so later checks reuse it. A
 * flag prefixed with "-" marks an opt-out, so "A|-B" enables A and opts out of B.
 */
package v8;

import java.util.ArrayList;

import mlib.MException;
import mlib.MO;

public class V8XOptions
{
	private ArrayList<String> iOptions;
	public V8XOptions(MO pMO)
	{
		String mArg = pMO.getArg("V8-Options", "");
		iOptions=new ArrayList<String>();
		for (String s : mArg.split("\\|"))
		{
			iOptions.add(s.trim().toUpperCase());
		}
	}
	private boolean isOption(String pOption)
	{
		return iOptions.contains(pOption.toUpperCase());
	}
	private boolean isOptOut(String pOption)
	{
		return iOptions.contains("-"+pOption.toUpperCase());
	}
	public static boolean isOpt(MO pMO,String pOption) throws MException
	{
		return getV8XOptions(pMO).isOption(pOption);
	}
	public static boolean isOptOut(MO pMO,String pOption) throws MException
	{
		return getV8XOptions(pMO).isOptOut(pOption);
	}
	private static V8XOptions getV8XOptions(MO pMO) throws MException
	{
		// The first call in a session parses the argument and stores the result, and later calls
		// in that session reuse it.
		V8XOptions mOptions=(V8XOptions)pMO.getSessionObject("V8XOptions");
		if (mOptions==null)
		{
			mOptions = new V8XOptions(pMO);
			pMO.setSessionObject("V8XOptions", mOptions);
		}
		return mOptions;
	}
}
