/*
 * Captures frames from an Android camera through the legacy Camera API and hands them to a
 * CaptureEvent delegate as single-plane NV21 buffers, keeping an on-screen preview rotated to
 * match the display. Callers set the desired properties, call initialize to store the delegate and
 * derive the frame interval, then call start and stop, and finally destroy. start opens the camera
 * and picks the supported preview size, FPS range and focus mode nearest the desired values. Its
 * preview callback throttles frames and passes the newest through a lock-guarded single slot to a
 * worker thread, which builds and raises each buffer. Orientation-sensor events recompute rotation
 * for the display and the buffers.
 */
package fm.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;

public class AndroidCapturer
{
    //==================================================================================================================
    // Private fields
    //==================================================================================================================
    private Camera camera = null;
    /**
     * Minimum gap in milliseconds between accepted preview frames, set by initialize to 1000
     * divided by the desired frame rate; for 30 fps it is about 33.3.
     */
    private float desiredFrameDuration = 0.0f;
    /**
     * Elapsed-realtime millisecond stamp of the last frame passed to the worker; -1 means none
     * yet, so the first frame after start is always accepted.
     */
    private long lastTimestamp = -1;
    private Thread thread;
    /**
     * Loop condition for the worker thread; stopThread clears it to end the loop.
     */
    private boolean threadActive = false;
    /**
     * Set by the worker as it exits, and stopThread spins until it is true; it starts true because
     * no worker runs yet.
     */
    private boolean threadStopped = true;
    /**
     * Monitor guarding the threadData slot, also used to wake the worker for a new frame or for
     * shutdown.
     */
    private Object threadLock = new Object();
    /**
     * Single-slot mailbox: the preview callback overwrites it with the newest frame and the worker
     * takes and clears it, so frames not yet taken are replaced rather than queued.
     */
    private byte[] threadData = null;
    /**
     * Dimensions stamped onto each outgoing buffer; startThread seeds them with the desired size
     * and start then replaces them with the chosen preview size.
     */
    private int frameWidth;
    private int frameHeight;
    private CaptureEvent delegate;
    private AndroidPreview preview = null;
    /**
     * Rotation in degrees attached to every captured buffer, recomputed by setRotation; unlike the
     * preview angle it is never mirrored for a front camera.
     */
    private int bufferRotate = 0;
    private OrientationEventListener orientationEventListener;
    private Display defaultDisplay;
    /**
     * Index of the camera opened by the last start, and the camera whose orientation setRotation
     * reads; it is 0 before any start.
     */
    private int _deviceNumber;
    private String _label;

    //==================================================================================================================
    // Map camera to preview fields
    //==================================================================================================================
    public Camera getCamera()
    {
        // The open camera, or null before start and after stop.
        return camera;
    }

    //==================================================================================================================
    // Public properties
    //==================================================================================================================
    private boolean _isMuted;
    public boolean getIsMuted()
    {
        return _isMuted;
    }
    
    private boolean _isPreviewMuted;
    public boolean getIsPreviewMuted()
    {
        return _isPreviewMuted;
    }
    
    private int _desiredDeviceNumber;
    public int getDesiredDeviceNumber()
    {
        return _desiredDeviceNumber;
    }
    
    private int _desiredWidth;
    public int getDesiredWidth()
    {
        return _desiredWidth;
    }
    
    private int _desiredHeight;
    public int getDesiredHeight()
    {
        return _desiredHeight;
    }
    
    private int _desiredFrameRate;
    public int getDesiredFrameRate()
    {
        return _desiredFrameRate;
    }
    
    /**
     * Takes effect on the next frame the worker raises, whose bytes are then blanked to black
     * before delivery.
     */
    public void setIsMuted(boolean isMuted)
    {
        _isMuted = isMuted;
    }
    
    /**
     * Applied to the current preview at once; a failure is reported through the delegate, so this
     * relies on initialize having set it.
     */
    public void setIsPreviewMuted(boolean isPreviewMuted)
    {
        _isPreviewMuted = isPreviewMuted;

        if (preview != null)
        {
            try
            {
                preview.setMuted(_isPreviewMuted);
            }
            catch (Exception ex)
            {
                delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not mute or unmute preview. %s", ex.getMessage()));
            }
        }
    }
    
    public void setDesiredDeviceNumber(int desiredDeviceNumber)
    {
        _desiredDeviceNumber = desiredDeviceNumber;
    }
    
    public void setDesiredWidth(int desiredWidth)
    {
        _desiredWidth = desiredWidth;
    }
    
    public void setDesiredHeight(int desiredHeight)
    {
        _desiredHeight = desiredHeight;
    }
    
    /**
     * Read by initialize to compute the frame interval and by start to choose the FPS range, so it
     * should be set before initialize.
     */
    public void setDesiredFrameRate(int desiredFrameRate)
    {
        _desiredFrameRate = desiredFrameRate;
    }

    /**
     * Index chosen by the last start; it stays 0 until then.
     */
    public int getDeviceNumber()
    {
        return _deviceNumber;
    }
    
    /**
     * Returns one label per camera index, in index order, named by facing; a camera that is
     * neither back- nor front-facing keeps the generic label.
     */
    public String[] getDeviceNames()
    {
        // Create variables
        int numberOfCameras;
        Camera.CameraInfo info;
        String[] deviceNames;
        String deviceName;

        // Initialize variables
        numberOfCameras = Camera.getNumberOfCameras();
        deviceNames = new String[numberOfCameras];
        info = new Camera.CameraInfo();

        // Iterate cameras
        for (int i = 0; i < numberOfCameras; i++)
        {
            // Initialize variables
            deviceName = "Camera";
            Camera.getCameraInfo(i, info);

            // Check facing
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                // Update device name
                deviceName = "Rear Camera";
            }
            else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                // Update device name
                deviceName = "Front Camera";
            }

            // Update device names
            deviceNames[i] = deviceName;
        }

        // Return device names
        return deviceNames;
    }

    public String getLabel()
    {
        return _label;
    }

    /**
     * Forwards to the preview created in the constructor.
     */
    public Object getPreviewControl()
    {
        return preview.getControl();
    }

    /**
     * Returns the index of the first front-facing camera, or 0 when none exists, which the caller
     * cannot tell apart from a front camera at index 0.
     */
    public int getFrontDeviceNumber()
    {
        // Create variables
        Camera.CameraInfo info;

        // Initialize variables
        info = new Camera.CameraInfo();

        // Iterate cameras
        for(int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            // Get camera info
            Camera.getCameraInfo(i, info);

            // Check facing
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                // Return index
                return i;
            }
        }

        // Default
        return 0;
    }

    /**
     * Same scan as getFrontDeviceNumber but for back-facing cameras, again falling back to 0.
     */
    public int getRearDeviceNumber()
    {
        // Create variables
        Camera.CameraInfo info;

        // Initialize variables
        info = new Camera.CameraInfo();

        // Iterate cameras
        for(int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            // Get camera info
            Camera.getCameraInfo(i, info);

            // Check facing
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                return i;
            }
        }

        // Default
        return 0;
    }

    //==================================================================================================================
    // Constructors
    //==================================================================================================================
    public AndroidCapturer(Context context, Scale previewScale, TextureView cameraView) throws Exception
    {
        // Check if permission is granted
        if(
            context != null &&
            context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Reached only with a non-null context that lacks the CAMERA permission; a null
            // context skips the check.
            throw new Exception("Video capture permission has not been granted. Please add android.permission.CAMERA to your application manifest.");
        }

        // Add on attach state change listener
        cameraView.addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewDetachedFromWindow(View v)
                {

                }

                // When the texture view is attached to a window again, handing the open camera
                // back to the preview reconnects its output; nothing happens before start or after
                // stop, because camera is null then.
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    // Check whether preview and camera are available
                    if(preview != null && camera != null)
                    {
                        // Reset camera to reconnect the preview
                        preview.setCamera(camera);
                    }
                }
            });

        // Create preview
        preview = new AndroidPreview(context.getApplicationContext(), previewScale, cameraView);

        // Get default display
        defaultDisplay = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Set rotation
        setRotation(defaultDisplay);

        // Create orientation event listener
        orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            // Every sensor callback calls setRotation, which returns early unless the display
            // rotation has actually changed, so the frequent events cost little.
            @Override
            public void onOrientationChanged(int i)
            {
                setRotation(defaultDisplay);
            }
        };
    }

    //==================================================================================================================
    // Public methods
    //==================================================================================================================
    public void initialize(CaptureEvent delegate)
    {
        // Set delegate
        this.delegate = delegate;

        // Update desired frame duration - milliseconds per frame
        desiredFrameDuration = 1000.0f / getDesiredFrameRate();

        // Enable the orientation event listener
        if(orientationEventListener.canDetectOrientation())
        {
            orientationEventListener.enable();
        }
        else
        {
            // Without an orientation sensor, rotation is only set by the constructor and by start,
            // so later display turns are not followed.
            delegate.onErrorMessageLogged("Orientation event listener cannot detect orientation changes!");
        }
    }

    /**
     * Only disables the orientation listener; stop must be called separately to release the camera
     * and end the worker thread.
     */
    public void destroy()
    {
        // Check if the orientation event listener exists
        if(orientationEventListener != null)
        {
            // Disable it
            orientationEventListener.disable();
        }
    }

    /**
     * Returns false only when getCameraDeviceNumber yields -1; otherwise it opens the camera,
     * configures it and returns true. The delegate sees the parameters through onCameraParameters
     * before they are applied, and exceptions from opening or configuring reach the caller after
     * the worker thread has already started.
     */
    public boolean start()
    {
        // Create variables
        int cameraDeviceNumber;
        Camera.Parameters cameraParams;
        Camera.Size previewSize;
        int previewSizeDiff;
        int minPreviewSizeTotal;
        int[] previewFpsRange;
        int fpsDiffMin;
        int fpsDiffMax;
        int fpsDiffTotal;
        int minFpsDiffTotal;
        String bestFocusMode;

        // Get camera device number
        cameraDeviceNumber = getCameraDeviceNumber();

        // Check device number
        if(cameraDeviceNumber == -1)
        {
            return false;
        }

        // Start thread
        startThread();

        // Update device number
        _deviceNumber = cameraDeviceNumber;

        // Open camera
        camera = Camera.open(cameraDeviceNumber);

        // Get camera params
        cameraParams = camera.getParameters();

        // Set preview to NV21
        cameraParams.setPreviewFormat(ImageFormat.NV21);

        // Set preview size
        previewSize = null;
        // -1 marks that no size has been scored yet. The score is the sum of absolute width and
        // height differences, and strict less-than keeps the first of tied sizes; for a desired
        // 640x480, 640x360 scores 120 and beats 800x600 at 280 and 1280x720 at 880.
        minPreviewSizeTotal = -1;
        for(Camera.Size s : cameraParams.getSupportedPreviewSizes())
        {
            // Set width diff
            previewSizeDiff = Math.abs(s.width - getDesiredWidth());

            // Add height diff
            previewSizeDiff += Math.abs(s.height - getDesiredHeight());

            // Check total
            if(minPreviewSizeTotal == -1 || previewSizeDiff < minPreviewSizeTotal)
            {
                minPreviewSizeTotal = previewSizeDiff;
                previewSize = s;
            }
        }

        // Check preview size
        if(previewSize != null)
        {
            delegate.onInfoMessageLogged(
                String.format(
                    Locale.getDefault(),
                    "Setting camera preview size - %dx%d",
                    previewSize.width,
                    previewSize.height));

            // App preview size
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            // The worker uses these as the buffer's width, height and luma stride.
            frameWidth = previewSize.width;
            frameHeight = previewSize.height;
        }

        // Set FPS
        previewFpsRange = null;
        // Supported FPS ranges are in thousandths of a frame per second, so the desired rate is
        // scaled by 1000; for 30 fps a 30000-30000 range scores 0 and beats 15000-30000, which
        // scores 15000.
        minFpsDiffTotal = -1;
        for(int[] fpsRange : cameraParams.getSupportedPreviewFpsRange())
        {
            // Initialize fps diff
            fpsDiffMin = Math.abs(fpsRange[0] - (getDesiredFrameRate() * 1000));
            fpsDiffMax = Math.abs(fpsRange[1] - (getDesiredFrameRate() * 1000));
            fpsDiffTotal = fpsDiffMin + fpsDiffMax;

            // Check total
            if(minFpsDiffTotal == -1 || fpsDiffTotal < minFpsDiffTotal)
            {
                minFpsDiffTotal = fpsDiffTotal;
                previewFpsRange = fpsRange;
            }
        }

        // Check preview FPS range
        if(previewFpsRange != null)
        {
            // The logged bounds are divided back down to whole frames per second.
            delegate.onInfoMessageLogged(
                String.format(
                    Locale.getDefault(),
                    "Setting camera FPS range - min %d, max %d",
                    (int)(previewFpsRange[0] / 1000.0f),
                    (int)(previewFpsRange[1] / 1000.0f)));

            cameraParams.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
        }

        // Set the focus mode, looking for continuous-video
        bestFocusMode = null;
        // Continuous-video is chosen only if listed; otherwise the camera's current focus mode is
        // left unchanged.
        for (String s : cameraParams.getSupportedFocusModes())
        {
            if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                bestFocusMode = s;
            }
        }
        if (bestFocusMode != null)
        {
            delegate.onInfoMessageLogged(
                String.format(
                    Locale.getDefault(),
                    "Setting camera focus mode - %s",
                    bestFocusMode));
            cameraParams.setFocusMode(bestFocusMode);
        }

        // Raise on parameters
        delegate.onCameraParameters(cameraParams);

        // Apply params to camera
        camera.setParameters(cameraParams);

        // Set preview callback
        camera.setPreviewCallback(
            new Camera.PreviewCallback()
            {
                // Runs on the camera's callback thread. Frames arriving sooner than
                // desiredFrameDuration after the last accepted one are dropped, so at 30 fps a
                // frame 20 ms after it is skipped and one 34 ms after is kept. Accepted frames
                // replace whatever sits in the slot and wake the worker.
                @Override
                public void onPreviewFrame(byte[] data, Camera camera)
                {
                    // Create variables
                    long ts;

                    // Get timestamp
                    ts = SystemClock.elapsedRealtime();

                    // Check timestamp
                    if(lastTimestamp != -1 && ts - lastTimestamp < desiredFrameDuration)
                    {
                        return;
                    }

                    // Update last timestamp
                    lastTimestamp = ts;

                    // Lock thread
                    synchronized(threadLock)
                    {
                        // Set thread data
                        threadData = data;

                        // Notify
                        threadLock.notify();
                    }
                }
            });

        // Set label
        _label = camera.toString();

        // Update preview's camera object
        preview.setCamera(camera);

        // Update rotation
        lastRotation = -1;
        // lastRotation was reset to -1 just before, which forces setRotation to recompute from the
        // newly opened camera's orientation and facing even if the display has not turned.
        setRotation(defaultDisplay);

        // Return success
        return true;
    }

    /**
     * The preview is detached first and the callback cleared before release, so no frame is
     * delivered for a released camera; stopThread then blocks until the worker exits. With no
     * camera open only the preview and thread steps run, and stopThread returns at once if the
     * worker has already stopped.
     */
    public void stop()
    {
        // Update preview camera
        preview.setCamera(null);

        // Check whether camera is available
        if(camera != null)
        {
            // Clear preview callback
            camera.setPreviewCallback(null);

            // Release
            camera.release();

            // Clear
            camera = null;
        }

        // Stop thread
        stopThread();
    }

    // Update rotation
    private int lastRotation = -1;
    /**
     * Maps the display rotation to degrees and combines it with the sensor orientation of camera
     * _deviceNumber. For a back camera the angle is (orientation - degrees + 360) % 360, so
     * orientation 90 at rotation 0 gives 90. For a front camera it is (orientation + degrees) %
     * 360 for buffers, mirrored as (360 - angle) % 360 for the display, so orientation 270 at
     * rotation 180 gives 90 for buffers and 270 for the preview. Returns false without work when
     * the rotation matches the last one seen.
     */
    public boolean setRotation(
        Display display)
    {
        // Create variables
        int rotation;
        Camera.CameraInfo info;
        int degrees;
        int previewDegrees;

        // Get rotation
        rotation = display.getRotation();

        // Check if the rotation was changed
        if(rotation == lastRotation)
        {
            // Return because there's nothing to do
            return false;
        }

        // Update last rotation
        lastRotation = rotation;

        // Get camera info
        info = new Camera.CameraInfo();
        // Info is read even when no camera is open, so calls from the constructor use the initial
        // device number 0.
        Camera.getCameraInfo(_deviceNumber, info);

        // Set degrees
        degrees = 0;
        switch(rotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            // Any unrecognised rotation value is treated as 0 degrees.
            default: break;
        }

        // Check facing
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Calculate preview degrees
            previewDegrees = (info.orientation + degrees) % 360;

            // Update buffer rotate
            bufferRotate = previewDegrees;

            // Mirror rotation
            previewDegrees = (360 - previewDegrees) % 360;
        }
        else // Back-facing
        {
            // Calculate preview degrees
            previewDegrees = (info.orientation - degrees + 360) % 360;

            // Update buffer rotate
            bufferRotate = previewDegrees;
        }

        // Update display orientation
        if(camera != null)
        {
            // Skipped before start and after stop; the preview below still receives the angle.
            camera.setDisplayOrientation(previewDegrees);
        }

        // Update preview rotation
        if(preview != null)
        {
            preview.setCameraRotation(previewDegrees);
        }

        // Return success
        return true;
    }

    //==================================================================================================================
    // Private methods
    //==================================================================================================================
    private void startThread()
    {
        // Initialize variables
        this.threadActive = true;
        // Cleared here so that stopThread waits for this new worker to exit.
        this.threadStopped = false;

        // Set desired width and height, until start picks the camera's preview size
        frameWidth = getDesiredWidth();
        frameHeight = getDesiredHeight();

        // Create thread
        this.thread = new Thread()
        {
            @Override
            public void run()
            {
                // Set thread priority
                if(Process.getThreadPriority(Process.myTid()) != -1)
                {
                    // Android priorities are more urgent as they go lower; -1 is slightly more
                    // favourable than the default of 0.
                    Process.setThreadPriority(-1);
                }

                // Create variables
                byte[] threadData = null;

                // Iterate while thread is active
                while(threadActive)
                {
                    // Check thread data
                    if(threadData != null)
                    {
                        // Raise the frame
                        try
                        {
                            // Create plane
                            Plane videoPlane = new Plane();
                            // The local threadData shadows the field: it holds the frame taken
                            // from the slot, so the slot can be refilled while this frame is
                            // processed.
                            videoPlane.setData(threadData);
                            videoPlane.setLength(threadData.length);
                            // Stride, width and height come from the camera's preview size.
                            videoPlane.setStride(frameWidth);

                            // Create video buffer
                            Buffer videoBuffer = new Buffer();
                            videoBuffer.setWidth(frameWidth);
                            videoBuffer.setHeight(frameHeight);
                            // One plane carries the whole NV21 frame, the luma bytes followed by
                            // the interleaved chroma bytes.
                            videoBuffer.setPlanes(new Plane[]{ videoPlane });

                            // Preview setmuted video frame
                            if (getIsPreviewMuted())
                            {
                                // Preview muting is reapplied on every frame, not only when the
                                // setter runs.
                                preview.setMuted(true);
                            }
                            else
                            {
                                preview.setMuted(false);
                            }

                            // Check mute
                            if (getIsMuted())
                            {
                                // Blank the frame so it appears black (but camera is still gathering frames)
                                int twoThirds = threadData.length * 2 / 3;
                                // NV21 holds a full-size luma plane followed by half as many
                                // chroma bytes, so two thirds of the buffer is luma; for 640x480
                                // that is 307200 of 460800 bytes. Luma is zeroed for black and
                                // chroma set to -128, which is 0x80 unsigned, the neutral value,
                                // so the frame shows no tint.
                                int oneThird = threadData.length - twoThirds;
                                Arrays.fill(threadData, 0, twoThirds, (byte)0);
                                Arrays.fill(threadData, twoThirds, twoThirds+oneThird, (byte)-128);
                            }

                            // Set rotate on buffer
                            videoBuffer.setRotate(bufferRotate);

                            //
                            // Ask IceLink to raise a new CaptureEvent.onBufferCaptured event
                            //
                            delegate.onBufferCaptured(videoBuffer);
                        }
                        catch(Exception ex)
                        {
                            // A failure while building or raising one frame is logged and the loop
                            // moves on to the next.
                            delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not raise frame. %s", ex));
                        }
                    }

                    synchronized(threadLock)
                    {
                        // Waits only when the slot is empty, so a frame that arrived during
                        // processing is taken at once. A notify from stopThread also ends the
                        // wait, after which the empty slot leaves the local null and the loop test
                        // sees threadActive cleared.
                        if(AndroidCapturer.this.threadData == null)
                        {
                            // Wait
                            try
                            {
                                // Wait for the next camera frame
                                threadLock.wait();
                            }
                            catch(Exception ignore){}
                        }

                        // Update thread data
                        threadData = AndroidCapturer.this.threadData;
                        // Clearing the slot marks the frame as consumed, so the same frame is
                        // never raised twice.
                        AndroidCapturer.this.threadData = null;
                    }
                }

                // Stopped
                AndroidCapturer.this.threadStopped = true;
            }
        };

        // Start thread
        this.thread.start();
    }

    /**
     * With a desired number other than -1, it returns that number when it is a valid camera index
     * and 0 otherwise. With -1, it returns the first front-facing camera, or 0 when none exists or
     * there are no cameras.
     */
    private int getCameraDeviceNumber()
    {
        // Initialize variables
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        if(getDesiredDeviceNumber() != -1)
        {
            // Iterate cameras
            for(int i = 0; i < numberOfCameras; i++)
            {
                // Check device number
                if(i == getDesiredDeviceNumber())
                {
                    return i;
                }
            }
        }
        else
        {
            // Iterate cameras
            for(int i = 0; i < numberOfCameras; i++)
            {
                // Get camera info
                Camera.getCameraInfo(i, info);

                // Check facing
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    return i;
                }
            }
        }

        // Default to the first camera
        return 0;
    }

    /**
     * Clears the loop flag, then repeatedly notifies the lock and sleeps 10 ms until the worker
     * reports it has stopped. Repeating the notify covers a worker that was busy with a frame when
     * the first one was sent and only began waiting afterwards.
     */
    private void stopThread()
    {
        // Update thread active
        this.threadActive = false;

        // Iterate while the thread is not stopped
        while(!this.threadStopped)
        {
            // Lock
            synchronized (threadLock)
            {
                // Notify, in case the thread is waiting
                threadLock.notify();
            }

            // Sleep a bit
            try
            {
                // An interrupted sleep is ignored and the loop simply tries again.
                Thread.sleep(10);
            }
            catch (Exception e)
            {
            }
        }
    }
}
