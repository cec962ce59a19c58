/*
 * Tests LocalMediaStream with Direct capture providers that count their start and destroy calls
 * and can refuse to start. start() initializes a new stream with both providers and starts it; its
 * success and failure callbacks both add to results. Frame listeners are attached only after
 * start, so frames holds only what the providers pass on during the test, and events records the
 * stream events in the order they fire. Each test uses new provider instances, so the counters
 * begin at 0.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.NullableInteger;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class LocalMediaStreamTest
{
    /** The Direct audio provider, counting its calls; it can refuse to start. */
    static class Microphone extends DirectAudioCaptureProvider
    {
        int destroys;
        /**
         * start() returns this flag, which lets a test make the device unavailable.
         */
        boolean available = true;

        @Override
        public boolean start()
        {
            return available;
        }

        @Override
        public void destroy()
        {
            destroys++;
        }
    }

    /** The Direct video provider with three devices: front 1, rear 2. */
    static class Camera extends DirectVideoCaptureProvider
    {
        int starts, destroys;
        boolean available = true;

        @Override
        public boolean start()
        {
            starts++;
            return available;
        }

        @Override
        public void destroy()
        {
            destroys++;
        }

        /**
         * Three devices, so moving on from device 2 wraps around to 0.
         */
        @Override
        public String[] getDeviceNames()
        {
            return new String[] { "a", "b", "c" };
        }

        @Override
        public int getFrontDeviceNumber()
        {
            return 1;
        }

        @Override
        public int getRearDeviceNumber()
        {
            return 2;
        }
    }

    private final Microphone audio = new Microphone();
    private final Camera video = new Camera();
    private final ArrayList<Object> results = new ArrayList<Object>();
    private final ArrayList<Object> frames = new ArrayList<Object>();
    private final ArrayList<String> events = new ArrayList<String>();

    /** Starts audio and video (640x480 at 15 fps, video device 2) on a new stream. */
    private LocalMediaStream start() throws Exception
    {
        LocalMediaStream stream = new LocalMediaStream();
        stream.setAudioCaptureProvider(audio);
        stream.setVideoCaptureProvider(video);
        stream.initialize();
        LocalStartArgs args = new LocalStartArgs();
        args.setAudio(true);
        args.setVideo(true);
        args.setVideoWidth(640);
        args.setVideoHeight(480);
        args.setVideoFrameRate(15);
        args.setVideoDeviceNumber(new NullableInteger(2));
        args.setOnSuccess(results::add);
        args.setOnFailure(results::add);
        stream.start(args);
        // Frames count only when the provider passes them on. Paused, muted or stopped providers
        // add nothing here.
        audio.addOnFrame((p, f) -> frames.add(f));
        video.addOnFrame((p, f) -> frames.add(f));
        return stream;
    }

    private static VideoBuffer image()
    {
        // A 2x2 I420 image: four luma bytes and one byte in each chroma plane.
        return new VideoBuffer(2, 2, new VideoPlane(new byte[4]), new VideoPlane(new byte[1]), new VideoPlane(new byte[1]));
    }

    @Test
    public void startsCapturesAndStops() throws Exception
    {
        LocalMediaStream stream = start();
        LocalStartSuccessArgs success = (LocalStartSuccessArgs) results.get(0);
        assertEquals(1, results.size());
        assertSame(stream, success.getLocalStream());
        assertTrue(audio.getIsRunning() && video.getIsRunning());
        assertEquals(1, stream.getAudioTracks().length);
        assertEquals(1, stream.getVideoTracks().length);

        ArrayList<Double> levels = new ArrayList<Double>();
        stream.addOnAudioLevel(e -> levels.add(e.getLevel()));
        // Two samples of 0x4000: half of full scale.
        audio.sendFrame(new AudioBuffer(new byte[] { 0, 0x40, 0, 0x40 }, 0, 4));
        video.sendFrame(image());
        assertEquals(2, frames.size());
        assertEquals(Arrays.asList(0.5), levels);

        // Stopping destroys both providers once and detaches them from the stream, which leaves no
        // tracks.
        stream.stop();
        assertFalse(audio.getIsRunning() || video.getIsRunning());
        assertEquals(1, audio.destroys);
        assertEquals(1, video.destroys);
        assertNull(stream.getAudioCaptureProvider());
        assertNull(stream.getVideoCaptureProvider());
        assertEquals(0, stream.getAudioTracks().length + stream.getVideoTracks().length);
    }

    @Test
    public void failuresStopTheStream() throws Exception
    {
        try
        {
            // A stream that was not initialized throws from start instead of calling a callback.
            new LocalMediaStream().start(new LocalStartArgs());
            fail();
        }
        catch (Exception ex)
        {
            assertEquals("Local media stream must be initialized using Initialize before calling Start.", ex.getMessage());
        }

        // Audio unavailable: video is never started, the stream lets both providers go.
        audio.available = false;
        LocalMediaStream stream = start();
        LocalStartFailureArgs failure = (LocalStartFailureArgs) results.get(0);
        assertEquals(1, results.size());
        assertEquals("Could not access audio device. Audio device is unavailable.", failure.getException().getMessage());
        assertSame(stream, failure.getLocalStream());
        // The failure still carries the requested video device number, 2.
        assertEquals(2, failure.getVideoDeviceNumber().getValue());
        assertEquals(0, video.starts);
        assertEquals(1, audio.destroys);
        assertNull(stream.getAudioCaptureProvider());
        assertNull(stream.getVideoCaptureProvider());

        // Video unavailable after audio started: audio is stopped and released.
        results.clear();
        audio.available = true;
        video.available = false;
        start();
        failure = (LocalStartFailureArgs) results.get(0);
        assertEquals("Could not access video device. Video device is unavailable.", failure.getException().getMessage());
        assertFalse(audio.getIsRunning());
        // Audio has now been destroyed twice: once in the first failure and once here.
        assertEquals(2, audio.destroys);
        assertEquals(1, video.destroys);
    }

    @Test
    public void pauseAndResumeReportOnlyChanges() throws Exception
    {
        LocalMediaStream stream = start();
        stream.addOnAudioPaused(s -> events.add("audio paused"));
        stream.addOnAudioResumed(s -> events.add("audio resumed"));
        stream.addOnVideoPaused(s -> events.add("video paused"));
        stream.addOnVideoResumed(s -> events.add("video resumed"));

        assertTrue(stream.pauseAudio());
        // A repeated pause returns false and fires no event.
        assertFalse(stream.pauseAudio());
        assertTrue(stream.getAudioIsPaused());
        assertTrue(stream.pauseVideo());
        audio.sendFrame(new AudioBuffer(new byte[4], 0, 4));
        video.sendFrame(image());
        // Neither paused provider passes a frame on.
        assertEquals(0, frames.size());
        assertTrue(stream.resumeAudio());
        assertFalse(stream.resumeAudio());
        // Video was paused, so toggling resumes it and returns true.
        assertTrue(stream.toggleVideoPause());
        video.sendFrame(image());
        assertEquals(1, frames.size());
        assertTrue(stream.toggleAudioPause());
        assertTrue(stream.toggleAudioPause());
        assertEquals(Arrays.asList("audio paused", "video paused", "audio resumed", "video resumed", "audio paused", "audio resumed"), events);
        assertFalse(stream.getAudioIsPaused() || stream.getVideoIsPaused());
    }

    @Test
    public void previewMuteReportsOnlyChanges() throws Exception
    {
        // A stream that never started has no video to mute, so the call returns false.
        assertFalse(new LocalMediaStream().muteVideoPreview());
        LocalMediaStream stream = start();
        stream.addOnVideoPreviewMuted(s -> events.add("muted"));
        stream.addOnVideoPreviewUnmuted(s -> events.add("unmuted"));
        assertTrue(stream.muteVideoPreview());
        assertFalse(stream.muteVideoPreview());
        assertTrue(stream.getVideoPreviewIsMuted());
        assertTrue(stream.toggleVideoPreviewMute());
        assertFalse(stream.unmuteVideoPreview());
        assertTrue(stream.toggleVideoPreviewMute());
        assertEquals(Arrays.asList("muted", "unmuted", "muted"), events);
    }

    @Test
    public void devicesAndParametersRestartTheProviders() throws Exception
    {
        LocalMediaStream stream = start();
        stream.addOnVideoDeviceNumberChanged(e -> events.add("video " + e.getDeviceNumber()));
        stream.addOnAudioDeviceNumberChanged(e -> events.add("audio " + e.getDeviceNumber()));
        stream.useNextVideoDevice();
        stream.useFrontVideoDevice();
        stream.useRearVideoDevice();
        stream.useRearVideoDevice();
        stream.setAudioDeviceNumber(1);
        stream.useNextAudioDevice();
        // Moving on from video device 2 wraps to 0, then front gives 1 and rear gives 2. For
        // audio, the next device after 1 is 0 here.
        assertEquals(Arrays.asList("video 0", "video 1", "video 2", "audio 1", "audio 0"), events);
        // The four starts are the first start plus three device changes. The second
        // useRearVideoDevice found device 2 already in use and did not restart or fire an event.
        assertEquals(4, video.starts);
        assertTrue(video.getIsRunning() && audio.getIsRunning());

        // The two-argument call keeps the frame rate of 15 and restarts the provider with 320x240.
        stream.setVideoParameters(320, 240);
        assertEquals(320, video.getInitializeArgs().getWidth());
        assertEquals(15, video.getInitializeArgs().getFrameRate());
        stream.setVideoParameters(1280, 720, 30);
        assertEquals(720, video.getInitializeArgs().getHeight());
        assertEquals(30, video.getInitializeArgs().getFrameRate());
        assertTrue(video.getIsRunning());
    }

    @Test
    public void mutedVideoSendsTheMutedFrame() throws Exception
    {
        LocalMediaStream stream = start();
        VideoBuffer muted = image();
        stream.setMutedVideoFrame(muted);
        assertSame(muted, stream.getMutedVideoFrame());
        video.mute();
        video.sendFrame(image());
        // While video is muted, the stream's muted frame is sent instead of the captured one. With
        // the muted frame cleared, nothing is sent, so frames holds only the muted frame.
        stream.setMutedVideoFrame(null);
        video.sendFrame(image());
        assertEquals(Arrays.asList(muted), frames);
        video.unmute();
        VideoBuffer live = image();
        video.sendFrame(live);
        // After unmute, the same live buffer object reaches the listener.
        assertSame(live, frames.get(1));
    }
}
