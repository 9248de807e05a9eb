/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which is
 * not served here. There is no push host to register with, so subscribing only checks the topic
 * name.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging
{
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance()
    {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Like the real client, accepts the topic with or without its "/topics/" prefix and refuses a
     * name outside [a-zA-Z0-9-_.~%]{1,900}.
     */
    public void subscribeToTopic(String topic)
    {
        if (topic != null && topic.startsWith("/topics/"))
            topic = topic.substring("/topics/".length());
        if (topic == null || !topic.matches("[a-zA-Z0-9\\-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
    }
}
