/*
 * Sends one fixed message to a TCP server and prints the reply, using frames made of a two-byte
 * big-endian length followed by the body. The connecting constructor opens the socket, stores its
 * streams in is and os, times the exchange, and hands those streams to sendMessage and
 * pickMessage. The no-argument constructor does not touch the network. It runs mapTerminalId
 * instead, which picks a direction from the message type and asks readConfigDataFromFile for the
 * first matching line of a comma-separated file. It then prints the two fields chosen from that
 * line.
 */
package nfp.test.core;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Test client that sends a length-prefixed message to a server and prints the reply.
 *
 */
public class TestClient
{
	private DataInputStream is = null;
	private DataOutputStream os = null;
	
	public TestClient()
	{
		String sTerminal = "20000002";
		String bin = "306111";
		// mapTerminalId returns a two-element array, and both entries are empty strings when no
		// file line matches.
		String[] terminals = mapTerminalId( "0200", sTerminal, bin );
		if( terminals != null )
		{
			for( int i = 0; i < terminals.length; i++ )
			{
				System.out.println( "Terminals: " + terminals[i] );
			}
		}
	}
	
	/**
	 * Connects to the server, sends a test message and prints the response.
	 * 
	 * @param portNumber
	 * @param ipAddress
	 */
	public TestClient( int portNumber, String ipAddress )
	{
		Socket s = null;
		
		String text = "0200FA3A800188E0801000000000060000001051000011614020000000000010000000000000000708142609142609142609070807080708066280510611111111070814260930000001300000000000001TRF|NFP TRANSACTION|110708142609 5660162011201120112011105100001161100900298584";
		System.out.println( "text lenght: " + text.length() );
		
		try
		{				
				s = new Socket( ipAddress, portNumber );
				// Any later read that waits more than 5 seconds throws SocketTimeoutException,
				// which pickMessage catches as an InterruptedIOException.
				s.setSoTimeout( 5000 );
				System.out.println( "TestClient :: run () :: " + "Connection successfully established..." );
				is = new DataInputStream( s.getInputStream() );
				os = new DataOutputStream( s.getOutputStream() );
				
				SimpleDateFormat sformatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				String start_date = sformatter.format( new Date() );
				
				// getBytes uses the platform default charset; for this all-ASCII text the byte
				// count equals text.length(), and that count becomes the length prefix.
				sendMessage( text.getBytes(), os );
				
				byte[] recievedMessage = pickMessage( is );
				System.out.println( "TestClient :: run () :: " + "Message received: " + new String( recievedMessage ) );
			
				String end_date = sformatter.format( new Date() );
				
				System.out.println( "TestClient :: run () :: " + "start_date: " + start_date );
				System.out.println( "TestClient :: run () :: " + "end_date: " + end_date );
		}
		catch( Exception ee )
		{
			ee.printStackTrace();
		}	
	}
	
	/**
	 * Scans lines in order and returns the first match, or an empty string when none matches. With
	 * inOrOut 0 the terminal id must fill characters 0–7; with 1 it must fill characters 10–17. In
	 * both cases the bin may appear anywhere on the line, and lines too short to hold the id are
	 * skipped. Any other inOrOut value matches nothing.
	 */
	public String readConfigDataFromFile( String fileName, String terminalId, String bin, int inOrOut )
	{
		String input = "";
		boolean found = false;
		
		try 
		{
			BufferedReader in = new BufferedReader( new FileReader( fileName ) );
			
			while( ( input = in.readLine() ) != null )
			{
				if( ( input.length() >= 8 ) && ( input.substring( 0, 8 ).equals( terminalId ) ) && ( input.indexOf( bin ) > -1 ) && ( inOrOut == 0 ) )
				{	
					found = true;
					break;
				}
				else if( ( input.length() >= 18 ) && ( input.substring( 10, 18 ).equals( terminalId ) ) && ( input.indexOf( bin ) > -1 ) && ( inOrOut == 1 ) )
				{
					found = true;
					break;
				}
			}
			
			if( !found )
			{
				input = "";
			}
			
			in.close();
			
		} catch (Exception e) 
		{
		    e.printStackTrace();
		}
		
		return input;
	}
	
	/**
	 * Request types map to direction 0 and response types to direction 1. Types in neither list
	 * keep the default 0, and "0420", which is in both lists, takes 0 because the first test wins.
	 */
	public String[] mapTerminalId( String messageType, String terminalid, String bin ) 
	{
		String[] mappedTerminal =  new String[ 2 ];
		String retInfo = "";
		
		int directionInOrOut = 0 ;
		
		System.out.println( "configData: " + retInfo );
		
		if( messageType.equals( "0100" ) || messageType.equals( "0120" ) || messageType.equals( "0200" ) ||
		    messageType.equals( "0220" ) || messageType.equals( "0600" ) || messageType.equals( "0620" ) ||
		    messageType.equals( "0421" ) || messageType.equals( "0420" ) )
		{
			directionInOrOut = 0;
		}
		else if( messageType.equals( "0110" ) || messageType.equals( "0130" ) || messageType.equals( "0210" ) ||
			     messageType.equals( "0230" ) || messageType.equals( "0610" ) || messageType.equals( "0630" ) ||
			     messageType.equals( "0420" ) )
		{
			directionInOrOut = 1;
		}
		
		retInfo = readConfigDataFromFile( "C:\\Personal\\Document\\mappedterminals.txt", terminalid, bin, directionInOrOut );
		
		if( !retInfo.equals( "" ) )
		{
			StringTokenizer tokenisedValues = new StringTokenizer( retInfo, "," );
	
			// For a line "A, B, C, D", direction 0 yields {"B","D"} and direction 1 yields
			// {"A","C"}. StringTokenizer ignores empty fields between adjacent commas, and a line
			// with too few fields throws NoSuchElementException here, which is not caught.
			if( directionInOrOut == 0 )
			{
				tokenisedValues.nextToken();
				mappedTerminal[ 0 ] = tokenisedValues.nextToken().trim();
				tokenisedValues.nextToken();
				mappedTerminal[ 1 ] = tokenisedValues.nextToken().trim();
			}
			else if( directionInOrOut == 1 )
			{
				mappedTerminal[ 0 ] = tokenisedValues.nextToken().trim();
				tokenisedValues.nextToken();
				mappedTerminal[ 1 ] = tokenisedValues.nextToken().trim();
			}
		}
		else
		{
			mappedTerminal[ 0 ] = "";
			mappedTerminal[ 1 ] = "";
		}
		
		return mappedTerminal;
	}
	
	/**
	 * main
	 * 
	 * @param args
	 */
	public static void main( final String [] args )
	{
		// Port 1115 on localhost is the port TestServer.main listens on.
		new TestClient( 1115, "localhost" );
	}
	
	/**
	 * Method down below are common to sockets
	 */
		
	public byte[] pickMessage( DataInputStream receiverStream )
	{
		// Reads frames until one has a non-empty body, so zero-length frames are skipped.
		// readFully blocks until the whole header or body arrives, or throws EOFException if the
		// stream ends first. After a timeout or error the method returns whatever body holds at
		// that moment, which is null if the first header read failed.
		byte[] body = null;
		byte[] header = null;
		
		try 
		{		
			do
			{
				// two-byte big-endian length prefix followed by the body
				header = new byte[2];
				receiverStream.readFully( header );
				// Masking with 0xff stops sign extension of negative bytes, so the length runs
				// from 0 to 65535; for example, header bytes 0x01 0x2C give 256 + 44 = 300.
				int len = ( ( header[0] & 0xff ) << 8 ) | ( header[1] & 0xff );
				body = new byte[ len ];
				receiverStream.readFully( body );
			} while( body == null || body.length <= 0 );
		} 
		catch( InterruptedIOException e )
		{
			System.err.println( "Utility :: pickMessage () :: Timed Out (5 sec)!");
		}
		catch( Exception ex )
		{
			System.out.println( "Utility :: pickMessage () :: Error Occurred ...");
			ex.printStackTrace();
		}
		
		return body;
	}
	
	/**
	 * Method for sending a message
	 * 
	 * @param outGoingMessage
	 * @param os
	 * @return true if the message was written
	 */
	public boolean sendMessage( byte[] outGoingMessage, DataOutputStream os )
	{
		// writeShort sends the low 16 bits of the length high byte first, matching pickMessage's
		// decoding, so a body must be at most 65535 bytes for its length to fit. Returns true only
		// when the write and the flush both complete.
		boolean isSent = false;
		
		try
		{
			os.writeShort( outGoingMessage.length );
			os.write( outGoingMessage );
			os.flush(); 
			
			isSent = true;
			HexDump.hexDump( System.out, outGoingMessage );
		}
		catch( Exception ex )
		{
			System.out.println( "Utility :: sendMessage () :: Message not successfully sent to :: Error Occurred ...");
			ex.printStackTrace();
		}
		
		return isSent;
	}
}
