package nfp.test.core;

import java.io.PrintStream;

/**
 * Prints bytes as a hex dump, 16 to a row: offset, hex bytes, printable characters.
 *
 */
public class HexDump
{
	/**
	 * Failures print to System.out, not to out, and are never rethrown.
	 */
	public static void hexDump( PrintStream out, byte[] data )
	{
		try
		{
			org.apache.commons.io.HexDump.dump( data, out );
		}
		catch( Exception ex )
		{
			System.out.println( "HexDump :: hexDump () :: " + "Error Occurred ..." );
			ex.printStackTrace();
		}
	}
}
