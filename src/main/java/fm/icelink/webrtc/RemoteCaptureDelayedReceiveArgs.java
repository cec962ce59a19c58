package fm.icelink.webrtc;

import fm.icelink.LinkReceiveRTPArgs;

/** An RTP receive held back until a given time (in ticks). */
class RemoteCaptureDelayedReceiveArgs
{
    private LinkReceiveRTPArgs _receiveArgs;
    private long _readyTicks;

    public RemoteCaptureDelayedReceiveArgs(LinkReceiveRTPArgs receiveArgs, long readyTicks)
    {
        _receiveArgs = receiveArgs;
        _readyTicks = readyTicks;
    }

    public boolean isReady(long nowTicks)
    {
        // Ready at the given tick itself, not only after it.
        return nowTicks >= _readyTicks;
    }

    public LinkReceiveRTPArgs getReceiveArgs()
    {
        return _receiveArgs;
    }
}
