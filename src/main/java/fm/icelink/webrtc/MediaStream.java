/*
 * Keeps a stream's tracks in two lists, one for audio and one for video, and guards both with the
 * stream's own lock. The add methods append to a list. The getters return array snapshots, so
 * callers can iterate while tracks change. end empties both lists and then ends each track it
 * removed.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * A set of audio and video tracks, local or remote.
 */
public class MediaStream
{
    private ArrayList<MediaStreamTrack> _audioTracks = new ArrayList<MediaStreamTrack>();
    private ArrayList<MediaStreamTrack> _videoTracks = new ArrayList<MediaStreamTrack>();

    public MediaStream()
    {
    }

    public synchronized MediaStreamTrack[] getAudioTracks()
    {
        return _audioTracks.toArray(new MediaStreamTrack[0]);
    }

    public synchronized MediaStreamTrack[] getVideoTracks()
    {
        return _videoTracks.toArray(new MediaStreamTrack[0]);
    }

    public synchronized void addAudioTrack(MediaStreamTrack track)
    {
        _audioTracks.add(track);
    }

    public synchronized void addVideoTrack(MediaStreamTrack track)
    {
        _videoTracks.add(track);
    }

    /**
     * Ends every track and removes it: local tracks stop and destroy their capture providers.
     */
    public void end() throws Exception
    {
        ArrayList<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>();
        // The lists are copied and cleared under the lock, but track.end runs outside it, so a
        // slow stop does not block adders or getters, and a second end finds nothing left.
        synchronized (this)
        {
            tracks.addAll(_audioTracks);
            tracks.addAll(_videoTracks);
            _audioTracks.clear();
            _videoTracks.clear();
        }
        for (MediaStreamTrack track : tracks)
        {
            track.end();
        }
    }
}
