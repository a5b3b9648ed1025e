/*
 * Reads an XML asset into a tree of nodes, each holding a tag name, the text found inside it and
 * its ordered children, then answers lookups by child name. loadFromAssets opens the asset and
 * hands the stream to parse, which walks pull-parser events, creating a node for each start tag
 * under the current node and climbing to the parent at each end tag. A parse or read error yields
 * null instead of a partial tree. Callers then use getChild and countChildren, which both match
 * names case-insensitively.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlNode {

    /**
     * Created lazily on the first parse and reused by every later one.
     */
    private static XmlPullParserFactory parserFactory = null;

    private XmlNode parent = null;
    private String name = null;
    private String text = null;
    private ArrayList<XmlNode> children = null;

    private XmlNode(String withName, XmlNode withParent) {
        parent = withParent;

        // Create an empty list of children
        children = new ArrayList<XmlNode>();
        name = withName;
        text = null;

        // Add this node as a child to the parent
        if (parent != null) {
            // Linking happens in the constructor, so creating a node with a parent is enough to
            // place it in the tree.
            parent.children.add(this);
        }
    }

    private static XmlNode parse(InputStream inputStream) {
        XmlNode root = null;

        // Parse the text in the stream into a tree rooted by the top-level item
        try {
            XmlPullParser parser = null;
            if (parserFactory == null) {
                parserFactory = XmlPullParserFactory.newInstance();
            }
            if (parserFactory != null) {
                parser = parserFactory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                XmlNode current = null;
                int eventType;
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // Handle the current XML token - tags start nodes, 'text' is added to nodes
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // The first start tag has no current node, so it becomes the root;
                            // later tags become children of the node open at that point.
                            current = new XmlNode(parser.getName(), current);
                            if (root == null) {
                                root = current;
                                current = root;
                            }

                            // Advance to the next XML token and process
                            parser.next();
                            eventType = parser.getEventType();
                            // Skips the parser.next() at the end of the loop, since the parser was
                            // already advanced here; falling through would skip one token.
                            continue;
                        case XmlPullParser.END_TAG:

                            // Move up one level to the parent if that's possible
                            if (current != null) {
                                current = current.parent;
                            }
                            break;
                        case XmlPullParser.TEXT:

                            // Add this text as content if the current node is valid
                            if (current != null) {
                                // Each text event overwrites the node's text, so a node keeps only
                                // the last text run read while it was current.
                                current.text = parser.getText();
                            }
                        default:

                            // Ignore any other tokens
                            break;
                    }

                    // Advance to the next XML token
                    eventType = parser.next();
                }
            }
        } catch (XmlPullParserException xppe) {
            root = null;
            Log.e("XMLNode", "Error reading from XML file");
        } catch (IOException ioe) {
            root = null;
            Log.e("XMLNode", "Error reading from XML file");
        }

        return(root);
    }

    public static XmlNode loadFromAssets(String assetName, Context context) {

        // Open the specified asset file
        XmlNode result = null;
        AssetManager am = context.getAssets();
        if (am != null) {
            try {
                InputStream inputStream = am.open(assetName);
                if (inputStream != null) {
                    // parse catches its own parser and read errors, so the stream is closed after
                    // it returns.
                    result = parse(inputStream);
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("XMLNode", "Could not read XML file: " + assetName);
            }
        }

        return(result);
    }

    public XmlNode getChild(String name) {
        return(getChild(name, 0));
    }

    public XmlNode getChild(String name, int index) {
        XmlNode result = null;
        if (children != null) {
            for (XmlNode child : children) {
                if ((child != null) && (child.name.equalsIgnoreCase(name))) {
                    // The index counts only matching children: for children A, B, A, getChild("a",
                    // 1) returns the second A. A negative index acts as 0, and running out of
                    // matches returns null.
                    if (index <= 0) {
                        result = child;
                        break;
                    } else {
                        index--;
                    }
                }
            }
        }

        return(result);
    }

    public String getText() {
        return(text);
    }

    public int countChildren(String name) {
        int nameCount = 0;
        if (children != null) {
            for (XmlNode child : children) {
                if ((child != null) && (child.name.equalsIgnoreCase(name))) {
                    nameCount++;
                }
            }
        }

        return(nameCount);
    }
}
