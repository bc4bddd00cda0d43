/*
 * Drives a screen of menu scenes that are built from resource tables. enterScene reads the scene
 * table (getPixelValue(sceneId, 0)) and the widget table (getPixelValue(sceneId, 1)), and from
 * them builds a new Widget tree, its soft-key markers and its initial focus. It also starts a
 * slide transition away from the old tree. Each tick, updateNavigation turns key presses into
 * focus moves, scrolling and actions. onPaint advances the transition and draws the old and new
 * trees. All behaviour goes through applyAction, where the low 10 bits pick the action and the
 * higher bits carry its argument. An 8-slot int state array is loaded on the first frame and saved
 * on destroy or on action 22.
 */
package unnamed;

/**
 * Base class for all UI scenes.
 * Manages navigation, widget tree, input handling and rendering.
 */
public abstract class Scene extends GameScreen {

    /**
     * Key masks passed to consumePressed in processActions to detect the left and right soft keys.
     */
    protected static final int KEY_SOFT_LEFT = 131072;
    protected static final int KEY_SOFT_RIGHT = 1310720;

    /**
     * Resource handle; getPixelValue(sceneId, k) yields the scene table (k=0), widget table (1),
     * soft-key table (2), inflate arguments (3, 4) and scroll range (6, 7).
     */
    public int sceneId = -1;
    /**
     * Data table that binds state slots to toggle values and linked texts; a negative value
     * disables toggling lookups and applyStateEffects.
     */
    public int dataIndex = -1;
    public int previousId = -1;
    public int currentId = -1;
    /**
     * Tree of the scene now shown; replaced on every enterScene.
     */
    public Widget root;

    /**
     * Tree of the scene being left, kept only while a transition runs and cleared when progress
     * reaches 1024.
     */
    private Widget leavingWidget;
    private Widget focusedWidget;

    public String[] titles;

    /**
     * Rows of the soft-key table for the current scene's left and right keys, -1 when the scene
     * has none.
     */
    private int leftIndex = -1;
    private int rightIndex = -1;
    public int localeIndex = -1;
    private Widget leftSoftKey;
    private Widget rightSoftKey;

    /**
     * Transition style; 1 uses eased progress, and any other value advances linearly in onPaint.
     */
    private int transitionKind;
    private int transitionFrames;
    /**
     * Fixed-point progress from 0 to 1024, where 1024 means the transition is complete.
     */
    public int transitionProgress;
    /**
     * 1 for forward navigation, -1 for back, and 0 when no transition is running.
     */
    private int transitionDirection;
    public int contentWidth;
    public int localeBankTable;
    public Rect viewport = new Rect();
    public Rect screenRect = new Rect();
    /**
     * history[n] holds the scene id to return to from scene n, or -1; ids are stored as bytes, so
     * they must fit the byte range.
     */
    public byte[] history;
    /**
     * Per-scene focus tag to restore on re-entry, or -1 for the default focus.
     */
    private byte[] savedStates;
    private boolean initialized;
    /**
     * Set by the first action 9 call; later calls run load steps until ResourceCache.loadStep
     * returns false.
     */
    private boolean pending;
    private boolean needsRedraw;
    /**
     * True while enterScene builds a tree, so action 23 does not lay out a half-built tree.
     */
    private boolean updating;
    public int stateId;
    /**
     * Persistent settings with exactly 8 slots; slot 4 holds sound, slot 6 the locale index and
     * slot 7 the orientation.
     */
    public int[] state;

    /**
     * Returns the widget in the given tree that holds the soft-key markers and whose width becomes
     * contentWidth; may return null.
     */
    protected abstract Widget pickWidget(Widget widget);

    /**
     * Returns the widget inside the tree under which addWidget attaches a newly inflated widget.
     */
    protected abstract Widget pickWidgetFrom(Widget w, Widget part);

    /**
     * Maps a marker side (0 left, 1 right) to the attribute argument createMarker passes to
     * readAttributes.
     */
    protected abstract int mapCode(int n);

    public Scene() {
    }

    public void onStart() {
        ResourceCache.loadDefaultGroup(0);
        this.titles = new String[2];
        // titles[0] is the application name in upper case and titles[1] its version, both read
        // from application properties and trimmed.
        this.titles[0] = readAppProperty("MIDlet-Name") + "";
        this.titles[1] = readAppProperty("MIDlet-Version") + "";
        this.titles[0] = this.titles[0].toUpperCase();
        Texts.init(203);
    }

    public void onFrameStart() {
        super.onFrameStart();
        // Runs once, on the first frame, because it needs host services that are not ready in the
        // constructor.
        if (!initialized) {
            onInit();
            state = ResourceCache.readIntRecord(stateId);
            // A missing record, or read error code 1, yields a fresh array whose locale slot is
            // -1.
            if (state == null || ResourceCache.takeErrorCode() == 1) {
                resetState(true);
            } else if (state.length != 8) {
                ResourceCache.deleteRecord(stateId);
                state = null;
                resetState(true);
                ResourceCache.markDirty(stateId);
            }
            // Slot 6 is the saved locale, or -1 after a reset, which makes the selector choose
            // one.
            localeIndex = state[6];
            int n = new LocaleSelector()
            .selectLocaleIndex(host, Texts.getLocales(), localeIndex, true);
            // a negative result is mapped back to a valid index
            if (n < 0) {
                // For example, a result of -3 becomes index 2.
                n = -(n + 1);
            }
            // Called while initialized is still false, so the chosen index is not written to slot
            // 6 here.
            setLocaleIndex(n);
            Texts.setLocale(n);
            // Since initialized is false, refresh skips applyStateEffects and only relays out the
            // tree through action 23.
            refresh();
            setSoundOn(state[4] != 0);
            // Action 14 applies the orientation stored in slot 7.
            applyAction(14);
            initialized = true;
        }
    }

    public void setViewport(int n, int n2, int n3, int n4) {
        viewport.set(n, n2, n3, n4);
        // screenRect starts as a copy of viewport and is the rectangle used for every layout pass.
        screenRect.copyFrom(viewport);
        screenRect.left = screenRect.left;
        screenRect.top = screenRect.top;
        screenRect.right = screenRect.right;
        screenRect.bottom = screenRect.bottom;
        if (root != null) {
            // Soft-key alignment depends on orientation, so the markers are realigned before the
            // tree is laid out again.
            attachMarkers(root);
            root.update(screenRect, this);
        }
    }

    public void onResize(int n, int n2) {
        setViewport(0, 0, n, n2);
    }

    public void onTick() {
        if (this.currentId >= 0) {
            updateNavigation();
        }
    }

    public void onPaint(Canvas2 canvas2) {
        if (this.currentId >= 0) {
            this.needsRedraw |= true;
            if (this.needsRedraw) {
                this.needsRedraw = false;
                canvas2.pushOrigin();
                // With transitionKind 1 and 10 frames, the divisor is 10 >> 2 = 2, so progress
                // goes 513, 769, 897, 961, 993, 1009, 1017, 1021, 1023, 1024 over ten paints. The
                // trailing +1 guarantees it reaches 1024 once the halved remainder rounds to 0.
                int n = this.transitionFrames;
                if (this.transitionKind == 1) {
                    this.transitionProgress += (1024 - this.transitionProgress) / Math.max(1, n >> 2);
                    ++this.transitionProgress;
                } else {
                    // Linear style: with 10 frames, progress gains 102 per paint and is clamped on
                    // the 11th.
                    this.transitionProgress += 1024 / Math.max(1, n);
                }
                if (this.transitionProgress >= 1024) {
                    this.transitionProgress = 1024;
                    // Completion work runs once per transition, because leavingWidget is nulled
                    // here. The action applied is column 4 of the previous scene's row in the
                    // scene table.
                    if (this.leavingWidget != null) {
                        this.leavingWidget = null;
                        this.onTransitionFinished(this.previousId, this.transitionDirection);
                        this.applyAction(ResourceCache.getPixel(ResourceCache.getPixelValue(this.sceneId, 0), this.previousId, 4));
                    }
                    // Cleared before paintTransition, so the final frame draws the new tree
                    // without any offset.
                    this.transitionDirection = 0;
                }
                paintTransition(canvas2, this.transitionKind);
                if (root != null) {
                    // Visibility conditions are evaluated on every paint, and a change in them
                    // triggers a fresh layout.
                    if (this.root.applyVisibility(this)) {
                        this.root.update(this.screenRect, this);
                    }
                    if (focusedWidget != null) {
                        // The scroll container (flag 64) first scrolls the focused child into
                        // view. Then the focus fill is painted before root.draw, so the fill lies
                        // under the tree.
                        Widget widget = this.root.findByFlags(64);
                        if (widget != null) {
                            widget.scrollToChild(focusedWidget);
                        }
                        paintWidget(canvas2, focusedWidget);
                    }
                    // Subclasses draw extra content for the current scene before the tree is drawn
                    // on top.
                    this.paintOverlay(canvas2, this.root, this.currentId);
                    this.root.draw(canvas2);
                }
                canvas2.popOrigin();
            }
        }
    }

    protected void paintWidget(Canvas2 canvas2, Widget widget) {
        Rect rect = widget.getBounds();
        canvas2.setColor(-65536);
        canvas2.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
    }

    public void paintTransition(Canvas2 canvas2, int n) {
        if (transitionDirection == 0) {
            return;
        }
        needsRedraw = true;
        if (n == 1) {
            // Slide: the old tree shifts by width*progress*direction/1024. With width 240,
            // progress 512 and direction 1, it moves -120 px.
            canvas2.translate(-(screenRect.getWidth() * transitionProgress * transitionDirection >> 10), 0);
            if (leavingWidget != null) {
                // The marker container of the old tree is hidden so its soft keys do not slide
                // with it.
                Widget widget = pickWidget(leavingWidget);
                if (widget != null) {
                    widget.setVisible(false);
                }
                paintOverlay(canvas2, leavingWidget, previousId);
                leavingWidget.draw(canvas2);
            }
            // Shifts by one full width in the travel direction, so the new tree follows the old
            // one. In the example above it is drawn at +120 px.
            canvas2.translate(screenRect.getWidth() * transitionDirection, 0);
        } else if (n == 2) {
            if (leavingWidget != null) {
                Widget widget = pickWidget(leavingWidget);
                if (widget != null) {
                    widget.setVisible(false);
                }
                paintOverlay(canvas2, leavingWidget, previousId);
                leavingWidget.draw(canvas2);
            }
        } else if (n == 3) {
            canvas2.translate(-(screenRect.getWidth() * transitionProgress * transitionDirection >> 10), 0);
            if (leavingWidget != null) {
                Widget widget = pickWidget(leavingWidget);
                if (widget != null) {
                    widget.setVisible(false);
                }
                paintOverlay(canvas2, leavingWidget, previousId);
                leavingWidget.draw(canvas2);
            }
            canvas2.translate(screenRect.getWidth() * transitionDirection, 0);
        } else if (n == 4) {
            Widget widget = pickWidget(leavingWidget);
            if (widget != null) {
                widget.setVisible(false);
            }
            paintOverlay(canvas2, leavingWidget, previousId);
            leavingWidget.draw(canvas2);
        }
    }

    public void onTransitionFinished(int n, int n2) {
    }

    protected void paintOverlay(Canvas2 canvas2, Widget widget, int n) {
    }

    public void updateNavigation() {
        if (root == null) {
            return;
        }
        // Key handling only applies when the tree has a scroll container (flag 64). Otherwise,
        // fire alone activates the focused widget.
        Widget widget = this.root.findByFlags(64);
        if (widget != null) {
            Widget widget2;
            // Scenes with flag 2 move focus to whichever child of the container is currently
            // largest.
            if (this.hasFlag(this.currentId, 2) && (widget2 = widget.getLargestChild()) != null && widget2 != focusedWidget) {
                focusWidget(widget2);
            }
            // A container with no focusable child (no flag-8 match) is scrolled page by page
            // instead of moving focus.
            if (widget.findByFlags(8) == null) {
                if (this.consumeUp()) {
                    widget.scrollPageUp();
                } else if (consumeDown()) {
                    widget.scrollPageDown();
                } else if (!this.consumeLeft() && !this.consumeRight() && this.consumeFire()) {
                    activateWidget(focusedWidget);
                }
            } else if (this.focusedWidget != null) {
                if (consumeUp()) {
                    // Focus moves among the siblings under the focused widget's parent, found by
                    // its hash. When there is no neighbour, focus stays where it is.
                    widget2 = this.root.findByHash(this.focusedWidget.getParentHash());
                    widget2 = widget2.findPreviousFocus(this.focusedWidget, 40, true);
                    if (widget2 != null) {
                        focusWidget(widget2);
                    }
                } else if (consumeDown()) {
                    widget2 = this.root.findByHash(this.focusedWidget.getParentHash());
                    widget2 = widget2.findNextFocus(this.focusedWidget, 40, true);
                    if (widget2 != null) {
                        this.focusWidget(widget2);
                    }
                } else if (!this.consumeLeft() && !this.consumeRight() && this.consumeFire()) {
                    activateWidget(focusedWidget);
                }
            }
            // Scrolling animation or dirty content keeps repainting enabled.
            if (widget.isAnimating() || widget.consumeDirty()) {
                needsRedraw = true;
            }
        } else if (focusedWidget != null && consumeFire()) {
            activateWidget(focusedWidget);
        }
        // Runs every tick that a tree exists, after the navigation keys, and ends by taking the
        // remaining keys.
        this.processActions();
    }

    public void onWidgetAdded(Widget widget) {
    }

    public void focusWidget(Widget widget) {
        // Disabled widgets cannot take focus, and refocusing the same widget does not repeat its
        // focus action.
        if (!widget.isEnabled() || widget == focusedWidget) {
            return;
        }
        // The blur action of the old widget runs before the focus action of the new one.
        if (focusedWidget != null) {
            unfocusWidget(focusedWidget);
        }
        applyAction(widget.getFocusAction());
        focusedWidget = widget;
        needsRedraw = true;
    }

    public void unfocusWidget(Widget widget) {
        applyAction(widget.getBlurAction());
    }

    private void activateWidget(Widget widget) {
        if (widget != null && widget.isEnabled()) {
            applyAction(widget.getActivateAction());
        }
    }

    public void processActions() {
        // The soft-key table supplies column 4 as the condition and column 3 as the action for
        // each key row. The left key takes precedence when both keys are pressed.
        int n = ResourceCache.getPixelValue(this.sceneId, 2);
        if (consumePressed(KEY_SOFT_LEFT)) {
            if (leftIndex >= 0 && checkCondition(ResourceCache.getPixel(n, leftIndex, 4))) {
                applyAction(ResourceCache.getPixel(n, leftIndex, 3));
            }
        } else if (consumePressed(KEY_SOFT_RIGHT) && rightIndex >= 0 && checkCondition(ResourceCache.getPixel(n, rightIndex, 4))) {
            applyAction(ResourceCache.getPixel(n, rightIndex, 3));
        }
        // Takes all pending keys, so presses not handled this tick are dropped.
        takeKeys();
    }

    public boolean checkCondition(int n) {
        // Only the low 10 bits choose the condition. Code 5 holds when no load is running and the
        // cache is fully loaded; code 6 holds while no locale is chosen.
        switch (n & 1023) {
            case 5: {
                return !pending && ResourceCache.isFullyLoaded();
            }
            case 6: {
                return this.localeIndex < 0;
            }
        }
        return super.checkCondition(n);
    }

    public void applyAction(int n) {
        // Argument packed above the low 10 bits. For example, 3090 = 18 | 3 << 10 runs case 18
        // with argument 3, which calls selectPosition(3).
        int n2 = n >> 10;
        switch (n & 1023) {
            // The first call only arms loading. Later calls perform at most 100 load steps per
            // call, and are skipped in scenes with flag 4 or while a transition runs.
            case 9: {
                if (!pending) {
                    this.pending = true;
                } else {
                    if (hasFlag(this.currentId, 4) || this.transitionDirection != 0) {
                        return;
                    }
                    int n3 = 100;
                    do {
                        this.pending = ResourceCache.loadStep();
                    } while (--n3 > 0 && this.pending);
                }
                return;
            }
            case 18: {
                selectPosition(n2);
                return;
            }
            case 21: {
                ResourceCache.unload(n2);
                return;
            }
            case 17: {
                this.enterScene(n2, 0);
                return;
            }
            case 20: {
                ResourceCache.ensureLoaded(n2);
                return;
            }
            case 12: {
                // Argument 5 means reuse the current locale index, using 0 if none is set yet.
                if (n2 == 5) {
                    n2 = Math.max(0, this.localeIndex);
                }
                setLocaleIndex(n2);
                Texts.loadLocale(0, n2, localeBankTable);
                return;
            }
            case 13: {
                setSoundOn(n2 != 0);
                return;
            }
            case 11: {
                stop();
                return;
            }
            // Toggles state slot n2 between the values in columns 6 and 5 of the data-table row
            // whose column 0 equals n2. Without such a row they are 0 and 1, so 0 becomes 1, while
            // 1 or 7 becomes 0.
            case 24: {
                int n3 = this.state[n2];
                int n4 = 0;
                int n5 = 1;
                int n6 = 0;
                int n7;
                if (this.dataIndex >= 0 && (n7 = ResourceCache.indexOfValue(this.dataIndex, 0, n2)) >= 0) {
                    n5 = ResourceCache.getPixel(this.dataIndex, n7, 5);
                    n4 = ResourceCache.getPixel(this.dataIndex, n7, 6);
                    n6 = ResourceCache.getPixel(this.dataIndex, n7, 7);
                }
                int n8 = n3 == n4 ? n5 : n4;
                setState(n2, n8);
                if (n3 != n8) {
                    // When the value changes, the action in column 7 runs with the new value as
                    // its argument.
                    applyAction(n6 | n8 << 10);
                }
                this.applyStateEffects();
                this.needsRedraw = true;
                return;
            }
            case 10: {
                activateWidget(focusedWidget);
                return;
            }
            // Argument 0 sets deadline 2500 and argument 1 sets 6000; any other argument passes 0.
            case 1: {
                int n3 = 0;
                switch (n2) {
                    case 0: {
                        n3 = 2500;
                        break;
                    }
                    case 1: {
                        n3 = 6000;
                        break;
                    }
                }
                setDeadline(n2, n3);
                return;
            }
            // Orientation comes from state slot 7 and is passed to the base class with the stored
            // resize size.
            case 14: {
                this.orientation = this.state[7];
                this.landscape = this.orientation;
                super.onOrientationChange(this.orientation, this.resizeWidth, this.resizeHeight);
                return;
            }
            case 15: {
                setState(4, n2);
                setSoundOn(n2 != 0);
                this.applyStateEffects();
                return;
            }
            case 19: {
                restoreState();
                return;
            }
            case 22: {
                storeInts(this.stateId, this.state);
                return;
            }
            // Skipped during enterScene, which performs its own layout at the end.
            case 23: {
                if (!updating && root != null) {
                    this.root.update(this.screenRect, this);
                    needsRedraw = true;
                }
                return;
            }
            case 16: {
                Texts.setLocale(this.localeIndex);
                this.refresh();
                return;
            }
        }
        // Action codes not handled here fall through to the base class.
        super.applyAction(n);
    }

    public final void setSavedFocus(int n, int n2) {
        // Stored as a byte, so tags must lie within the byte range, and -1 means no saved focus.
        this.savedStates[n] = (byte) n2;
    }

    public final void setMenuResource(int n) {
        this.sceneId = n;
    }

    public final void selectPosition(int n) {
        // Selecting the current scene does nothing. Otherwise the current scene is recorded as the
        // way back, and focus is saved before the tree is replaced.
        if (n != currentId) {
            this.history[n] = (byte) currentId;
            saveFocusState();
            enterScene(n, 1);
        }
    }

    public final boolean hasFlag(int n, int n2) {
        // Tests bits of column 6 in scene n's row of the scene table.
        return (ResourceCache.getPixel(ResourceCache.getPixelValue(this.sceneId, 0), n, 6) & n2) != 0;
    }

    public void saveFocusState() {
        // Only widgets that keep their focus tag record it, so other scenes keep their previous
        // saved value.
        if (focusedWidget != null && focusedWidget.keepsFocusTag()) {
            this.savedStates[currentId] = (byte) focusedWidget.getTag();
        }
    }

    public final void restoreState() {
        // Scenes with flag 1 remember focus when left by going back; others reset it, so the next
        // entry uses the default focus.
        if (hasFlag(currentId, 1)) {
            this.saveFocusState();
        } else {
            this.savedStates[currentId] = -1;
        }
        // Goes back to the recorded previous scene with a backward slide.
        this.enterScene(this.history[currentId], -1);
    }

    public final int getCurrentId() {
        return this.currentId;
    }

    public final int getPreviousId() {
        return this.previousId;
    }

    public final Widget getRoot() {
        return this.root;
    }

    public final void setHistory(int n, int n2) {
        this.history[n] = (byte) n2;
    }

    protected void onPositionChanged(int n) {
    }

    public final void enterScene(int n, int n2) {
        // Every scene change uses the eased style with 10 frames.
        updating = true;
        transitionKind = 1;
        transitionFrames = 10;
        int n3 = ResourceCache.getPixelValue(this.sceneId, 0);
        int n4 = 0;
        // The first call sizes history and savedStates to the scene table's row count, so scene
        // ids must be valid row indexes.
        if (history == null) {
            Widget.setScrollRange(ResourceCache.getPixelValue(this.sceneId, 6), ResourceCache.getPixelValue(this.sceneId, 7));
            n4 = ResourceCache.getHeight(n3);
            history = new byte[n4];
            savedStates = new byte[n4];
            ResourceCache.fillBytes(history, (byte) -1);
            ResourceCache.fillBytes(savedStates, (byte) -1);
        }
        transitionDirection = n2;
        // Direction 0 skips the animation by starting complete; otherwise the old tree is kept to
        // slide out.
        if (n2 == 0) {
            transitionProgress = 1024;
        } else {
            leavingWidget = root;
            transitionProgress = 0;
        }
        root = null;
        focusedWidget = null;
        leftSoftKey = null;
        rightSoftKey = null;
        leftIndex = -1;
        rightIndex = -1;
        previousId = currentId;
        currentId = n;
        int n5 = ResourceCache.getPixelValue(this.sceneId, 3);
        int n6 = ResourceCache.getPixelValue(this.sceneId, 4);
        // Runs the entry action in column 3 of the scene row before the tree is built.
        this.applyAction(ResourceCache.getPixel(n3, n, 3));
        n4 = ResourceCache.getPixel(n3, n, 0);
        root = new Widget();
        root.inflate(n5, n6, n4);
        int n7 = ResourceCache.getPixelValue(this.sceneId, 1);
        n4 = ResourceCache.getHeight(n7);
        int n8 = 0;
        for (int i = 0; i < n4; ++i) {
            int n9 = ResourceCache.getPixel(n7, i, 8);
            // Only widget rows whose column 8 names this scene are inflated, in table order.
            if (n9 != n) continue;
            Widget widget = new Widget();
            widget.inflate(n5, n6, ResourceCache.getPixel(n7, i, 0));
            widget.setActivateAction(ResourceCache.getPixel(n7, i, 5));
            widget.setFocusAction(ResourceCache.getPixel(n7, i, 3));
            widget.setBlurAction(ResourceCache.getPixel(n7, i, 4));
            widget.setEnableCondition(ResourceCache.getPixel(n7, i, 6));
            widget.setVisibleCondition(ResourceCache.getPixel(n7, i, 7));
            n9 = ResourceCache.getPixel(n7, i, 2);
            int n10 = ResourceCache.getPixel(n7, i, 1);
            // A text id is applied only when it is not negative, and a resource id only when it is
            // not -1.
            if (n9 >= 0) {
                widget.setTextIdAll(n9);
            }
            if (n10 != -1) {
                widget.setResourceIdAll(n10);
            }
            // Focusable widgets receive tags 0, 1, 2 and so on in table order; these are the tags
            // saveFocusState stores.
            n8 = this.addWidget(root, widget, n8);
        }
        n4 = ResourceCache.getPixel(n3, n, 5);
        this.layoutWidgets(root, n);
        // Alignment from column 5 of the scene row is applied only when it is not negative.
        if (n4 >= 0) {
            this.applyAlign(root, n4);
        }
        root.applyVisibility(this);
        // Columns 1 and 2 of the scene row choose the soft-key rows; a negative row yields no
        // marker.
        leftIndex = ResourceCache.getPixel(n3, n, 1);
        rightIndex = ResourceCache.getPixel(n3, n, 2);
        this.leftSoftKey = this.createMarker(n5, leftIndex, 0);
        rightSoftKey = createMarker(n5, rightIndex, 1);
        Widget widget = pickWidget(root);
        if (widget != null) {
            widget.addChild(leftSoftKey);
            widget.addChild(rightSoftKey);
        }
        this.attachMarkers(root);
        Widget widget2 = null;
        byte by;
        // A saved tag is used only in flag-1 scenes. If that widget is missing, disabled or not
        // focusable, the first flag-40 match gets focus instead.
        if (hasFlag(currentId, 1) && (by = this.savedStates[currentId]) >= 0) {
            widget2 = root.findByTag(by);
        }
        if (widget2 == null || !widget2.isEnabled() || !widget2.isFocusable()) {
            widget2 = root.findByFlags(40);
        }
        if (widget2 != null) {
            focusWidget(widget2);
        }
        root.update(screenRect, this);
        updating = false;
        contentWidth = 0;
        widget = pickWidget(root);
        if (widget != null) {
            contentWidth = widget.getBounds().getWidth();
        }
        this.onPositionChanged(currentId);
        // Keys held during the switch are discarded, so a press made in the previous scene does
        // not act on the new one.
        takeKeys();
        // clear the remaining key state
        if (pendingKeys != 0) {
            keyState = 0;
            releasedKeys = 0;
            pendingKeys = 0;
            pressedKeys = 0;
        } else {
            takeKeys();
        }
        this.needsRedraw = true;
    }

    public final int addWidget(Widget widget, Widget widget2, int n) {
        // Returns the next tag number; non-focusable widgets leave the counter unchanged.
        if (widget2.isFocusable()) {
            widget2.setTag(n++);
        }
        this.pickWidgetFrom(widget, widget2).addChild(widget2);
        widget2.applyVisibility(this);
        this.onWidgetAdded(widget2);
        return n;
    }

    public void layoutWidgets(Widget widget, int n) {
    }

    protected void applyAlign(Widget widget, int n) {
    }

    private Widget createMarker(int n, int n2, int n3) {
        // A negative soft-key row yields null, so that key shows no marker.
        if (n2 >= 0) {
            int n4 = ResourceCache.getPixelValue(this.sceneId, 2);
            Widget widget = new Widget();
            // Reads the soft-key table: column 2 text, column 1 resource, column 3 action, column
            // 4 visibility condition.
            widget.readAttributes(n, this.mapCode(n3));
            widget.setTextId(ResourceCache.getPixel(n4, n2, 2));
            widget.setResourceId(ResourceCache.getPixel(n4, n2, 1));
            widget.setActivateAction(ResourceCache.getPixel(n4, n2, 3));
            widget.setVisibleCondition(ResourceCache.getPixel(n4, n2, 4));
            return widget;
        }
        return null;
    }

    /**
     * Applies the margin flags to both markers and to the widget that holds them.
     */
    private void attachMarkers(Widget widget) {
        if (leftSoftKey != null) {
            leftSoftKey.setGravity(this.getSoftKeyAlign(0));
            leftSoftKey.setDrawAnchor(this.getSoftKeyAlign(0));
        }
        if (rightSoftKey != null) {
            rightSoftKey.setGravity(this.getSoftKeyAlign(1));
            rightSoftKey.setDrawAnchor(this.getSoftKeyAlign(1));
        }
        Widget widget2 = pickWidget(widget);
        if (widget2 != null) {
            // Only the bits both markers share set the container's anchor. In the default
            // orientation 36 & 40 = 32 hits mask 48, giving anchor 5. In orientations 1 and 3, 40
            // & 24 = 8 hits mask 12, giving anchor 10. In orientation 2, 24 & 20 = 16, giving
            // anchor 5.
            int n = this.getSoftKeyAlign(0) & this.getSoftKeyAlign(1);
            if ((n & 48) != 0) {
                widget2.setAnchorFlags(5);
            } else if ((n & 12) != 0) {
                widget2.setAnchorFlags(10);
            }
            widget2.setGravity(n);
            widget2.setDrawAnchor(n);
        }
    }

    private int getSoftKeyAlign(int n) {
        // Left and right values per landscape value: default 36 and 40; 1 or 3 give 40 and 24; 2
        // gives 24 and 20.
        int n2 = 36;
        switch (landscape) {
            case 1:
            case 3: {
                n2 = n == 1 ? 24 : 40;
                break;
            }
            case 2: {
                n2 = n == 1 ? 20 : 24;
                break;
            }
            default: {
                n2 = n == 1 ? 40 : 36;
            }
        }
        return n2;
    }

    /**
     * Allocates the 8-slot state array if needed and optionally clears the stored locale.
     */
    public void resetState(boolean bl) {
        if (state == null) {
            state = new int[8];
        }
        if (bl) {
            // Slot 6 = -1 means no locale is chosen, which checkCondition code 6 detects.
            state[6] = -1;
        }
    }

    public final int getState2(int n) {
        return this.state[n];
    }

    /**
     * Set a state value and mark the state record dirty when it changes.
     */
    public final void setState(int n, int n2) {
        // Writing an equal value neither marks the record dirty nor changes anything.
        if (state[n] != n2) {
            ResourceCache.markDirty(stateId);
            state[n] = n2;
        }
    }

    /**
     * Applies the values the data table binds to the current state entries.
     */
    public final void applyStateEffects() {
        // Requires a data table that is present in the cache; otherwise nothing is linked.
        if (this.dataIndex < 0) {
            return;
        }
        if (!ResourceCache.hasEntry(this.dataIndex)) {
            return;
        }
        // Each data row names a state slot (column 0), two values (columns 5 and 6), a text slot
        // (column 1), and the texts linked for each value (columns 3 and 4).
        int n = ResourceCache.getHeight(this.dataIndex);
        for (int i = 0; i < n; ++i) {
            int n2 = ResourceCache.getPixel(this.dataIndex, i, 0);
            int n3 = ResourceCache.getPixel(this.dataIndex, i, 5);
            int n4 = ResourceCache.getPixel(this.dataIndex, i, 6);
            int n5 = ResourceCache.getPixel(this.dataIndex, i, 1);
            int n6 = ResourceCache.getPixel(this.dataIndex, i, 3);
            int n7 = ResourceCache.getPixel(this.dataIndex, i, 4);
            // The slot is read before the column-1 check, so column 0 must be a valid state index
            // in every row.
            n2 = this.state[n2];
            if (n5 < 0) continue;
            // For example, with column 5 = 1, column 6 = 0 and the slot holding 1, column 3's text
            // is linked. A value matching neither column links nothing.
            if (n2 == n3) {
                Texts.linkText(n5, n6);
                continue;
            }
            if (n2 != n4) continue;
            Texts.linkText(n5, n7);
        }
    }

    /**
     * Called by onShow before the state record is loaded.
     */
    protected void onInit() {
    }

    public final int getLocaleIndex() {
        return this.localeIndex;
    }

    private void setLocaleIndex(int n) {
        this.localeIndex = n;
        // Before the first frame completes, only the field changes and the state slot keeps its
        // old value.
        if (initialized) {
            setState(6, n);
        }
    }

    private String readAppProperty(String string) {
        String string2 = this.host.getAppProperty(string);
        // Returns null when the property is absent, and the trimmed value otherwise.
        if (string2 != null) {
            string2 = string2.trim();
        }
        return string2;
    }

    public final void storeBytes(int n, byte[] arrby) {
        // The data is set before saving, so the save writes the new bytes.
        ResourceCache.setRecordData(n, arrby);
        ResourceCache.saveRecord(n);
    }

    private void storeInts(int n, int[] arrn) {
        ResourceCache.setIntRecord(n, arrn);
        ResourceCache.saveRecord(n);
    }

    public void destroy() {
        if (state != null) {
            // The state is written before the base class shuts down.
            storeInts(stateId, state);
        }
        super.destroy();
    }

    public void refresh() {
        // State-linked texts are reapplied only after initialization; the relayout through action
        // 23 always follows.
        if (initialized) {
            applyStateEffects();
        }
        this.applyAction(23);
    }
}
