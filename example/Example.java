/*
 * Runs three independent demonstrations from one main method. First, two conferences in one
 * process pass an offer or answer straight to each other, and a data channel carries one text
 * message from A to B. Second, a local media stream runs on the Direct capture providers, which
 * are fed frames by hand. Third, an anonymous BaseLayoutManager prints the frame positions for a
 * local video control and two remote ones. Each conference's offer/answer handler is added before
 * link is called, and the local stream is initialized before it is started.
 */
import fm.DoubleAction;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.Stream;
import fm.icelink.webrtc.AudioBuffer;
import fm.icelink.webrtc.AudioCaptureLevelArgs;
import fm.icelink.webrtc.BaseLayoutManager;
import fm.icelink.webrtc.DataChannelInfo;
import fm.icelink.webrtc.DataChannelReceiveArgs;
import fm.icelink.webrtc.DataChannelStream;
import fm.icelink.webrtc.DirectAudioCaptureProvider;
import fm.icelink.webrtc.DirectVideoCaptureProvider;
import fm.icelink.webrtc.Layout;
import fm.icelink.webrtc.LayoutFrame;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.LocalStartArgs;
import fm.icelink.webrtc.LocalStartSuccessArgs;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoPlane;

import java.util.ArrayList;

/**
 * Two conferences in one process with a data channel, a local media stream on the Direct
 * providers, and a layout for a local and two remote video controls.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // 1. Data channel between two conferences; signalling is the application's part.
        DataChannelInfo chatA = new DataChannelInfo("chat");
        // Each conference gets its own channel info, and both use the same label. Only B's info
        // has a receive handler, so only messages arriving at B are printed.
        DataChannelInfo chatB = new DataChannelInfo("chat");
        chatB.addOnReceive(new SingleAction<DataChannelReceiveArgs>()
        {
            public void invoke(DataChannelReceiveArgs e)
            {
                System.out.println("B received on '" + e.getChannelInfo().getLabel() + "': " + e.getData());
            }
        });
        // Both conferences are final so that the anonymous handlers below can refer to the other
        // conference.
        final Conference a = new Conference(new Stream[] { new DataChannelStream(chatA) });
        final Conference b = new Conference(new Stream[] { new DataChannelStream(chatB) });
        // Signalling is done in memory. Each handler passes its conference's offer or answer to
        // the other conference, along with the peer id under which the receiver knows the sender
        // ("a" or "b").
        a.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
        {
            public void invoke(LinkOfferAnswerArgs e)
            {
                b.receiveOfferAnswer(e.getOfferAnswer(), "a");
            }
        });
        b.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
        {
            public void invoke(LinkOfferAnswerArgs e)
            {
                a.receiveOfferAnswer(e.getOfferAnswer(), "b");
            }
        });
        a.link("b");
        // The link is looked up by the same peer id that was passed to link.
        chatA.sendData(a.getLink("b"), "Hello from A");
        a.unlink("b");

        // 2. Local media on the Direct providers: frames come from sendFrame.
        DirectAudioCaptureProvider audio = new DirectAudioCaptureProvider();
        DirectVideoCaptureProvider video = new DirectVideoCaptureProvider();
        // A one-element array lets the anonymous frame handler increment a counter that main reads
        // after sending. A plain local int could not be changed from inside the handler.
        final int[] frames = new int[1];
        video.addOnFrame(new DoubleAction<fm.icelink.webrtc.VideoCaptureProvider, VideoBuffer>()
        {
            public void invoke(fm.icelink.webrtc.VideoCaptureProvider provider, VideoBuffer frame)
            {
                frames[0]++;
            }
        });
        LocalMediaStream localStream = new LocalMediaStream();
        localStream.setAudioCaptureProvider(audio);
        localStream.setVideoCaptureProvider(video);
        localStream.addOnAudioLevel(new SingleAction<AudioCaptureLevelArgs>()
        {
            public void invoke(AudioCaptureLevelArgs e)
            {
                System.out.printf("Audio level: %.2f%n", e.getLevel());
            }
        });
        // initialize runs before start is called with the arguments below.
        localStream.initialize();
        LocalStartArgs startArgs = new LocalStartArgs();
        startArgs.setAudio(true);
        startArgs.setVideo(true);
        // A 4 × 2 size matches the frame sent below. The full plane is 4 × 2 = 8 bytes, and each
        // of the two half-width, half-height planes is 2 × 1 = 2 bytes.
        startArgs.setVideoWidth(4);
        startArgs.setVideoHeight(2);
        startArgs.setVideoFrameRate(15);
        startArgs.setOnSuccess(new SingleAction<LocalStartSuccessArgs>()
        {
            public void invoke(LocalStartSuccessArgs e)
            {
                System.out.println("Local media started (audio " + e.getAudio() + ", video " + e.getVideo() + ")");
            }
        });
        localStream.start(startArgs);
        // These bytes are two 16-bit little-endian samples, 0x4000 = 16384 and 0xC000 = -16384.
        // AudioCaptureProvider's level step turns each into ±0.5 of full scale, so their root mean
        // square is 0.5.
        byte[] pcm = new byte[] { 0, 64, 0, -64 };
        audio.sendFrame(new AudioBuffer(pcm, 0, pcm.length));
        video.sendFrame(new VideoBuffer(4, 2, new VideoPlane(new byte[8]), new VideoPlane(new byte[2]), new VideoPlane(new byte[2])));
        System.out.println("Video frames counted: " + frames[0]);
        localStream.stop();

        // 3. A layout for the local and two remote controls, computed by a small subclass.
        final ArrayList<Object> container = new ArrayList<Object>();
        // The subclass supplies the container hooks and the UI-thread hook, and applyLayout prints
        // the computed frames instead of placing controls.
        BaseLayoutManager layoutManager = new BaseLayoutManager()
        {
            public void applyLayout()
            {
                try
                {
                    // The layout is computed for a 640 × 480 area, and the number of remote frames
                    // comes from the current count of peer ids.
                    Layout layout = getLayout(640, 480, getPeerIds().length);
                    print("local", layout.getLocalFrame());
                    for (LayoutFrame frame : layout.getRemoteFrames())
                    {
                        print("remote", frame);
                    }
                }
                catch (Exception ex)
                {
                    // This override declares no checked exceptions, so a failure from getLayout is
                    // rethrown unchecked.
                    throw new RuntimeException(ex);
                }
            }

            public void addToContainer(Object control)
            {
                container.add(control);
            }

            public void removeFromContainer(Object control)
            {
                container.remove(control);
            }

            // The action runs immediately on the calling thread, because this example has no UI
            // thread.
            public void runOnUIThread(DoubleAction<Object, Object> action, Object state1, Object state2)
            {
                action.invoke(state1, state2);
            }
        };
        layoutManager.setLocalVideoControl("local view");
        // Peer ids and controls are paired by position: "peer1" with "view 1" and "peer2" with
        // "view 2".
        layoutManager.addRemoteVideoControls(new String[] { "peer1", "peer2" }, new Object[] { "view 1", "view 2" });
    }

    /**
     * Prints one frame's position and its width × height.
     */
    private static void print(String name, LayoutFrame frame)
    {
        System.out.println("Layout " + name + " frame: x=" + frame.getX() + " y=" + frame.getY() + " " + frame.getWidth() + "x" + frame.getHeight());
    }
}
