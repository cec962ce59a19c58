package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * A message received on a data channel, with the channel and the link it came over.
 */
public class DataChannelReceiveArgs
{
    /**
     * raiseOnReceive fills this before invoking. One instance is made per raise and shared by
     * every combined handler.
     */
    private String _data;
    private DataChannelInfo _channelInfo;
    private Link _link;

    public String getData()
    {
        return _data;
    }

    public void setData(String value)
    {
        _data = value;
    }

    public DataChannelInfo getChannelInfo()
    {
        return _channelInfo;
    }

    public void setChannelInfo(DataChannelInfo value)
    {
        _channelInfo = value;
    }

    public Link getLink()
    {
        return _link;
    }

    public void setLink(Link value)
    {
        _link = value;
    }
}
