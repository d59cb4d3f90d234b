/*
 * STAND-IN for the Software Security Module (SSM) server, which can't be had here.
 * It answers the one command that SSModuleClient sends, GEN<identity>#<passphrase>:
 * it generates a new RSA OpenPGP key pair for that identity, the secret key protected
 * by that passphrase, writes public.key and private.key (ASCII-armored, as SSMLib reads
 * them) into its folder and answers with the armored public key. Any other command gets
 * a short error text. Usage: SSMServer [port (1115)] [folder (.)]
 */
package nfp.ssm.stub;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.bouncycastle.openpgp.api.OpenPGPKey;
import org.bouncycastle.openpgp.api.bc.BcOpenPGPApi;

public class SSMServer {

	public static void main(String[] args) throws Exception {
		int portNumber = args.length > 0 ? Integer.parseInt(args[0]) : 1115;
		File folder = new File(args.length > 1 ? args[1] : ".");

		serve(new ServerSocket(portNumber), folder);
	}

	public static void serve(ServerSocket srv, File folder) {
		System.out.println("SSMServer :: serve :: Listening for Connections on port "
				+ srv.getLocalPort() + " ...");
		while (!srv.isClosed()) {
			try (Socket sock = srv.accept()) {
				byte[] buffer = new byte[4096];
				int read = sock.getInputStream().read(buffer);
				String command = read > 0 ? new String(buffer, 0, read) : "";
				System.out.println("SSMServer :: serve :: command: " + command);

				sock.getOutputStream().write(answer(command, folder).getBytes());
				sock.getOutputStream().flush();
			} catch (Exception ex) {
				System.out.println("SSMServer :: serve :: Error Occurred ...");
				ex.printStackTrace();
			}
		}
	}

	public static String answer(String command, File folder) {
		int hash = command.indexOf('#');
		if (!command.startsWith("GEN") || hash < 0) {
			return "ERROR: unknown command";
		}
		try {
			return generate(command.substring(3, hash), command.substring(hash + 1), folder);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "ERROR: " + ex.getMessage();
		}
	}

	public static String generate(String identity, String passphrase, File folder) throws Exception {
		OpenPGPKey key = new BcOpenPGPApi().generateKey().singletonRSAKey(2048, identity)
				.build(passphrase.toCharArray());
		String publicKey = key.toCertificate().toAsciiArmoredString();

		Files.writeString(new File(folder, "private.key").toPath(), key.toAsciiArmoredString());
		Files.writeString(new File(folder, "public.key").toPath(), publicKey);
		return publicKey;
	}
}
