// Stand-in for org.webrtc.SessionDescription (WebRTC's Android library cannot run on this JVM):
// an SDP text with its type, as the project builds and reads it.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
