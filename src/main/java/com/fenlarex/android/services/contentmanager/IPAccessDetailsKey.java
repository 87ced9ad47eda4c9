/*
 * Turns a server response into a list holding at most one subscription record, and supplies the
 * URL from which that response is fetched. interpretData hands the bytes to
 * ambientSubscriptionsFromUTF8Data, which decodes them, splits them into lines and reads the
 * prefixed fields.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.androidpaper.ambientsubscriptions.AmbientSubscriptions;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class IPAccessDetailsKey extends ContentKeyBase
{
    public IPAccessDetailsKey()
    {
        
    }

    @Override
    public Object interpretData(byte[] rawData)
    {
        // Always returns a list, which is empty when parsing produced no record, so callers never
        // receive null here.
        List<AmbientSubscriptions> list = new LinkedList<AmbientSubscriptions>();
        AmbientSubscriptions ambientSubscriptions = ambientSubscriptionsFromUTF8Data(rawData);
        if(ambientSubscriptions != null)
            list.add(ambientSubscriptions);
        return list;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager)
    {
        // The URL comes entirely from the connection manager, built from a fixed action name and
        // the credentials; no field of this key changes it.
        return connectionManager.urlForAction("getIPAccessDetails.", credentials);
    }

    public boolean equals(Object o)
    {
        return o == this;
    }

    public String toString()
    {
        return null; 
    }

    
    /**
     * Reads the response line by line. "I:" sets the id, "U:" sets the URL, "T:" adds a parsed
     * title and "M:" appends message text, so a repeated I: or U: line replaces the earlier value.
     * An unprefixed line is appended after a newline only while the last prefixed line was M:;
     * otherwise it is dropped. Example: "M:Hello", "world", "U:x", "more" give the message
     * "Hello\nworld", and "more" is dropped. Two M: lines "M:a" and "M:b" join with no separator,
     * giving "ab".
     */
    public AmbientSubscriptions ambientSubscriptionsFromUTF8Data(byte[] utf8data)
    {
      String rawData = StringDecoder.stringFromUTF8Data(utf8data);
      StringBuilder message = new StringBuilder();
      StringTokenizer st = StringDecoder.tokenizerForResponse(rawData);
      String line;
      String id = null;
      String url = null;
      List<Title> titles = new LinkedList<Title>();
  
      // continuation lines only belong to the message until another prefixed line appears
      boolean inMessage = false;
      while(st.hasMoreTokens())
      {
        line = st.nextToken();

        if(line.startsWith("I:"))
        {
            id = line.substring(2);
            inMessage = false;
        }
        else if(line.startsWith("U:"))
        {
            url = line.substring(2);            
            inMessage = false;
        }
        else if(line.startsWith("T:"))
        {
            StringTokenizer st2 = StringDecoder.tokenizerForLine(line.substring(2));
            // A T: line whose title comes back null is skipped rather than added.
            Title t = StringDecoder.titleFromStringTokenizer(st2);
            if(t != null)
                titles.add(t);                
            inMessage = false;
        }
        else if(line.startsWith("M:"))
        {
            message.append(line.substring(2));
            inMessage = true;
        }
        else if(inMessage)
        {
            message.append("\n");
            message.append(line);
        }
      }
      // Without an I: line no record is built, even if titles, a URL or a message were read.
      if(id != null)
      {
          return new AmbientSubscriptions(id, titles, message.toString(), url);
      }
      else
          return null;
  
    }
}
