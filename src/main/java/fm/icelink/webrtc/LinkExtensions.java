package fm.icelink.webrtc;

import fm.icelink.Link;

import java.util.HashMap;

/**
 * Per-link state of the data-channel streams: the link's sender, its receiver and its map from
 * remote to local channel SSRCs. Each get returns null when nothing is set.
 */
public class LinkExtensions
{
    /**
     * Each map is locked on itself, so work on one kind of state never waits for another.
     */
    private static HashMap<Link, RemoteDataChannelRenderProvider> _renderProviders = new HashMap<Link, RemoteDataChannelRenderProvider>();
    private static HashMap<Link, RemoteDataChannelCaptureProvider> _captureProviders = new HashMap<Link, RemoteDataChannelCaptureProvider>();
    private static HashMap<Link, HashMap<String, String>> _dataChannelSsrcMaps = new HashMap<Link, HashMap<String, String>>();

    public static RemoteDataChannelRenderProvider getRemoteDataChannelRenderProvider(Link link)
    {
        return get(_renderProviders, link);
    }

    public static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider value)
    {
        set(_renderProviders, link, value);
    }

    /**
     * Unlike the receiver, the sender is only removed here, not stopped.
     */
    public static void unsetRemoteDataChannelRenderProvider(Link link)
    {
        set(_renderProviders, link, null);
    }

    public static RemoteDataChannelCaptureProvider getRemoteDataChannelCaptureProvider(Link link)
    {
        return get(_captureProviders, link);
    }

    public static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider value)
    {
        set(_captureProviders, link, value);
    }

    /**
     * Also stops the receiver it removes, so it no longer listens to the link.
     */
    public static void unsetRemoteDataChannelCaptureProvider(Link link) throws Exception
    {
        RemoteDataChannelCaptureProvider provider = set(_captureProviders, link, null);
        if (provider != null)
        {
            // Stopped after set has released the map lock, so stopInternal never runs while the
            // map is held.
            provider.stopInternal();
        }
    }

    /**
     * Gets the map from remote SSRC to local SSRC, both as decimal text.
     */
    public static HashMap<String, String> getDataChannelSsrcMap(Link link)
    {
        return get(_dataChannelSsrcMaps, link);
    }

    public static void setDataChannelSsrcMap(Link link, HashMap<String, String> value)
    {
        set(_dataChannelSsrcMaps, link, value);
    }

    public static void unsetDataChannelSsrcMap(Link link)
    {
        set(_dataChannelSsrcMaps, link, null);
    }

    private static <T> T get(HashMap<Link, T> map, Link link)
    {
        synchronized (map)
        {
            return map.get(link);
        }
    }

    /**
     * Stores the value for the link (a null value removes it) and returns the value it replaces.
     */
    private static <T> T set(HashMap<Link, T> map, Link link, T value)
    {
        synchronized (map)
        {
            // Removing instead of storing null keeps the maps free of null entries, and get
            // returns null either way.
            return value == null ? map.remove(link) : map.put(link, value);
        }
    }
}
