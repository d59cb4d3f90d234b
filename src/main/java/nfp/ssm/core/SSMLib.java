/*
 * Encrypts a string to one OpenPGP public key and decrypts it with a passphrase-protected secret
 * key, both read from files whose paths the constructor keeps. Each call opens its key file anew
 * and works in memory on UTF-8 text. Failures are printed and turned into a return value instead
 * of being thrown.
 */
package nfp.ssm.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.api.OpenPGPApi;
import org.bouncycastle.openpgp.api.bc.BcOpenPGPApi;

/**
 * OpenPGP encryption and decryption of messages with the key files of the SSM.
 *
 */
public class SSMLib {

	private String publicKeyFile;
	private String privateKeyFile;
	private OpenPGPApi api = new BcOpenPGPApi();

	public SSMLib(String publicKeyFile, String privateKeyFile) {
		this.publicKeyFile = publicKeyFile;
		this.privateKeyFile = privateKeyFile;
	}

	public String encryptMessage(String text) {
		String encryptedText = "";

		try (InputStream keyIn = new FileInputStream(publicKeyFile)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStream encOut = api.signAndOrEncryptMessage()
					.addEncryptionCertificate(api.readKeyOrCertificate().parseCertificate(keyIn))
					.open(out);
			encOut.write(text.getBytes("UTF-8"));
			// Closing encOut finishes the message, so out holds the complete armored text only
			// after this line.
			encOut.close();

			encryptedText = out.toString("UTF-8");
		} catch (Exception ex) {
			System.out.println("SSMLib :: encryptMessage :: " + "Error Occurred ...");
			ex.printStackTrace();
		}

		// Gives the empty string, not null, when the key file can't be read or encryption fails.
		return encryptedText;
	}

	/**
	 * @return the decrypted text, or null when it can't be decrypted or fails its integrity check
	 */
	public String decryptFile(String encryptedText, String passphrase) {
		String decryptedText = null;

		try (InputStream keyIn = new FileInputStream(privateKeyFile)) {
			InputStream decIn = api.decryptAndOrVerifyMessage()
					.addDecryptionKey(api.readKeyOrCertificate().parseKey(keyIn), passphrase.toCharArray())
					.process(new ByteArrayInputStream(encryptedText.getBytes("UTF-8")));
			byte[] decrypted = decIn.readAllBytes();
			// Reading to the end and closing both happen before decryptedText is set, so an error
			// at either step leaves it null.
			decIn.close();
			decryptedText = new String(decrypted, "UTF-8");
		} catch (Exception ex) {
			System.out.println("SSMLib :: decryptFile :: " + "Error Occurred ...");
			ex.printStackTrace();
		}

		return decryptedText;
	}
}
