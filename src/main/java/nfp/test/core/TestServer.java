/*
 * Listens on a port and starts one MessageProcessor thread per accepted connection, so slow
 * handling never blocks accept. Each thread reads one length-prefixed frame, builds a fixed reply,
 * waits 4 seconds, sends the reply with the same framing and then closes the connection. The
 * framing matches TestClient's, and the 4-second wait stays under that client's 5-second read
 * timeout.
 */
package nfp.test.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TestServer 
{
	private ServerSocket srv;
	
	/**
	 * Never returns while connections keep arriving. If startListening failed, srv stays null, so
	 * accept throws, and the catch ends the loop.
	 */
	public TestServer( int localPort )
	{
		startListening( localPort );
		
		while ( true ) 
		{
			try 
			{
				Socket sock = srv.accept();
				System.out.println( "SoftwareSecurityModuleSSM :: run () :: " + "Connection accepted ..." );
				System.out.println( "SoftwareSecurityModuleSSM :: run () :: " + "Remote IP Address and Remote Port Number of Connecting Source: " + sock.getRemoteSocketAddress().toString() );
				
				// MessageProcessor is an inner class, so each thread can reach this server
				// instance while it handles its own socket.
				MessageProcessor mp = new MessageProcessor( sock );
				mp.start();
			}
			catch ( Exception ex ) 
			{
				System.out.println( "SoftwareSecurityModuleSSM :: run () :: " + "Error Occurred..." );
				ex.printStackTrace();
				break;
			}
		}	
		
	}
	
	/**
	 * main
	 * 
	 * @param args
	 */
	public static void main( final String [] args )
	{
		new TestServer( 1115 );
	}
		
	/**
	 * Start Listening
	 * 
	 * @param portNumber
	 * @return true if the listener socket was created
	 */
	public final boolean startListening( int portNumber )
	{
		boolean isListening = false;
		
		try
		{
			// Binds to the port on all local addresses and throws if the port is already in use,
			// which leaves isListening false.
			srv = new ServerSocket( portNumber );

			System.out.println( "SSModule :: startListening :: " + "Listener Socket has been Created ..." );
			System.out.println( "SSModule :: startListening :: " + "Listening for Connections on port " + portNumber + " ..." );
			isListening = true;
		}
		catch( Exception ex )
		{
			System.out.println("SSModule :: startListening :: " + "Error Occured ...");
			ex.printStackTrace();
		}

		return isListening;
	}
	
	/**
	 * Handles exactly one request and reply on its socket. It keeps its own stream fields, which
	 * run sets before sendMessage uses them.
	 */
	public class MessageProcessor extends Thread
	{
		private Socket sock;
		
		private DataInputStream is;
		private DataOutputStream os;
		
		public MessageProcessor( Socket sock )
		{
			this.sock = sock;
		}
		
		public void run()
		{
				try 
				{						
						is = new DataInputStream( sock.getInputStream() );
						os = new DataOutputStream( sock.getOutputStream() );
						
						// No read timeout is set on this socket, so this blocks until a full frame
						// arrives or the stream ends.
						byte[] pickedMessage = pickMessage( is );
						String recievedMessage = pickedMessage == null ? null : new String( pickedMessage );
						
						if( recievedMessage == null )
						{
							System.out.println( "TestServer :: MessageProcessor :: run () :: " + "Message not received" );
							System.out.println( "TestServer :: MessageProcessor :: run () :: " +  "Automatically breaking connection and waiting for fresh connections..." );
						}
						else
						{	String processedMessage = processMessage( recievedMessage );
							System.out.println( );
							
							// The 4000 ms wait delays the reply; with the client's 5000 ms read
							// timeout this leaves about one second of margin.
							Thread.sleep(4000);
							
							System.out.println( "TestServer :: MessageProcessor :: run () :: " + "Received Message: " + recievedMessage );
							// pickMessage has already removed the length prefix, so substring(2)
							// drops the first two characters of the body itself before dumping.
							HexDump.hexDump( System.out, recievedMessage.substring( 2 ).getBytes() ) ;
							
							System.out.println( );
							
							sendMessage( processedMessage.getBytes() );
						}
						
						sleep( 500 );
						
						// Closing the streams and then the socket ends the connection, so each
						// connection carries a single exchange.
						is.close();
						os.close();
						sock.close();
					} 
				catch ( Exception ee ) 
				{
					ee.printStackTrace();
				}
		}
		
		public byte[] pickMessage( DataInputStream receiverStream )
		{
			byte[] body = null;
			byte[] header = null;
			
			try 
			{		
				do
				{
					// two-byte big-endian length prefix followed by the body
					header = new byte[2];
					receiverStream.readFully( header );
					int len = ( ( header[0] & 0xff ) << 8 ) | ( header[1] & 0xff );
					body = new byte[ len ];
					receiverStream.readFully( body );
				} while( body == null || body.length <= 0 );
			} 
			catch( InterruptedIOException e )
			{
				System.err.println( "Utility :: pickMessage () :: Timed Out (60 sec)!");
			}
			catch( Exception ex )
			{
				System.out.println( "Utility :: pickMessage () :: Error Occurred ...");
				ex.printStackTrace();
			}
			
			return body;
		}
		
		/**
		 * Reads the os field, so it only works after run has opened the output stream.
		 */
		public boolean sendMessage( byte[] outGoingMessage )
		{
			boolean isSent = false;
			
			try
			{
				os.writeShort( outGoingMessage.length );
				os.write( outGoingMessage );
				os.flush(); 
				
				isSent = true;
				
				System.out.println( "TestServer :: MessageProcessor :: sendMessage () :: " + "Message Successfully Sent" );
			}
			catch( Exception ex )
			{
				System.out.println( "TestServer :: MessageProcessor :: sendMessage () :: " + "Error Occurred ..." );
				ex.printStackTrace();
			}
			
			return isSent;
		}
		
		/**
		 * Each character becomes two uppercase hex digits of its code, for example "A1" gives
		 * "4131"; characters above 0xFF give more than two digits.
		 */
		public String convertAsciiToHex( String asciiVal )
		{
			String hexVal = "";
			
			for( int i = 0; i < asciiVal.length(); i++ )
			{
				hexVal += String.format( "%02X", ( int ) asciiVal.charAt( i ) );
			}
			return hexVal;
		}

		public String processMessage( String receivedMessage )
		{
			// Requires receivedMessage to have at least 20 characters, or substring throws
			// StringIndexOutOfBoundsException. The reply below is the same whatever the input.
			convertAsciiToHex( receivedMessage.substring( 6, 20 ) );
			String result = "02107EFA80018AE0E410165100001161      4020200000000100000000000100000000000100000708155246610000006100000015524615524607080708070806628051061111111107081552460030000001300000000000001TRF|NFP TRANSACTION|110708155246."
					+"      5665665660802002566C0287827461302003566C0000000000002001566D0055644994240000566C0000000000000162011201120112011";
			
			return result;
		}
	}
	
	
}
