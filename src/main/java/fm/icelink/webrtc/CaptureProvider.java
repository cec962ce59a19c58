package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.Log;

import java.util.HashMap;
import java.util.Random;

/**
 * What audio, video and data capture providers share: running and muted state, the Internal
 * wrappers around the abstract members a subclass writes, frame handlers (all of them, or the
 * senders of chosen peers), and the packet drop and delay draws.
 */
public abstract class CaptureProvider<TProvider, TInitializeArgs, TBuffer>
{
    /**
     * Volatile because it is read from other threads without _frameLock.
     */
    private volatile boolean _isRunning;
    private boolean _isMuted;
    private boolean _destroyed;
    private TInitializeArgs _initializeArgs;
    private DoubleAction<TProvider, TBuffer> _onFrame;
    private HashMap<String, DoubleAction<TProvider, TBuffer>> _onPeerFrame = new HashMap<String, DoubleAction<TProvider, TBuffer>>();
    /**
     * Guards the mute flag and both handler collections. Handlers are invoked outside it.
     */
    private Object _frameLock = new Object();
    /**
     * One Random is shared by every provider for drop and delay draws.
     */
    private static Random _random = new Random();

    public abstract void initialize(TInitializeArgs initializeArgs) throws Exception;

    public abstract void destroy() throws Exception;

    public abstract boolean start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract String[] getDeviceNames();

    public abstract String getLabel();

    /**
     * Gets whether the provider was started and not stopped since.
     */
    public boolean getIsRunning()
    {
        return _isRunning;
    }

    /**
     * Gets the arguments of the last initialize, or null before it.
     */
    protected TInitializeArgs getInitializeArgs()
    {
        return _initializeArgs;
    }

    boolean initializeInternal(TInitializeArgs initializeArgs) throws Exception
    {
        // The args are stored before initialize runs, so initialize can read them, and they stay
        // stored even if it throws. Clearing _destroyed lets the next destroyInternal run again.
        _initializeArgs = initializeArgs;
        _destroyed = false;
        initialize(initializeArgs);
        return true;
    }

    boolean startInternal() throws Exception
    {
        // Only a start that returns true marks the provider running; false leaves the state as it
        // was.
        boolean started = start();
        if (started)
        {
            _isRunning = true;
        }
        return started;
    }

    boolean stopInternal() throws Exception
    {
        // If stop throws, _isRunning stays true.
        stop();
        _isRunning = false;
        return true;
    }

    /**
     * Destroys the provider once; a later call does nothing.
     */
    boolean destroyInternal() throws Exception
    {
        // A second call returns false without calling destroy again.
        if (_destroyed)
        {
            return false;
        }
        _destroyed = true;
        destroy();
        return true;
    }

    /**
     * Stops, destroys and initializes again with the current arguments, then starts again if it
     * was running, so changed arguments (device, size, rate) take effect.
     */
    protected void restart()
    {
        try
        {
            boolean running = getIsRunning();
            if (running)
            {
                // stopInternal clears _isRunning before the reinitialize.
                stopInternal();
            }
            if (_initializeArgs != null)
            {
                // destroy and initialize are called directly, so the _destroyed flag and the
                // stored args are left as they are.
                destroy();
                initialize(_initializeArgs);
            }
            if (running)
            {
                startInternal();
            }
        }
        catch (Exception ex)
        {
            // Failures are logged, not thrown, so the provider may be left stopped.
            Log.error("Could not restart capture provider.", ex);
        }
    }

    public boolean getIsMuted()
    {
        synchronized (_frameLock)
        {
            return _isMuted;
        }
    }

    /**
     * Mutes the provider.
     * @return Whether the state changed.
     */
    public boolean mute()
    {
        synchronized (_frameLock)
        {
            // Reports a change only if it was unmuted before.
            boolean changed = !_isMuted;
            _isMuted = true;
            return changed;
        }
    }

    /**
     * Unmutes the provider.
     * @return Whether the state changed.
     */
    public boolean unmute()
    {
        synchronized (_frameLock)
        {
            boolean changed = _isMuted;
            _isMuted = false;
            return changed;
        }
    }

    /**
     * Adds a handler for every frame the provider raises.
     */
    public DoubleAction<TProvider, TBuffer> addOnFrame(DoubleAction<TProvider, TBuffer> value)
    {
        synchronized (_frameLock)
        {
            _onFrame = (DoubleAction<TProvider, TBuffer>) Delegate.combine(_onFrame, value);
        }
        return value;
    }

    public void removeOnFrame(DoubleAction<TProvider, TBuffer> value)
    {
        synchronized (_frameLock)
        {
            _onFrame = (DoubleAction<TProvider, TBuffer>) Delegate.remove(_onFrame, value);
        }
    }

    /**
     * Adds the handler of the sender for one peer: it gets every frame, and the frames raised for
     * that peer only.
     */
    public DoubleAction<TProvider, TBuffer> addOnFrame(String peerId, DoubleAction<TProvider, TBuffer> value)
    {
        synchronized (_frameLock)
        {
            // Adds to any handler already set for that peer.
            _onPeerFrame.put(peerId, (DoubleAction<TProvider, TBuffer>) Delegate.combine(_onPeerFrame.get(peerId), value));
        }
        return value;
    }

    public void removeOnFrame(String peerId, DoubleAction<TProvider, TBuffer> value)
    {
        synchronized (_frameLock)
        {
            DoubleAction<TProvider, TBuffer> rest = (DoubleAction<TProvider, TBuffer>) Delegate.remove(_onPeerFrame.get(peerId), value);
            // A peer's entry is removed once its last handler is gone.
            if (rest == null)
            {
                _onPeerFrame.remove(peerId);
            }
            else
            {
                _onPeerFrame.put(peerId, rest);
            }
        }
    }

    /**
     * Lets a subclass replace or inspect a frame before it is raised; null raises nothing.
     */
    protected TBuffer processFrame(TBuffer frame)
    {
        return frame;
    }

    /**
     * Raises a frame to every frame handler.
     */
    protected void raiseFrame(TBuffer frame)
    {
        raiseFrame(frame, null);
    }

    /**
     * Raises a frame to the senders of the given peers only (all handlers when peerIds is null).
     */
    protected void raiseFrame(TBuffer frame, String[] peerIds)
    {
        // processFrame runs once per raise, before handlers are chosen; a null result drops the
        // frame for everyone.
        frame = processFrame(frame);
        if (frame == null)
        {
            return;
        }
        // The handlers are copied under the lock and invoked after it is released. A handler may
        // add or remove handlers; the change applies from the next frame.
        java.util.ArrayList<DoubleAction<TProvider, TBuffer>> handlers = new java.util.ArrayList<DoubleAction<TProvider, TBuffer>>();
        synchronized (_frameLock)
        {
            if (peerIds == null)
            {
                handlers.add(_onFrame);
                handlers.addAll(_onPeerFrame.values());
            }
            else
            {
                for (String peerId : peerIds)
                {
                    // A peer without a sender yields null, which is skipped below.
                    handlers.add(_onPeerFrame.get(peerId));
                }
            }
        }
        for (DoubleAction<TProvider, TBuffer> handler : handlers)
        {
            if (handler != null)
            {
                handler.invoke((TProvider) this, frame);
            }
        }
    }

    /**
     * Draws whether to drop a packet, true with the given probability in percent.
     */
    public boolean shouldDropPacket(int probability)
    {
        // nextInt(100) gives 0 to 99, so 0 never drops, 100 or more always drops, and 5 drops
        // about 5 in 100.
        return _random.nextInt(100) < probability;
    }

    /**
     * Draws whether to delay a packet, true with the given probability in percent.
     */
    public boolean shouldDelayPacket(int probability)
    {
        return _random.nextInt(100) < probability;
    }

    /**
     * Draws a packet delay in milliseconds, from 0 to the maximum.
     */
    public int getPacketDelay(int maximum)
    {
        // Inclusive of the maximum: 200 gives 0 to 200, and 0 always gives 0. A negative maximum
        // makes nextInt throw.
        return _random.nextInt(maximum + 1);
    }
}
