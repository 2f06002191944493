/*
 * Turns the "V8-MaxSeq-Struct" argument, written as nodes x magnitude, into a list of numeric
 * sequence ranges, one per node. buildList computes the bounds and add creates each range.
 * seqChars then reads the digit width from the first range's start, or asks the database sequence
 * when that start is too short. Each range also keeps a per-entity stamp map, so a caller can
 * track the latest stamp synced within that range.
 */
package v8;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MStart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class V8SyncRange extends MLogic 
{
	private static final Logger v8Logger = LogManager.getLogger(V8SyncRange.class);
	private BigInteger iStartOfRange;
	private BigInteger iEndOfRange;
	/**
	 * Keys are entity names lowercased, so lookups ignore case.
	 */
	private HashMap<String,Object> iRowStampMap;
	public static ArrayList<V8SyncRange> getSyncRanges(MO mo)
	{
		ArrayList<V8SyncRange> aSyncRanges=new ArrayList<V8SyncRange>();
		buildList(mo,aSyncRanges);
		return aSyncRanges;
	}
	private static void buildList(MO pMO,ArrayList<V8SyncRange> pSyncRanges)
	{
		// With the default "1x20" there is a single node, so the magnitude is not read.
		String mMaxSeqStruct = pMO.getArg("V8-MaxSeq-Struct","1x20");
		String[] mSplit = mMaxSeqStruct.toLowerCase().split("x");
		int mNumberOfNodes=Integer.parseInt(mSplit[0]);
		// These checks only log; building still proceeds with the parsed values.
		if (mNumberOfNodes < 1 || mNumberOfNodes > 9)
		{
			v8Logger.error("[V8SyncRange][BuildList] Initialization error (I) on "+mMaxSeqStruct+": invalid number of nodes");
		}
		if (mNumberOfNodes > 1 && mSplit.length < 2)
		{
			v8Logger.error("[V8SyncRange][BuildList] Initialization error (II) on "+mMaxSeqStruct+": no magnitude specified");
		}
		int mMag=0;
		if (mNumberOfNodes > 1)
		{
			mMag=Integer.parseInt(mSplit[1]);
		}
		// A single node gets one range whose start and end are both zero, and a zero end means
		// open-ended.
		if (mNumberOfNodes==1)
		{
			add(pMO,pSyncRanges,BigInteger.ZERO,BigInteger.ZERO);
		}
		else
		{
			// Each node i starts at i times 10^mag. Every node but the last ends one below the
			// next start, and the last has no end. For "3x6" this gives 1000000–1999999,
			// 2000000–2999999, and 3000000 onward.
			for (int i=1;i<=mNumberOfNodes;i++)
			{	
				BigInteger mStart = BigInteger.valueOf(10L).pow(mMag).multiply(BigInteger.valueOf(i));
				BigInteger mEnd = i==mNumberOfNodes ?
						BigInteger.ZERO:
						BigInteger.valueOf(10L).pow(mMag).multiply(BigInteger.valueOf(i+1)).subtract(BigInteger.ONE);
				add(pMO,pSyncRanges,mStart,mEnd);
			}
		}
	}
	/**
	 * Return the number of characters from The Maximum Sequence number, according to the range specs.
	 * If no range specs are specified, this function will query the Maximum Sequence Table to
	 * read back the next number in sequence.
	 */
	public static int seqChars(MO pMO,ArrayList<V8SyncRange> pSyncRanges)
	{
		// The digit count of the first range's start is the width. A single-node start of "0"
		// gives 1, and an empty or null list gives 0, so both fall through to the database query.
		int mSeqChars=pSyncRanges!=null && pSyncRanges.size() != 0 ? 
				pSyncRanges.get(0).getStartOfRange().length() : 
				0;
		if (mSeqChars < 2)
		{
		    // On a failed query the error is logged and the width from the range list is returned.
		    // The width is also left unchanged when the connection is none of the three handled
		    // databases.
		    try
		    {
			    if (pMO.getDBConnection().isDB2())
			    {
				    long mNextSeq = pMO.queryLong("select next value for MAXSEQ from sysibm.dual");
				    mSeqChars=(mNextSeq+"").length();
			    }
			    else if (pMO.getDBConnection().isOracle())
			    {
				    long mNextSeq = pMO.queryLong("select MAXSEQ.NextVal from dual");
				    mSeqChars=(mNextSeq+"").length();
			    }
			    else if (pMO.getDBConnection().isSQLServer())
			    {
				    String mNextSeq = pMO.queryString$("select isnull((select maxreserved from maxsequence where sequencename='MAXSEQ'), 0) from dummy_table");
				    mSeqChars=(mNextSeq+"").length();
			    }
		    }
		    catch (MException mx)
		    {
		    	v8Logger.error(mx);
		    }
		}
		return mSeqChars;
	}
	public V8SyncRange(MO pMO)
	{
		super(pMO);
		iRowStampMap=new HashMap<String,Object>();
	}
	public static void add(MO pMO,ArrayList<V8SyncRange> pSyncRanges,BigInteger pStartOfRange,BigInteger pEndOfRange)
	{
		V8SyncRange mSynchRange = new V8SyncRange(pMO);
		mSynchRange.iStartOfRange=pStartOfRange;
		mSynchRange.iEndOfRange=pEndOfRange;
		pSyncRanges.add(mSynchRange);
	}
	public String getStartOfRange()
	{
		return iStartOfRange.toString();
	}
	public boolean hasEndOfRange()
	{
		// Only a positive end counts, so the zero end given to the last or only range means the
		// range is unbounded.
		if (iEndOfRange.compareTo(BigInteger.ZERO)==1)
		{
			return true;
		}
		return false;
	}
	public String getEndOfRange()
	{
		return iEndOfRange.toString();
	}
	public void setLatest(String pEntityName,Object pStamp)
	{
		iRowStampMap.put(pEntityName.toLowerCase(), pStamp);
	}
	public Object getLatest(String pEntityName)
	{
		// When no stamp has been stored for the entity, the start of this range is returned as the
		// lower bound to sync from.
		Object mStamp=iRowStampMap.get(pEntityName.toLowerCase());
		if (mStamp==null)
		{
			return getStartOfRange();
		}
		return mStamp;
	}
	public static void main(String[] argv)
	{
		try
		{
			MO mMO = new MStart(new String[] {"ini=v8.ini"}).iMO;
			println("[V8SyncRange][Main] V8-MaxSeq-Struct = "+mMO.getArg("V8-MaxSeq-Struct","1x20"));
			ArrayList<V8SyncRange> mSyncRanges = V8SyncRange.getSyncRanges(mMO);
			V8SyncRange.print(mSyncRanges);
		}
		catch (Exception mx)
		{
			mx.printStackTrace();
		}
	}
	public static void print(ArrayList<V8SyncRange> pSyncRanges)
	{
		// A lone range is printed by its start only. Otherwise an open range is printed as greater
		// than start minus one, so start 3000000 shows "> 2999999".
		if (pSyncRanges.size() == 1)
		{
			println("[V8SyncRange][Print] Range (Exclusive) >= "+pSyncRanges.get(0).iStartOfRange);
			return;
		}
		int i=0;
		for (V8SyncRange sr : pSyncRanges)
		{
			println("[V8SyncRange][Print] Range ("+(++i)+") "+(sr.hasEndOfRange() ? "= "+sr.iStartOfRange+" to "+sr.iEndOfRange+" inclusive" : "> "+sr.iStartOfRange.subtract(BigInteger.ONE)));
		}		
	}
	private static void println(String pString)
	{
		v8Logger.info(pString);
	}
}
