package fm.icelink.webrtc;

/** H.264 payload helpers. */
public class H264Padep
{
    /** True when the Annex-B byte stream holds an IDR slice (NAL type 5) or a sequence parameter set (7). */
    public static boolean isKeyFrame(byte[] encodedFrame)
    {
        if (encodedFrame == null)
        {
            return false;
        }
        // A 00 00 00 01 start code ends in 00 00 01 too.
        for (int i = 2; i + 1 < encodedFrame.length; i++)
        {
            if (encodedFrame[i] == 1 && encodedFrame[i - 1] == 0 && encodedFrame[i - 2] == 0)
            {
                // The low 5 bits of the NAL header byte give the type. The loop bound keeps i + 1
                // in range, so a start code ending at the last byte is ignored.
                int type = encodedFrame[i + 1] & 0x1F;
                if (type == 5 || type == 7)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
