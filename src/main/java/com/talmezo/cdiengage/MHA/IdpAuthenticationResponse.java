/*
 * Parses the identity provider's SOAP reply and pulls out either a fault or the values the later
 * token exchange needs. The constructor first calls checkForError, which parses the XML, keeps the
 * document and XPath in fields, and sets faultCode and faultReason. Only when faultReason is still
 * null are the binary secret, encrypted assertion, key identifier and EncryptedData element read
 * from that same document. A reply that fails to parse sets faultReason to the empty string, so
 * extraction is skipped and getFaultReason returns empty rather than null.
 */
package com.talmezo.cdiengage.MHA;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IdpAuthenticationResponse {

	private String binarySecret = "";
	private String token = null;
	private String keyIdentifier = "";
	private String catalystToken;
	private XPath xPath;
	private Document xmlDocument;
	private String faultCode;
	private String faultReason;
	private static final Logger logger = LoggerFactory.getLogger("IdpAuthenticationResponse");

	public IdpAuthenticationResponse(String streamData) {

		// check for error first
		checkForError(streamData);

		// Null means parsing worked and no Fault element had text; the setters rely on xmlDocument
		// and xPath filled in by checkForError.
		if (faultReason == null) {
			// set the binary secret, token and catalyst token to be passed on to the exchange token service
			setBinarySecret();
			setToken();
			setKeyIdentifier();
			setCatalystToken();
		}
	}

	private void checkForError(String streamData) {
		// try to parse the idp authentication response
		try {			
			InputStream is = new ByteArrayInputStream(streamData.getBytes());			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();			
			DocumentBuilder builder = factory.newDocumentBuilder();
			// External DTDs and entities are read as empty: a reply makes the parser fetch nothing
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			this.xmlDocument = builder.parse(is);
            xPath = XPathFactory.newInstance().newXPath();			
		} catch(Exception e){
			this.faultCode = null;
			this.faultReason = "";
			logger.error("An error occurred while parsing the IdpAuthenticationResponse - printing stacktrace", e);
			return;
		}

        // collect the fault code and reason if the response reports a fault
        String faultReason = null;
        String faultCode = null;
        try {
        	// String evaluation gives the text of the first Fault element, or empty when there is
        	// none, so an empty Fault element counts as no fault.
        	String faultText = xPath.compile("//*[local-name() = 'Fault']").evaluate(this.xmlDocument);
			if (faultText != null && faultText.length() > 0) {
                // Value and Text are searched across the whole document, not only inside Fault;
                // the first match of each in document order is taken.
                faultCode = xPath.compile("//*[local-name() = 'Value']").evaluate(this.xmlDocument);
                faultReason = xPath.compile("//*[local-name() = 'Text']").evaluate(this.xmlDocument);
            }
        } catch (XPathExpressionException e) {
            logger.error("", e);
        }
        this.faultCode = faultCode;
        this.faultReason = faultReason;
	}

	private void setBinarySecret() {		
		String binarySecretValue = "";
		try {  					
			// get binarySecret tag and parse it
			NodeList nodes = (NodeList) xPath.evaluate("//*[local-name() = 'BinarySecret']", xmlDocument, XPathConstants.NODESET);
			Node node = nodes.item(0);
			binarySecretValue = node.getTextContent();				
		}catch(XPathExpressionException e) {
			logger.error("", e);				
		}
		this.binarySecret = binarySecretValue;
	}
	
	private void setToken(){			
		String tokenValue = "";
		try {  					
			// get encryptedAssertion tag and parse it			
			NodeList nodes = (NodeList) xPath.evaluate("//*[local-name() = 'EncryptedAssertion']", xmlDocument, XPathConstants.NODESET);			
			tokenValue = MhaWebServiceUtility.nodeToString(nodes.item(0));				
		}catch(XPathExpressionException e) {
			logger.error("", e);	
		}
		this.token = tokenValue;
	}

	private void setKeyIdentifier() {
		String keyIdentifierValue = "";
		try {
			// Gives the text of the first KeyIdentifier element, or an empty string when none
			// exists.
			keyIdentifierValue = xPath.compile("//*[local-name() = 'KeyIdentifier']").evaluate(xmlDocument);
		} catch (XPathExpressionException e) {
			logger.error("", e);
		}
		this.keyIdentifier = keyIdentifierValue;
	}

	private void setCatalystToken() {
		String catalystTokenValue = "";
		try {
			NodeList nodes = (NodeList) xPath.evaluate("//*[local-name() = 'EncryptedData']", xmlDocument, XPathConstants.NODESET);
			catalystTokenValue = MhaWebServiceUtility.nodeToString(nodes.item(0));
		} catch (XPathExpressionException e) {
			logger.error("", e);
		}
		this.catalystToken = catalystTokenValue;
	}
	
	public String getBinarySecret() {
		return ((this.binarySecret != null) ? this.binarySecret : "");
	}
	
	public String getToken() {
		return ((this.token != null) ? this.token : "");		
	}

	public String getKeyIdentifier() {
		return keyIdentifier;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultReason() {
		return faultReason;
	}
}
