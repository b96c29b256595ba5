/*
 * Parses the XML reply of the token exchange service and keeps the serialized first EncryptedData
 * element as the token. The constructor parses the string, builds an XPath, then calls setToken. A
 * parse failure returns early, so the token stays null and getToken yields an empty string.
 */
package com.talmezo.cdiengage.MHA;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExchangeTokenResponse {

	/* properties */
	private static final Logger logger = LoggerFactory.getLogger("ExchangeTokenResponse");
	private XPath xPath;
	private Document xmlDocument;
	private String token;

	/* methods */
	public ExchangeTokenResponse(String streamData) {		
		try {			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// External DTDs and entities are read as empty: a reply makes the parser fetch nothing
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputStream is = new ByteArrayInputStream(streamData.getBytes());
			xmlDocument = builder.parse(is);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			xPath = xPathfactory.newXPath();
		} catch(Exception e){
			logger.error("An error occurred while parsing the ExchangeTokenResponse - printing stacktrace", e);
			// Returning here skips setToken, which needs the document and XPath built above.
			return;
		}

		// set the token here
		setToken();
	}

	private void setToken() {			
		try {  					
			// get EncryptedData tag and parse it			
			NodeList nodes = (NodeList) xPath.evaluate("//*[local-name() = 'EncryptedData']", xmlDocument, XPathConstants.NODESET);			
			// The whole element is kept, tags included, not just its text; with several matches
			// only the first in document order is used.
			this.token = MhaWebServiceUtility.nodeToString(nodes.item(0));				

		}catch(Exception e) {
			logger.error("Encountered an Exception getting the exchanged SAML token - printing stacktrace: ",e);
		}
	}
		
	public String getToken() {
		// Callers never get null: a missing token reads as the empty string.
		return ((token != null) ? token : "");
	}
}
