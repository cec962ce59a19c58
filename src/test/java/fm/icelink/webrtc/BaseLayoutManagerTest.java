/*
 * Tests the base layout manager through a small subclass that keeps controls in a list, runs UI
 * actions at once on the calling thread, and stores each layout it computes for a 640x480 area.
 * The layout tests turn frames into strings with text() and compare them with expected geometry
 * for each mode, alignment, margin and origin. The bookkeeping tests count layouts to check which
 * add, remove and reset calls lay out again and how often. One test swaps the process-wide default
 * uncaught exception handler and restores it in a finally block, so the other tests see the usual
 * handler.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.DoubleAction;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class BaseLayoutManagerTest
{
    /** A caller's subclass: a list as container, UI actions run at once, layouts for 640x480. */
    static class Manager extends BaseLayoutManager
    {
        final List<Object> container = new ArrayList<Object>();
        /**
         * Holds the most recent layout from applyLayout, so tests can inspect the frames after an
         * add or remove call returns.
         */
        Layout layout;
        /**
         * Counts finished layouts. Tests compare it before and after a call to tell whether that
         * call laid out again, and how many times.
         */
        int layouts;

        Manager(LayoutPreset preset)
        {
            super(preset);
        }

        public void applyLayout()
        {
            try
            {
                // Any exception from getLayout is rethrown unchecked, so applyLayout needs no
                // throws clause. The counter below goes up only after getLayout succeeds.
                layout = getLayout(640, 480, getPeerIds().length);
                layouts++;
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }

        public void addToContainer(Object control)
        {
            container.add(control);
        }

        public void removeFromContainer(Object control)
        {
            container.remove(control);
        }

        public void runOnUIThread(DoubleAction<Object, Object> action, Object state1, Object state2)
        {
            // Runs the action right away on the calling thread, so any layout it starts has
            // finished when the add or remove call returns, and the assertions can follow it
            // directly.
            action.invoke(state1, state2);
        }
    }

    /**
     * Formats a layout as "L(x,y,w,h)", followed by " R" and one group per remote frame, for
     * example "L(0,0,640,480)" when there are no remote frames.
     */
    static String text(Layout layout)
    {
        StringBuilder sb = new StringBuilder("L").append(text(layout.getLocalFrame()));
        sb.append(layout.getRemoteFrames().length == 0 ? "" : " R");
        for (LayoutFrame f : layout.getRemoteFrames())
        {
            sb.append(text(f));
        }
        return sb.toString();
    }

    static String text(LayoutFrame f)
    {
        return "(" + f.getX() + "," + f.getY() + "," + f.getWidth() + "," + f.getHeight() + ")";
    }

    /**
     * Uses the same margin on both block axes. The inline margin gets the margin only in Inline
     * mode and is 0 in every other mode.
     */
    static Manager manager(LayoutMode mode, LayoutAlignment alignment, LayoutDirection direction, int margin)
    {
        LayoutPreset preset = new LayoutPreset();
        preset.setMode(mode);
        preset.setAlignment(alignment);
        preset.setDirection(direction);
        preset.setBlockMarginX(margin);
        preset.setBlockMarginY(margin);
        preset.setInlineMargin(mode == LayoutMode.Inline ? margin : 0);
        return new Manager(preset);
    }

    @Test
    public void callerSubclassLaysOutItsLocalAndRemoteControls() throws Exception
    {
        // Switches the Facetime preset to Inline mode, so the expected frames are plain grid
        // cells.
        LayoutPreset preset = LayoutPreset.getFacetime();
        preset.setMode(LayoutMode.Inline);
        Manager m = new Manager(preset);
        // A one-element array lets the anonymous listener change a counter, because a captured
        // local must be effectively final.
        final int[] completes = new int[1];
        m.setOnLayoutComplete(new SingleAction<LayoutCompleteArgs>()
        {
            public void invoke(LayoutCompleteArgs e)
            {
                completes[0]++;
            }
        });
        assertTrue(m.setLocalVideoControl("local"));
        assertTrue(m.addRemoteVideoControls(new String[] { "a", "b", "c" }, new Object[] { "A", "B", "C" }));

        // Controls enter the container in the order they were set: first the local control, then
        // the remotes in array order.
        assertEquals("[local, A, B, C]", m.container.toString());
        assertEquals("B", m.getRemoteVideoControl("b"));
        // One layout comes from setting the local control and one from the batch of three remotes,
        // so a batch add lays out only once.
        assertEquals(2, m.layouts);
        assertEquals(2, completes[0]);
        // 3 remote frames inline in 640x480: a 2x2 grid of 320x240 cells, local bottom right.
        assertEquals("L(320,240,320,240) R(0,0,320,240)(320,0,320,240)(0,240,320,240)", text(m.layout));
    }

    @Test
    public void modesPlaceFramesAsTheCommentsPromise() throws Exception
    {
        // Default preset: local floats a fifth in size, 10 from the bottom-right corner.
        assertEquals("L(502,374,128,96) R(0,0,320,240)(320,0,320,240)(0,240,640,240)", text(new Manager(null).getLayout(640, 480, 3)));
        // No remote frames: the local frame fills the layout whatever the mode.
        assertEquals("L(0,0,640,480)", text(manager(LayoutMode.Block, LayoutAlignment.Top, LayoutDirection.Vertical, 10).getLayout(640, 480, 0)));
        // FloatRemote at the bottom: each remote is a quarter of the layout, 160x120. The row of
        // three is 480 wide, so it starts at x=(640-480)/2=80, and it sits at y=480-120=360.
        assertEquals("L(0,0,640,480) R(80,360,160,120)(240,360,160,120)(400,360,160,120)",
            text(manager(LayoutMode.FloatRemote, LayoutAlignment.Bottom, LayoutDirection.Horizontal, 0).getLayout(640, 480, 3)));
        // Centered vertical block: a 160-wide block between two 230-wide strips, the second at x=410.
        assertEquals("L(240,180,160,120) R(0,0,230,480)(410,0,230,240)(410,240,230,240)",
            text(manager(LayoutMode.Block, LayoutAlignment.Center, LayoutDirection.Vertical, 10).getLayout(640, 480, 3)));
        // Block on the left: the remote area starts one margin after it and ends at the layout edge.
        assertEquals("L(0,180,160,120) R(170,0,235,240)(405,0,235,240)(170,240,470,240)",
            text(manager(LayoutMode.Block, LayoutAlignment.Left, LayoutDirection.Horizontal, 10).getLayout(640, 480, 3)));
        // Block on top, vertical: the last column, too, ends at the layout's bottom edge.
        assertEquals("L(240,0,160,120) R(0,130,214,350)(214,130,213,350)(427,130,213,350)",
            text(manager(LayoutMode.Block, LayoutAlignment.Top, LayoutDirection.Vertical, 10).getLayout(640, 480, 3)));
        // With one remote, the top-left block is 160x120 and the remote area starts a margin below
        // it, at y=120+10=130, leaving a height of 480-130=350.
        assertEquals("L(0,0,160,120) R(0,130,640,350)",
            text(manager(LayoutMode.Block, LayoutAlignment.TopLeft, LayoutDirection.Horizontal, 10).getLayout(640, 480, 1)));
        // Inline margin 10: cells shrink by the margin, the outer edges stay on the layout edges.
        assertEquals("L(0,245,315,235) R(0,0,315,235)(325,0,315,235)(325,245,315,235)",
            text(manager(LayoutMode.Inline, LayoutAlignment.Left, LayoutDirection.Horizontal, 10).getLayout(640, 480, 3)));
    }

    @Test
    public void percentDefaultsAreWrittenBackAndPixelSizesWin() throws Exception
    {
        // A block width of 100 pixels is set. After getLayout the block width percent stays 0, so
        // the pixel width is used, while the height percent gets its 0.25 default written back:
        // 480*0.25 gives a height of 120.
        Manager m = manager(LayoutMode.Block, LayoutAlignment.TopLeft, LayoutDirection.Horizontal, 0);
        m.setBlockWidth(100);
        assertEquals(0, m.getFloatWidthPercent(), 0);
        assertEquals("L(0,0,100,120) R(0,120,640,360)", text(m.getLayout(640, 480, 1)));
        assertEquals(0, m.getBlockWidthPercent(), 0);
        assertEquals(0.25, m.getBlockHeightPercent(), 0);

        // Only a FloatRemote layout writes the float defaults back. Before it, the float width
        // percent was still 0.
        m.setMode(LayoutMode.FloatRemote);
        m.getLayout(640, 480, 1);
        assertEquals(0.25, m.getFloatWidthPercent(), 0);
        assertEquals(0.25, m.getFloatHeightPercent(), 0);
    }

    @Test
    public void originMirrorsTheFrames() throws Exception
    {
        // Each origin mirrors the frames of the default top-left layout. BottomRight maps x to
        // 640-x-w and y to 480-y-h, so the local (502,374,128,96) becomes (640-502-128,
        // 480-374-96) = (10,10). TopRight mirrors only x, and BottomLeft mirrors only y.
        Manager m = new Manager(null);
        m.setLayoutOrigin(LayoutOrigin.BottomRight);
        assertEquals("L(10,10,128,96) R(320,240,320,240)(0,240,320,240)(0,0,640,240)", text(m.getLayout(640, 480, 3)));
        m.setLayoutOrigin(LayoutOrigin.TopRight);
        assertEquals("L(10,374,128,96) R(320,0,320,240)(0,0,320,240)(0,240,640,240)", text(m.getLayout(640, 480, 3)));
        m.setLayoutOrigin(LayoutOrigin.BottomLeft);
        assertEquals("L(502,10,128,96) R(0,240,320,240)(320,240,320,240)(0,0,640,240)", text(m.getLayout(640, 480, 3)));
    }

    @Test
    public void addAndRemoveKeepPeerTableAndContainerInStep() throws Exception
    {
        Manager m = new Manager(null);
        m.setLocalVideoControl("local");
        m.addRemoteVideoControl("p", "p1");
        // A second control for peer p becomes the one its lookup returns. Both controls stay in
        // the container.
        m.addRemoteVideoControl("p", "p2");
        m.addRemoteVideoControl("q", "q1");
        assertEquals(4, m.layouts);
        assertEquals("p2", m.getRemoteVideoControl("p"));
        // Arrays of different lengths are refused with false, and the call lays out nothing: the
        // count stays at 4.
        assertFalse(m.addRemoteVideoControls(new String[] { "r" }, new Object[0]));
        // A second local control is refused while one is already set.
        assertFalse(m.setLocalVideoControl("other"));

        // Removing p takes out the control p1 and lays out once. p stays registered with p2.
        m.removeRemoteVideoControl("p");
        assertEquals("[local, p2, q1]", m.container.toString());
        assertEquals("p2", m.getRemoteVideoControl("p"));
        assertEquals(5, m.layouts);

        m.addRemoteVideoControls(new String[] { "r", "s" }, new Object[] { "r1", "s1" });
        m.removeRemoteVideoControls(new String[] { "q", "r" });
        // The batch add and the batch remove each lay out once: 5 + 2 = 7.
        assertEquals(7, m.layouts);
        assertEquals("[local, p2, s1]", m.container.toString());
        assertEquals(2, m.layout.getRemoteFrames().length);

        // A batch that fails midway on a null peer ID leaves later single changes laying out.
        m.addRemoteVideoControls(new String[] { "p", null }, new Object[] { "p3", "x" });
        m.removeRemoteVideoControl("s");
        // 7 plus the single removal gives 8, so the batch that failed added no layout.
        assertEquals(8, m.layouts);

        // Reset removes every control of a peer that holds several.
        m.reset();
        assertTrue(m.container.isEmpty());
        assertEquals(0, m.getPeerIds().length);
        assertNull(m.getLocalVideoControl());
        // Reset adds two layouts to the earlier 8.
        assertEquals(10, m.layouts);
        // With no remote frames, the local frame covers the whole 640x480 area, even though no
        // local control is set.
        assertEquals("L(0,0,640,480)", text(m.layout));
    }

    @Test
    public void throwingOnLayoutIsRethrownAsynchronouslyUnlessHandled() throws Exception
    {
        final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records what other threads throw without being caught. The handler stores getCause(), so
        // the asynchronous rethrow wraps the exception from the layout handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread t, Throwable e)
            {
                thrown.add(e.getCause());
            }
        });
        try
        {
            Manager m = new Manager(null);
            // One-element arrays let each getLayout call change what the handlers throw and
            // report, without creating new listeners.
            final RuntimeException[] boom = new RuntimeException[1];
            final boolean[] handle = new boolean[1];
            final List<Exception> seen = new ArrayList<Exception>();
            m.setOnLayout(new SingleAction<LayoutArgs>()
            {
                public void invoke(LayoutArgs e)
                {
                    throw boom[0];
                }
            });
            m.addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>()
            {
                public void invoke(UnhandledExceptionArgs e)
                {
                    seen.add(e.getException());
                    // The handled flag decides whether the exception is also rethrown
                    // asynchronously.
                    e.setHandled(handle[0]);
                }
            });

            RuntimeException handled = boom[0] = new RuntimeException("handled");
            handle[0] = true;
            // getLayout still returns all three remote frames even though the layout handler
            // threw.
            assertEquals(3, m.getLayout(640, 480, 3).getRemoteFrames().length);
            RuntimeException unhandled = boom[0] = new RuntimeException("unhandled");
            handle[0] = false;
            assertEquals(3, m.getLayout(640, 480, 3).getRemoteFrames().length);

            assertEquals(2, seen.size());
            assertSame(handled, seen.get(0));
            // Polls for at most 500 x 10 ms = 5 s, because the unhandled exception surfaces on
            // another thread.
            for (int i = 0; i < 500 && !thrown.contains(unhandled); i++)
            {
                Thread.sleep(10);
            }
            assertTrue(thrown.contains(unhandled));
            assertFalse(thrown.contains(handled));
        }
        finally
        {
            // Puts back the earlier handler so later tests in the same process are not affected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
