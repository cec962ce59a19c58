/*
 * Keeps a table of remote video controls keyed by peer ID plus at most one local video control,
 * and turns the current settings into pixel frames for them. Public add, remove, set and unset
 * calls check their input on the calling thread and then pass the real work to the subclass's
 * runOnUIThread. The UI-thread work changes the table under one lock, asks the subclass to add or
 * remove the control from its container, and then calls doLayout. doLayout runs the subclass's
 * applyLayout and then the completion callback. getLayout is the geometry side: it picks a float,
 * block or inline arrangement from the mode, mirrors the frames for the chosen origin, and lets an
 * optional callback see the result.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.icelink.UnhandledExceptionArgs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <para>
 * A base abstract class for layout managers. Simply derive from this class and override {@link #applyLayout()}.
 * </para>
 */
public abstract class BaseLayoutManager extends LayoutPreset {
    /**
     * Written only by the UI-thread set and unset actions and read without the lock, so a check
     * made on another thread sees the value as it was before any pending UI action runs.
     */
    private Object _localVideoControl;
	/**
    * Gets the local video control for display within the layout.
    */
    public Object getLocalVideoControl() {
        return _localVideoControl;
    }
    /**
     * Maps each peer ID to that peer's controls, newest at index 0 and oldest last. A key is
     * removed once its last control is removed, so a peer with no controls has no entry at all.
     */
    private HashMap<String, Object[]> _remoteVideoControlsTable = new HashMap<String, Object[]>();
	/**
	 * One monitor guards both the table and _inBatch. Java monitors are reentrant, so the UI
	 * methods can call each other and getRemoteVideoControlsInternal while they already hold it.
	 */
	private Object _remoteVideoControlsLock = new Object();
    /**
     * While true, single add and remove steps skip their own doLayout, so a batch of N changes
     * causes one layout pass instead of N. Read and written only inside the lock.
     */
    private boolean _inBatch = false;
	
	/**
	 * A handler list built with Delegate.combine, so several subscribers can be attached at once.
	 * Unlike the layout callbacks below, which hold a single handler each.
	 */
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

    /**
    * Occurs when an unhandled exception is encountered.
    */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
        // Combining with a null list gives a list with just the new handler. The value is returned
        // so the caller can keep it and pass it to removeOnUnhandledException later.
        _onUnhandledException = (SingleAction) Delegate.combine(_onUnhandledException, value);
        return value;
    }

    /**
    * Occurs when an unhandled exception is encountered.
    */
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
        // Removing a handler that was never added goes through Delegate.remove with the same list
        // and value.
        _onUnhandledException = (SingleAction) Delegate.remove(_onUnhandledException, value);
    }

	/**
	 * Called by getLayout after the frames have been computed and transformed to the layout
	 * origin, so the handler sees frames in the coordinate space the caller asked for.
	 */
	private SingleAction<LayoutArgs> _onLayout;
	/**
    * Occurs when the layout is being assigned.
    */
    public void setOnLayout(SingleAction<LayoutArgs> value) {
        // Replaces any previous handler instead of adding to it. Passing null turns the callback
        // off.
        _onLayout = value;
    }
    /**
    * Occurs when the layout is being assigned.
    */
    public SingleAction<LayoutArgs> getOnLayout() {
        return _onLayout;
    }
    
    /**
     * Called by doLayout after each applyLayout, with this manager in the arguments.
     */
    private SingleAction<LayoutCompleteArgs> _onLayoutComplete;
    /**
    * Occurs when the layout is complete.
    */
    public void setOnLayoutComplete(SingleAction<LayoutCompleteArgs> value) {
        _onLayoutComplete = value;
    }
    /**
    * Occurs when the layout is complete.
    */
    public SingleAction<LayoutCompleteArgs> getOnLayoutComplete() {
        return _onLayoutComplete;
    }
    
    /**
     * Chooses which corner frame coordinates are measured from. getLayout uses it to mirror every
     * frame through transformFrame.
     */
    private LayoutOrigin _layoutOrigin;
    
    /**
    * Gets the origin (top left, top right, bottom right, or bottom left) of the layout.
    */
    public LayoutOrigin getLayoutOrigin() {
        return _layoutOrigin;
    }
	
	protected void setLayoutOrigin(LayoutOrigin value) {
        _layoutOrigin = value;
    }

	/**
    * Creates a new instance of the LayoutManager class.
    */
    public BaseLayoutManager() {
        // Delegates with a null preset, which the other constructor replaces with the Facetime
        // preset.
        this(null);
    }
	
    /**
    * Creates a new instance of the LayoutManager class.
    */
    public BaseLayoutManager(LayoutPreset layoutPreset) {
        // A null preset falls back to LayoutPreset.getFacetime(), so a manager always starts with
        // a full set of layout settings.
        if (layoutPreset == null) {
            layoutPreset = LayoutPreset.getFacetime();
        }

        // The preset is the source and this manager is the target, so the mode, alignment,
        // direction and sizes read later through super come from it.
        layoutPreset.copyToPreset(this);

        // Top-left is the default origin, and transformFrame leaves frames unchanged for it.
        this.setLayoutOrigin(LayoutOrigin.TopLeft);
    }

    /**
     * Called by doLayout each time the set of controls changes. Subclasses are expected to measure
     * their container here and place controls using getLayout.
     */
    public abstract void applyLayout();

	/**
	* Adds a remote video control by peer ID.
	*/
	public boolean addRemoteVideoControl(final String peerId, final Object remoteVideoControl) throws Exception {
		// A null peer ID or control is rejected before anything is queued, and the method returns
		// false without logging an error.
		if (peerId == null) {
			Log.warn("Could not add remote video control. The peer ID cannot be null.");

				return false;
		}
		if (remoteVideoControl == null) {
			Log.warn("Could not add remote video control. The remote video control cannot be null.");

				return false;
		}
		try {
			// The anonymous action needs a named reference to this manager in order to call the
			// private UI-thread method.
			final BaseLayoutManager manager = this;
			// The table and container change only when the subclass runs this action. Any
			// exception thrown inside it is caught and discarded by the empty catch.
			runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object peerIdObj, Object remoteVideoControl) {
				try {
					manager.addRemoteVideoControlUI(peerIdObj, remoteVideoControl);
				}
				catch (Exception ex) { }
			}}, peerId, remoteVideoControl);
		}
		catch (Exception ex) {
			Log.error("Could not add remote video control.", ex);
		}
		// True means the work was handed to runOnUIThread, or that its failure was logged. It does
		// not confirm that the control was added.
		return true;
	}

    /**
    * Adds a collection of remote video controls by peer ID.
    */
    public boolean addRemoteVideoControls(final String[] peerIds, final Object[] remoteVideoControls) throws Exception {
        if (peerIds == null) {
            Log.warn("Could not add remote video controls. The peer IDs cannot be null.");

                return false;
        }
        if (remoteVideoControls == null) {
            Log.warn("Could not add remote video controls. The remote video controls cannot be null.");

                return false;
        }
        // The two arrays are used as pairs by index, so unequal lengths are rejected here rather
        // than running past the end of the shorter array later.
        if (ArrayExtensions.getLength(peerIds) != ArrayExtensions.getLength(remoteVideoControls)) {
            Log.warn("Could not add remote video controls. The number of peer IDs and remote video controls must match.");

                return false;
        }
        try {
			final BaseLayoutManager manager = this;
			// The whole batch goes to the UI thread as one action, so the lock is taken once and
			// layout runs once for all pairs.
			runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object peerIdsObj, Object remoteVideoControlsObj) {
				try {
					manager.addRemoteVideoControlsUI(peerIdsObj, remoteVideoControlsObj);
				}
				catch (Exception ex) { }
			}}, peerIds, remoteVideoControls);
        }
        catch (Exception ex) {
            Log.error("Could not add remote video controls.", ex);
        }

        return true;
    }

	/**
	 * Runs on the UI thread. It adds every pair with _inBatch set and then runs one doLayout. For
	 * example, three pairs cause three addToContainer calls but only one applyLayout.
	 */
	private void addRemoteVideoControlsUI(Object peerIdsObj, Object remoteVideoControlsObj) throws Exception {
		String[] peerIds = (String[])peerIdsObj;
		Object[] remoteVideoControls = (Object[])remoteVideoControlsObj;
		synchronized (_remoteVideoControlsLock) {
			// Set inside the lock, so an add or remove that runs at the same time on another
			// thread cannot see the flag and skip its own layout.
			_inBatch = true;
			try {
				for (int i = 0; i < ArrayExtensions.getLength(peerIds); ++i) {
					addRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
				}
			}
			finally {
				// Cleared in finally, so a throwing addToContainer cannot leave later single adds
				// stuck without a layout pass.
				_inBatch = false;
			}
			// Outside the try, so this one layout pass runs only when every add in the batch
			// succeeded.
			doLayout();
		}
	}
	
	/**
	 * Puts the new control first in the peer's array. Adding twice for the same peer gives two
	 * entries, the newer at index 0, which is why getNewestRemoteVideoControl reads index 0.
	 */
	private void addRemoteVideoControlUI(Object peerIdObj, Object remoteVideoControlObj) throws Exception {
		String peerId = (String)peerIdObj;
		synchronized (_remoteVideoControlsLock) {
			// A new list is built each time because the stored arrays are never changed in place.
			// A peer's array is always replaced by a new one.
			ArrayList<Object> videoControls = new ArrayList<Object>();
			videoControls.add(remoteVideoControlObj);
			Object[] currentVideoControls = getRemoteVideoControlsInternal(peerId);
			if (currentVideoControls != null) {
				ArrayListExtensions.addRange(videoControls, currentVideoControls);
			}
			// The container receives the control even when this peer already has others. Each call
			// adds one more visible control.
			addToContainer(remoteVideoControlObj);
			// Stores the combined array under the peer ID, replacing the previous array for that
			// peer.
			HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, videoControls.toArray(new Object[]{}));
			// Inside a batch the caller runs doLayout once after the loop, so it is skipped here.
			if (!_inBatch) {
				doLayout();
			}
		}
	}

    /**
    * Adds a remote video control to the container.
    */
    public abstract void addToContainer(Object remoteVideoControl);

    /**
     * Gives the local frame a fixed block and lays the remote frames out inline in the space
     * around it. Center alignment splits the remote frames into two groups, one on each side of
     * the block. Any other alignment uses one area beside, above or below the block.
     */
    private Layout getBlockLayout(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        // Get block frame.
		IntegerHolder marginXHolder = new IntegerHolder(0);
		IntegerHolder marginYHolder = new IntegerHolder(0);
        // The holders return the margins in pixels, because calculateBlockFrame works them out
        // together with the block size.
        LayoutFrame blockFrame = calculateBlockFrame(layoutWidth, layoutHeight, marginXHolder, marginYHolder);
		int marginX = marginXHolder.getValue();
		int marginY = marginYHolder.getValue();
		int screenX;
		int screenY;

        // Get remote frames.
        LayoutFrame[] remoteFrames = null;
        ArrayList<LayoutFrame> remoteFramesList = new ArrayList<LayoutFrame>();
        // Center needs two inline passes because the block sits between the two remote groups
        // instead of against an edge.
        if (Global.equals(this.getAlignment(), LayoutAlignment.Center)) {
            // The first group gets floor(count/2) frames and the second group gets the rest. For
            // example, 5 remote frames give 2 on one side of the block and 3 on the other.
            int firstPassCount = BaseLayoutManager.divideByTwo(remoteFramesCount);
            int secondPassCount = remoteFramesCount - firstPassCount;
            int secondPassX = 0;
            int secondPassY = 0;

            if (Global.equals(this.getDirection(), LayoutDirection.Vertical)) {
                // In vertical direction the groups sit left and right of the block. For example,
                // width 640, block width 160 and marginX 10 give offset 180, group width
                // (640-180)/2 = 230, and the second group starting at x 410, which leaves the
                // block 10 pixels clear on each side.
                int secondPassOffset = blockFrame.getWidth() + (marginX * 2);

                screenX = layoutWidth - secondPassOffset;
                screenX = BaseLayoutManager.divideByTwo(screenX);
                screenY = layoutHeight;
                secondPassX = screenX + secondPassOffset;
            }
            else {
                // In horizontal direction the same split is applied to heights, so the groups sit
                // above and below the block.
                int secondPassOffset = blockFrame.getHeight() + (marginY * 2);

                screenX = layoutWidth;
                screenY = layoutHeight - secondPassOffset;
                screenY = BaseLayoutManager.divideByTwo(screenY);
                secondPassY = screenY + secondPassOffset;
            }
            // Each pass is skipped when it has no frames. For example, with one remote frame only
            // the second group is built, because the first group has floor(1/2) = 0 frames.
            if (firstPassCount > 0) {
                ArrayListExtensions.addRange(remoteFramesList, calculateInlineFrames(screenX, screenY, firstPassCount, 0, 0));
            }
            if (secondPassCount > 0) {
                ArrayListExtensions.addRange(remoteFramesList, calculateInlineFrames(screenX, screenY, secondPassCount, secondPassX, secondPassY));
            }
        }
        else {
            // Get the screen frame that is unoccupied by the block frame.
            screenX = 0;
            // Outside center alignment there is one remote area. Its size is the layout minus the
            // block and one margin, and the offset moves it past the block when the block sits at
            // the start.
            screenY = 0;
            int screenXOffset = 0;
            int screenYOffset = 0;
            // Only one margin is added here, unlike the center case, because the block touches a
            // layout edge and needs spacing on just one side.
            int blockFrameWidth = blockFrame.getWidth() + marginX;
            int blockFrameHeight = blockFrame.getHeight() + marginY;

            // With Top the block is at the top, so the remote area takes the full width of the
            // height below it and is shifted down by the block height plus the margin.
            if (Global.equals(this.getAlignment(), LayoutAlignment.Top)) {
                screenX = layoutWidth;
                screenY = layoutHeight - blockFrameHeight;
                screenYOffset = blockFrameHeight;
            }
            else if (Global.equals(this.getAlignment(), LayoutAlignment.Bottom)) {
                // With Bottom the remote area starts at y 0 and stops above the block.
                screenX = layoutWidth;
                screenY = layoutHeight - blockFrameHeight;
            }
            else if (Global.equals(this.getAlignment(), LayoutAlignment.Left)) {
                // Left and Right work the same way in the horizontal axis: the remote area loses
                // the block width, and for Left it is shifted right past the block.
                screenX = layoutWidth - blockFrameWidth;
                screenY = layoutHeight;
                screenXOffset = blockFrameWidth;
            }
            else if (Global.equals(this.getAlignment(), LayoutAlignment.Right)) {
                screenX = layoutWidth - blockFrameWidth;
                screenY = layoutHeight;
            }
            else if (Global.equals(this.getDirection(), LayoutDirection.Vertical)) {
                if (Global.equals(this.getAlignment(), LayoutAlignment.TopLeft) || Global.equals(this.getAlignment(), LayoutAlignment.BottomLeft)) {
                    screenXOffset = blockFrameWidth;
                }
                screenX = layoutWidth - blockFrameWidth;
                screenY = layoutHeight;
            }
            else {
                // Horizontal places the remote frames above or below the block, shifted down when
                // the block is in a top corner.
                if (Global.equals(this.getAlignment(), LayoutAlignment.TopLeft) || Global.equals(this.getAlignment(), LayoutAlignment.TopRight)) {
                    screenYOffset = blockFrameHeight;
                }
                screenX = layoutWidth;
                screenY = layoutHeight - blockFrameHeight;
            }
            // All remote frames are laid out in one inline pass inside the reduced area.
            ArrayListExtensions.addRange(remoteFramesList, calculateInlineFrames(screenX, screenY, remoteFramesCount, screenXOffset, screenYOffset));
        }
        remoteFrames = remoteFramesList.toArray(new LayoutFrame[]{});

        // Return the layout.
        Layout layout = new Layout();
        layout.setLocalFrame(blockFrame);
        layout.setRemoteFrames(remoteFrames);
        return layout;
    }

    /**
     * The remote frames fill the whole layout inline, and the local frame floats over them as a
     * single float frame placed by alignment and float margins.
     */
    private Layout getFloatLocalLayout(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        Layout layout = new Layout();
        layout.setLocalFrame(calculateFloatFrame(layoutWidth, layoutHeight));
        layout.setRemoteFrames(calculateInlineFrames(layoutWidth, layoutHeight, remoteFramesCount, 0, 0));
        return layout;
    }

    /**
     * The local frame fills the whole layout, and the remote frames float over it as a strip
     * placed by alignment.
     */
    private Layout getFloatRemoteLayout(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        Layout layout = new Layout();
        layout.setLocalFrame(calculateFillFrame(layoutWidth, layoutHeight));
        layout.setRemoteFrames(calculateFloatFrames(layoutWidth, layoutHeight, remoteFramesCount));
        return layout;
    }

    /**
     * Treats the local frame as one more cell in the grid, then picks which cell it takes from the
     * alignment and removes that cell from the remote list. Any alignment not matched below leaves
     * the local frame at index 0.
     */
    private Layout getInlineLayout(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        // Calculate all frames as if there is a local frame.
        LayoutFrame[] layoutFrames = calculateInlineFrames(layoutWidth, layoutHeight, remoteFramesCount + 1, 0, 0);

        // Splice out the local frame index.
        int localFrameIndex = 0;
        // Index 0 is the first frame produced by calculateInlineFrames, which begins at the offset
        // corner of the grid.
        if (Global.equals(this.getAlignment(), LayoutAlignment.TopLeft)) {
            localFrameIndex = 0;
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.Top)) {
            int[] topIndexes = BaseLayoutManager.getTopRowIndexes(layoutFrames);
            // Takes the middle of the top row. For example, 2 remote frames plus the local frame
            // in 640x480 give a 2x2 grid whose top row holds indexes [0, 1], so index floor(2/2) =
            // 1 is chosen.
            localFrameIndex = topIndexes[BaseLayoutManager.divideByTwo(topIndexes.length)];
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.TopRight)) {
            // For a top-right corner, horizontal direction fills rows first, so the last index of
            // the top row is that corner. Vertical direction fills columns first, so the first
            // index of the right column is that corner.
            if (Global.equals(this.getDirection(), LayoutDirection.Horizontal)) {
                int[] topIndexes = BaseLayoutManager.getTopRowIndexes(layoutFrames);
                localFrameIndex = topIndexes[topIndexes.length - 1];
            }
            else {
                int[] rightIndexes = BaseLayoutManager.getRightColumnIndexes(layoutFrames);
                localFrameIndex = rightIndexes[0];
            }
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.Left)) {
            int[] leftIndexes = BaseLayoutManager.getLeftColumnIndexes(layoutFrames);
            localFrameIndex = leftIndexes[BaseLayoutManager.divideByTwo(leftIndexes.length)];
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.Center)) {
            if (Global.equals(this.getDirection(), LayoutDirection.Horizontal)) {
                int[] centerIndexes = BaseLayoutManager.getCenterRowIndexes(layoutFrames);
                localFrameIndex = centerIndexes[BaseLayoutManager.divideByTwo(centerIndexes.length)];
            }
            else {
                int[] centerIndexes = BaseLayoutManager.getCenterColumnIndexes(layoutFrames);
                localFrameIndex = centerIndexes[BaseLayoutManager.divideByTwo(centerIndexes.length)];
            }
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.Right)) {
            int[] rightIndexes = BaseLayoutManager.getRightColumnIndexes(layoutFrames);
            localFrameIndex = rightIndexes[BaseLayoutManager.divideByTwo(rightIndexes.length)];
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.BottomLeft)) {
            if (Global.equals(this.getDirection(), LayoutDirection.Horizontal)) {
                int[] bottomIndexes = BaseLayoutManager.getBottomRowIndexes(layoutFrames);
                localFrameIndex = bottomIndexes[0];
            }
            else {
                int[] leftIndexes = BaseLayoutManager.getLeftColumnIndexes(layoutFrames);
                localFrameIndex = leftIndexes[leftIndexes.length - 1];
            }
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.Bottom)) {
            int[] bottomIndexes = BaseLayoutManager.getBottomRowIndexes(layoutFrames);
            localFrameIndex = bottomIndexes[BaseLayoutManager.divideByTwo(bottomIndexes.length)];
        }
        else if (Global.equals(this.getAlignment(), LayoutAlignment.BottomRight)) {
            // The last frame produced is treated as the bottom-right cell for either direction.
            localFrameIndex = layoutFrames.length - 1;
        }
        Layout layout = new Layout();
        // The chosen frame becomes the local frame. spliceLayoutFrame returns the other frames in
        // their original order, so remote frame order still follows grid order.
        layout.setLocalFrame(layoutFrames[localFrameIndex]);
        layout.setRemoteFrames(BaseLayoutManager.spliceLayoutFrame(layoutFrames, localFrameIndex));

        return layout;
    }

    /***
    * Applies a layout to the presentation.
    */
    public void doLayout() {
        // applyLayout runs first so the completion callback sees a finished layout. The UI methods
        // call this while holding the lock, so both run under it on that path.
        applyLayout();
        // Read once into a local, so the null check and the call use the same handler even if it
        // is replaced at the same time.
        SingleAction<LayoutCompleteArgs> onLayoutComplete = this.getOnLayoutComplete();
        if (onLayoutComplete != null) {
            LayoutCompleteArgs args = new LayoutCompleteArgs();
            args.setLayoutManager(this);

            onLayoutComplete.invoke(args);
        }
    }

    /***
    * Gets a layout for the given width, height and remote frames count.
    */
    public Layout getLayout(int layoutWidth, int layoutHeight, int remoteFramesCount) throws Exception {
        // Validate.
        if (layoutWidth < 0) {
            // Negative sizes are clamped to 0 before any frame math, so the arithmetic below works
            // on a size of 0 or more.
            layoutWidth = 0;
        }
        if (layoutHeight < 0) {
            layoutHeight = 0;
        }

        // Get the new layout.
        Layout layout;

        // With no remote frames the local frame fills the whole layout, whatever the mode.
        if (remoteFramesCount == 0) {
            layout = BaseLayoutManager.getSingleLayout(layoutWidth, layoutHeight);
        }
        else if (Global.equals(this.getMode(), LayoutMode.FloatLocal)) {
            layout = getFloatLocalLayout(layoutWidth, layoutHeight, remoteFramesCount);
        }
        else if (Global.equals(this.getMode(), LayoutMode.FloatRemote)) {
            layout = getFloatRemoteLayout(layoutWidth, layoutHeight, remoteFramesCount);
        }
        else if (Global.equals(this.getMode(), LayoutMode.Block)) {
            layout = getBlockLayout(layoutWidth, layoutHeight, remoteFramesCount);
        }
        else {
            layout = getInlineLayout(layoutWidth, layoutHeight, remoteFramesCount);
        }

        // Transform the frames based upon the API origin.
        BaseLayoutManager.transformFrame(layout.getLocalFrame(), this.getLayoutOrigin(), layoutWidth, layoutHeight);
        // Every remote frame is mirrored in place by the same origin rule as the local frame, so
        // all frames share one coordinate space.
        for (LayoutFrame remoteFrame : layout.getRemoteFrames()) {
            BaseLayoutManager.transformFrame(remoteFrame, this.getLayoutOrigin(), layoutWidth, layoutHeight);
        }

        // Check for a user layout.
        SingleAction<LayoutArgs> onLayout = this.getOnLayout();
        // The handler gets the layout object after the transform, along with the size and remote
        // count used to build it.
        if (onLayout != null) {
            try {
                LayoutArgs args = new LayoutArgs();
                args.setLayout(layout);
                args.setLayoutWidth(layoutWidth);
                args.setLayoutHeight(layoutHeight);
                args.setRemoteCount(remoteFramesCount);
                args.setLayoutManager(this);

                onLayout.invoke(args);
            }
            catch (Exception ex) {
                // A handler exception goes first to the unhandled-exception subscribers. It is
                // raised asynchronously only when none of them marks it handled, so getLayout
                // itself still returns the layout.
                boolean handled = this.raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "BaseLayoutManager -> OnLayout");
                }
            }
        }
        // The same Layout instance that was passed to the handler is returned.
        return layout;
    }
	
	/**
	 * Returns whether a subscriber set Handled on the arguments. It returns false when there are
	 * no subscribers, so the caller then raises the exception asynchronously.
	 */
	private boolean raiseUnhandledException(Exception ex) throws Exception {
        // Copied to a local so a subscriber removed at the same time cannot make the invoke hit a
        // null field.
        SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
        if (onUnhandledException != null) {
            UnhandledExceptionArgs args = new UnhandledExceptionArgs();
            args.setException(ex);
            try {
                onUnhandledException.invoke(args);
            }
			catch (Exception handlingException) {
                // An exception from a subscriber itself is raised asynchronously. The handled flag
                // set before it threw is still returned below.
                AsyncException.asyncThrow(handlingException, "BaseLayoutManager -> OnUnhandledException");
            }
			// Handled defaults to whatever UnhandledExceptionArgs starts with. A subscriber has to
			// set it for the original exception to be treated as handled.
			return args.getHandled();
        }
		return false;
    }

    /**
    * Gets the most recently added remote video control corresponding to peer ID.
    */
    private Object getNewestRemoteVideoControl(String peerId) throws Exception {
        // Returns null for an unknown peer. Otherwise index 0, because addRemoteVideoControlUI
        // always puts the newest control first.
        Object[] peerRemoteVideoControls = getRemoteVideoControlsInternal(peerId);
        if (peerRemoteVideoControls == null) {
            return null;
        }
        return peerRemoteVideoControls[0];
    }

    /**
    * Gets the least recently added remote video control corresponding to peer ID.
    */
    private Object getOldestRemoteVideoControl(String peerId) throws Exception {
        // The last element is the control added earliest for this peer. This is the one
        // removeRemoteVideoControl removes.
        Object[] peerRemoteVideoControls = getRemoteVideoControlsInternal(peerId);
        if (peerRemoteVideoControls == null) {
            return null;
        }
        return peerRemoteVideoControls[ArrayExtensions.getLength(peerRemoteVideoControls)-1];
    }

    /**
    * Gets the peer IDs of the current remote video controls.
    */
    public String[] getPeerIds() {
        // Copies the keys into a new array under the lock, so callers can loop over it while the
        // table changes on the UI thread.
        ArrayList<String> peerIds = new ArrayList<String>();
        synchronized (_remoteVideoControlsLock) {
            for (String peerId : HashMapExtensions.getKeys(_remoteVideoControlsTable)) {
				peerIds.add(peerId);
            }
        }
        return peerIds.toArray(new String[]{});
    }

    /**
    * The remote video control corresponding to the specified peer ID.
    */
    public Object getRemoteVideoControl(String peerId) throws Exception {
        // Unlike the add and remove methods, which log and return false, the getters throw on a
        // null peer ID.
        if (peerId == null) {
            throw new Exception("Could not get remote video control. The peer ID cannot be null.");
        }
        return getNewestRemoteVideoControl(peerId);
    }

    /**
    * Gets the current remote video controls.
    */
    public Object[] getRemoteVideoControls() throws Exception {
        // Takes a snapshot of the peer IDs first and then looks each one up. A peer removed
        // between the two steps yields a null element.
        return getRemoteVideoControls(getPeerIds());
    }

    /***
    * Gets the remote video controls corresponding to the peer IDs.
    */
    public Object[] getRemoteVideoControls(String[] peerIds) throws Exception {
        // Each entry is that peer's newest control, or null for a peer with no controls. The
        // result always has one element per given ID.
        if (peerIds == null) {
            throw new Exception("Could not get remote video controls. The peer IDs cannot be null.");
        }
        ArrayList<Object> remoteVideoControls = new ArrayList<Object>();
        // Holding the lock for the whole loop gives one consistent view of the table. The nested
        // lookups take the same lock again, which the reentrant monitor allows.
        synchronized (_remoteVideoControlsLock) {
            for (String peerId : peerIds) {
				remoteVideoControls.add(getRemoteVideoControl(peerId));
            }
        }
        return remoteVideoControls.toArray(new Object[]{});
    }

    /**
     * Returns the stored array itself or null. Callers copy it before building a new array, so the
     * stored array is never changed.
     */
    private Object[] getRemoteVideoControlsInternal(String peerId) throws Exception {
        if (peerId == null) {
            throw new Exception("The peer ID cannot be null.");
        }
        Object[] remoteVideoControls = null;
        synchronized (_remoteVideoControlsLock) {
			// tryGetValue reports through a holder, so the result is read back from the holder
			// after the call.
			Holder<Object[]> remoteVideoControlsHolder = new Holder<Object[]>(remoteVideoControls);
			boolean detected = HashMapExtensions.tryGetValue(_remoteVideoControlsTable, peerId, remoteVideoControlsHolder);
			remoteVideoControls = remoteVideoControlsHolder.getValue();
			// A missed lookup is forced to null, so callers only need a null check and never see a
			// leftover value from the holder.
			if (!detected) {
				remoteVideoControls = null;
            }
        }
        return remoteVideoControls;
    }

    /**
     * The local frame covers the whole layout, and the remote frames are left as Layout's default.
     */
    private static Layout getSingleLayout(int layoutWidth, int layoutHeight) {
        Layout layout = new Layout();
        layout.setLocalFrame(new LayoutFrame(0, 0, layoutWidth, layoutHeight));
        return layout;
    }
	
	/**
	 * Works out the block size and margins, then places the block by alignment. For example,
	 * 640x480 with the 25% defaults and Center alignment gives 160x120 at ((640-160)/2,
	 * (480-120)/2) = (240, 180).
	 */
	private LayoutFrame calculateBlockFrame(int layoutWidth, int layoutHeight, IntegerHolder marginX, IntegerHolder marginY) {
        int width;
        int height;
        int x;
        int y;
        // When neither a fixed size nor a percent is set, 25% is written back into the settings,
        // so the default stays in effect for later calls.
        if (super.getBlockWidth() == 0 && super.getBlockWidthPercent() == 0)
        {
            super.setBlockWidthPercent(0.25d);
        }
        if (super.getBlockHeight() == 0 && super.getBlockHeightPercent() == 0)
        {
            super.setBlockHeightPercent(0.25d);
        }
        // A fixed pixel size greater than 0 wins over the percent. The percent result is cut to an
        // int, so 25% of 641 gives 160.
        if (super.getBlockWidth() > 0) {
            width = super.getBlockWidth();
        }
        else {
            width = (int)(layoutWidth * super.getBlockWidthPercent());
        }
        if (super.getBlockHeight() > 0) {
            height = super.getBlockHeight();
        }
        else {
            height = (int)(layoutHeight * super.getBlockHeightPercent());
        }

        // The margins follow the same rule. The results are written to the holders so
        // getBlockLayout can use them for spacing.
        if (super.getBlockMarginX() > 0) {
            marginX.setValue(super.getBlockMarginX());
        }
        else {
            marginX.setValue((int)(layoutWidth * super.getBlockMarginXPercent()));
        }

        if (super.getBlockMarginY() > 0) {
            marginY.setValue(super.getBlockMarginY());
        }
        else {
            marginY.setValue((int)(layoutHeight * super.getBlockMarginYPercent()));
        }

        // Middle alignments center the block horizontally, right alignments put it against the
        // right edge, and the left alignments keep x at 0. The block frame itself has no margin
        // applied.
        x = 0;
        LayoutAlignment alignment = super.getAlignment();
        if ((alignment == LayoutAlignment.Top) || (alignment == LayoutAlignment.Center) || (alignment == LayoutAlignment.Bottom)) {
            x = layoutWidth - width;
            x = BaseLayoutManager.divideByTwo(x);
        }
        else if ((alignment == LayoutAlignment.TopRight) || (alignment == LayoutAlignment.Right) || (alignment == LayoutAlignment.BottomRight)) {
            x = layoutWidth - width;
        }
        else {
            x = 0;
        }
        y = 0;
        // The same three-way choice is made vertically: middle alignments center it, bottom
        // alignments put it against the bottom, and the rest keep y at 0.
        if ((alignment == LayoutAlignment.Left) || (alignment == LayoutAlignment.Center) || (alignment == LayoutAlignment.Right)) {
            y = layoutHeight - height;
            y = BaseLayoutManager.divideByTwo(y);
        }
        else if ((alignment == LayoutAlignment.BottomLeft) || (alignment == LayoutAlignment.Bottom) || (alignment == LayoutAlignment.BottomRight)) {
            y = layoutHeight - height;
        }
        else {
            y = 0;
        }
        return new LayoutFrame(x, y, width, height);
    }
	
	/**
	 * Same rectangle as the single layout, used as the local frame under floating remote frames.
	 */
	private LayoutFrame calculateFillFrame(int layoutWidth, int layoutHeight) {
        return new LayoutFrame(0, 0, layoutWidth, layoutHeight);
    }
	
	/**
	 * A single floating frame is the first frame of a one-frame float strip, so it follows the
	 * same size, margin and alignment rules.
	 */
	private LayoutFrame calculateFloatFrame(int layoutWidth, int layoutHeight) {
        return calculateFloatFrames(layoutWidth, layoutHeight, 1)[0];
    }
	
	/**
	 * Builds a strip of float-sized frames and moves it to the aligned edge with the float
	 * margins. For example, 640x480, 25% size, 3 frames, horizontal, margin 10 and BottomRight
	 * give a 480x120 strip of three 160x120 frames, shifted to x 150 and y 350.
	 */
	private LayoutFrame[] calculateFloatFrames(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        int width;
        int height;
        int marginX;
        int marginY;
        // Missing sizes default to 25% and are saved back into the settings, as in
        // calculateBlockFrame.
        if (super.getFloatWidth() == 0 && super.getFloatWidthPercent() == 0)
        {
            super.setFloatWidthPercent(0.25d);
        }
        if (super.getFloatHeight() == 0 && super.getFloatHeightPercent() == 0)
        {
            super.setFloatHeightPercent(0.25d);
        }
        if (super.getFloatWidth() > 0) {
            width = super.getFloatWidth();
        }
        else {
            width = (int)(layoutWidth * super.getFloatWidthPercent());
        }
        if (super.getFloatHeight() > 0) {
            height = super.getFloatHeight();
        }
        else {
            height = (int)(layoutHeight * super.getFloatHeightPercent());
        }

        if (super.getFloatMarginX() > 0) {
            marginX = super.getFloatMarginX();
        }
        else {
            marginX = (int)(layoutWidth * super.getFloatMarginXPercent());
        }

        if (super.getFloatMarginY() > 0) {
            marginY = super.getFloatMarginY();
        }
        else {
            marginY = (int)(layoutHeight * super.getFloatMarginYPercent());
        }


        // The strip grows along the direction to fit every frame, but no further than the layout.
        // For example, 5 frames of width 160 in a 640-wide layout give a strip width of 640, not
        // 800.
        if (Global.equals(super.getDirection(), LayoutDirection.Horizontal)) {
            width = MathAssistant.min(layoutWidth, width * remoteFramesCount);
        }
        else {
            height = MathAssistant.min(layoutHeight, height * remoteFramesCount);
        }

        // Move calculated frame up/down by chosen margin.
        // Move calculated frame right/left by chosen margin.

        LayoutFrame[] layoutFrames = calculateInlineFrames(width, height, remoteFramesCount, 0, 0);
        // The frames start at (0, 0) inside the strip. The two passes below move them vertically
        // and then horizontally by the same amount for every frame.
        LayoutAlignment alignment = super.getAlignment();
        // Top alignments add the margin, middle alignments center the strip, and bottom alignments
        // put its far edge one margin above the bottom.
        if ((alignment == LayoutAlignment.TopLeft) || (alignment == LayoutAlignment.Top) || (alignment == LayoutAlignment.TopRight)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setY(layoutFrame.getY() + marginY);
            }
        }
        else if ((alignment == LayoutAlignment.Left) || (alignment == LayoutAlignment.Center) || (alignment == LayoutAlignment.Right)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setY(layoutFrame.getY() + BaseLayoutManager.divideByTwo(layoutHeight - height));
            }
        }
        else if ((alignment == LayoutAlignment.BottomLeft) || (alignment == LayoutAlignment.Bottom) || (alignment == LayoutAlignment.BottomRight)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setY(layoutFrame.getY() + (layoutHeight - height - marginY));
            }
        }
        // The horizontal move follows the same three cases for left, middle and right alignments.
        if ((alignment == LayoutAlignment.TopLeft) || (alignment == LayoutAlignment.Left) || (alignment == LayoutAlignment.BottomLeft)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setX(layoutFrame.getX() + marginX);
            }
        }
        else if ((alignment == LayoutAlignment.Top) || (alignment == LayoutAlignment.Center) || (alignment == LayoutAlignment.Bottom)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setX(layoutFrame.getX() + BaseLayoutManager.divideByTwo(layoutWidth - width));
            }
        }
        else if ((alignment == LayoutAlignment.TopRight) || (alignment == LayoutAlignment.Right) || (alignment == LayoutAlignment.BottomRight)) {
            for (LayoutFrame layoutFrame : layoutFrames) {
                layoutFrame.setX(layoutFrame.getX() + (layoutWidth - width - marginX));
            }
        }
        return layoutFrames;
    }
	
/**
 * Turns a grid cell into a frame by pulling it back by half the margin and shrinking it by the
 * full margin. For example, margin 10 and cell (5, 5, 325, 490) give frame (0, 0, 315, 480).
 */
private LayoutFrame calculateInlineFrame(int x, int y, int width, int height) {
        // Shrink the cell by the inline margin.
		int halfInlineMargin = BaseLayoutManager.divideByTwo(super.getInlineMargin());
        // The caller starts each cell half a margin in, so subtracting it here puts the first
        // frame exactly on the offset. Neighbouring frames are then one full margin apart.
        x -= halfInlineMargin;
        y -= halfInlineMargin;
        width -= super.getInlineMargin();
        height -= super.getInlineMargin();

        return new LayoutFrame(x, y, width, height);
    }
	
	/**
	 * Places frames in a grid inside the given rectangle starting at the offsets. Horizontal fills
	 * rows and vertical fills columns, and the last row or column is spread over its full length.
	 * For example, 3 frames in 640x480 with no margin give two 320x240 frames on top and one
	 * 640x240 frame below.
	 */
	private LayoutFrame[] calculateInlineFrames(int layoutWidth, int layoutHeight, int remoteFramesCount, int xOffset, int yOffset) {
        // Declare locals.
		ArrayList<LayoutFrame> layoutFrames = new ArrayList<LayoutFrame>();
        int rowX;
        int rowY;

        // Optimize table size.
        LayoutTable table = BaseLayoutManager.calculateTable(layoutWidth + super.getInlineMargin(), layoutHeight + super.getInlineMargin(), remoteFramesCount);
        

        // Transform the layout into a cell grid that fills the layout.
        int columns = table.getColumnCount();
        // The table was sized for the layout plus one margin, so after each frame is shrunk by a
        // margin the outer frames line up with the edges. For example, 640 wide, margin 10 and 2
        // columns give cells of 325 and frames at x 0 and 325, each 315 wide, ending at 640.
        int rows = table.getRowCount();
        int cellWidth = table.getCellWidth();
        int cellHeight = table.getCellHeight();
        int halfInlineMargin = BaseLayoutManager.divideByTwo(super.getInlineMargin());
        int frameIndex = 0;

        // In horizontal direction the frames are produced row by row, left to right, which sets
        // the frame order that getInlineLayout's index choices rely on.
        if (Global.equals(super.getDirection(), LayoutDirection.Horizontal)) {
            rowY = yOffset + halfInlineMargin;
            // Leftover pixels are handed out one at a time to the first rows.
            int heightRemainder = layoutHeight - (rows * cellHeight) + super.getInlineMargin();
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                // Because the cell height is floor((height+margin)/rows), the remainder is between
                // 0 and rows-1. For example, a remainder of 2 makes the first two rows one pixel
                // taller.
                int heightExtra = rowIndex < heightRemainder ? 1 : 0;
                int columnsCount = columns;
                // The last row gets whatever frames are left. For example, 5 frames in a 3-column
                // table leave 2 for the last row.
                if (rowIndex == rows - 1) {
                    columnsCount = remoteFramesCount - frameIndex;
                }
                rowX = xOffset + halfInlineMargin;

                // A last row with fewer frames would leave a gap, so it is laid out again as its
                // own grid in the remaining height. With a single row there is nothing left over
                // and the normal loop is used.
                if ((rowIndex == rows - 1) && (rows > 1)) {
                    // For the last row, recursively lay out the frames with the remaining space for 
                    // the desired number of rows.
                    rowX -= halfInlineMargin;
                    rowY -= halfInlineMargin;
                    // Half a margin is taken back first because the recursive call adds it again.
                    // The height passed in is the remaining space from the current row's top to
                    // the bottom of the area.
                    ArrayListExtensions.addRange(layoutFrames, calculateInlineFrames(layoutWidth, yOffset + layoutHeight - rowY, columnsCount, rowX, rowY));
                }
                else {
                    // Leftover pixels are handed out one at a time to the first columns.
                    int widthRemainder = layoutWidth - (columnsCount * cellWidth) + super.getInlineMargin();
                    for (int columnIndex = 0; columnIndex < columnsCount; columnIndex++) {
                        int widthExtra = columnIndex < widthRemainder ? 1 : 0;
                        // Each cell's size includes its one-pixel extra, and the next x moves by
                        // the same amount, so the widths add up to the full layout.
                        LayoutFrame layoutFrame = calculateInlineFrame(rowX, rowY, cellWidth + widthExtra, cellHeight + heightExtra);
                        layoutFrames.add(layoutFrame);
                        rowX += cellWidth + widthExtra;
                        ++frameIndex;
                    }
                }
                // The row step is added after the recursive last row too, but no row follows it,
                // so the value is not used again.
                rowY += cellHeight + heightExtra;
            }
        }
        else
        {
            // Vertical direction is the transpose: frames are produced column by column, top to
            // bottom, and the last column is laid out again using the remaining width.
            rowX = xOffset + halfInlineMargin;
            // Leftover pixels are handed out one at a time to the first columns.
            int widthRemainder = layoutWidth - (columns * cellWidth) + super.getInlineMargin();
            for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                int widthExtra = columnIndex < widthRemainder ? 1 : 0;
                int rowsCount = rows;
                if (columnIndex == columns - 1) {
                    rowsCount = remoteFramesCount - frameIndex;
                }
                rowY = yOffset + halfInlineMargin;

                // Mirrors the last-row case: a last column with fewer frames is spread over the
                // full height as its own grid.
                if ((columnIndex == columns - 1) && (columns > 1)) {
                    // For the last column, recursively lay out the frames with the remaining space for 
                    // the desired number of columns.
                    rowX -= halfInlineMargin;
                    rowY -= halfInlineMargin;
                    ArrayListExtensions.addRange(layoutFrames, calculateInlineFrames(xOffset + layoutWidth - rowX, layoutHeight, rowsCount, rowX, rowY));
                }
                else {
                    // Leftover pixels are handed out one at a time to the first rows.
                    int heightRemainder = layoutHeight - (rowsCount * cellHeight) + super.getInlineMargin();
                    for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
                        int heightExtra = rowIndex < heightRemainder ? 1 : 0;
                        LayoutFrame layoutFrame = calculateInlineFrame(rowX, rowY, cellWidth + widthExtra, cellHeight + heightExtra);
                        layoutFrames.add(layoutFrame);
                        rowY += cellHeight + heightExtra;
                        ++frameIndex;
                    }
                }
                rowX += cellWidth + widthExtra;
            }
        }

        return layoutFrames.toArray(new LayoutFrame[]{});
    }
	
	/**
	 * Concatenates the two arrays in order. Either one can be empty. The frames are referenced,
	 * not copied.
	 */
	private static LayoutFrame[] mergeLayoutFrames(LayoutFrame[] firstPassLayoutFrames, LayoutFrame[] secondPassLayoutFrames) {
        int firstPassCount = ArrayExtensions.getLength(firstPassLayoutFrames);
        int secondPassCount = ArrayExtensions.getLength(secondPassLayoutFrames);
        LayoutFrame[] layoutFrames = new LayoutFrame[firstPassCount + secondPassCount];

        for (int i = 0; i < firstPassCount; i++) {
            layoutFrames[i] = firstPassLayoutFrames[i];
        }
        for (int i = 0; i < secondPassCount; i++) {
            layoutFrames[i + firstPassCount] = secondPassLayoutFrames[i];
        }

        return layoutFrames;
    }
	
	/**
	 * Tries every column count from remoteFramesCount down to 1 and keeps the one whose smaller
	 * cell side is largest. For example, 3 frames in 640x480: 3 columns give 213.3, 2 columns give
	 * 240 (2x2) and 1 column gives 160, so 2 columns win with 320x240 cells.
	 */
	private static LayoutTable calculateTable(int layoutWidth, int layoutHeight, int remoteFramesCount) {
        double testColumns;
        double testRows;
        double testCellWidth;
        double testCellHeight;
        double testCellMin;
        double columns = 1;
        double rows = 1;
        double cellMin = 0;
        // The divisions here are done in floating point, so the rows come from a true ceiling. For
        // example, 3/2 gives 2 rows.
        for (testColumns = remoteFramesCount; testColumns >= 1; testColumns--) {
            testRows = MathAssistant.ceil(remoteFramesCount / testColumns);
            testCellWidth = layoutWidth / testColumns;
            testCellHeight = layoutHeight / testRows;

            if (testCellWidth < testCellHeight) {
                testCellMin = testCellWidth;
            }
            else {
                testCellMin = testCellHeight;
            }

            // The comparison is >=, and later candidates have fewer columns, so a tie goes to the
            // table with fewer columns. With zero frames the loop never runs and the table stays
            // 1x1.
            if (testCellMin >= cellMin) {
                cellMin = testCellMin;
                columns = testColumns;
                rows = testRows;
            }
        }
        // The cell size is floored to whole pixels. calculateInlineFrames hands the leftover
        // pixels out again one at a time.
        return new LayoutTable((int)columns, (int)rows, (int)MathAssistant.floor(layoutWidth / columns), (int)MathAssistant.floor(layoutHeight / rows));
    }
	
	/**
	 * Divides by two with floor, so odd and negative values round down. For example, 5 gives 2 and
	 * -3 gives -2.
	 */
	private static int divideByTwo(int value) {
        return (int)MathAssistant.floor(value / 2.0);
    }

    /**
     * Collects the indexes of frames whose y equals the largest y, in array order. Only exact
     * equality is used, which works because frames in one row share the same accumulated y.
     */
    private static int[] getBottomRowIndexes(LayoutFrame[] inlineFrames) {
        int rowY;
        int frameIndex;
        int[] rowIndexes;
        int index;
        int count;

        rowY = BaseLayoutManager.getYMax(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                count++;
            }
        }
        rowIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                rowIndexes[index++] = frameIndex;
            }
        }
        return rowIndexes;
    }
	
	/**
	 * Collects the indexes of frames in the column chosen by getXMid, the existing x closest to
	 * the middle, in array order.
	 */
	private static int[] getCenterColumnIndexes(LayoutFrame[] inlineFrames) {
        int columnX;
        int frameIndex;
        int[] columnIndexes;
        int index;
        int count;

        columnX = BaseLayoutManager.getXMid(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                count++;
            }
        }
        columnIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                columnIndexes[index++] = frameIndex;
            }
        }
        return columnIndexes;
    }
	
	/**
	 * Collects the indexes of frames in the row chosen by getYMid, the existing y closest to the
	 * middle.
	 */
	private static int[] getCenterRowIndexes(LayoutFrame[] inlineFrames) {
        int rowY;
        int frameIndex;
        int[] rowIndexes;
        int index;
        int count;

        rowY = BaseLayoutManager.getYMid(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                count++;
            }
        }
        rowIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                rowIndexes[index++] = frameIndex;
            }
        }
        return rowIndexes;
    }
	
	/**
	 * Collects the indexes of frames whose x equals the smallest x, giving the left column in
	 * top-to-bottom order for either direction.
	 */
	private static int[] getLeftColumnIndexes(LayoutFrame[] inlineFrames) {
        int columnX;
        int frameIndex;
        int[] columnIndexes;
        int index;
        int count;

        columnX = BaseLayoutManager.getXMin(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                count++;
            }
        }
        columnIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                columnIndexes[index++] = frameIndex;
            }
        }
        return columnIndexes;
    }
	
	/**
	 * Collects the indexes of frames whose x equals the largest x, giving the right column.
	 */
	private static int[] getRightColumnIndexes(LayoutFrame[] inlineFrames) {
        int columnX;
        int frameIndex;
        int[] columnIndexes;
        int index;
        int count;

        columnX = BaseLayoutManager.getXMax(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                count++;
            }
        }
        columnIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getX() == columnX) {
                columnIndexes[index++] = frameIndex;
            }
        }
        return columnIndexes;
    }
	
	/**
	 * Collects the indexes of frames whose y equals the smallest y, giving the top row in
	 * left-to-right order.
	 */
	private static int[] getTopRowIndexes(LayoutFrame[] inlineFrames) {
        int rowY;
        int frameIndex;
        int[] rowIndexes;
        int index;
        int count;

        rowY = BaseLayoutManager.getYMin(inlineFrames);
        count = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                count++;
            }
        }
        rowIndexes = new int[count];
        index = 0;
        for (frameIndex = 0; frameIndex < inlineFrames.length; frameIndex++) {
            if (inlineFrames[frameIndex].getY() == rowY) {
                rowIndexes[index++] = frameIndex;
            }
        }
        return rowIndexes;
    }
	
	/**
	 * Linear scan for the largest frame x, starting from the first frame.
	 */
	private static int getXMax(LayoutFrame[] inlineFrames) {
        int x;
        LayoutFrame inlineFrame;

        if (inlineFrames.length == 0) {
            return inlineFrames[0].getX();
        }
        // The scan starts from element 0, so the loop checks only the remaining frames.
        x = inlineFrames[0].getX();
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            if (inlineFrame.getX() > x) {
                x = inlineFrame.getX();
            }
        }
        return x;
    }
	
	/**
	 * Returns the frame x nearest to the midpoint of the smallest and largest x, so the result is
	 * always a real column position.
	 */
	private static int getXMid(LayoutFrame[] inlineFrames) {
        int xMin = BaseLayoutManager.getXMin(inlineFrames);
        int xMax = BaseLayoutManager.getXMax(inlineFrames);

        int xMid;
        int x;
        int lastDelta;
        LayoutFrame inlineFrame;

        // With a single column its x is returned directly, and no midpoint is computed.
        if (xMin == xMax) {
            return xMin;
        }
        else {
            xMid = BaseLayoutManager.divideByTwo(xMin + xMax);
        }

        // Strict < keeps the earliest frame on a tie. For example, columns at 0 and 320 give
        // midpoint 160, both 160 away, so 0 is returned.
        x = inlineFrames[0].getX();
        lastDelta = MathAssistant.abs(xMid - x);
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            int delta = MathAssistant.abs(xMid - inlineFrame.getX());
            if (delta < lastDelta) {
                x = inlineFrame.getX();
                lastDelta = delta;
            }
        }
        return x;
    }
	
	/**
	 * Linear scan for the smallest frame x.
	 */
	private static int getXMin(LayoutFrame[] inlineFrames) {
        int x;
        LayoutFrame inlineFrame;

        if (inlineFrames.length == 0) {
            return inlineFrames[0].getX();
        }
        x = inlineFrames[0].getX();
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            if (inlineFrame.getX() < x) {
                x = inlineFrame.getX();
            }
        }
        return x;
    }
	
	/**
	 * Linear scan for the largest frame y.
	 */
	private static int getYMax(LayoutFrame[] inlineFrames) {
        int y;
        LayoutFrame inlineFrame;

        if (inlineFrames.length == 0) {
            return inlineFrames[0].getY();
        }
        y = inlineFrames[0].getY();
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            if (inlineFrame.getY() > y) {
                y = inlineFrame.getY();
            }
        }
        return y;
    }
	
	/**
	 * The y counterpart of getXMid. For example, rows at 0 and 240 give midpoint 120, and the tie
	 * returns 0.
	 */
	private static int getYMid(LayoutFrame[] inlineFrames) {
        int yMin = BaseLayoutManager.getYMin(inlineFrames);
        int yMax = BaseLayoutManager.getYMax(inlineFrames);

        int yMid;
        int y;
        int lastDelta;
        LayoutFrame inlineFrame;

        if (yMin == yMax) {
            return yMin;
        }
        else {
            yMid = BaseLayoutManager.divideByTwo(yMin + yMax);
        }
        y = inlineFrames[0].getY();
        lastDelta = MathAssistant.abs(yMid - y);
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            int delta = MathAssistant.abs(yMid - inlineFrame.getY());
            if (delta < lastDelta) {
                y = inlineFrame.getY();
                lastDelta = delta;
            }
        }
        return y;
    }
	
	/**
	 * Linear scan for the smallest frame y.
	 */
	private static int getYMin(LayoutFrame[] inlineFrames) {
        int y;
        LayoutFrame inlineFrame;

        if (inlineFrames.length == 0) {
            return inlineFrames[0].getY();
        }
        y = inlineFrames[0].getY();
        for (int i = 1; i < inlineFrames.length; i++) {
            inlineFrame = inlineFrames[i];
            if (inlineFrame.getY() < y) {
                y = inlineFrame.getY();
            }
        }
        return y;
    }
	
	/**
	 * Mirrors a frame in place, inside a layout of the given size, so the origin can be any
	 * corner. For example, with TopRight a 160-wide frame at x 0 in a 640-wide layout moves to x
	 * 480. TopLeft or any other value leaves it as it is.
	 */
	private static void transformFrame(LayoutFrame layoutFrame, LayoutOrigin layoutOrigin, int layoutWidth, int layoutHeight) {
        boolean originLeft;
        boolean originTop;

        // Determine the position the API origin.
        originLeft = false;
        originTop = false;
        // TopRight flips only x, BottomRight flips both axes, and BottomLeft flips only y.
        if (layoutOrigin == LayoutOrigin.TopRight) {
            originLeft = true;
        }
        else if (layoutOrigin == LayoutOrigin.BottomRight) {
            originLeft = true;
            originTop = true;
        }
        else if (layoutOrigin == LayoutOrigin.BottomLeft) {
            originTop = true;
        }

        // Transform the frames based upon the API origin.
        if (originLeft) {
            // The frame's width is subtracted as well, so its far edge, not its near edge, lands
            // where the near edge used to be.
            layoutFrame.setX(layoutWidth - layoutFrame.getX() - layoutFrame.getWidth());
        }
        if (originTop) {
            layoutFrame.setY(layoutHeight - layoutFrame.getY() - layoutFrame.getHeight());
        }
    }
	
	/**
	 * Returns every frame except the one at index, keeping order. For example, 4 frames and index
	 * 1 give take(0,1) = [f0] and take(2,2) = [f2, f3], merged into [f0, f2, f3].
	 */
	private static LayoutFrame[] spliceLayoutFrame(LayoutFrame[] inlineFrames, int index) {
        LayoutFrame[] firstPassLayoutFrames = BaseLayoutManager.takeLayoutFrames(inlineFrames, 0, index);
        LayoutFrame[] secondPassLayoutFrames = BaseLayoutManager.takeLayoutFrames(inlineFrames, index + 1, ArrayExtensions.getLength(inlineFrames) - (index + 1));

        return BaseLayoutManager.mergeLayoutFrames(firstPassLayoutFrames, secondPassLayoutFrames);
    }
	
	/**
	 * Copies count references starting at index. A count of 0 returns an empty array.
	 */
	private static LayoutFrame[] takeLayoutFrames(LayoutFrame[] inlineFrames, int index, int count) {
        LayoutFrame[] layoutFrames = new LayoutFrame[count];

        for (int i = 0; i < ArrayExtensions.getLength(layoutFrames); i++) {
            layoutFrames[i] = inlineFrames[index + i];
        }

        return layoutFrames;
    }

    /**
    * Removes a remote video control by peer ID.
    */
    public boolean removeRemoteVideoControl(final String peerId) throws Exception {
        // A null peer ID is rejected with false. An unknown peer passes, because the null oldest
        // control just skips the queuing.
        if (peerId == null) {
            Log.warn("Could not remove remote video control. The peer ID cannot be null.");

                return false;
        }
        // Remove the least recently added video control for this peer ID.
        final Object remoteVideoControl = getOldestRemoteVideoControl(peerId);

        // Make sure it's not null.
        if (remoteVideoControl != null) {
            // The control to remove is chosen on the calling thread, so the UI action removes that
            // exact control even if newer ones are added before it runs.
            try {
				final BaseLayoutManager manager = this;
				runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object peerIdObj, Object remoteVideoControl) {
					try {
						manager.removeRemoteVideoControlUI(peerIdObj, remoteVideoControl);
					}
					catch (Exception ex) { }
				}}, peerId, remoteVideoControl);
            }
            catch (Exception ex) {
                Log.error("Could not remove remote video control.", ex);
            }
        }

        // Also true when the peer had no control, so true does not confirm that anything was
        // removed.
        return true;
    }

    /**
    * Removes all remote video controls.
    */
    public void removeRemoteVideoControls() throws Exception {
        // Remove mappings for all peer IDs.
        this.removeRemoteVideoControls(getPeerIds());
    }

    /**
    * Removes a collection of remote video controls by peer ID.
    */
    public boolean removeRemoteVideoControls(String[] peerIds) throws Exception {
        // Builds two parallel arrays with one pair per control. For example, a peer holding two
        // controls appears twice, so every control it holds is removed.
        if (peerIds == null) {
            Log.warn("Could not remove remote video controls. The peer IDs cannot be null.");

                return false;
        }
        try {
			// Pairs each peer with every control it holds, so all of them are removed.
			ArrayList<String> controlPeerIds = new ArrayList<String>();
			ArrayList<Object> remoteVideoControls = new ArrayList<Object>();
			// A null ID in the array makes getRemoteVideoControlsInternal throw. The catch below
			// logs it, nothing is queued, and the method still returns true.
			for (String peerId : peerIds) {
				Object[] peerRemoteVideoControls = getRemoteVideoControlsInternal(peerId);
				for (int i = 0; peerRemoteVideoControls != null && i < ArrayExtensions.getLength(peerRemoteVideoControls); ++i) {
					controlPeerIds.add(peerId);
					remoteVideoControls.add(peerRemoteVideoControls[i]);
				}
			}
			final BaseLayoutManager manager = this;
			// The pairs go to the UI thread as one batch, so all removals share one lock hold and
			// one layout pass.
			runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object peerIdsObj, Object remoteVideoControlsObj) {
				try {
					manager.removeRemoteVideoControlsUI(peerIdsObj, remoteVideoControlsObj);
				}
				catch (Exception ex) { }
			}}, controlPeerIds.toArray(new String[]{}), remoteVideoControls.toArray(new Object[]{}));
        }
        catch (Exception ex) {
            // Failures are logged, not passed on, keeping the add and remove methods consistent in
            // returning true after validation.
            Log.error("Could not remove remote video controls.", ex);
        }

        return true;
    }

	/**
	 * Runs on the UI thread. It removes each pair with _inBatch set and then runs one doLayout.
	 */
	private void removeRemoteVideoControlsUI(Object peerIdsObj, Object remoteVideoControlsObj) throws Exception {
		String[] peerIds = (String[])peerIdsObj;
		Object[] remoteVideoControls = (Object[])remoteVideoControlsObj;
		synchronized (_remoteVideoControlsLock) {
			// Set and cleared inside the lock, so an add or remove running at the same time on
			// another thread still runs its own layout.
			_inBatch = true;
			for (int i = 0; i < ArrayExtensions.getLength(peerIds); ++i) {
				removeRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
			}
			_inBatch = false;
			doLayout();
		}
	}
	
	/**
	 * Rebuilds the peer's array without the given control and removes the key when nothing is
	 * left. The control is taken out of the container even when it was not in the peer's list.
	 */
	private void removeRemoteVideoControlUI(Object peerIdObj, Object remoteVideoControlObj) throws Exception {
		String peerId = (String)peerIdObj;
		synchronized (_remoteVideoControlsLock) {
			ArrayList<Object> videoControls = new ArrayList<Object>();

			Object[] currentVideoControls = getRemoteVideoControlsInternal(peerId);
			if (currentVideoControls != null) {
				ArrayListExtensions.addRange(videoControls, currentVideoControls);
			}
			// ArrayList.remove(Object) removes only the first element equal to it, so a control
			// added twice for one peer loses one entry per call.
			videoControls.remove(remoteVideoControlObj);

			// Happens before the table update. If removeFromContainer throws, the table keeps the
			// control.
			removeFromContainer(remoteVideoControlObj);

			// An empty list removes the key instead of storing an empty array. This keeps the rule
			// that every stored peer has at least one control, which getNewest and getOldest rely
			// on.
			if (ArrayListExtensions.getCount(videoControls) == 0) {
				HashMapExtensions.remove(_remoteVideoControlsTable, peerId);
			}
			else {
				HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, videoControls.toArray(new Object[]{}));
            }
			
			// A single removal lays out at once, while a batch leaves it to
			// removeRemoteVideoControlsUI.
			if (!_inBatch) {
				doLayout();
			}
		}
	}

    /**
    * Removes a remote video control from the container.
    */
    public abstract void removeFromContainer(Object remoteVideoControl);

    /**
    * Resets the layout manager which removes all remote video controls and unsets the local video control.
    */
    public void reset() throws Exception {
        // Removals are queued before the local unset. Whether they run in that order depends on
        // the subclass's runOnUIThread.
        removeRemoteVideoControls();
        unsetLocalVideoControl();
    }

    /**
    * Runs an action on the UI thread.
    */
    public abstract void runOnUIThread(DoubleAction<Object, Object> action, Object state1, Object state2) throws Exception;

    /**
    * Sets the local video control for display within the layout.
    */
    public boolean setLocalVideoControl(final Object localVideoControl) {
        // Null is rejected, and so is a second local control while one is set, so there is never
        // more than one local control.
        if (localVideoControl == null) {
            Log.warn("Could not set local video control. The local video control cannot be null.");

                return false;
        }
        // Checks the field on the calling thread. It becomes non-null only once the queued UI
        // action runs.
        if (getLocalVideoControl() != null) {
            Log.warn("Could not set local video control. A local video control already exists.");

                return false;
        }
        if (localVideoControl != null) {
            try {
				final BaseLayoutManager manager = this;
				// The second state argument is unused and passed as null, because the action takes
				// two arguments but only the control is needed.
				runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object localVideoControlObj, Object unused) {
					try {
						manager.setLocalVideoControlUI(localVideoControlObj, unused);
					}
					catch (Exception ex) { }
				}}, localVideoControl, null);
            }
            catch (Exception ex) {
                Log.error("Could not set local video control.", ex);
            }
        }
        return true;
    }

	/**
	 * Stores the control before adding it to the container, so applyLayout inside doLayout can
	 * already read it through getLocalVideoControl.
	 */
	private void setLocalVideoControlUI(Object localVideoControlObj, Object unused) {
		_localVideoControl = localVideoControlObj;
		addToContainer(localVideoControlObj);
		doLayout();
	}
	
	/**
	* Unsets the local video control for display within the layout.
	*/
	public boolean unsetLocalVideoControl() {
		// The current control is read here and handed to the UI action, so that action removes the
		// control that was set at the time of this call.
		final Object localVideoControl = getLocalVideoControl();
		if (localVideoControl == null) {
			Log.warn("Could not unset local video control. A local video control does not exist.");

				return false;
		}
		try {
			final BaseLayoutManager manager = this;
			runOnUIThread(new DoubleAction<Object, Object>() { public void invoke(Object localVideoControl, Object unused) {
				try {
					manager.unsetLocalVideoControlUI(localVideoControl, unused);
				}
				catch (Exception ex) { }
			}}, localVideoControl, null);
		}
		catch (Exception ex) {
			Log.error("Could not unset local video control.", ex);
		}
		return true;
	}

	/**
	 * Clears the field before removing the control from the container and laying out, so
	 * applyLayout no longer sees a local control.
	 */
	private void unsetLocalVideoControlUI(Object localVideoControl, Object unused) {
		_localVideoControl = null;
		removeFromContainer(localVideoControl);
		doLayout();
	}
}
