/*
 * Describes an audio codec by inherited encoding name and clock rate plus its own channel count,
 * and builds codecs from it. createCodec gets a fresh codec from the factory callback and
 * initializes it with these values; getKey and toString build a key from the same three values.
 */
package fm.icelink.webrtc;

import fm.icelink.Conference;
import fm.icelink.Link;

class AudioRegistration extends Registration
{
	public AudioRegistration()
	{
	}

	public AudioCodec createCodec(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState) throws Exception
	{
		// setCreateCodecCallback must be called first, or this throws a NullPointerException.
		AudioCodec codec = getCreateCodecCallback().invoke();
		codec.initialize(usage, conference, link, peerId, peerState, super.getEncodingName(), super.getClockRate(), this.getChannels());
		return codec;
	}

	public int getChannels()
	{
		return _channels;
	}

	public fm.EmptyFunction<AudioCodec> getCreateCodecCallback()
	{
		return _createCodecCallback;
	}

	public String getEncodingParameters()
	{
		// Example: 2 channels gives "2", while 1 or fewer gives null.
		if (this.getChannels() > 1)
		{
			return fm.IntegerExtensions.toString(this.getChannels());
		}
		else
		{
			return null;
		}
	}

	public String getKey()
	{
		return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), this.getChannels());
	}

	public void setChannels(int value)
	{
		_channels = value;
	}

	private int _channels;

	public void setCreateCodecCallback(fm.EmptyFunction<AudioCodec> value)
	{
		_createCodecCallback = value;
	}

	private fm.EmptyFunction<AudioCodec> _createCodecCallback;

	public String toString()
	{
		return this.getKey();
	}
}
