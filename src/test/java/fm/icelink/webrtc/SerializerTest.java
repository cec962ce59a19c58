/*
 * Exercises Serializer and the fromJson and toJson helpers of the media argument types. Round
 * trips are compared as parsed JSON trees. The tests cover unknown members and values of the wrong
 * type, the rule that a JSON null clears a nullable device number while a missing key keeps it,
 * fallbacks for unknown enum names, arrays with null and empty cases, nested objects, and Base64
 * byte fields.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import fm.NullableInteger;
import org.junit.Test;

public class SerializerTest
{
    /**
     * Jackson is used only to parse output into trees, so member order and spacing never affect
     * the comparisons.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Trees are equal when they hold the same members and values, whatever the member order or
     * whitespace of either text.
     */
    private static void assertSameJson(String expected, String actual) throws Exception
    {
        assertEquals(mapper.readTree(expected), mapper.readTree(actual));
    }

    @Test
    public void audioRenderArgsRoundTripThroughJson() throws Exception
    {
        // Only clockRate and channels are given, so toJson must write back exactly these two
        // members.
        String json = "{\"clockRate\":48000,\"channels\":2}";
        AudioRenderInitializeArgs args = AudioRenderInitializeArgs.fromJson(json);
        assertEquals(48000, args.getClockRate());
        assertEquals(2, args.getChannels());
        assertSameJson(json, args.toJson());
    }

    @Test
    public void unknownMembersAndBadValuesAreIgnored() throws Exception
    {
        // The clockRate nested inside x must not be taken for the top-level one. A string given
        // for the int channels leaves it at 0.
        AudioRenderInitializeArgs args = AudioRenderInitializeArgs.fromJson("{\"x\":{\"clockRate\":1},\"clockRate\":8000,\"channels\":\"two\"}");
        assertEquals(8000, args.getClockRate());
        assertEquals(0, args.getChannels());
        // A JSON null for the int height likewise leaves it at 0, while width is still read.
        VideoCaptureInitializeArgs video = Serializer.deserializeVideoCaptureInitializeArgs("{\"codec\":\"vp8\",\"width\":640,\"height\":null}");
        assertEquals(640, video.getWidth());
        assertEquals(0, video.getHeight());
    }

    @Test
    public void deviceNumberNullClearsItAndMissingKeepsDefault() throws Exception
    {
        // Each callback reads one named member, so the device number that is not named must keep
        // its earlier value.
        AudioCaptureInitializeArgs audio = new AudioCaptureInitializeArgs();
        audio.setDeviceNumber(new NullableInteger(2));
        audio.setVideoDeviceNumber(new NullableInteger(3));
        // A JSON null for a nullable member clears it instead of keeping the earlier value of 2.
        Serializer.deserializeAudioCaptureInitializeArgsCallback(audio, "deviceNumber", "null");
        assertFalse(audio.getDeviceNumber().getHasValue());
        assertEquals(3, audio.getVideoDeviceNumber().getValue());
        VideoCaptureInitializeArgs video = new VideoCaptureInitializeArgs();
        video.setAudioDeviceNumber(new NullableInteger(1));
        Serializer.deserializeVideoCaptureInitializeArgsCallback(video, "audioDeviceNumber", "null");
        assertFalse(video.getAudioDeviceNumber().getHasValue());
        LocalStartArgs start = new LocalStartArgs();
        start.setVideoDeviceNumber(new NullableInteger(1));
        // LocalStartArgs is read through the base-args callback, so that callback must also handle
        // videoDeviceNumber.
        Serializer.deserializeBaseMediaArgsCallback(start, "videoDeviceNumber", "null");
        assertFalse(start.getVideoDeviceNumber().getHasValue());

        // No device number: the key is left out, and reading it back keeps the empty default.
        String json = Serializer.serializeAudioCaptureInitializeArgs(audio);
        assertFalse(json.contains("\"deviceNumber\""));
        // Reading back the output must leave the absent deviceNumber empty and restore
        // videoDeviceNumber 3.
        AudioCaptureInitializeArgs read = Serializer.deserializeAudioCaptureInitializeArgs(json);
        assertFalse(read.getDeviceNumber().getHasValue());
        assertEquals(3, read.getVideoDeviceNumber().getValue());
    }

    @Test
    public void captureAndStartArgsRoundTrip() throws Exception
    {
        // With all these members set, a tree-equal result shows that each one is written and read
        // under the same name. The zero videoDeviceNumber must be written out, not dropped as
        // absent.
        String audioJson = "{\"deviceNumber\":1,\"clockRate\":16000,\"channels\":1,\"video\":true,\"videoDeviceNumber\":0,\"videoWidth\":320,\"videoHeight\":240,\"videoFrameRate\":15,\"videoClockRate\":90000}";
        assertSameJson(audioJson, Serializer.serializeAudioCaptureInitializeArgs(Serializer.deserializeAudioCaptureInitializeArgs(audioJson)));
        // The same round trip for video capture. Here deviceNumber is 0, which must also survive.
        String videoJson = "{\"deviceNumber\":0,\"width\":640,\"height\":480,\"frameRate\":30,\"clockRate\":90000,\"audio\":true,\"audioDeviceNumber\":2,\"audioChannels\":2,\"audioClockRate\":48000}";
        assertSameJson(videoJson, Serializer.serializeVideoCaptureInitializeArgs(Serializer.deserializeVideoCaptureInitializeArgs(videoJson)));
        // Render args that hold only clockRate must come back holding only clockRate.
        assertSameJson("{\"clockRate\":90000}", Serializer.serializeVideoRenderInitializeArgs(Serializer.deserializeVideoRenderInitializeArgs("{\"clockRate\":90000}")));

        // Built in code, so that a real Exception, both enums and a nullable device number all go
        // through one write-and-read cycle.
        LocalStartFailureArgs failure = new LocalStartFailureArgs();
        failure.setAudio(true);
        failure.setVideoWidth(1280);
        failure.setAudioDeviceNumber(new NullableInteger(4));
        failure.setDefaultVideoScale(LayoutScale.Stretch);
        failure.setDefaultVideoSource(VideoSource.Screen);
        // The message contains quotes, so it must be escaped on write and unescaped on read.
        failure.setException(new Exception("no \"camera\""));
        LocalStartFailureArgs back = Serializer.deserializeLocalStartFailureArgs(Serializer.serializeLocalStartFailureArgs(failure));
        assertTrue(back.getAudio());
        assertEquals(1280, back.getVideoWidth());
        assertEquals(4, back.getAudioDeviceNumber().getValue());
        assertEquals(LayoutScale.Stretch, back.getDefaultVideoScale());
        assertEquals(VideoSource.Screen, back.getDefaultVideoSource());
        assertEquals("no \"camera\"", back.getException().getMessage());
    }

    @Test
    public void unknownScaleOrSourceReadsAsContainOrCamera() throws Exception
    {
        // Unknown scale names fall back to Contain, and an unknown source falls back to Camera. A
        // known lower-case name such as cover still maps to its value.
        LocalStartSuccessArgs args = Serializer.deserializeLocalStartSuccessArgs(
            "{\"defaultVideoScale\":\"zoom\",\"defaultVideoPreviewScale\":\"cover\",\"defaultVideoSource\":\"tv\"}");
        assertEquals(LayoutScale.Contain, args.getDefaultVideoScale());
        assertEquals(LayoutScale.Cover, args.getDefaultVideoPreviewScale());
        assertEquals(VideoSource.Camera, args.getDefaultVideoSource());
    }

    @Test
    public void arraysReadBackInOrderAndNullStaysNull() throws Exception
    {
        DataChannelInfo first = new DataChannelInfo("a");
        // 4294967295 is the largest unsigned 32-bit value, so the ssrc must come back as the same
        // long, with no sign lost.
        first.setSynchronizationSource(4294967295L);
        first.setCname("c1");
        DataChannelInfo[] infos = Serializer.deserializeDataChannelInfoArray(
            Serializer.serializeDataChannelInfoArray(new DataChannelInfo[] { first, new DataChannelInfo("b") }));
        assertEquals(2, infos.length);
        assertEquals("a", infos[0].getLabel());
        assertEquals(4294967295L, infos[0].getSynchronizationSource());
        assertEquals("c1", infos[0].getCname());
        assertEquals("b", infos[1].getLabel());
        ReliableDataChannel[] channels = Serializer.deserializeReliableDataChannelArray(Serializer.serializeReliableDataChannelArray(
            new ReliableDataChannel[] { new ReliableDataChannel(true, "x", "p"), new ReliableDataChannel(false, "y", "") }));
        // The first constructor argument is the unordered flag, as the check on channels[0] shows.
        assertEquals("x", channels[0].getLabel());
        assertTrue(channels[0].getUnordered());
        assertEquals("y", channels[1].getLabel());
        // A null array is written as the JSON literal null and read back as a null reference. An
        // empty JSON array gives a zero-length array instead.
        assertEquals("null", Serializer.serializeDataChannelInfoArray(null));
        assertNull(Serializer.deserializeDataChannelInfoArray("null"));
        // A null Java string is also read as a null array rather than an error.
        assertNull(Serializer.deserializeReliableDataChannelArray(null));
        assertEquals(0, Serializer.deserializeDataChannelInfoArray("[]").length);
    }

    @Test
    public void receiveArgsCarryNestedChannelAndBase64Bytes() throws Exception
    {
        // The arguments are unordered, label and subprotocol, as the checks on the read-back
        // channel confirm.
        ReliableDataChannel channel = new ReliableDataChannel(true, "chat", "text");
        channel.setIdentifier("id1");
        ReliableDataReceiveArgs args = new ReliableDataReceiveArgs();
        args.setChannel(channel);
        args.setDataBytes(new byte[] { 0, -1, 2 });
        String json = Serializer.serializeReliableDataReceiveArgs(args);
        // The bytes 0, 0xFF and 2 give the Base64 text AP8C, which shows that dataBytes is written
        // as a Base64 string and not as a number array.
        assertEquals("AP8C", mapper.readTree(json).get("dataBytes").textValue());
        ReliableDataReceiveArgs back = Serializer.deserializeReliableDataReceiveArgs(json);
        assertArrayEquals(new byte[] { 0, -1, 2 }, back.getDataBytes());
        // Only the byte form was set, so the string form stays null after reading.
        assertNull(back.getDataString());
        assertEquals("chat", back.getChannel().getLabel());
        assertEquals("text", back.getChannel().getSubprotocol());
        // The identifier is set after construction and must still travel inside the nested channel
        // object.
        assertEquals("id1", back.getChannel().getIdentifier());
        assertTrue(back.getChannel().getUnordered());

        String dataJson = "{\"data\":\"h\\u00e9\\n\",\"channelInfo\":{\"label\":\"l\",\"ssrc\":7}}";
        DataChannelReceiveArgs data = Serializer.deserializeDataChannelReceiveArgs(dataJson);
        assertEquals("h\u00e9\n", data.getData());
        // The written form need only be tree-equal, so writing é escaped or raw both pass, because
        // trees compare decoded strings.
        assertSameJson(dataJson, Serializer.serializeDataChannelReceiveArgs(data));
    }
}
