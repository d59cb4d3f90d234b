/*
 * A test client for a security module. The no-argument constructor encrypts a large sample
 * bulk-debit XML text with SSMLib, decrypts it again and prints both texts and their lengths. The
 * two socket constructors open a TCP connection, write one request string as raw bytes and call
 * pickMessage. pickMessage reads the reply until the server closes the stream, printing each chunk
 * in 500-character lines through displayMessage. The fields is and os are set only by the socket
 * constructors, so pickMessage needs one of those to have run first.
 */
package nfp.ssm.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SSModuleClient {

	/**
	 * Stream over the socket's input, read by pickMessage; it stays null when the no-argument
	 * constructor is used, and pickMessage then fails on its first read, logs the error and
	 * returns an empty array.
	 */
	private DataInputStream is = null;
	/**
	 * Stream over the socket's output, written once by each socket constructor before the reply is
	 * read.
	 */
	private DataOutputStream os = null;

	/**
	 * Runs entirely offline: no socket is opened, so is and os stay null for this instance.
	 */
	public SSModuleClient() {
		String text = "", encryptedText = "";

		// SSMLib is built from a public-key path and a private-key path; encryptMessage and
		// decryptFile below use the keys it loads.
		SSMLib ssmLib = new SSMLib(
				"C:\\Personal\\Developments\\SSecurityModule\\TestKeys\\public.key",
				"C:\\Personal\\Developments\\SSecurityModule\\TestKeys\\private.key");

		// The sample payload holds a header and five Record elements.
		text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><FTBulkDebitRequest><Header><DestinationBankCode>0XX</DestinationBankCode><ChannelCode>1</ChannelCode><BatchNumber>0XX0YY100911000000000001</BatchNumber><NumberOfRecords>5</NumberOfRecords></Header><Record><RecID>0XX0YY100913103301000000000001</RecID><AccountNumber>2222000000012341</AccountNumber><AccountName>Sample Account1</AccountName><BillerName>Sample Biller1</BillerName><BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration><PaymentReference>1000000001</PaymentReference><MandateReference>xxxxxxxxxxxx</MandateReferenceNumber><Amount>000000100000</Amount></Record><Record><RecID>0XX0YY100913103301000000000002</RecID><AccountNumber>2222000000012342</AccountNumber><AccountName>Sample Account2</AccountName><BillerName>Sample Biller2</BillerName><BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration><PaymentReference>1000000002</PaymentReference><MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber><Amount>000000100000</Amount></Record><Record><RecID>0XX0YY100913103301000000000003</RecID><AccountNumber>2222000000012343</AccountNumber><AccountName>Sample Account3</AccountName><BillerName>Sample Biller3</BillerName><BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration><PaymentReference>1000000003</PaymentReference><MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber><Amount>000000100000</Amount></Record><Record><RecID>0XX0YY100913103301000000000004</RecID><AccountNumber>2222000000012344</AccountNumber><AccountName>Sample Account4</AccountName><BillerName>Sample Biller4</BillerName><BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration><PaymentReference>1000000004</PaymentReference><MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber><Amount>000000100000</Amount></Record><Record><RecID>0XX0YY100913103301000000000005</RecID><AccountNumber>2222000000012345</AccountNumber><AccountName>Sample Account5</AccountName><BillerName>Sample Biller5</BillerName><BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration><PaymentReference>1000000005</PaymentReference><MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber><Amount>000000100000</Amount></Record></FTBulkDebitRequest>";
		// Appends five more Record elements, and the block below adds five again, so the text
		// carries fifteen records in all and gives the encryption a much larger input than one
		// batch.
		text += "<Record><RecID>0XX0YY100913103301000000000001</RecID>"
				+ "<AccountNumber>2222000000012341</AccountNumber>"
				+ "<AccountName>Sample Account1</AccountName><BillerName>Sample Biller1</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000001</PaymentReference>"
				+ "<MandateReference>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000002</RecID>"
				+ "<AccountNumber>2222000000012342</AccountNumber><AccountName>Sample Account2</AccountName><BillerName>Sample Biller2</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000002</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000003</RecID>"
				+ "<AccountNumber>2222000000012343</AccountNumber><AccountName>Sample Account3</AccountName><BillerName>Sample Biller3</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000003</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000004</RecID>"
				+ "<AccountNumber>2222000000012344</AccountNumber><AccountName>Sample Account4</AccountName><BillerName>Sample Biller4</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000004</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000005</RecID>"
				+ "<AccountNumber>2222000000012345</AccountNumber><AccountName>Sample Account5</AccountName><BillerName>Sample Biller5</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000005</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>";

		text += "<Record><RecID>0XX0YY100913103301000000000001</RecID>"
				+ "<AccountNumber>2222000000012341</AccountNumber>"
				+ "<AccountName>Sample Account1</AccountName><BillerName>Sample Biller1</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000001</PaymentReference>"
				+ "<MandateReference>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000002</RecID>"
				+ "<AccountNumber>2222000000012342</AccountNumber><AccountName>Sample Account2</AccountName><BillerName>Sample Biller2</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000002</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000003</RecID>"
				+ "<AccountNumber>2222000000012343</AccountNumber><AccountName>Sample Account3</AccountName><BillerName>Sample Biller3</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000003</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000004</RecID>"
				+ "<AccountNumber>2222000000012344</AccountNumber><AccountName>Sample Account4</AccountName><BillerName>Sample Biller4</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000004</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>"
				+ "<Record><RecID>0XX0YY100913103301000000000005</RecID>"
				+ "<AccountNumber>2222000000012345</AccountNumber><AccountName>Sample Account5</AccountName><BillerName>Sample Biller5</BillerName>"
				+ "<BillerID>1111111111</BillerID><Narration>Fund Transfer</Narration>"
				+ "<PaymentReference>1000000005</PaymentReference>"
				+ "<MandateReferenceNumber>xxxxxxxxxxxx</MandateReferenceNumber>"
				+ "<Amount>000000100000</Amount></Record>";

		// The encrypted result is a String, so its length below can be set directly beside the
		// plain text's length.
		encryptedText = ssmLib.encryptMessage(text);

		System.out.println("encryptedText: " + encryptedText);

		System.out.println(text);

		// Both lengths are String.length() counts of characters, not byte counts.
		System.out.println("Message Length before encryption: "
				+ text.length());
		System.out.println("Message Length after encryption: "
				+ encryptedText.length());

		// Reverses encryptMessage using the SSMLib keys and the extra string argument; printing
		// the output next to the original above lets the two be compared by eye.
		String decryptedText = ssmLib.decryptFile(encryptedText, "passport");
		System.out.println(decryptedText);
	}

	/**
	 * Sends a fixed request string to ipAddress:portNumber and prints the reply; it differs from
	 * the three-argument constructor only in where the text comes from and in logging start_date
	 * once more before sending.
	 */
	public SSModuleClient(int portNumber, String ipAddress) {
		Socket s = null;
		String text = "GENuser@mail.example#PASSWORD_PLACEHOLDER";

		System.out.println("text lenght: " + text.length());

		try {

			// Connecting can throw, for example on a refused connection or an unknown host; the
			// catch below then prints the stack trace and no data is sent.
			s = new Socket(ipAddress, portNumber);
			System.out
					.println("SSMClient :: run () :: Connection successfully established...");
			is = new DataInputStream(s.getInputStream());
			os = new DataOutputStream(s.getOutputStream());

			SimpleDateFormat sformatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String start_date = sformatter.format(new Date());
			System.out.println("SSMClient :: run () :: start_date: "
					+ start_date);

			// The bytes go out with no length prefix or terminator, so the server must find the
			// end of the request by itself; getBytes uses the platform default charset.
			os.write(text.getBytes());
			os.flush();

			// Blocks until the server closes its side, so end_date marks the end of the whole
			// round trip, not the first byte of the reply.
			pickMessage();

			String end_date = sformatter.format(new Date());
			System.out.println("SSMClient :: run () :: start_date: "
					+ start_date);
			System.out.println("SSMClient :: run () :: end_date: " + end_date);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Same exchange as the two-argument constructor, but the caller supplies the request text, so
	 * any command can be sent; a null text throws NullPointerException at the length log, outside
	 * the try.
	 */
	public SSModuleClient(int portNumber, String ipAddress, String text) {

		Socket s = null;
		System.out.println("text lenght: " + text.length());
		try {

			s = new Socket(ipAddress, portNumber);
			System.out
					.println("SSMClient :: run () :: Connection successfully established...");
			is = new DataInputStream(s.getInputStream());
			os = new DataOutputStream(s.getOutputStream());

			SimpleDateFormat sformatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String start_date = sformatter.format(new Date());

			os.write(text.getBytes());
			os.flush();

			pickMessage();

			String end_date = sformatter.format(new Date());
			System.out.println("SSMClient :: run () :: start_date: "
					+ start_date);
			System.out.println("SSMClient :: run () :: end_date: " + end_date);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Runs the fixed-request exchange against local port 1115, so a module server must already be
	 * listening there; the constructor does all the work.
	 */
	public static void main(String[] args) {
		int portNumber = 1115;
		String ipAddress = "localhost";

		new SSModuleClient(portNumber, ipAddress);
	}

	/**
	 * Prints text in lines of at most 500 characters, for example 1234 characters gives intDiv 2
	 * and divRemainder 234, so lines cover [0,500), [500,1000) and [1000,1234); empty text prints
	 * nothing.
	 */
	public void displayMessage(String text) {
		int start = 0, end, len = 500, intDiv, divRemainder;

		end = len;
		intDiv = text.length() / len;
		divRemainder = text.length() % len;

		// After each full slice start moves to the old end, so slices never overlap or skip
		// characters.
		for (int i = 0; i < intDiv; i++) {
			String newText = text.substring(start, end);

			System.out.println(newText);

			start = end;
			end = start + len;

		}
		// Only a partial tail is left here, so end is start plus the remainder instead of start
		// plus len, which would run past the text.
		if (divRemainder != 0) {
			end = start + divRemainder;
			String newText = text.substring(start, end);
			System.out.println(newText);
		}

	}

	/**
	 * Collects every chunk until end of stream and returns the joined text re-encoded with the
	 * platform default charset; messageSize sums bytes read while receivedMessage holds decoded
	 * characters, so the two can differ for multi-byte text.
	 */
	public byte[] pickMessage() {
		byte[] body = null;
		int messageSize = 0;

		String receivedMessage = "";

		System.out
				.println("SSModuleClient :: pickMessage :: >>>>>>>>>>>> :: waiting to receive ...");

		try {
			// Each read returns between 1 and 4096 bytes, so a long reply arrives over several
			// loop passes.
			byte[] buffer = new byte[4096];
			int read;

			// read until the SSM closes the connection after its reply
			while ((read = is.read(buffer)) != -1) {
				// Copying only read bytes keeps the tail of an earlier, longer read in buffer from
				// leaking into this chunk's text.
				body = Arrays.copyOf(buffer, read);
				messageSize += read;

				displayMessage(new String(body));

				// Repeated string concatenation builds the whole reply in memory; after an
				// exception the text received so far is still returned.
				receivedMessage += new String(body);
			}

			System.out
					.println("SSModuleClient :: pickMessage :: Total Message Length: "
							+ messageSize);

		} catch (Exception ex) {
			System.out.println("SSModuleClient :: pickMessage :: "
					+ "Error Occurred ...");

			ex.printStackTrace();
		}

		return receivedMessage.getBytes();
	}
}
