/*
 * Parses a downloaded update descriptor into a Bundle of strings from the first firmware element:
 * its trigger attribute and its source, checksum, model, version and buildtime children. Returns
 * null when the file cannot be parsed, when no firmware element exists, or when source or checksum
 * is missing; the caller treats a null result as a bad descriptor.
 */
package com.sollario.usbservice.ota;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OtaXmlReader {
    private static final String TAG = OtaXmlReader.class.getSimpleName();

    private final String mPath;

    OtaXmlReader(String aPath) {
        mPath = aPath;
    }

    /**
     * Fixes the element name and the key lists that the general parser below works from.
     */
    Bundle perform() {
        String fwKey = "firmware";
        String[] fwAttrs = new String[] {"trigger"};
        String[] mustHasNodes = new String[] {"source", "checksum"};
        String[] allNodes = new String[] {"source", "checksum", "model", "version", "buildtime"};
        return perform(fwKey, fwAttrs, mustHasNodes, allNodes);
    }

    private Bundle perform(String fwKey, String[] fwAttrs, String[] mustHasNodes, String[] allNodes) {
        Bundle result = null;
        Document doc = null;

        try {
            File f = new File(mPath);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the xml is downloaded, do not resolve external entities
            try {
                // External entities are turned off where the parser supports that feature. An
                // unsupported feature is ignored and parsing continues.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(f);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Initial doc builder fail", e);
        } catch (SAXException e) {
            Log.e(TAG, "SAXException caused by parsing " + mPath, e);
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by parsing " + mPath, e);
        }

        if (doc == null) {
            // parse error
            Log.e(TAG, "NULL doc for " + mPath);
            result = null;
        } else {
            // find firmware
            NodeList firmwareNodeList = doc.getElementsByTagName(fwKey);
            if (firmwareNodeList.getLength() > 0) {
                result = new Bundle();

                // check attributes of firmware node
                Node firmwareNode = firmwareNodeList.item(0);
                // Only the first firmware element is read. Attribute names are matched
                // case-insensitively but stored under the name as written in the XML, and empty
                // values are skipped.
                if (fwAttrs != null && fwAttrs.length > 0) {
                    NamedNodeMap nnm = firmwareNode.getAttributes();
                    for (int i=0; nnm != null && i<nnm.getLength(); i++) {
                        Attr attr = (Attr) nnm.item(i);
                        String key = attr.getName();
                        String value = attr.getValue();
                        if (!TextUtils.isEmpty(value)) {
                            for (int k=0; k<fwAttrs.length; k++) {
                                if (fwAttrs[k].equalsIgnoreCase(key)) {
                                    result.putString(key, value);
                                }
                            }
                        }
                    }
                }

                // check sub nodes of firmware node
                NodeList nodelist = firmwareNode.getChildNodes();
                // Child nodes are matched the same way. Text and comment nodes have names such as
                // #text and never match. A repeated element overwrites the earlier value, so the
                // last non-empty one wins.
                for (int j=0; j<nodelist.getLength(); j++) {
                    Node node = nodelist.item(j);
                    String key = node.getNodeName();
                    String value = node.getTextContent();
                    if (!TextUtils.isEmpty(value)) {
                        for (int k=0; k<allNodes.length; k++) {
                            if (allNodes[k].equalsIgnoreCase(key)) {
                                result.putString(key, value);
                                break;
                            }
                        }
                    }
                }

                // check keys that must has
                for (int m=0; m<mustHasNodes.length; m++) {
                    // A missing required key discards the partly filled Bundle and returns null.
                    if (!result.containsKey(mustHasNodes[m])) {
                        Log.e(TAG, "xml missing key " + mustHasNodes[m]);
                        return null;
                    }
                }
            } else {
                // no firmware tag, invalid xml
                Log.e(TAG, "No " + fwKey + " tag for " + mPath);
                result = null;
            }
        }
        return result;
    }
}
