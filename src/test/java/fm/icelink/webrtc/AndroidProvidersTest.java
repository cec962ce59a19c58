/*
 * Runs the Android default providers under Robolectric against shadow cameras, a shadow microphone
 * and a shadow audio track. The video tests start a LocalMediaStream whose capture provider pushes
 * each raised frame into a shared queue, feed a synthetic NV21 preview frame through the camera
 * shadow, and check size, rotation and pixel values. Other tests check the permission failure and
 * device fallback, a capturer stopped before it started, audio capture and render bytes, and a
 * video render provider's ImageView. setUp installs two fake cameras before every test, and start
 * stores any failure message in a field that the tests read.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import fm.NullableInteger;
import fm.video.AndroidCapturer;
import fm.video.Scale;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AndroidProvidersTest
{
    private static final int WIDTH = 640, HEIGHT = 480;
    /**
     * offer drops a frame once 1000 are queued instead of blocking the capture thread; tests poll
     * with a timeout, so a missing frame fails the test rather than hanging it.
     */
    private final BlockingQueue<Object> frames = new ArrayBlockingQueue<Object>(1000);
    /**
     * Stays null unless the start's OnFailure callback fires; a test that starts twice resets it
     * between starts.
     */
    private String failure;
    /**
     * Requested capture size; a test may change it before calling start.
     */
    private int videoWidth = WIDTH, videoHeight = HEIGHT;

    /** Camera 0 is a rear camera turned 90 degrees, camera 1 an upright front camera. */
    @Before
    public void setUp()
    {
        // Empties the shadow's camera list so that each test sees exactly the two cameras added
        // next.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        // Gives DefaultProviders the test application's context before any test asks it for a
        // provider.
        DefaultProviders.setAndroidContext(RuntimeEnvironment.getApplication());
    }

    private static void addCamera(int id, int facing, int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * With audio true only the audio provider and flag are set; otherwise video is requested at
     * videoWidth by videoHeight and 30 fps on the given device, where an empty NullableInteger
     * leaves the device unchosen. initialize runs before start.
     */
    private LocalMediaStream start(boolean audio, NullableInteger videoDevice) throws Exception
    {
        LocalMediaStream stream = new LocalMediaStream();
        LocalStartArgs args = new LocalStartArgs();
        if (audio)
        {
            stream.setAudioCaptureProvider(DefaultProviders.getAudioCaptureProvider());
            stream.getAudioCaptureProvider().addOnFrame((p, frame) -> frames.offer(frame));
            args.setAudio(true);
        }
        else
        {
            stream.setVideoCaptureProvider(DefaultProviders.getVideoCaptureProvider(LayoutScale.Contain));
            stream.getVideoCaptureProvider().addOnFrame((p, frame) -> frames.offer(frame));
            args.setVideo(true);
            args.setVideoWidth(videoWidth);
            args.setVideoHeight(videoHeight);
            args.setVideoFrameRate(30);
            args.setVideoDeviceNumber(videoDevice);
        }
        args.setOnFailure(e -> failure = e.getException().getMessage());
        stream.initialize();
        stream.start(args);
        return stream;
    }

    /**
     * Returns the camera that is open right now, which changes when the stream switches device, so
     * tests call it again after a switch.
     */
    private static Camera camera(LocalMediaStream stream)
    {
        return ((AndroidVideoCaptureProvider) stream.getVideoCaptureProvider()).getCapturer().getCamera();
    }

    /** Hands an NV21 frame of the camera's preview size whose Y value is (row * 7 + col * 3) to its preview callback. */
    private VideoBuffer capture(LocalMediaStream stream) throws Exception
    {
        // The frame is sized from the preview size the camera chose, not from the requested size.
        Camera.Size size = camera(stream).getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the size
        // each, so 640 by 480 gives 460800 bytes; 128 fills the chroma with neutral values.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++)
        {
            // Luma is row * 7 + col * 3 cut to a byte, so row 2, col 5 holds 29.
            nv21[i] = (byte) (i / size.width * 7 + i % size.width * 3);
        }
        // The capturer drops frames closer together than the frame rate allows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Hands the frame straight to the preview callback; the raised frame then arrives through
        // the queue.
        shadowOf(camera(stream)).invokePreviewCallback(nv21);
        VideoBuffer frame = (VideoBuffer) frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame raised", frame);
        return frame;
    }

    /**
     * Reads luma at row and col, taking the frame's width as the row length of plane 0.
     */
    private static int y(VideoBuffer frame, int row, int col)
    {
        return frame.getPlanes()[0].getData()[row * frame.getWidth() + col] & 0xff;
    }

    @Test
    public void videoCaptureOpensTheCameraAndRaisesFramesTurnedUpright() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An empty NullableInteger asks for no particular device.
        LocalMediaStream stream = start(false, new NullableInteger());
        assertNull(failure);
        assertTrue(stream.getVideoCaptureProvider() instanceof AndroidVideoCaptureProvider);
        // Names come back in camera id order.
        assertArrayEquals(new String[] { "Rear Camera", "Front Camera" }, stream.getVideoDeviceNames());
        // No device number: the front camera, although it is not the first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, stream.getVideoDeviceNumber());

        VideoBuffer frame = capture(stream);
        assertEquals(WIDTH, frame.getWidth());
        assertEquals(HEIGHT, frame.getHeight());
        // The camera gave one NV21 buffer; the raised frame carries three planes.
        assertEquals(3, frame.getPlanes().length);
        assertEquals(0, y(frame, 0, 0));
        // The front camera is upright, so pixels stay in place: row 2, col 5 reads 29.
        assertEquals((2 * 7 + 5 * 3) & 0xff, y(frame, 2, 5));

        // The preview starts once the view's surface is available; preview mute hides the view.
        TextureView view = (TextureView) stream.getVideoCaptureProvider().getPreviewControl();
        Camera front = camera(stream);
        // No surface exists yet, so the preview has not started.
        assertFalse(shadowOf(front).isPreviewing());
        view.setSurfaceTexture(new SurfaceTexture(0));
        // The listener is called by hand with the new texture to make the surface available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), WIDTH, HEIGHT);
        assertTrue(shadowOf(front).isPreviewing());
        // The visibility change is posted to the main looper, so the looper is idled before the
        // view is checked.
        assertTrue(stream.muteVideoPreview());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The rear camera is turned 90 degrees: its frames come turned clockwise, sides swapped.
        stream.useRearVideoDevice();
        assertTrue(shadowOf(front).isReleased());
        assertFalse(shadowOf(front).isPreviewing());
        assertTrue(shadowOf(camera(stream)).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, stream.getVideoDeviceNumber());
        frame = capture(stream);
        // Turned clockwise, the 640 by 480 frame becomes 480 wide and 640 high.
        assertEquals(HEIGHT, frame.getWidth());
        assertEquals(WIDTH, frame.getHeight());
        // After a clockwise turn, output (0, 0) comes from input row 479, col 0: 479 * 7 = 3353,
        // which is 25 as a byte.
        assertEquals((HEIGHT - 1) * 7 & 0xff, y(frame, 0, 0));
        // Output row 0, col 479 comes from input (0, 0), whose luma is 0.
        assertEquals(0, y(frame, 0, HEIGHT - 1));

        Camera rear = camera(stream);
        stream.stop();
        assertTrue(shadowOf(rear).isReleased());
    }

    @Test
    public void videoCaptureTagsFramesWithThePreviewSizeTheCameraChose() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 400 by 300 is requested, but the shadow camera picks a different preview size.
        videoWidth = 400;
        videoHeight = 300;
        LocalMediaStream stream = start(false, new NullableInteger());
        Camera.Size size = camera(stream).getParameters().getPreviewSize();
        VideoBuffer frame = capture(stream);
        // Stopping before the asserts leaves the camera released even when an assert fails.
        stream.stop();
        assertNotEquals(videoWidth, size.width);
        assertEquals(size.width, frame.getWidth());
        assertEquals(size.height, frame.getHeight());
        // Reading row 2, col 5 with the chosen width as row length shows the frame's rows keep the
        // camera's own size.
        assertEquals((2 * 7 + 5 * 3) & 0xff, y(frame, 2, 5));
    }

    @Test
    public void capturerStopsBeforeItHasStarted() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AndroidCapturer capturer = new AndroidCapturer(RuntimeEnvironment.getApplication(), Scale.Contain, new TextureView(RuntimeEnvironment.getApplication()));
        // stop runs on a daemon thread and is joined for at most 5 seconds, so a hang fails the
        // test without keeping the JVM alive.
        Thread stopper = new Thread(capturer::stop);
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse("stop hangs", stopper.isAlive());
    }

    @Test
    public void videoCaptureFailsWithoutPermissionAndFallsBackToTheFirstCamera() throws Exception
    {
        // Without the camera permission, start reports the failure through the OnFailure callback
        // instead of throwing.
        start(false, new NullableInteger());
        assertTrue(failure, failure.contains("Video capture permission has not been granted."));

        failure = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Device 5 does not exist among the two cameras, so capture opens camera 0, the first, not
        // the front camera chosen when no device is given.
        LocalMediaStream stream = start(false, new NullableInteger(5));
        assertNull(failure);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        stream.stop();
    }

    @Test
    public void audioCaptureRaisesWhatTheMicrophoneRecords() throws Exception
    {
        // Each read fills the requested bytes with their position in that read, cut to a byte.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking)
            {
                for (int i = 0; i < length; i++)
                {
                    data[offset + i] = (byte) i;
                }
                return length;
            }
        });
        LocalMediaStream stream = start(true, null);
        AudioBuffer frame = (AudioBuffer) frames.poll(5, TimeUnit.SECONDS);
        stream.stop();
        assertNull(failure);
        // 20 ms of 48 kHz stereo 16-bit PCM.
        assertEquals(3840, frame.getLength());
        // The byte 7 past the frame's index reads 7, as the source wrote it.
        assertEquals(7, frame.getData()[frame.getIndex() + 7]);
    }

    @Test
    public void audioRenderWritesToTheAudioTrack() throws Exception
    {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every byte that any shadow audio track is given to write.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> written.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try
        {
            AudioRenderProvider provider = DefaultProviders.getCreateAudioRenderProvider().invoke(null);
            AudioRenderInitializeArgs args = new AudioRenderInitializeArgs();
            args.setClockRate(48000);
            args.setChannels(2);
            // The buffer's window is index 2, length 4, so only bytes 2 to 5 of the array should
            // be written.
            provider.initializeInternal(args);
            byte[] pcm = { 0, 1, 2, 3, 4, 5, 6, 7 };
            provider.renderInternal(new AudioBuffer(pcm, 2, 4));
            provider.destroyInternal();
            assertArrayEquals(new byte[] { 2, 3, 4, 5 }, written.toByteArray());
        }
        finally
        {
            // The listener is removed even when the test fails, so it does not collect writes from
            // other tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void videoRenderShowsTheFrameInItsImageView() throws Exception
    {
        // Cover is expected to show as the ImageView's CENTER_CROP scale type.
        VideoRenderProvider provider = DefaultProviders.getCreateVideoRenderProvider(LayoutScale.Cover).invoke(null);
        provider.initializeInternal(new VideoRenderInitializeArgs());
        // Y 81, U 90, V 240 is red in BT.601.
        provider.renderInternal(new VideoBuffer(2, 2, new VideoPlane(new byte[] { 81, 81, 81, 81 }), new VideoPlane(new byte[] { 90 }), new VideoPlane(new byte[] { (byte) 240 })));
        // The bitmap is set on the main looper, so it is idled before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = (ImageView) provider.getControl();
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        // Pixel (1, 1) must come out opaque pure red.
        assertEquals(0xffff0000, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1));
    }
}
