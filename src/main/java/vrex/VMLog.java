/*
 * Writes indented debug text to a file opened in append mode under the directory given by the
 * V8-Logs argument. Without that argument, or if the file can't be opened, the writer stays null
 * and every print call does nothing.
 */
package vrex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import mlib.MException;
import mlib.MFileSpec;
import mlib.MLogic;
import mlib.MO;
import mlib.MString;

/*
	Purpose:
		All debug logging is sent to this log.
*/

public class VMLog extends MLogic
{
	private PrintWriter iOut;
	private int iLvl;

	public VMLog( MO mo ) throws MException
	{
		super( mo );
		init();
	}
	
	private void init() throws MException
	{
		iLvl = 0;
		
		String dir = mo().getArg( "V8-Logs" );
		if ( dir == null ) return;
		String fn = MFileSpec.spec(
				mo(),
				dir +
				File.separatorChar +
				"v8-" + "[timestamp]" );

		try
		{
			// Buffered without auto-flush, so text may not reach the file until close.
			iOut = new PrintWriter(
					new BufferedWriter(
							new FileWriter( fn, true ) ) );
		}
		catch( IOException e )
		{
			System.out.println( "[VMLog][Init] Couldn't open logging file" );
			iOut = null;
		}
	}
	
	public void inc()
	{
		iLvl++;
	}
	
	public void dec()
	{
		iLvl--;
	}
	
	public void print( String txt )
	{
		if ( iOut != null )
			iOut.print( indent() + txt );
	}
	
	public void println( String txt )
	{
		if ( iOut != null )
			iOut.println( indent() + txt );
	}
	
	private String indent()
	{
		// Two spaces per level set by inc and dec, so level 3 gives six spaces.
		return MString.chars( " ", iLvl*2 );
	}
	
	public void linebreak()
	{
		println( MString.chars( "-", 60 ) );
	}
	
	public void close()
	{
		if ( iOut != null )
			iOut.close();
	}
}
