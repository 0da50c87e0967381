// Stand-in for the phone's SMS radio: it records each message instead of sending it (System.out, and the file named by -Dsms.log if set).
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * MicroEmulator's Connector opens "sms://..." by creating this class and calling openConnection(name, ...).
 * send() prints "SMS to &lt;address&gt;: &lt;text&gt;" and appends the same line to the file in the
 * system property sms.log, if that property is set.
 */
public class Connection implements MessageConnection, ConnectionImplementation
{
    private String address;

    public javax.microedition.io.Connection openConnection (String name, int mode, boolean timeouts)
    {
        address = name;
        return this;
    }

    public Message newMessage (String type)
    {
        return newMessage(type, address);
    }

    public Message newMessage (String type, String address)
    {
        // The type is ignored, so every message is text; WMA would return a binary one for that
        // type.
        Text msg = new Text();
        msg.setAddress(address);
        return msg;
    }

    public void send (Message msg) throws IOException
    {
        String line = "SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText();
        System.out.println(line);
        String log = System.getProperty("sms.log");
        if (log != null)
        {
            Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try
            {
                w.write(line + "\n");
            }
            finally
            {
                w.close();
            }
        }
    }

    public void close ()
    {
    }

    public int numberOfSegments (Message msg)
    {
        // Fixed here; WMA counts the segments the payload needs.
        return 1;
    }

    public Message receive () throws IOException
    {
        throw new IOException("the SMS stand-in does not receive");
    }

    public void setMessageListener (MessageListener listener)
    {
    }

    private static final class Text implements TextMessage
    {
        private String address;
        private String text;

        public String getAddress ()
        {
            return address;
        }

        public void setAddress (String address)
        {
            this.address = address;
        }

        public Date getTimestamp ()
        {
            return null;
        }

        public String getPayloadText ()
        {
            return text;
        }

        public void setPayloadText (String text)
        {
            this.text = text;
        }
    }
}
