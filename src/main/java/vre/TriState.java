/*
 * Holds a 'T'/'F'/'U' result that is combined with incoming states according to their precedence.
 * Input with a higher precedence replaces the state, while equal precedence merges through And,
 * where 'F' outweighs 'T' and 'T' outweighs 'U'.
 */
package vre;

public class TriState
{
	private char iState;	// current state
	private int iPrec;	// current state's precedence
	/**
	 * Default 'Unknown', the lowest precedence.
	 */
	public TriState()
	{
		iState='U';
		iPrec=0;
	}
	public void And(char pState,int pPrecedence)
	{
		// Lower-precedence input is ignored once a known state exists. Precedence 85 is merged
		// rather than replacing the state.
		if (pPrecedence < iPrec && iState != 'U')
		{
			return;
		}
		if (pPrecedence > iPrec && pPrecedence != 85)
		{
			iState=pState;
		}
		else 
		{
			iState=And(iState,pState);
		}
		if (pPrecedence > iPrec)
		{
			iPrec=pPrecedence;
		}
	}
	public char getState()
	{
		return iState;
	}
	public static char And(char pA,char pB)
	{
		if (pA == 'F' || pB == 'F')
		{
			return 'F';
		}
		if (pA == 'T' || pB == 'T')
		{
			return 'T';
		}
		return 'U';
	}
	/**
	 * Unlike And, 'U' dominates here, then 'F'.
	 */
	public static char Cat(char pA,char pB)
	{
		if (pA == 'U' || pB == 'U')
		{
			return 'U';
		}
		if (pA == 'F' || pB == 'F')
		{
			return 'F';
		}
		return 'T';
	}
}
