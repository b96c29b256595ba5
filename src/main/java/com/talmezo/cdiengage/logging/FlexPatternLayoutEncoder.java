/*
 * Encrypts log output before it reaches the stream. init stores the stream, takes the shared
 * EncryptionManager and writes an encrypted banner. doEncode formats each event with the pattern
 * layout and writes the encrypted bytes. close writes whatever the manager still holds and drops
 * it. Encoding needs init first, and close ends the encrypted output, so nothing should be encoded
 * after it.
 */
package com.talmezo.cdiengage.logging;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

import com.talmezo.cdiengage.common.EncryptionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexPatternLayoutEncoder extends PatternLayoutEncoder {

	private static final Logger logger = LoggerFactory.getLogger("FlexPatternLayoutEncoder");
	/**
	 * Set in setup and cleared in teardown; one instance serves every write between init and
	 * close.
	 */
	private EncryptionManager encryptionManager;

	@Override
	public void close() throws IOException {
		teardown();
	}

	@Override
	public void doEncode(ILoggingEvent event) throws IOException {
		String msg = layout.doLayout(event);
		outputStream.write(getBytesToWrite(msg));
		// Without immediate flush, written bytes may stay buffered in the stream until a later
		// flush or close.
		if (isImmediateFlush()) {
			outputStream.flush();
		}
	}

	@Override
	public void init(OutputStream os) throws IOException {
		this.outputStream = os;
		setup();
		writeHeaderLine();
	}

	/**
	 * Banner is two blank lines, the start time, the app version and two more blank lines,
	 * encrypted like any message; nothing is written when no stream is set.
	 */
	void writeHeaderLine() throws IOException {
		if (outputStream != null) {
			StringBuilder sb = new StringBuilder(CoreConstants.LINE_SEPARATOR);
			sb.append(CoreConstants.LINE_SEPARATOR);
			sb.append("                        Starting the log at ");
			sb.append(new Date());
			sb.append(CoreConstants.LINE_SEPARATOR);
			sb.append("                        App version: 2.0.0(5), release");
			sb.append(CoreConstants.LINE_SEPARATOR);
			sb.append(CoreConstants.LINE_SEPARATOR);
			outputStream.write(getBytesToWrite(sb.toString()));
		}
	}

	private byte[] getBytesToWrite(String message) {
		byte[] encryptedMsg = null;
		try {
			encryptedMsg = encryptionManager.encrypt(message);
		} catch (Exception e) {
			logger.error("failed to encrypt message", e);
			// On any encryption error that message is dropped: an empty array is written, so
			// logging carries on.
			encryptedMsg = "".getBytes();
		}
		return encryptedMsg;
	}

	private void setup() {
		encryptionManager = EncryptionManager.getInstance();
	}

	private void teardown() throws IOException {
		try {
			// The bytes from finish are written as the last part of the encrypted output.
			byte[] encryptedContentTotal = encryptionManager.finish();
			outputStream.write(encryptedContentTotal);
			outputStream.flush();
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			logger.error("Error while closing the crypt", e);
		}
		// Cleared even when finish fails, after the error is logged.
		encryptionManager = null;
	}

}
