// Stand-in for a small Android utility library's XML helper
// (com.axinom.axdroid.library.xml.XmlUtils). Hands on to javax.xml.xpath.
package com.axinom.axdroid.library.xml;

import org.w3c.dom.Document;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XmlUtils {

    /** The text the XPath expression selects in the document; "" when it selects nothing. */
    public static String evaluateXPath(Document document, String expression) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(expression, document);
    }
}
