/*
 * Converts the WebRTC argument and channel types of this package to and from JSON text by handing
 * per-type callbacks to the library's fm.Serializer. Each public deserialize method passes a
 * creator that builds an empty instance and a callback that receives that instance with a property
 * name and its raw JSON value, which a matching package-level callback dispatches to setters. Each
 * serialize method passes a callback that writes already-encoded JSON fragments into a string map
 * under fixed keys. The key strings must match between each serialize and deserialize callback
 * pair, or values are lost on a round trip. Several start-argument types share one base callback
 * pair, and channel info and reliable channels nest inside receive arguments.
 */
package fm.icelink.webrtc;

import fm.Crypto;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.NullableLong;
import fm.SerializeCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static and the class holds no state, so callers may use any method without an
 * instance or setup order.
 */
class Serializer
{
	/**
	 * The create methods are the factories the deserializers hand to fm.Serializer; each returns a
	 * fresh instance whose fields keep their constructor defaults until the property callback sets
	 * them.
	 */
	static AudioCaptureInitializeArgs createAudioCaptureInitializeArgs()
	{
		return new AudioCaptureInitializeArgs();
	}

	static AudioRenderInitializeArgs createAudioRenderInitializeArgs()
	{
		return new AudioRenderInitializeArgs();
	}

	/**
	 * Declared to throw, which is why each creator that calls it wraps the call in a try block and
	 * returns null on failure.
	 */
	static DataChannelInfo createDataChannelInfo()
		throws Exception
	{
		// The label passed here is only the starting value; a "label" property in the JSON
		// replaces it through setLabel, and without one it stays as constructed.
		return new DataChannelInfo("");
	}

	static DataChannelReceiveArgs createDataChannelReceiveArgs()
	{
		return new DataChannelReceiveArgs();
	}

	static LocalStartArgs createLocalStartArgs()
	{
		return new LocalStartArgs();
	}

	static LocalStartFailureArgs createLocalStartFailureArgs()
	{
		return new LocalStartFailureArgs();
	}

	static LocalStartSuccessArgs createLocalStartSuccessArgs()
	{
		return new LocalStartSuccessArgs();
	}

	static ReliableDataChannel createReliableDataChannel()
	{
		// Built with fixed constructor arguments; label, subprotocol, identifier and unordered are
		// then overwritten by the callback for each of those keys present in the JSON.
		return new ReliableDataChannel(false, "", "");
	}

	static ReliableDataReceiveArgs createReliableDataReceiveArgs()
	{
		return new ReliableDataReceiveArgs();
	}

	static VideoCaptureInitializeArgs createVideoCaptureInitializeArgs()
	{
		return new VideoCaptureInitializeArgs();
	}

	static VideoRenderInitializeArgs createVideoRenderInitializeArgs()
	{
		return new VideoRenderInitializeArgs();
	}

	/**
	 * Parses capture settings with the Fast entry point; the creator and the callback are both
	 * wrapped so that any exception inside them becomes a null instance or a silently skipped
	 * property rather than escaping into the library.
	 */
	public static AudioCaptureInitializeArgs deserializeAudioCaptureInitializeArgs(final String audioCaptureInitializeArgsJson)
		throws Exception
	{
		return fm.Serializer.<AudioCaptureInitializeArgs>deserializeObjectFast(audioCaptureInitializeArgsJson, new EmptyFunction<AudioCaptureInitializeArgs>()
		{
			public AudioCaptureInitializeArgs invoke()
			{
				try
				{
					return Serializer.createAudioCaptureInitializeArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<AudioCaptureInitializeArgs>()
		{
			// Called once per property the library reads; an exception from one property is
			// swallowed, so the remaining properties are still applied and the object comes back
			// partly filled.
			public void invoke(final AudioCaptureInitializeArgs audioCaptureInitializeArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeAudioCaptureInitializeArgsCallback(audioCaptureInitializeArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Dispatches on the exact property name; unknown names fall through every branch and change
	 * nothing. Because name.equals is called directly, a null name throws here and the wrapper's
	 * catch drops it.
	 */
	static void deserializeAudioCaptureInitializeArgsCallback(final AudioCaptureInitializeArgs audioCaptureInitializeArgs, final String name, final String valueJson)
	{
		if (name.equals("deviceNumber"))
		{
			// The device number is stored as the nullable value itself, so an absent or null JSON
			// value clears it, unlike the fields below which keep their defaults when the parsed
			// value is empty.
			audioCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("clockRate"))
		{
			// Only a parsed value replaces the current clock rate; if the JSON value does not
			// yield a number the default set by the constructor is kept.
			NullableInteger clockRate = fm.Serializer.deserializeInteger(valueJson);
			if (clockRate.getHasValue())
			{
				audioCaptureInitializeArgs.setClockRate(clockRate.getValue());
			}
		}
		else if (name.equals("channels"))
		{
			NullableInteger channels = fm.Serializer.deserializeInteger(valueJson);
			if (channels.getHasValue())
			{
				audioCaptureInitializeArgs.setChannels(channels.getValue());
			}
		}
		else if (name.equals("video"))
		{
			NullableBoolean video = fm.Serializer.deserializeBoolean(valueJson);
			if (video.getHasValue())
			{
				audioCaptureInitializeArgs.setVideo(video.getValue());
			}
		}
		else if (name.equals("videoDeviceNumber"))
		{
			// Like deviceNumber, this is stored as a nullable and may become empty; the serializer
			// writes the key only when it has a value.
			audioCaptureInitializeArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("videoWidth"))
		{
			NullableInteger videoWidth = fm.Serializer.deserializeInteger(valueJson);
			if (videoWidth.getHasValue())
			{
				audioCaptureInitializeArgs.setVideoWidth(videoWidth.getValue());
			}
		}
		else if (name.equals("videoHeight"))
		{
			NullableInteger videoHeight = fm.Serializer.deserializeInteger(valueJson);
			if (videoHeight.getHasValue())
			{
				audioCaptureInitializeArgs.setVideoHeight(videoHeight.getValue());
			}
		}
		else if (name.equals("videoFrameRate"))
		{
			NullableInteger videoFrameRate = fm.Serializer.deserializeInteger(valueJson);
			if (videoFrameRate.getHasValue())
			{
				audioCaptureInitializeArgs.setVideoFrameRate(videoFrameRate.getValue());
			}
		}
		else if (name.equals("videoClockRate"))
		{
			NullableInteger videoClockRate = fm.Serializer.deserializeInteger(valueJson);
			if (videoClockRate.getHasValue())
			{
				audioCaptureInitializeArgs.setVideoClockRate(videoClockRate.getValue());
			}
		}
	}

	/**
	 * Parses render settings; only clockRate and channels are recognised by the callback, so any
	 * other keys in the JSON are ignored.
	 */
	public static AudioRenderInitializeArgs deserializeAudioRenderInitializeArgs(final String audioRenderInitializeArgsJson)
		throws Exception
	{
		return fm.Serializer.<AudioRenderInitializeArgs>deserializeObjectFast(audioRenderInitializeArgsJson, new EmptyFunction<AudioRenderInitializeArgs>()
		{
			public AudioRenderInitializeArgs invoke()
			{
				try
				{
					return Serializer.createAudioRenderInitializeArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<AudioRenderInitializeArgs>()
		{
			public void invoke(final AudioRenderInitializeArgs audioRenderInitializeArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeAudioRenderInitializeArgsCallback(audioRenderInitializeArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Unlike the capture callback, a null name is checked first and simply ignored instead of
	 * throwing.
	 */
	static void deserializeAudioRenderInitializeArgsCallback(final AudioRenderInitializeArgs audioRenderInitializeArgs, final String name, final String valueJson)
	{
		if (name != null)
		{
			// The do/while(false) runs once and gives break a target. Trace: name "channels"
			// enters the first block, sets channels if parsed, and breaks; name "clockRate" skips
			// that block and reaches the clock-rate code below; any other name breaks with no
			// change.
			do
			{
				if (!Global.equals(name, "clockRate"))
				{
					if (Global.equals(name, "channels"))
					{
						NullableInteger channels = fm.Serializer.deserializeInteger(valueJson);
						if (channels.getHasValue())
						{
							audioRenderInitializeArgs.setChannels(channels.getValue());
						}
					}
					// Reached for every name other than "clockRate", so the clock-rate assignment
					// after this block runs only for that one key.
					break;
				}
				NullableInteger clockRate = fm.Serializer.deserializeInteger(valueJson);
				if (clockRate.getHasValue())
				{
					audioRenderInitializeArgs.setClockRate(clockRate.getValue());
				}
			} while (false);
		}
	}

	/**
	 * Shared by the local start, start-success and start-failure callbacks, which pass their own
	 * instances as BaseMediaArgs; adding a base field here affects all three types at once.
	 */
	static void deserializeBaseMediaArgsCallback(final BaseMediaArgs baseMediaArgs, final String name, final String valueJson)
		throws Exception
	{
		// A null name throws on this call; the start-failure callback checks for null only on its
		// own key before delegating here.
		if (name.equals("audio"))
		{
			NullableBoolean audio = fm.Serializer.deserializeBoolean(valueJson);
			if (audio.getHasValue())
			{
				baseMediaArgs.setAudio(audio.getValue());
			}
		}
		else if (name.equals("video"))
		{
			NullableBoolean video = fm.Serializer.deserializeBoolean(valueJson);
			if (video.getHasValue())
			{
				baseMediaArgs.setVideo(video.getValue());
			}
		}
		else if (name.equals("videoWidth"))
		{
			NullableInteger videoWidth = fm.Serializer.deserializeInteger(valueJson);
			if (videoWidth.getHasValue())
			{
				baseMediaArgs.setVideoWidth(videoWidth.getValue());
			}
		}
		else if (name.equals("videoHeight"))
		{
			NullableInteger videoHeight = fm.Serializer.deserializeInteger(valueJson);
			if (videoHeight.getHasValue())
			{
				baseMediaArgs.setVideoHeight(videoHeight.getValue());
			}
		}
		else if (name.equals("videoFrameRate"))
		{
			NullableInteger videoFrameRate = fm.Serializer.deserializeInteger(valueJson);
			if (videoFrameRate.getHasValue())
			{
				baseMediaArgs.setVideoFrameRate(videoFrameRate.getValue());
			}
		}
		else if (name.equals("audioDeviceNumber"))
		{
			// Device numbers are assigned as nullables, so an empty JSON value clears them, while
			// the boolean and size fields above are only replaced when parsing succeeds.
			baseMediaArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("videoDeviceNumber"))
		{
			baseMediaArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("defaultVideoScale"))
		{
			// The scale is parsed from its JSON string form; an unrecognised word becomes Contain,
			// so a bad value silently resets the scale instead of failing.
			baseMediaArgs.setDefaultVideoScale(Serializer.deserializeLayoutScale(valueJson));
		}
		else if (name.equals("defaultVideoPreviewScale"))
		{
			baseMediaArgs.setDefaultVideoPreviewScale(Serializer.deserializeLayoutScale(valueJson));
		}
		else if (name.equals("defaultVideoSource"))
		{
			// Unrecognised source names become Camera in deserializeVideoSource, so only "screen"
			// selects the screen source.
			baseMediaArgs.setDefaultVideoSource(Serializer.deserializeVideoSource(valueJson));
		}
	}

	/**
	 * Uses the library's deserializeObject rather than the Fast variant used for the initialize
	 * and start arguments; it is also called recursively for the "channelInfo" property of receive
	 * arguments.
	 */
	public static DataChannelInfo deserializeDataChannelInfo(final String dataChannelInfoJson)
		throws Exception
	{
		return fm.Serializer.<DataChannelInfo>deserializeObject(dataChannelInfoJson, new EmptyFunction<DataChannelInfo>()
		{
			public DataChannelInfo invoke()
			{
				try
				{
					return Serializer.createDataChannelInfo();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<DataChannelInfo>()
		{
			public void invoke(final DataChannelInfo dataChannelInfo, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Each array element is built and filled the same way as a single DataChannelInfo, with the
	 * same creator and property callback.
	 */
	public static DataChannelInfo[] deserializeDataChannelInfoArray(final String dataChannelInfosJson)
		throws Exception
	{
		ArrayList<DataChannelInfo> result = fm.Serializer.<DataChannelInfo>deserializeObjectArray(dataChannelInfosJson, new EmptyFunction<DataChannelInfo>()
		{
			public DataChannelInfo invoke()
			{
				try
				{
					return Serializer.createDataChannelInfo();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<DataChannelInfo>()
		{
			public void invoke(final DataChannelInfo dataChannelInfo, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
		// A null list from the library is passed through as null rather than an empty array, so
		// callers must check for both.
		if (result == null)
		{
			return null;
		}
		// An empty list gives a zero-length array; the sized-zero argument only fixes the element
		// type of the returned array.
		return result.toArray(new DataChannelInfo[0]);
	}

	/**
	 * Property names here are the wire keys: "ssrc" maps to the synchronization source and "cname"
	 * to the canonical name; other names are ignored.
	 */
	static void deserializeDataChannelInfoCallback(final DataChannelInfo dataChannelInfo, final String name, final String valueJson)
		throws Exception
	{
		if (name != null)
		{
			do
			{
				if (!Global.equals(name, "label"))
				{
					if (Global.equals(name, "ssrc"))
					{
						// The source is parsed as a long, and the setter runs only when parsing
						// yields a value, so the constructed default survives a missing or
						// malformed number.
						NullableLong synchronizationSource = fm.Serializer.deserializeLong(valueJson);
						if (synchronizationSource.getHasValue())
						{
							dataChannelInfo.setSynchronizationSource(synchronizationSource.getValue());
						}
					}
					else if (Global.equals(name, "cname"))
					{
						dataChannelInfo.setCname(fm.Serializer.deserializeString(valueJson));
					}
					break;
				}
				// Reached only when the name is "label"; every other name exits through the break
				// above before this line.
				dataChannelInfo.setLabel(fm.Serializer.deserializeString(valueJson));
			} while (false);
		}
	}

	/**
	 * Parses receive arguments whose "channelInfo" value is itself a JSON object, handled by a
	 * nested call to deserializeDataChannelInfo.
	 */
	public static DataChannelReceiveArgs deserializeDataChannelReceiveArgs(final String dataChannelReceiveArgsJson)
		throws Exception
	{
		return fm.Serializer.<DataChannelReceiveArgs>deserializeObject(dataChannelReceiveArgsJson, new EmptyFunction<DataChannelReceiveArgs>()
		{
			public DataChannelReceiveArgs invoke()
			{
				try
				{
					return Serializer.createDataChannelReceiveArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<DataChannelReceiveArgs>()
		{
			public void invoke(final DataChannelReceiveArgs dataChannelReceiveArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeDataChannelReceiveArgsCallback(dataChannelReceiveArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Only "channelInfo" and "data" are recognised; a null name skips everything.
	 */
	static void deserializeDataChannelReceiveArgsCallback(final DataChannelReceiveArgs dataChannelReceiveArgs, final String name, final String valueJson)
		throws Exception
	{
		if (name != null)
		{
			do
			{
				if (!Global.equals(name, "channelInfo"))
				{
					if (Global.equals(name, "data"))
					{
						dataChannelReceiveArgs.setData(fm.Serializer.deserializeString(valueJson));
					}
					break;
				}
				// The raw JSON of the nested object is parsed with the same path as a top-level
				// DataChannelInfo, so a failure there drops only this property.
				dataChannelReceiveArgs.setChannelInfo(Serializer.deserializeDataChannelInfo(valueJson));
			} while (false);
		}
	}

	/**
	 * Maps the lowercase words "contain", "cover" and "stretch" to LayoutScale values. Example:
	 * "\"cover\"" parses to the word cover and returns Cover, while "\"fill\"" matches no branch
	 * and returns Contain.
	 */
	public static LayoutScale deserializeLayoutScale(final String layoutScaleJson)
		throws Exception
	{
		// value.equals is called on the parsed string directly, so a JSON value that does not
		// yield a string makes this method throw instead of returning the default.
		String value = fm.Serializer.deserializeString(layoutScaleJson);
		if (value.equals("contain"))
		{
			return LayoutScale.Contain;
		}
		else if (value.equals("cover"))
		{
			return LayoutScale.Cover;
		}
		else if (value.equals("stretch"))
		{
			return LayoutScale.Stretch;
		}
		// Any word not matched above falls back to Contain, the same result as "contain".
		return LayoutScale.Contain;
	}

	/**
	 * Local start arguments carry only base media fields, so their callback simply delegates to
	 * the shared base callback.
	 */
	public static LocalStartArgs deserializeLocalStartArgs(final String startArgsJson)
		throws Exception
	{
		return fm.Serializer.<LocalStartArgs>deserializeObjectFast(startArgsJson, new EmptyFunction<LocalStartArgs>()
		{
			public LocalStartArgs invoke()
			{
				try
				{
					return Serializer.createLocalStartArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<LocalStartArgs>()
		{
			public void invoke(final LocalStartArgs startArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeLocalStartArgsCallback(startArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	static void deserializeLocalStartArgsCallback(final LocalStartArgs startArgs, final String name, final String valueJson)
		throws Exception
	{
		Serializer.deserializeBaseMediaArgsCallback(startArgs, name, valueJson);
	}

	/**
	 * Start-failure arguments add one property, "exceptionMessage", on top of the base media
	 * fields.
	 */
	public static LocalStartFailureArgs deserializeLocalStartFailureArgs(final String startFailureArgsJson)
		throws Exception
	{
		return fm.Serializer.<LocalStartFailureArgs>deserializeObjectFast(startFailureArgsJson, new EmptyFunction<LocalStartFailureArgs>()
		{
			public LocalStartFailureArgs invoke()
			{
				try
				{
					return Serializer.createLocalStartFailureArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<LocalStartFailureArgs>()
		{
			public void invoke(final LocalStartFailureArgs startFailureArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeLocalStartFailureArgsCallback(startFailureArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * The failure-specific key is checked before delegating, so it is never passed to the base
	 * callback; a null name goes to the base callback, which throws on it.
	 */
	static void deserializeLocalStartFailureArgsCallback(final LocalStartFailureArgs startFailureArgs, final String name, final String valueJson)
		throws Exception
	{
		if (name != null && Global.equals(name, "exceptionMessage"))
		{
			// Only the message text crosses JSON, so the rebuilt exception is a plain Exception
			// whatever type was serialized, with no cause and a fresh stack trace.
			startFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
		}
		else
		{
			Serializer.deserializeBaseMediaArgsCallback(startFailureArgs, name, valueJson);
		}
	}

	/**
	 * Start-success arguments, like start arguments, have no fields beyond the base media ones.
	 */
	public static LocalStartSuccessArgs deserializeLocalStartSuccessArgs(final String startSuccessArgsJson)
		throws Exception
	{
		return fm.Serializer.<LocalStartSuccessArgs>deserializeObjectFast(startSuccessArgsJson, new EmptyFunction<LocalStartSuccessArgs>()
		{
			public LocalStartSuccessArgs invoke()
			{
				try
				{
					return Serializer.createLocalStartSuccessArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<LocalStartSuccessArgs>()
		{
			public void invoke(final LocalStartSuccessArgs startSuccessArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeLocalStartSuccessArgsCallback(startSuccessArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	static void deserializeLocalStartSuccessArgsCallback(final LocalStartSuccessArgs startSuccessArgs, final String name, final String valueJson)
		throws Exception
	{
		Serializer.deserializeBaseMediaArgsCallback(startSuccessArgs, name, valueJson);
	}

	/**
	 * Parses a single reliable channel; it is also used recursively for the "channel" property of
	 * ReliableDataReceiveArgs.
	 */
	public static ReliableDataChannel deserializeReliableDataChannel(final String reliableDataChannelJson)
		throws Exception
	{
		return fm.Serializer.<ReliableDataChannel>deserializeObject(reliableDataChannelJson, new EmptyFunction<ReliableDataChannel>()
		{
			public ReliableDataChannel invoke()
			{
				try
				{
					return Serializer.createReliableDataChannel();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<ReliableDataChannel>()
		{
			public void invoke(final ReliableDataChannel reliableDataChannel, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeReliableDataChannelCallback(reliableDataChannel, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Same null-versus-array handling as the DataChannelInfo array: a null list returns null and
	 * an empty list returns a zero-length array.
	 */
	public static ReliableDataChannel[] deserializeReliableDataChannelArray(final String reliableDataChannelsJson)
		throws Exception
	{
		ArrayList<ReliableDataChannel> result = fm.Serializer.<ReliableDataChannel>deserializeObjectArray(reliableDataChannelsJson, new EmptyFunction<ReliableDataChannel>()
		{
			public ReliableDataChannel invoke()
			{
				try
				{
					return Serializer.createReliableDataChannel();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<ReliableDataChannel>()
		{
			public void invoke(final ReliableDataChannel reliableDataChannel, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeReliableDataChannelCallback(reliableDataChannel, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
		if (result == null)
		{
			return null;
		}
		return result.toArray(new ReliableDataChannel[0]);
	}

	/**
	 * Recognises label, subprotocol, identifier and unordered; a null name or any other key leaves
	 * the channel unchanged.
	 */
	static void deserializeReliableDataChannelCallback(final ReliableDataChannel reliableDataChannel, final String name, final String valueJson)
		throws Exception
	{
		if (name != null)
		{
			do
			{
				if (!Global.equals(name, "label"))
				{
					if (Global.equals(name, "subprotocol"))
					{
						reliableDataChannel.setSubprotocol(fm.Serializer.deserializeString(valueJson));
					}
					else if (Global.equals(name, "identifier"))
					{
						reliableDataChannel.setIdentifier(fm.Serializer.deserializeString(valueJson));
					}
					else if (Global.equals(name, "unordered"))
					{
						// The unordered flag changes only when the JSON value parses as a boolean;
						// otherwise the value given to the constructor remains.
						NullableBoolean unordered = fm.Serializer.deserializeBoolean(valueJson);
						if (unordered.getHasValue())
						{
							reliableDataChannel.setUnordered(unordered.getValue());
						}
					}
					break;
				}
				// Reached only for "label", because every other recognised or unknown name breaks
				// out of the loop first.
				reliableDataChannel.setLabel(fm.Serializer.deserializeString(valueJson));
			} while (false);
		}
	}

	/**
	 * Receive arguments may contain a nested channel object, a text payload, a binary payload, or
	 * any mix of them.
	 */
	public static ReliableDataReceiveArgs deserializeReliableDataReceiveArgs(final String reliableDataReceiveArgsJson)
		throws Exception
	{
		return fm.Serializer.<ReliableDataReceiveArgs>deserializeObject(reliableDataReceiveArgsJson, new EmptyFunction<ReliableDataReceiveArgs>()
		{
			public ReliableDataReceiveArgs invoke()
			{
				try
				{
					return Serializer.createReliableDataReceiveArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<ReliableDataReceiveArgs>()
		{
			public void invoke(final ReliableDataReceiveArgs reliableDataReceiveArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeReliableDataReceiveArgsCallback(reliableDataReceiveArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * "channel" is parsed as a nested object, "dataString" as text and "dataBytes" as base64 text;
	 * other names are ignored.
	 */
	static void deserializeReliableDataReceiveArgsCallback(final ReliableDataReceiveArgs reliableDataReceiveArgs, final String name, final String valueJson)
		throws Exception
	{
		if (name != null)
		{
			do
			{
				if (!Global.equals(name, "channel"))
				{
					if (Global.equals(name, "dataString"))
					{
						reliableDataReceiveArgs.setDataString(fm.Serializer.deserializeString(valueJson));
					}
					else if (Global.equals(name, "dataBytes"))
					{
						// Binary data travels as a base64 string, so the value is first read as a
						// JSON string and then decoded to bytes; this mirrors the encoding in
						// serializeReliableDataReceiveArgsCallback.
						reliableDataReceiveArgs.setDataBytes(Crypto.base64Decode(fm.Serializer.deserializeString(valueJson)));
					}
					break;
				}
				// The nested JSON goes through deserializeReliableDataChannel, so a channel here
				// is built and filled exactly as a top-level one.
				reliableDataReceiveArgs.setChannel(Serializer.deserializeReliableDataChannel(valueJson));
			} while (false);
		}
	}

	/**
	 * Parses video capture settings, whose keys are width, height and frameRate without a video
	 * prefix, plus audio-prefixed keys for the companion audio stream.
	 */
	public static VideoCaptureInitializeArgs deserializeVideoCaptureInitializeArgs(final String videoCaptureInitializeArgsJson)
		throws Exception
	{
		return fm.Serializer.<VideoCaptureInitializeArgs>deserializeObjectFast(videoCaptureInitializeArgsJson, new EmptyFunction<VideoCaptureInitializeArgs>()
		{
			public VideoCaptureInitializeArgs invoke()
			{
				try
				{
					return Serializer.createVideoCaptureInitializeArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<VideoCaptureInitializeArgs>()
		{
			public void invoke(final VideoCaptureInitializeArgs videoCaptureInitializeArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeVideoCaptureInitializeArgsCallback(videoCaptureInitializeArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Calls name.equals directly like the audio capture callback, so a null name throws and is
	 * dropped by the wrapper.
	 */
	static void deserializeVideoCaptureInitializeArgsCallback(final VideoCaptureInitializeArgs videoCaptureInitializeArgs, final String name, final String valueJson)
	{
		if (name.equals("deviceNumber"))
		{
			// The device number is stored as a nullable and may be cleared by an empty value; the
			// remaining integer and boolean fields change only when parsing succeeds.
			videoCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("width"))
		{
			NullableInteger width = fm.Serializer.deserializeInteger(valueJson);
			if (width.getHasValue())
			{
				videoCaptureInitializeArgs.setWidth(width.getValue());
			}
		}
		else if (name.equals("height"))
		{
			NullableInteger height = fm.Serializer.deserializeInteger(valueJson);
			if (height.getHasValue())
			{
				videoCaptureInitializeArgs.setHeight(height.getValue());
			}
		}
		else if (name.equals("frameRate"))
		{
			NullableInteger frameRate = fm.Serializer.deserializeInteger(valueJson);
			if (frameRate.getHasValue())
			{
				videoCaptureInitializeArgs.setFrameRate(frameRate.getValue());
			}
		}
		else if (name.equals("clockRate"))
		{
			NullableInteger clockRate = fm.Serializer.deserializeInteger(valueJson);
			if (clockRate.getHasValue())
			{
				videoCaptureInitializeArgs.setClockRate(clockRate.getValue());
			}
		}
		else if (name.equals("audio"))
		{
			NullableBoolean audio = fm.Serializer.deserializeBoolean(valueJson);
			if (audio.getHasValue())
			{
				videoCaptureInitializeArgs.setAudio(audio.getValue());
			}
		}
		else if (name.equals("audioDeviceNumber"))
		{
			videoCaptureInitializeArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
		}
		else if (name.equals("audioChannels"))
		{
			NullableInteger audioChannels = fm.Serializer.deserializeInteger(valueJson);
			if (audioChannels.getHasValue())
			{
				videoCaptureInitializeArgs.setAudioChannels(audioChannels.getValue());
			}
		}
		else if (name.equals("audioClockRate"))
		{
			NullableInteger audioClockRate = fm.Serializer.deserializeInteger(valueJson);
			if (audioClockRate.getHasValue())
			{
				videoCaptureInitializeArgs.setAudioClockRate(audioClockRate.getValue());
			}
		}
	}

	/**
	 * Render settings for video carry just one property, clockRate.
	 */
	public static VideoRenderInitializeArgs deserializeVideoRenderInitializeArgs(final String videoRenderInitializeArgsJson)
		throws Exception
	{
		return fm.Serializer.<VideoRenderInitializeArgs>deserializeObjectFast(videoRenderInitializeArgsJson, new EmptyFunction<VideoRenderInitializeArgs>()
		{
			public VideoRenderInitializeArgs invoke()
			{
				try
				{
					return Serializer.createVideoRenderInitializeArgs();
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}, new DeserializeCallback<VideoRenderInitializeArgs>()
		{
			public void invoke(final VideoRenderInitializeArgs videoRenderInitializeArgs, final String name, final String valueJson)
			{
				try
				{
					Serializer.deserializeVideoRenderInitializeArgsCallback(videoRenderInitializeArgs, name, valueJson);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Any name other than "clockRate", and a null name, leaves the arguments untouched.
	 */
	static void deserializeVideoRenderInitializeArgsCallback(final VideoRenderInitializeArgs videoRenderInitializeArgs, final String name, final String valueJson)
	{
		if (name != null && Global.equals(name, "clockRate"))
		{
			NullableInteger clockRate = fm.Serializer.deserializeInteger(valueJson);
			if (clockRate.getHasValue())
			{
				videoRenderInitializeArgs.setClockRate(clockRate.getValue());
			}
		}
	}

	/**
	 * Maps "camera" and "screen" to VideoSource values; like deserializeLayoutScale it throws if
	 * the parsed string is null.
	 */
	public static VideoSource deserializeVideoSource(final String videoSourceJson)
		throws Exception
	{
		String value = fm.Serializer.deserializeString(videoSourceJson);
		if (value.equals("camera"))
		{
			return VideoSource.Camera;
		}
		else if (value.equals("screen"))
		{
			return VideoSource.Screen;
		}
		// Any unrecognised word falls back to Camera. Example: "\"screen\"" returns Screen, while
		// "\"window\"" returns Camera.
		return VideoSource.Camera;
	}

	/**
	 * Builds the JSON text for audio capture settings; an exception inside the callback is
	 * swallowed, so the library receives whatever entries were written before the failure.
	 */
	public static String serializeAudioCaptureInitializeArgs(final AudioCaptureInitializeArgs audioCaptureInitializeArgs)
	{
		return fm.Serializer.<AudioCaptureInitializeArgs>serializeObjectFast(audioCaptureInitializeArgs, new SerializeCallback<AudioCaptureInitializeArgs>()
		{
			public void invoke(final AudioCaptureInitializeArgs audioCaptureInitializeArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeAudioCaptureInitializeArgsCallback(audioCaptureInitializeArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Writes each value as an encoded JSON fragment under the same keys the deserialize callback
	 * reads, so a round trip restores every field.
	 */
	static void serializeAudioCaptureInitializeArgsCallback(final AudioCaptureInitializeArgs audioCaptureInitializeArgs, final HashMap<String, String> jsonObject)
	{
		// The device numbers are written only when set, so an unset number is absent from the JSON
		// and the deserializer leaves its default in place instead of clearing it.
		if (audioCaptureInitializeArgs.getDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getDeviceNumber().getValue())));
		}
		// Plain int and boolean fields are wrapped in nullables only because the library encoders
		// take nullable types; these keys are always written.
		HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getClockRate())));
		HashMapExtensions.getItem(jsonObject).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getChannels())));
		HashMapExtensions.getItem(jsonObject).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(audioCaptureInitializeArgs.getVideo())));
		if (audioCaptureInitializeArgs.getVideoDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("videoDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoDeviceNumber().getValue())));
		}
		HashMapExtensions.getItem(jsonObject).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoWidth())));
		HashMapExtensions.getItem(jsonObject).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoHeight())));
		HashMapExtensions.getItem(jsonObject).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoFrameRate())));
		HashMapExtensions.getItem(jsonObject).put("videoClockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoClockRate())));
	}

	public static String serializeAudioRenderInitializeArgs(final AudioRenderInitializeArgs audioRenderInitializeArgs)
	{
		return fm.Serializer.<AudioRenderInitializeArgs>serializeObjectFast(audioRenderInitializeArgs, new SerializeCallback<AudioRenderInitializeArgs>()
		{
			public void invoke(final AudioRenderInitializeArgs audioRenderInitializeArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeAudioRenderInitializeArgsCallback(audioRenderInitializeArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Writes clockRate and channels unconditionally, the two keys its deserialize callback
	 * understands.
	 */
	static void serializeAudioRenderInitializeArgsCallback(final AudioRenderInitializeArgs audioRenderInitializeArgs, final HashMap<String, String> jsonObject)
	{
		HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getClockRate())));
		HashMapExtensions.getItem(jsonObject).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getChannels())));
	}

	/**
	 * Writes the ten base media keys read by deserializeBaseMediaArgsCallback; the start, success
	 * and failure serializers all call this first.
	 */
	static void serializeBaseMediaArgsCallback(final BaseMediaArgs baseMediaArgs, final HashMap<String, String> jsonObject)
	{
		HashMapExtensions.getItem(jsonObject).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getAudio())));
		HashMapExtensions.getItem(jsonObject).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getVideo())));
		HashMapExtensions.getItem(jsonObject).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoWidth())));
		HashMapExtensions.getItem(jsonObject).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoHeight())));
		HashMapExtensions.getItem(jsonObject).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoFrameRate())));
		// Enum fields are encoded through serializeLayoutScale and serializeVideoSource, which
		// emit lowercase words the matching deserializers map back.
		HashMapExtensions.getItem(jsonObject).put("defaultVideoScale", Serializer.serializeLayoutScale(baseMediaArgs.getDefaultVideoScale()));
		HashMapExtensions.getItem(jsonObject).put("defaultVideoPreviewScale", Serializer.serializeLayoutScale(baseMediaArgs.getDefaultVideoPreviewScale()));
		HashMapExtensions.getItem(jsonObject).put("defaultVideoSource", Serializer.serializeVideoSource(baseMediaArgs.getDefaultVideoSource()));
		// Device numbers are omitted when empty, so the parsed object keeps its own default for
		// them rather than an explicit empty value.
		if (baseMediaArgs.getAudioDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("audioDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getAudioDeviceNumber()));
		}
		if (baseMediaArgs.getVideoDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("videoDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getVideoDeviceNumber()));
		}
	}

	/**
	 * Produces the JSON for one DataChannelInfo; it also supplies the nested "channelInfo" value
	 * when receive arguments are serialized.
	 */
	public static String serializeDataChannelInfo(final DataChannelInfo dataChannelInfo)
	{
		return fm.Serializer.<DataChannelInfo>serializeObject(dataChannelInfo, new SerializeCallback<DataChannelInfo>()
		{
			public void invoke(final DataChannelInfo dataChannelInfo, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeDataChannelInfoCallback(dataChannelInfo, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Serializes every element with the same callback as a single DataChannelInfo, giving input
	 * that deserializeDataChannelInfoArray can read back.
	 */
	public static String serializeDataChannelInfoArray(final DataChannelInfo[] dataChannelInfos)
	{
		return fm.Serializer.<DataChannelInfo>serializeObjectArray(dataChannelInfos, new SerializeCallback<DataChannelInfo>()
		{
			public void invoke(final DataChannelInfo dataChannelInfo, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeDataChannelInfoCallback(dataChannelInfo, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Null label and cname values are left out entirely, so after a round trip those fields keep
	 * whatever the created instance started with.
	 */
	static void serializeDataChannelInfoCallback(final DataChannelInfo dataChannelInfo, final HashMap<String, String> jsonObject)
	{
		if (dataChannelInfo.getLabel() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("label", fm.Serializer.serializeString(dataChannelInfo.getLabel()));
		}
		// The synchronization source is a primitive long and is always written under the key
		// "ssrc".
		HashMapExtensions.getItem(jsonObject).put("ssrc", fm.Serializer.serializeLong(new NullableLong(dataChannelInfo.getSynchronizationSource())));
		if (dataChannelInfo.getCname() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("cname", fm.Serializer.serializeString(dataChannelInfo.getCname()));
		}
	}

	/**
	 * Produces JSON for receive arguments, embedding the channel info as its own serialized
	 * object.
	 */
	public static String serializeDataChannelReceiveArgs(final DataChannelReceiveArgs dataChannelReceiveArgs)
	{
		return fm.Serializer.<DataChannelReceiveArgs>serializeObject(dataChannelReceiveArgs, new SerializeCallback<DataChannelReceiveArgs>()
		{
			public void invoke(final DataChannelReceiveArgs dataChannelReceiveArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeDataChannelReceiveArgsCallback(dataChannelReceiveArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Both fields are optional: a null channel info or null data simply omits that key.
	 */
	static void serializeDataChannelReceiveArgsCallback(final DataChannelReceiveArgs dataChannelReceiveArgs, final HashMap<String, String> jsonObject)
	{
		if (dataChannelReceiveArgs.getChannelInfo() != null)
		{
			// The value is the full JSON text of the nested object, which the deserialize callback
			// passes back to deserializeDataChannelInfo.
			HashMapExtensions.getItem(jsonObject).put("channelInfo", Serializer.serializeDataChannelInfo(dataChannelReceiveArgs.getChannelInfo()));
		}
		if (dataChannelReceiveArgs.getData() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("data", fm.Serializer.serializeString(dataChannelReceiveArgs.getData()));
		}
	}

	/**
	 * Maps each LayoutScale to the lowercase word deserializeLayoutScale expects. Example: Stretch
	 * becomes "stretch" and parses back to Stretch.
	 */
	public static String serializeLayoutScale(final LayoutScale layoutScale)
	{
		String result = null;
		if (layoutScale == LayoutScale.Contain)
		{
			result = "contain";
		}
		else if (layoutScale == LayoutScale.Cover)
		{
			result = "cover";
		}
		else if (layoutScale == LayoutScale.Stretch)
		{
			result = "stretch";
		}
		// A null scale, or any value not matched above, leaves result null and that null is what
		// gets passed to the string encoder.
		return fm.Serializer.serializeString(result);
	}

	/**
	 * Start arguments serialize only their base media fields.
	 */
	public static String serializeLocalStartArgs(final LocalStartArgs startArgs)
	{
		return fm.Serializer.<LocalStartArgs>serializeObjectFast(startArgs, new SerializeCallback<LocalStartArgs>()
		{
			public void invoke(final LocalStartArgs startArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeLocalStartArgsCallback(startArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	static void serializeLocalStartArgsCallback(final LocalStartArgs startArgs, final HashMap<String, String> jsonObject)
	{
		Serializer.serializeBaseMediaArgsCallback(startArgs, jsonObject);
	}

	/**
	 * Failure arguments serialize the base media fields followed by the exception message.
	 */
	public static String serializeLocalStartFailureArgs(final LocalStartFailureArgs startFailureArgs)
	{
		return fm.Serializer.<LocalStartFailureArgs>serializeObjectFast(startFailureArgs, new SerializeCallback<LocalStartFailureArgs>()
		{
			public void invoke(final LocalStartFailureArgs startFailureArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeLocalStartFailureArgsCallback(startFailureArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Base fields are written first; the optional exception is added only when present, and only
	 * its message, matching what the deserializer can rebuild.
	 */
	static void serializeLocalStartFailureArgsCallback(final LocalStartFailureArgs startFailureArgs, final HashMap<String, String> jsonObject)
	{
		Serializer.serializeBaseMediaArgsCallback(startFailureArgs, jsonObject);
		if (startFailureArgs.getException() != null)
		{
			// The message is passed as-is to the encoder, so an exception whose message is null is
			// still written under this key.
			HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(startFailureArgs.getException().getMessage()));
		}
	}

	/**
	 * Success arguments serialize only their base media fields.
	 */
	public static String serializeLocalStartSuccessArgs(final LocalStartSuccessArgs startSuccessArgs)
	{
		return fm.Serializer.<LocalStartSuccessArgs>serializeObjectFast(startSuccessArgs, new SerializeCallback<LocalStartSuccessArgs>()
		{
			public void invoke(final LocalStartSuccessArgs startSuccessArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeLocalStartSuccessArgsCallback(startSuccessArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	static void serializeLocalStartSuccessArgsCallback(final LocalStartSuccessArgs startSuccessArgs, final HashMap<String, String> jsonObject)
	{
		Serializer.serializeBaseMediaArgsCallback(startSuccessArgs, jsonObject);
	}

	/**
	 * All members are static, so an instance carries no data.
	 */
	public Serializer()
	{
	}

	/**
	 * Produces the JSON for one reliable channel; it also supplies the nested "channel" value of
	 * ReliableDataReceiveArgs.
	 */
	public static String serializeReliableDataChannel(final ReliableDataChannel reliableDataChannel)
	{
		return fm.Serializer.<ReliableDataChannel>serializeObject(reliableDataChannel, new SerializeCallback<ReliableDataChannel>()
		{
			public void invoke(final ReliableDataChannel reliableDataChannel, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeReliableDataChannelCallback(reliableDataChannel, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Serializes every element with the per-channel callback, giving input that
	 * deserializeReliableDataChannelArray can read back.
	 */
	public static String serializeReliableDataChannelArray(final ReliableDataChannel[] reliableDataChannels)
	{
		return fm.Serializer.<ReliableDataChannel>serializeObjectArray(reliableDataChannels, new SerializeCallback<ReliableDataChannel>()
		{
			public void invoke(final ReliableDataChannel reliableDataChannel, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeReliableDataChannelCallback(reliableDataChannel, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Null string fields are omitted, so their keys are absent from the JSON and the constructed
	 * values survive deserialization.
	 */
	static void serializeReliableDataChannelCallback(final ReliableDataChannel reliableDataChannel, final HashMap<String, String> jsonObject)
	{
		if (reliableDataChannel.getLabel() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("label", fm.Serializer.serializeString(reliableDataChannel.getLabel()));
		}
		if (reliableDataChannel.getSubprotocol() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("subprotocol", fm.Serializer.serializeString(reliableDataChannel.getSubprotocol()));
		}
		if (reliableDataChannel.getIdentifier() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("identifier", fm.Serializer.serializeString(reliableDataChannel.getIdentifier()));
		}
		// The unordered flag is a primitive boolean and is always written.
		HashMapExtensions.getItem(jsonObject).put("unordered", fm.Serializer.serializeBoolean(new NullableBoolean(reliableDataChannel.getUnordered())));
	}

	public static String serializeReliableDataReceiveArgs(final ReliableDataReceiveArgs reliableDataReceiveArgs)
	{
		return fm.Serializer.<ReliableDataReceiveArgs>serializeObject(reliableDataReceiveArgs, new SerializeCallback<ReliableDataReceiveArgs>()
		{
			public void invoke(final ReliableDataReceiveArgs reliableDataReceiveArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeReliableDataReceiveArgsCallback(reliableDataReceiveArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Each payload form is written only when non-null, so a message may carry text, bytes, both or
	 * neither.
	 */
	static void serializeReliableDataReceiveArgsCallback(final ReliableDataReceiveArgs reliableDataReceiveArgs, final HashMap<String, String> jsonObject)
	{
		if (reliableDataReceiveArgs.getChannel() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("channel", Serializer.serializeReliableDataChannel(reliableDataReceiveArgs.getChannel()));
		}
		if (reliableDataReceiveArgs.getDataString() != null)
		{
			HashMapExtensions.getItem(jsonObject).put("dataString", fm.Serializer.serializeString(reliableDataReceiveArgs.getDataString()));
		}
		if (reliableDataReceiveArgs.getDataBytes() != null)
		{
			// Bytes are base64 encoded and then written as a JSON string, the reverse of the
			// decode step in the deserialize callback.
			HashMapExtensions.getItem(jsonObject).put("dataBytes", fm.Serializer.serializeString(Crypto.base64Encode(reliableDataReceiveArgs.getDataBytes())));
		}
	}

	/**
	 * Builds the JSON for video capture settings; exceptions inside the callback are swallowed
	 * like the other serializers.
	 */
	public static String serializeVideoCaptureInitializeArgs(final VideoCaptureInitializeArgs videoCaptureInitializeArgs)
	{
		return fm.Serializer.<VideoCaptureInitializeArgs>serializeObjectFast(videoCaptureInitializeArgs, new SerializeCallback<VideoCaptureInitializeArgs>()
		{
			public void invoke(final VideoCaptureInitializeArgs videoCaptureInitializeArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeVideoCaptureInitializeArgsCallback(videoCaptureInitializeArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Writes the same nine keys the video capture deserialize callback reads, with the device
	 * numbers omitted when unset.
	 */
	static void serializeVideoCaptureInitializeArgsCallback(final VideoCaptureInitializeArgs videoCaptureInitializeArgs, final HashMap<String, String> jsonObject)
	{
		if (videoCaptureInitializeArgs.getDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getDeviceNumber().getValue())));
		}
		HashMapExtensions.getItem(jsonObject).put("width", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getWidth())));
		HashMapExtensions.getItem(jsonObject).put("height", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getHeight())));
		HashMapExtensions.getItem(jsonObject).put("frameRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getFrameRate())));
		HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getClockRate())));
		HashMapExtensions.getItem(jsonObject).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(videoCaptureInitializeArgs.getAudio())));
		if (videoCaptureInitializeArgs.getAudioDeviceNumber().getHasValue())
		{
			HashMapExtensions.getItem(jsonObject).put("audioDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioDeviceNumber().getValue())));
		}
		HashMapExtensions.getItem(jsonObject).put("audioClockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioClockRate())));
		HashMapExtensions.getItem(jsonObject).put("audioChannels", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioChannels())));
	}

	public static String serializeVideoRenderInitializeArgs(final VideoRenderInitializeArgs videoRenderInitializeArgs)
	{
		return fm.Serializer.<VideoRenderInitializeArgs>serializeObjectFast(videoRenderInitializeArgs, new SerializeCallback<VideoRenderInitializeArgs>()
		{
			public void invoke(final VideoRenderInitializeArgs videoRenderInitializeArgs, final HashMap<String, String> jsonObject)
			{
				try
				{
					Serializer.serializeVideoRenderInitializeArgsCallback(videoRenderInitializeArgs, jsonObject);
				}
				catch (Exception ex)
				{
				}
			}
		});
	}

	/**
	 * Writes only clockRate, the single key the render deserialize callback recognises.
	 */
	static void serializeVideoRenderInitializeArgsCallback(final VideoRenderInitializeArgs videoRenderInitializeArgs, final HashMap<String, String> jsonObject)
	{
		HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoRenderInitializeArgs.getClockRate())));
	}

	/**
	 * Maps Camera to "camera" and Screen to "screen", the two words deserializeVideoSource
	 * recognises.
	 */
	public static String serializeVideoSource(final VideoSource videoSource)
	{
		String result = null;
		if (videoSource == VideoSource.Camera)
		{
			result = "camera";
		}
		else if (videoSource == VideoSource.Screen)
		{
			result = "screen";
		}
		// A null source leaves result null, and that null is what gets handed to the string
		// encoder.
		return fm.Serializer.serializeString(result);
	}
}
