/*
 * Drives SSModuleClient and SSMLib against SSMServer and judges them by what they print, which is
 * captured from System.out into out around each test. Server threads bind port 0 and write their
 * key files into the JUnit temp folder.
 */
package nfp.ssm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nfp.ssm.stub.SSMServer;

class SSModuleClientTest {

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@TempDir
	File folder;

	@BeforeEach
	void captureOutput() {
		// Autoflush sends every println to out at once, so out.toString() sees it straight away.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void restoreOutput() {
		System.setOut(stdout);
	}

	@Test
	void genPrintsTheArmoredPublicKeyThatTheSSMWrites() throws Exception {
		ServerSocket srv = new ServerSocket(0);
		Thread ssm = new Thread(() -> SSMServer.serve(srv, folder));
		// Runs as a daemon, so the accept loop of serve doesn't keep the JVM alive after the test.
		ssm.setDaemon(true);
		ssm.start();

		new SSModuleClient(srv.getLocalPort(), "localhost", "GENtest@bank.example#passport");

		String publicKey = Files.readString(new File(folder, "public.key").toPath());
		assertTrue(publicKey.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		assertTrue(out.toString().contains(publicKey.substring(0, 500)));
		assertTrue(out.toString().contains("Total Message Length: " + publicKey.length()));
		assertTrue(new File(folder, "private.key").exists());
	}

	@Test
	void aReplyThatArrivesInTwoSegmentsIsReadWhole() throws Exception {
		ServerSocket srv = new ServerSocket(0);
		Executors.newSingleThreadExecutor().submit(() -> {
			try (Socket sock = srv.accept()) {
				// Reads the GEN command first, then sends the reply in two writes 300 ms apart.
				sock.getInputStream().read(new byte[4096]);
				sock.getOutputStream().write("-----BEGIN PGP PUBLIC KEY BLOCK-----\n".getBytes());
				Thread.sleep(300);
				sock.getOutputStream().write("-----END PGP PUBLIC KEY BLOCK-----\n".getBytes());
			}
			return null;
		});

		new SSModuleClient(srv.getLocalPort(), "localhost", "GENtest@bank.example#passport");

		// The BEGIN line is 37 bytes and the END line is 35, newlines included, which makes 72.
		// The count therefore covers both segments.
		assertTrue(out.toString().contains("Total Message Length: 72"));
	}

	@Test
	void encryptsTheBulkDebitMessageAndDecryptsItBack() throws Exception {
		Path publicKey = Paths.get("C:\\Personal\\Developments\\SSecurityModule\\TestKeys\\public.key");
		Path privateKey = Paths.get("C:\\Personal\\Developments\\SSecurityModule\\TestKeys\\private.key");
		SSMServer.generate("test@bank.example", "passport", folder);
		// Files.copy without options fails if the target already exists, so these fixed paths must
		// be free before the test.
		Files.copy(new File(folder, "public.key").toPath(), publicKey);
		Files.copy(new File(folder, "private.key").toPath(), privateKey);
		try {
			new SSModuleClient();
		} finally {
			// The deletes sit in finally, so the key files don't outlive a failing client.
			Files.delete(publicKey);
			Files.delete(privateKey);
		}

		List<String> lines = Arrays.asList(out.toString().split("\\R"));
		int after = lines.indexOf(lines.stream().filter(l -> l.startsWith("Message Length after encryption: ")).findFirst().get());
		assertTrue(out.toString().contains("encryptedText: -----BEGIN PGP MESSAGE-----"));
		assertTrue(lines.get(after + 1).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><FTBulkDebitRequest>"));
		// The XML line printed two lines above the length marker must reappear unchanged on the
		// line just after it, once the round trip is done.
		assertEquals(lines.get(after - 2), lines.get(after + 1));
	}

	@Test
	void decryptFileWithAWrongPassphraseOrOnATamperedMessagePrintsTheErrorAndGivesNull() throws Exception {
		SSMServer.generate("test@bank.example", "passport", folder);
		SSMLib ssmLib = new SSMLib(new File(folder, "public.key").getPath(),
				new File(folder, "private.key").getPath());

		String encryptedText = ssmLib.encryptMessage("0200 payment");
		assertTrue(encryptedText.startsWith("-----BEGIN PGP MESSAGE-----"));
		assertNull(ssmLib.decryptFile(encryptedText, "wrong"));
		assertTrue(out.toString().contains("SSMLib :: decryptFile :: Error Occurred ..."));

		// The character ten places before the END line lies inside the armor. It is swapped A to
		// B, and any other character becomes A, so the text always differs from the original.
		int i = encryptedText.indexOf("\n-----END") - 10;
		String tampered = encryptedText.substring(0, i) + (encryptedText.charAt(i) == 'A' ? 'B' : 'A')
				+ encryptedText.substring(i + 1);
		assertNull(ssmLib.decryptFile(tampered, "passport"));
		// An empty message round-trips to the empty string, so a null result signals only failure.
		assertEquals("", ssmLib.decryptFile(ssmLib.encryptMessage(""), "passport"));
	}
}
