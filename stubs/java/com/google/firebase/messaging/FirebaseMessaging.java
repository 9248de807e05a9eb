/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which is
 * not served here. There is no push host to register with, so a topic subscription is recorded on
 * this device only.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging
{
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<String>();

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
    public synchronized void subscribeToTopic(String topic)
    {
        if (topic != null && topic.startsWith("/topics/"))
            topic = topic.substring("/topics/".length());
        if (topic == null || !topic.matches("[a-zA-Z0-9\\-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        topics.add(topic);
    }

    /** The topics subscribed so far, in subscription order. */
    public synchronized Set<String> getSubscribedTopics()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(topics));
    }
}
