package com.ixlefen.meeting.data;

/**
 * EventBus events. Each is posted and subscribed to by this one class, so a post and its
 * subscriber always meet.
 */
public class AppEvents
{
    /**
     * Asks MainActivity to open its left drawer.
     */
    public static class LeftDrawerEvent
    {
    }

    /**
     * A chat message arrived by push and was stored.
     */
    public static class MsgBoxUpdateEvent
    {
        public final MessageInfo message;

        public MsgBoxUpdateEvent(MessageInfo message)
        {
            this.message = message;
        }
    }

    /**
     * The signed-in user's point total changed to point.
     */
    public static class PointUpdatedEvent
    {
        public final int point;

        public PointUpdatedEvent(int point)
        {
            this.point = point;
        }
    }

    /**
     * The signed-in user's profile image changed.
     */
    public static class ProfileImageUpdatedEvent
    {
    }

    /**
     * A video call ended for lack of points; MainActivity switches to the charge tab.
     */
    public static class VideoCallEndedEvent
    {
    }

    /**
     * A 1:1 call was accepted while a random video call runs; the random call should end.
     */
    public static class StartRandomVideoEvent
    {
    }

    /**
     * The random video call has ended after a StartRandomVideoEvent.
     */
    public static class RandomVideoFinishedEvent
    {
    }

    /**
     * The video-call notifications changed; cleared means none is left unread.
     */
    public static class VideoNotificationsEvent
    {
        public final boolean cleared;

        public VideoNotificationsEvent(boolean cleared)
        {
            this.cleared = cleared;
        }
    }
}
