/*
 * Holds the title and address of one study-guide page, read from the Title and URL children of an
 * XML node.
 */
package ca.garribex.fmstudyguide;

import android.net.Uri;

/**
 * A class which contains information about specific page in a study guide
 */

public class PageLink
{
    private String title = null;
    private Uri uri = null;

    /**
     * A null node, a missing child or a URL child with no text leaves that field null.
     */
    public PageLink(XmlNode pageData)
    {
        if(pageData != null)
        {
            XmlNode titleNode = pageData.getChild("Title");
            if(titleNode != null)
                title = titleNode.getText();
            XmlNode uriNode = pageData.getChild("URL");
            if((uriNode != null) && (uriNode.getText() != null))
                uri = Uri.parse(uriNode.getText());
        }
    }

    public String getTitle()
    {
        return title;
    }

    public Uri getUri()
    {
        return uri;
    }
}
