/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which is not
 * served here. It holds one data message: the sender and its key/value payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();

    /**
     * Takes the message as it arrives: the "from" key is the sender, keys of the transport
     * ("google.*", "gcm.*", "collapse_key") are left out of the data, every other key is data.
     */
    public RemoteMessage(Map<String, String> message)
    {
        String sender = null;
        for (Map.Entry<String, String> entry : message.entrySet())
        {
            String key = entry.getKey();
            if ("from".equals(key))
                sender = entry.getValue();
            else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !"collapse_key".equals(key))
                data.put(key, entry.getValue());
        }
        this.from = sender;
    }

    public String getFrom()
    {
        return from;
    }

    public Map<String, String> getData()
    {
        return data;
    }
}
