// Stand-in for org.webrtc.AudioSource: the source an audio track is made from; its PCM comes from
// the factory's audio device module.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
