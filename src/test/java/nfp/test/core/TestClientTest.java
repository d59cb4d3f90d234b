/*
 * Runs TestClient against TestServer on a free local port and against a terminal mapping file. It
 * checks what the client prints and what mapTerminalId returns.
 */
package nfp.test.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TestClientTest
{
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	@BeforeEach
	void captureOutput()
	{
		System.setOut( new PrintStream( out, true ) );
	}
	
	@AfterEach
	void restoreOutput()
	{
		System.setOut( stdout );
	}
	
	@Test
	@Timeout( 30 )
	void clientSendsThe0200AndPrintsThe0210OfTheServer() throws Exception
	{
		int port;
		// The probe socket is closed at once, which frees the port for TestServer to bind.
		try( ServerSocket free = new ServerSocket( 0 ) )
		{
			port = free.getLocalPort();
		}
		Thread server = new Thread( () -> new TestServer( port ) );
		server.setDaemon( true );
		server.start();
		// Waits for the listening line so the client doesn't connect before the server binds;
		// @Timeout ends the test if the line never shows.
		while( !out.toString().contains( "Listening for Connections on port " + port ) )
		{
			Thread.sleep( 50 );
		}
		
		new TestClient( port, "localhost" );
		
		String printed = out.toString();
		// A hex dump row gives the offset, then the 16 bytes in hex, then the same bytes as text.
		assertTrue( printed.contains( "00000000 30 32 30 30 46 41 33 41 38 30 30 31 38 38 45 30 0200FA3A800188E0" ) );
		assertTrue( printed.contains( "Received Message: 0200FA3A" ) );
		assertTrue( printed.contains( "Message received: 02107EFA" ) );
	}
	
	@Test
	void mapsTheTerminalOneWayForRequestsTheOtherForResponses() throws Exception
	{
		// Files.write replaces any file already at this path, and the finally block deletes it
		// afterwards.
		Path file = Paths.get( "C:\\Personal\\Document\\mappedterminals.txt" );
		try( InputStream sample = getClass().getResourceAsStream( "/mappedterminals.txt" ) )
		{
			// a blank line first, as a hand-edited file may have
			Files.write( file, ( "\n" + new String( sample.readAllBytes() ) ).getBytes() );
		}
		try
		{
			TestClient client = new TestClient();
			assertTrue( out.toString().contains( "Terminals: 30000002" + System.lineSeparator() + "Terminals: 506111" ) );
			
			assertArrayEquals( new String[] { "20000002", "306111" }, client.mapTerminalId( "0210", "30000002", "506111" ) );
			// For this 0200 request neither terminal is mapped, so both slots come back as empty
			// strings.
			assertArrayEquals( new String[] { "", "" }, client.mapTerminalId( "0200", "99999999", "306111" ) );
		}
		finally
		{
			Files.delete( file );
		}
	}
}
