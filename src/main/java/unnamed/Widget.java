/*
 * Holds one node of a tree of on-screen widgets whose attributes come from table columns read
 * through ResourceCache, plus the layout, drawing and scrolling of that tree. inflate builds the
 * tree from a first-child/next-sibling node table. update then evaluates visibility conditions and
 * measures and positions every node: measure resets bounds, layoutByType sizes by type and
 * arranges container children by layout mode, and the result is aligned into the given area. draw
 * renders each node by type, clips and translates scrolling containers, and advances the scroll
 * animation. The static indicator rows and offsets are shared by every widget and change layout,
 * so setScrollRange should run before update. Temporary Rect and Vec2 objects come from
 * copyOf/obtain and are given back by argument-less release calls, so the two must stay balanced
 * in every path.
 */
package unnamed;

public final class Widget {
    /**
     * Node index this widget was inflated from; findByRootId searches on it.
     */
    private int rootId;
    /**
     * Caller-assigned tag, -1 until setTag; findByTag returns the first widget in pre-order whose
     * tag equals the one asked for.
     */
    private int tag = -1;
    private int viewId;
    private int type;
    private int fontId;
    private int resourceId;
    private int textId;
    private int layout;
    private int gravity;
    private int drawAnchor;
    private int paddingX;
    private int paddingY;
    private int minWidth;
    private int minHeight;
    private int color;
    /**
     * Condition ids passed to GameEngine.checkCondition in applyVisibility; 0 skips that check.
     * readAttributes overwrites both defaults.
     */
    private int enableCondition = 2;
    private int visibleCondition = 2;
    /**
     * Bit 1 marks the widget that takes setTextIdAll and bit 2 the one that takes
     * setResourceIdAll; a value of exactly 1 also makes layout mode 3 measure the child from the
     * previous child's right edge.
     */
    private int propagateFlags;
    /**
     * Bits 1, 2, 4 and 8 snap the left, top, right and bottom edges to the layout area; bit 16
     * defers that snap until the parent's own bounds are final.
     */
    private int anchorFlags;
    /**
     * 1 draws an alternating stripe behind the child and 2 a separator line above it, when the
     * parent is a type-4 container.
     */
    private int markKind;
    /**
     * Bits as used here: 1 set and 2 cleared by setVisible, 2 or 4 hide, 2 alone skips layout, 8
     * focusable, 16 has an activate action, 32 enabled, 64 scrollable, 128 fills the background,
     * 256 disables scroll clamping and indicators, 512 read by keepsFocusTag.
     */
    private int stateFlags;
    private int activateAction;
    private int focusAction;
    private int blurAction;
    /**
     * Box in canvas coordinates; layout rewrites it in place and move shifts it, so references to
     * it taken before a move see the new position.
     */
    private Rect bounds = new Rect();
    /**
     * Visible window of a scrollable container, created by updateScrollExtent; stays null on
     * widgets that never took that role.
     */
    private Rect viewport;
    /**
     * Pinned screen position, read only when originMode is non-zero; mode 2 scales it by screen
     * size over 1024 and negative values count from the right or bottom edge.
     */
    private Vec2 origin;
    private int originMode;
    /**
     * scroll is the offset actually drawn and scrollPos the target; settleScroll moves scroll
     * toward scrollPos each frame. All three vectors exist only once the widget has been
     * scrollable.
     */
    private Vec2 scroll;
    private Vec2 scrollPos;
    private Vec2 scrollVelocity;
    /**
     * Fling strength scaled by 1024; positive while a fling runs, then counted below zero by draw
     * once settled, and isAnimating tests it against zero.
     */
    private int fling;
    /**
     * hashCode of the parent set by setChild, 0 when detached; the focus searches return null for
     * a widget whose value is 0.
     */
    private int parentHash;
    private int childIndex;
    private Widget[] children;
    /**
     * Wrapped-line data from Texts.wrapText, handed back to drawTextLines and the wrapped-size
     * queries.
     */
    private short[] glyphs;
    /**
     * Marquee clock for wide type-2 text; draw adds 4200 per frame and setTextId or setResourceId
     * reset it to 0.
     */
    private int animTime;
    /**
     * Bitmap ids of the top and bottom scroll indicators, shared by all widgets; -1 turns an
     * indicator off.
     */
    private static int topRow = -1;
    private static int bottomRow = -1;
    /**
     * Heights of the indicator bitmaps; scrollable containers reserve this much space above and
     * below their rows.
     */
    private static int topOffset;
    private static int bottomOffset;
    /**
     * Raised when the drawn scroll offset changes or a page scroll is asked for; consumeDirty
     * reads and clears it.
     */
    private boolean dirty;

    /**
     * Offsets are updated only for non-negative rows, so a negative row leaves its previous height
     * in place. Layout of scrollable containers reads these offsets.
     */
    public static void setScrollRange(int top, int bottom) {
        topRow = top;
        bottomRow = bottom;
        if (topRow >= 0) {
            topOffset = ResourceCache.getHeight(topRow);
        }
        if (bottomRow >= 0) {
            bottomOffset = ResourceCache.getHeight(bottomRow);
        }
    }

    /**
     * Column 4 of the node gives the view id whose attributes are read. Children are walked as a
     * linked list: the first child is column 1 of this node and every later sibling is column 2 of
     * the sibling before it, since node is reassigned each pass. Each child is inflated
     * recursively before it is attached, so the whole subtree exists when this call returns.
     */
    public final void inflate(int table, int tree, int node) {
        this.rootId = node;
        this.readAttributes(table, ResourceCache.getPixel(tree, node, 4));
        int count;
        if ((count = ResourceCache.countRun(tree, node)) > 0) {
            this.children = new Widget[count];
            for (int i = 0; i < count; ++i) {
                node = ResourceCache.getPixel(tree, node, i == 0 ? 1 : 2);
                Widget child;
                (child = new Widget()).inflate(table, tree, node);
                this.setChild(i, child);
            }
        }
    }

    /**
     * Copies one row of the attribute table into fields; the column order below is the table
     * layout this class expects. Flags derived from columns are set or cleared rather than only
     * set, so calling this again on the same widget replaces the earlier values.
     */
    public final void readAttributes(int table, int viewId) {
        this.viewId = viewId;
        this.type = ResourceCache.getPixel(table, viewId, 0);
        this.fontId = ResourceCache.getPixel(table, viewId, 1);
        this.textId = ResourceCache.getPixel(table, viewId, 2);
        this.resourceId = ResourceCache.getPixel(table, viewId, 3);
        this.layout = ResourceCache.getPixel(table, viewId, 4);
        this.gravity = ResourceCache.getPixel(table, viewId, 5);
        this.drawAnchor = ResourceCache.getPixel(table, viewId, 6);
        this.paddingX = ResourceCache.getPixel(table, viewId, 15);
        this.paddingY = ResourceCache.getPixel(table, viewId, 16);
        this.activateAction = ResourceCache.getPixel(table, viewId, 13);
        this.focusAction = ResourceCache.getPixel(table, viewId, 11);
        blurAction = ResourceCache.getPixel(table, viewId, 12);
        visibleCondition = ResourceCache.getPixel(table, viewId, 10);
        enableCondition = ResourceCache.getPixel(table, viewId, 9);
        minWidth = ResourceCache.getPixel(table, viewId, 18);
        minHeight = ResourceCache.getPixel(table, viewId, 19);
        color = ResourceCache.getPixel(table, viewId, 20);
        this.propagateFlags = ResourceCache.getPixel(table, viewId, 26);
        this.anchorFlags = ResourceCache.getPixel(table, viewId, 25);
        this.markKind = ResourceCache.getPixel(table, viewId, 17);
        this.originMode = ResourceCache.getPixel(table, viewId, 24);
        // Origin columns are read only when a pin mode is present; otherwise origin stays as it
        // was and draw skips pinning.
        if (this.originMode != 0) {
            this.origin = new Vec2(ResourceCache.getPixel(table, viewId, 22), ResourceCache.getPixel(table, viewId, 23));
        }

        this.setFlag(8, ResourceCache.getPixel(table, viewId, 7) == 1);
        this.setFlag(512, ResourceCache.getPixel(table, viewId, 8) == 1);
        boolean scrollable = ResourceCache.getPixel(table, viewId, 14) > 0;
        // The scroll vectors are created only on the first change to scrollable, so a widget read
        // again keeps its current scroll state.
        if (!this.isScrollable() && scrollable) {
            this.scroll = new Vec2();
            this.scrollPos = new Vec2();
            new Vec2();
            this.scrollVelocity = new Vec2();
        }
        this.setFlag(64, scrollable);
        // Column 14 equal to 2 is also scrollable, and in addition turns off clamping in
        // setScrollPosition and the scroll indicators in draw.
        this.setFlag(256, ResourceCache.getPixel(table, viewId, 14) == 2);
        this.setFlag(128, ResourceCache.getPixel(table, viewId, 21) == 1);
        // Flag 16 always tracks whether an activate action exists; setActivateAction keeps it in
        // step.
        this.setFlag(16, this.activateAction != 0);
    }

    /**
     * Both values replace the measured size in measure when positive, so they act as fixed sizes
     * rather than lower bounds; 0 leaves that axis to the content.
     */
    public final void setMinSize(int width, int height) {
        this.minWidth = width;
        this.minHeight = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setAnchorFlags(int anchorFlags) {
        this.anchorFlags = anchorFlags;
    }

    /**
     * Flag 128 makes draw fill the whole bounds with this widget's color before its content.
     */
    public final void setFillParent(boolean fill) {
        this.setFlag(128, fill);
    }

    /**
     * Draws this widget and, for containers, its children, then advances the scroll animation even
     * when the widget is hidden. The canvas color is set to this widget's color for the whole call
     * and restored at the end.
     */
    public final void draw(Canvas2 canvas) {
        boolean showTop = false;
        boolean showBottom = false;
        int oldColor = canvas.setColor(this.color);
        // Indicators are judged from scrollPos before anything is drawn. minScroll is the lowest
        // allowed scroll value: with viewport 100, bounds 300 and offsets 10 each it is -180, so a
        // scrollPos.y of -50 shows both arrows, 0 shows only the bottom one, and -180 only the top
        // one.
        if (this.isScrollable() && this.viewport != null && !this.isScrolling() && (topRow >= 0 || bottomRow >= 0)) {
            int minScroll = this.viewport.getHeight() - this.bounds.getHeight() + topOffset + bottomOffset;
            if (this.scrollPos.y > minScroll) {
                showBottom = bottomRow >= 0;
            }
            if (this.scrollPos.y < 0) {
                showTop = topRow >= 0;
            }
        }

        if (this.isVisible()) {
            int align = this.getGravity();
            Rect area = this.getBounds();
            // The anchor point of the bounds for this gravity becomes the draw position, then
            // padding pushes it inward: away from the left or top edge when gravity bits 4 or 16
            // are set, away from the right or bottom edge for bits 8 or 32.
            Vec2 anchor = Vec2.obtain();
            anchor.set(area.left, area.top);
            area.alignPoint(anchor, align);
            int drawX = anchor.x;
            int drawY = anchor.y;
            Vec2.release();
            if ((align & 4) != 0) {
                drawX += this.paddingX;
            } else if ((align & 8) != 0) {
                drawX -= this.paddingX;
            }

            if ((align & 16) != 0) {
                drawY += this.paddingY;
            } else if ((align & 32) != 0) {
                drawY -= this.paddingY;
            }

            if ((this.stateFlags & 128) != 0) {
                // A box one pixel high or less is drawn as a line along its top edge; taller boxes
                // are filled one pixel past their height.
                if (this.bounds.getHeight() <= 1) {
                    canvas.drawLine(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top);
                } else {
                    canvas.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight() + 1);
                }
            }

            // pin the widget to its configured screen position
            if (this.origin != null) {
                // Example: origin x 512 with mode 2 on a 240-wide screen gives 120; an x of -10 in
                // any mode gives 230.
                int targetX = this.origin.x;
                int targetY = this.origin.y;
                int screenWidth = GameScreen.getCurrent().getWidth2();
                int screenHeight = GameScreen.getCurrent().getHeight2();
                if (this.originMode == 2) {
                    targetX = targetX * screenWidth >> 10;
                    targetY = targetY * screenHeight >> 10;
                }
                if (targetX < 0) {
                    targetX = screenWidth + targetX;
                }
                if (targetY < 0) {
                    targetY = screenHeight + targetY;
                }
                // The gap is measured from the bounds edge that the gravity names, or from the
                // center when neither side bit is set, so that point lands on the target. The
                // whole subtree moves; drawX and drawY were taken before this, so only the
                // children drawn later use the new position in this frame.
                int originAlign = this.getGravity();
                int dx;
                if ((originAlign & 4) != 0) {
                    dx = targetX - this.bounds.left;
                } else if ((originAlign & 8) != 0) {
                    dx = targetX - this.bounds.right;
                } else {
                    dx = targetX - (this.bounds.right + this.bounds.left >> 1);
                }
                int dy;
                if ((originAlign & 16) != 0) {
                    dy = targetY - this.bounds.top;
                } else if ((originAlign & 32) != 0) {
                    dy = targetY - this.bounds.bottom;
                } else {
                    dy = targetY - (this.bounds.top + this.bounds.bottom >> 1);
                }
                if (dx != 0 || dy != 0) {
                    this.move(dx, dy);
                }
            }

            int mode = this.getDrawAnchor();
            switch (this.getType()) {
            case 0: {
                int resId;
                if ((resId = this.getResourceId()) != -1) {
                    this.drawSprite(canvas, resId, drawX, drawY, mode);
                }
                break;
            }
            case 1: {
                int text;
                if ((text = this.getTextId()) >= 0) {
                    int font = this.getFontId();
                    int oldFont = canvas.getFontIndex();
                    canvas.setFontIndex(font);
                    canvas.drawTextLines(text, this.glyphs, drawX, drawY, mode);
                    canvas.setFontIndex(oldFont);
                }
                break;
            }
            case 2: {
                int text;
                if ((text = this.getTextId()) >= 0) {
                    int font = this.getFontId();
                    int oldFont = canvas.getFontIndex();
                    canvas.setFontIndex(font);
                    int textWidth;
                    // The text counts as too wide when it exceeds the width left after padding on
                    // both sides.
                    if ((textWidth = Texts.getTextWidth(text, font)) > this.bounds.getWidth() - (this.paddingX << 1)) {
                        // scrolling marquee for text wider than the widget
                        if (this.animTime > 180000) {
                            drawX -= this.animTime - 180000 >> 10;
                        }
                        canvas.drawText(text, drawX, drawY, mode);
                        // A second copy follows one third of the widget width behind the first
                        // once the first copy's end has come that far in; when the second copy
                        // reaches the start position the clock returns to its threshold, the
                        // offset drops to zero and the loop starts over from the same place.
                        int gap = this.bounds.getWidth() / 3;
                        int end;
                        if ((end = drawX + textWidth) <= this.bounds.right - gap) {
                            int nextX = end + gap;
                            canvas.drawText(text, nextX, drawY, mode);
                            if (nextX <= this.bounds.left + this.paddingX) {
                                this.animTime = 180000;
                            }
                        }
                        this.animTime += 4200;
                    } else {
                        canvas.drawText(text, drawX, drawY, mode);
                    }
                    canvas.setFontIndex(oldFont);
                }
                break;
            }
            case 3: {
                // A resource takes precedence over text; the text branch draws without checking
                // textId, unlike type 1.
                int resId;
                if ((resId = this.getResourceId()) != -1) {
                    this.drawSprite(canvas, resId, drawX, drawY, mode);
                    break;
                }
                int text = this.getTextId();
                int font = this.getFontId();
                int oldFont = canvas.getFontIndex();
                canvas.setFontIndex(font);
                canvas.drawTextLines(text, this.glyphs, drawX, drawY, mode);
                canvas.setFontIndex(oldFont);
                break;
            }
            case 4: {
                int resId;
                if ((resId = this.getResourceId()) != -1) {
                    // The canvas color is set to -1 only while the background sprite is drawn,
                    // then put back.
                    int spriteColor = canvas.setColor(-1);
                    this.drawSprite(canvas, resId, drawX, drawY, mode);
                    canvas.setColor(spriteColor);
                }

                // The canvas origin is saved here and restored with moveTo after the children,
                // undoing the scroll translate.
                Vec2 cursor = Vec2.copyOf(canvas.getOrigin());
                Rect clip;
                if ((clip = this.getViewport()) != null) {
                    canvas.pushClip();
                    // The clip reaches paddingY above the viewport and one pixel below it so the
                    // half-padding stripes and separator lines of edge rows stay visible; the
                    // translate also shifts by topOffset for the space layout reserved for the top
                    // arrow.
                    canvas.clipToRect(clip.left, clip.top - this.paddingY, clip.getWidth(), clip.getHeight() + this.paddingY + 1);
                    canvas.translate(this.isScrollable() ? this.scroll.x : 0, (this.isScrollable() ? this.scroll.y : 0) + topOffset);
                }

                int count = this.childCount();
                int rows = 0;
                int lastRow = 0;
                boolean hasSeparators = false;
                // rows counts both stripe and separator children, so stripe parity runs across
                // both kinds; lastRow remembers the last such child for the closing line.
                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if ((child = this.getChild(i)).isVisible()) {
                        if (child.markKind == 1) {
                            Rect childBounds = child.getBounds();
                            // alternating row stripes
                            int stripe = -2137285733;
                            // Odd rows get the second color.
                            if ((rows & 1) == 1) {
                                stripe = -2142549173;
                            }
                            int previousColor = canvas.setColor(stripe);
                            canvas.fillRect(childBounds.left, childBounds.top - this.paddingY / 2, childBounds.getWidth(), childBounds.getHeight() + this.paddingY);
                            canvas.setColor(previousColor);
                            ++rows;
                            lastRow = i;
                        } else if (child.markKind == 2) {
                            hasSeparators = true;
                            Rect childBounds = child.getBounds();
                            int previousColor = canvas.setColor(-2142549173);
                            int lineY = childBounds.top - (this.paddingY >> 1);
                            canvas.drawLine(this.bounds.left, lineY, this.bounds.right, lineY);
                            canvas.setColor(previousColor);
                            ++rows;
                            lastRow = i;
                        }
                    }
                }

                // With any separators present, framing lines go half the padding above child 0 and
                // half below the last marked child.
                if (hasSeparators) {
                    int previousColor = canvas.setColor(-2137285733);
                    int topY = this.getChild(0).getBounds().top - (this.paddingY >> 1);
                    canvas.drawLine(this.bounds.left, topY, this.bounds.right, topY);
                    int bottomY = this.getChild(lastRow).getBounds().bottom + (this.paddingY >> 1);
                    canvas.drawLine(this.bounds.left, bottomY, this.bounds.right, bottomY);
                    canvas.setColor(previousColor);
                }

                // Children are drawn after stripes and separators so they sit on top of them.
                for (int i = 0; i < count; ++i) {
                    this.getChild(i).draw(canvas);
                }

                canvas.moveTo(cursor.x, cursor.y);
                Vec2.release();
                if (clip != null) {
                    canvas.popClip();
                }

                if (showTop || showBottom) {
                    // scroll indicators
                    Rect view = this.getViewport();
                    int arrowAlign = this.getGravity();
                    if (showTop) {
                        // The arrow sits at the left edge inset by padding by default, the right
                        // edge for gravity bit 8, or the center for bit 1; the top and bottom
                        // arrows use matching anchor values.
                        int arrowX = view.left + this.paddingX;
                        int arrowY = view.top;
                        int arrowAnchor = 32;
                        if ((arrowAlign & 8) != 0) {
                            arrowAnchor = 40;
                            arrowX = view.right - this.paddingX;
                        } else if ((arrowAlign & 1) != 0) {
                            arrowAnchor = 33;
                            arrowX = view.getCenterX();
                        }
                        canvas.drawBitmap(topRow, arrowX, arrowY, arrowAnchor);
                    }

                    if (showBottom) {
                        int arrowX = view.left + this.paddingX;
                        int arrowY = view.bottom;
                        int arrowAnchor = 16;
                        if ((arrowAlign & 8) != 0) {
                            arrowAnchor = 24;
                            arrowX = view.right - this.paddingX;
                        } else if ((arrowAlign & 1) != 0) {
                            arrowAnchor = 17;
                            arrowX = view.getCenterX();
                        }
                        canvas.drawBitmap(bottomRow, arrowX, arrowY, arrowAnchor);
                    }
                }
                break;
            }
            default:
                break;
            }
        }

        canvas.setColor(oldColor);
        // Once no fling is running, settleScroll eases the drawn offset every frame and fling is
        // pushed further below zero, which is what makes isAnimating return false.
        if (this.isScrollable() && this.viewport != null) {
            this.stepFling();
            if (this.fling <= 0) {
                this.settleScroll();
                --this.fling;
            }
        }
    }

    private void drawSprite(Canvas2 c, int resId, int x, int y, int modeFlags) {
        // Ids below -1 are packed tile references split into two parts by ResourceCache; -1 means
        // no resource and callers skip it.
        if (resId < -1) {
            c.drawTile(ResourceCache.unpackLow(resId), x, y, ResourceCache.unpackHigh(resId), modeFlags);
            return;
        }
        if ((this.anchorFlags & 32) != 0) {
            ResourceCache.getWidth(resId);
            ResourceCache.getHeight(resId);
            return;
        }
        c.drawBitmap(resId, x, y, modeFlags);
    }

    /**
     * Each step moves scrollPos by velocity scaled by fling/1024, with the sign handled apart so
     * the result rounds toward zero, then decays fling to 900/1024 of itself. Example: velocity.y
     * -300 and fling 1024 step -300; the next fling 900 steps -263.
     */
    private void stepFling() {
        if (this.fling > 0) {
            this.settleScroll();
            int dx = this.scrollVelocity.x < 0 ? -(-this.scrollVelocity.x * this.fling >> 10) : this.scrollVelocity.x * this.fling >> 10;
            int dy = this.scrollVelocity.y < 0 ? -(-this.scrollVelocity.y * this.fling >> 10) : this.scrollVelocity.y * this.fling >> 10;
            // While the position is between rows, a one-pixel step in the velocity direction (or
            // +1 when it is zero) keeps going, and adding one to fling before the decay stops it
            // reaching zero; with fling 1, (1+1)*900>>10 is 1 again. Once aligned, dy stays 0 and
            // fling decays to 0.
            if (dy == 0) {
                // keep moving until aligned to a whole row
                int step = this.minChildHeight() + this.paddingY;
                if (step > 0 && this.scrollPos.y % step != 0) {
                    int dir = this.scrollVelocity.y < 0 ? -1 : this.scrollVelocity.y > 0 ? 1 : 0;
                    dy = dir != 0 ? dir : 1;
                    ++this.fling;
                }
            }
            int fromY = this.scrollPos.y;
            this.setScrollPosition(this.scrollPos.x + dx, this.scrollPos.y + dy);
            this.fling = this.fling * 900 >> 10;
            if (dy != 0 && this.scrollPos.y == fromY) {
                // held at a scroll limit, which need not be a whole row: the fling ends there
                this.fling = 0;
            }
        }
    }

    /**
     * Reads and clears in one call, so only the first caller after a change sees true.
     */
    public final boolean consumeDirty() {
        boolean dirty = this.dirty;
        this.dirty = false;
        return dirty;
    }

    /**
     * Moves scroll toward scrollPos with factor 512 via lerpTo, then snaps each axis that is
     * within 2 pixels so the easing ends exactly on the target.
     */
    private void settleScroll() {
        if (!this.scroll.isEqualTo(this.scrollPos)) {
            this.scroll.lerpTo(this.scrollPos, 512);
            if (Math.abs(this.scroll.y - this.scrollPos.y) < 2) {
                this.scroll.y = this.scrollPos.y;
            }
            if (Math.abs(this.scroll.x - this.scrollPos.x) < 2) {
                this.scroll.x = this.scrollPos.x;
            }
            this.dirty = true;
        }
    }

    public final int getRootId() {
        return rootId;
    }

    public final void setDrawAnchor(int drawAnchor) {
        this.drawAnchor = drawAnchor;
    }

    public final void setPadding(int x, int y) {
        this.paddingX = x;
        // the vertical padding is always cleared; the second argument is not used
        this.paddingY = 0;
    }

    public final void setLayout(int layout) {
        this.layout = layout;
    }

    public final void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public final int getFontId() {
        return fontId;
    }

    /**
     * The child records its slot and this widget's hashCode; removeChild and the focus searches
     * rely on childIndex matching the slot.
     */
    private void setChild(int index, Widget child) {
        children[index] = child;
        children[index].parentHash = hashCode();
        children[index].childIndex = index;
    }

    /**
     * The array grows by exactly one per call, copying the old entries, and the new child always
     * takes the last slot.
     */
    public final void addChild(Widget child) {
        if (child != null) {
            int index = this.childCount();
            if (this.children == null) {
                this.children = new Widget[1];
            } else {
                Widget[] grown = new Widget[this.children.length + 1];
                System.arraycopy(this.children, 0, grown, 0, this.children.length);
                this.children = grown;
            }

            this.setChild(index, child);
        }
    }

    /**
     * index must be between 0 and the current child count; entries from index onward shift up one
     * slot and every childIndex is renumbered afterwards. With no children yet, only index 0 fits
     * the one-slot array.
     */
    public final void insertChild(int index, Widget child) {
        if (child != null) {
            int count = this.childCount();
            if (this.children == null) {
                this.children = new Widget[1];
            } else {
                Widget[] grown = new Widget[this.children.length + 1];
                if (index > 0) {
                    System.arraycopy(this.children, 0, grown, 0, index);
                }

                System.arraycopy(this.children, index, grown, index + 1, count - index);
                this.children = grown;
            }

            this.setChild(index, child);

            for (int i = 0; i < this.childCount(); ++i) {
                this.children[i].childIndex = i;
            }
        }
    }

    /**
     * Pre-order depth-first search; a match on this widget wins over any descendant.
     */
    public final Widget findByHash(int hash) {
        if (this.hashCode() == hash) {
            return this;
        } else {
            int count = this.childCount();

            for (int i = 0; i < count; ++i) {
                Widget match;
                if ((match = this.children[i].findByHash(hash)) != null) {
                    return match;
                }
            }

            return null;
        }
    }

    /**
     * child.childIndex must be that child's slot in this widget; the copy loop skips exactly that
     * slot and renumbers the rest. With one child or none, the array is dropped to null. Either
     * way the child is left detached, with index -1 and parentHash 0.
     */
    public final void removeChild(Widget child) {
        if (child != null) {
            int count;
            if ((count = this.childCount()) > 1) {
                Widget[] shrunk = new Widget[this.children.length - 1];
                int removed = child.childIndex;
                int from = 0;
                int to = 0;

                while (to < count - 1) {
                    if (from == removed) {
                        ++from;
                        continue;
                    }
                    shrunk[to] = this.children[from++];
                    shrunk[to].childIndex = to++;
                }

                this.children = shrunk;
            } else {
                this.children = null;
            }

            child.childIndex = -1;
            child.parentHash = 0;
        }
    }

    /**
     * Shifts the whole subtree: descendants first, then this box and its viewport, if any.
     */
    private void move(int dx, int dy) {
        this.moveChildren(dx, dy);
        this.bounds.move(dx, dy);
        if (this.viewport != null) {
            this.viewport.move(dx, dy);
        }
    }

    private void moveChildren(int dx, int dy) {
        int count = this.childCount();

        for (int i = 0; i < count; ++i) {
            this.children[i].move(dx, dy);
        }
    }

    /**
     * Sizes this widget for the given area; measure has already cleared bounds, so every case
     * builds from a box at the origin. Types 0 to 3 take their size from a resource or text; type
     * 4 lays out its children by the mode in the low byte of layout. Anchoring is applied last
     * unless bit 16 defers it to the parent.
     */
    private void layoutByType(Rect area) {
        int width = area.getWidth();
        switch (this.type) {
        case 0:
            this.applyResourceBounds();
            break;
        case 1:
            if (this.textId >= 0) {
                // The wrap width is minWidth if positive, else the area width, less padding on
                // both sides: area 200 and paddingX 8 give 184. The width is the widest wrapped
                // line capped at that value.
                int wrapWidth = (this.minWidth > 0 ? this.minWidth : width) - 2 * this.paddingX;
                this.glyphs = Texts.wrapText(this.textId, this.fontId, wrapWidth);
                this.bounds.right = Math.min(Texts.getWrappedWidth(this.textId, this.glyphs, this.fontId), wrapWidth);
                this.bounds.bottom = Texts.getWrappedHeight(this.glyphs, this.fontId);
            }
            break;
        case 2:
            if (this.textId >= 0) {
                this.bounds.left = area.left;
                this.bounds.right = Math.min(area.right, Texts.getTextWidth(this.textId, this.fontId));
                this.bounds.bottom = Texts.getLineHeight(this.fontId);
            }
            break;
        case 3:
            if (this.resourceId != -1) {
                this.applyResourceBounds();
                break;
            }
            if (this.textId >= 0) {
                int wrapWidth = (this.minWidth > 0 ? this.minWidth : width) - 2 * this.paddingX;
                this.glyphs = Texts.wrapText(this.textId, this.fontId, wrapWidth);
                this.bounds.right = Math.min(Texts.getWrappedWidth(this.textId, this.glyphs, this.fontId), wrapWidth);
                this.bounds.bottom = Texts.getWrappedHeight(this.glyphs, this.fontId);
            }
            break;
        case 4: {
            // Layout bits 2048 and 1024 size the box from the background resource on one axis
            // each, but whenever either is set the set below replaces both edges with the resource
            // size plus padding, each clamped to the area.
            this.bounds.set(0, 0, 0, 0);
            if (this.resourceId != -1) {
                if ((this.layout & 2048) != 0) {
                    this.bounds.right = Math.min(area.getWidth(), ResourceCache.getWidthAny(this.resourceId) - 2 * this.paddingX);
                }

                if ((this.layout & 1024) != 0) {
                    this.bounds.bottom = Math.min(area.getHeight(), ResourceCache.getHeightAny(this.resourceId) - 2 * this.paddingY);
                }

                if ((this.layout & 3072) != 0) {
                    this.bounds.set(0, 0, Math.min(area.getWidth(), ResourceCache.getWidthAny(this.resourceId) + 2 * this.paddingX), Math.min(area.getHeight(), ResourceCache.getHeightAny(this.resourceId) + 2 * this.paddingY));
                }
            }

            int mode;
            switch (mode = this.layout & 255) {
            case 0: {
                // Mode 0: each child is placed by its own gravity inside the padded area; if it
                // overlaps the previous non-skipped child, the area edge moves past that sibling
                // and the child is measured and placed again. The result is the union of the
                // children, or the background size plus them when child 0 is skipped.
                Rect total = Rect.copyOf(this.bounds);
                Rect inner;
                (inner = Rect.copyOf(area)).expand(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
                int count = this.childCount();

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if (!(child = this.getChild(i)).isSkipped()) {
                        child.measure(inner);
                        placeInBounds(child, inner);
                        if (i != 0) {
                            Widget previous = null;
                            for (int p = i - 1; p >= 0; --p) {
                                Widget candidate;
                                if (!(candidate = this.getChild(p)).isSkipped()) {
                                    previous = candidate;
                                    break;
                                }
                            }

                            // overlapping the previous child: place it after that one
                            if (previous != null && child.bounds.intersects(previous.bounds)) {
                                this.alignTo(inner, previous);
                                child.measure(inner);
                                placeInBounds(child, inner);
                            }

                            total.union(child.bounds);
                            continue;
                        }
                        total.copyFrom(child.bounds);
                    }
                }

                this.bounds.copyFrom(total);
                Rect.release();
                Rect.release();
                break;
            }
            case 1: {
                // Mode 1: takes the whole area and stacks children by gravity: after each one, the
                // free area shrinks past it on the side its gravity names, so a child with bit 16
                // pushes the next one below it plus paddingY.
                this.bounds.copyFrom(area);
                Rect inner = Rect.copyOf(area);
                int count = this.childCount();

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if (!(child = this.getChild(i)).isSkipped()) {
                        child.measure(inner);
                        placeInBounds(child, inner);
                        this.alignTo(inner, child);
                    }
                }

                Rect.release();
                break;
            }
            case 2: {
                // Mode 2 flows children left to right and wraps into rows. Example: maxWidth 100,
                // paddingX 4, three children 40 wide: the first goes at 4, the second at 48
                // (48+40+4 = 92 fits), the third would need 136, so the row is closed and it
                // starts a new row at x 0. Each closed row is then aligned vertically to the row's
                // tallest height.
                int count = this.childCount();
                int rowX = this.paddingX;
                int rowY = this.paddingY;
                int rowHeight = this.bounds.getHeight() + 2 * this.paddingY;
                int maxWidth = area.getWidth();
                int rowStart = 0;
                Rect total = Rect.copyOf(this.bounds);

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if (!(child = this.getChild(i)).isSkipped()) {
                        child.measure(area);
                        Rect childBounds = child.bounds;
                        // wrap to the next row
                        if (rowX + childBounds.getWidth() + this.paddingX > maxWidth) {
                            this.placeRow(rowHeight, rowStart, i);
                            rowStart = i;
                            rowX = 0;
                            rowY += rowHeight;
                            rowHeight = 0;
                        }

                        int height;
                        if ((height = childBounds.getHeight() + 2 * this.paddingY) > rowHeight) {
                            rowHeight = height;
                        }

                        child.move(rowX, rowY);
                        rowX += childBounds.getWidth() + this.paddingX;
                        if (i == 0 && total.isEmpty()) {
                            total.copyFrom(childBounds);
                        } else {
                            total.union(childBounds);
                        }
                    }
                }

                this.placeRow(rowHeight, rowStart, count);
                this.bounds.copyFrom(total);
                Rect.release();
                break;
            }
            case 3: {
                // Mode 3 flows like mode 2, except a child whose propagateFlags equals 1 is
                // measured with the area's left edge set to the previous child's right edge.
                int count = this.childCount();
                int rowX = this.paddingX;
                int rowY = this.paddingY;
                int rowHeight = this.bounds.getHeight() + 2 * this.paddingY;
                int maxWidth = area.getWidth();
                int rowStart = 0;
                int previousRight = 0;
                Rect total = Rect.copyOf(this.bounds);

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if (!(child = this.getChild(i)).isSkipped()) {
                        if (child.propagateFlags == 1) {
                            Rect limited;
                            (limited = Rect.copyOf(area)).left = previousRight;
                            child.measure(limited);
                            Rect.release();
                        } else {
                            child.measure(area);
                        }

                        Rect childBounds;
                        previousRight = (childBounds = child.bounds).right;
                        if (rowX + childBounds.getWidth() + this.paddingX > maxWidth) {
                            this.placeRow(rowHeight, rowStart, i);
                            rowStart = i;
                            rowX = 0;
                            rowY += rowHeight;
                            rowHeight = 0;
                        }

                        int height;
                        if ((height = childBounds.getHeight() + 2 * this.paddingY) > rowHeight) {
                            rowHeight = height;
                        }

                        child.move(rowX, rowY);
                        rowX += childBounds.getWidth() + this.paddingX;
                        if (i == 0 && total.isEmpty()) {
                            total.copyFrom(childBounds);
                        } else {
                            total.union(childBounds);
                        }
                    }
                }

                this.placeRow(rowHeight, rowStart, count);
                this.bounds.copyFrom(total);
                Rect.release();
                break;
            }
            case 4: {
                int count = this.childCount();
                // Mode 4 stacks children in one column from y = paddingY, each paddingY below the
                // previous. The area is moved to the origin so children measure with its size but
                // not its offset.
                int y = this.paddingY;
                Rect total = Rect.copyOf(this.bounds);
                Rect inner;
                (inner = Rect.copyOf(area)).move(-inner.left, -inner.top);

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    if (!(child = this.getChild(i)).isSkipped()) {
                        child.measure(inner);
                        Rect childBounds = child.bounds;
                        child.move(0, y);
                        y += childBounds.getHeight() + this.paddingY;
                        if (i == 0 && total.isEmpty()) {
                            total.copyFrom(childBounds);
                        } else {
                            total.union(childBounds);
                        }
                    }
                }

                Rect.release();
                this.bounds.copyFrom(total);
                // give every row the full column width
                int columnWidth = total.getWidth();

                // This second pass also covers skipped children, giving each a cell of its own
                // height and the column width so its gravity sets its horizontal position.
                for (int i = 0; i < count; ++i) {
                    Widget child;
                    Rect childBounds = (child = this.getChild(i)).getBounds();
                    Rect cell;
                    (cell = Rect.obtain()).set(childBounds.left, childBounds.top, columnWidth, childBounds.getHeight());
                    placeInBounds(child, cell);
                    Rect.release();
                }

                Rect.release();
                break;
            }
            case 5:
                this.arrangeHorizontal(area);
                break;
            case 6:
                this.stackVertically(area);
                break;
            case 7:
                this.arrangeCompact(area);
                break;
            default:
                break;
            }

            // Layout bits 256 and 512 grow the box to at least the background resource plus
            // padding; children are then placed again by gravity within the larger box.
            if (this.resourceId != -1) {
                if ((this.layout & 256) != 0) {
                    int required = ResourceCache.getHeightAny(this.resourceId) + 2 * this.paddingY;
                    if (this.bounds.getHeight() < required) {
                        this.bounds.bottom = Math.max(this.bounds.bottom, this.bounds.top + required);
                        this.placeChildren();
                    }
                }

                if ((this.layout & 512) != 0) {
                    int required = ResourceCache.getWidthAny(this.resourceId) + 2 * this.paddingX;
                    if (this.bounds.getWidth() < required) {
                        this.bounds.right = Math.max(this.bounds.right, this.bounds.left + required);
                        this.placeChildren();
                    }
                }
            }

            // The subtree moves up by topOffset and the box grows by both offsets, leaving room
            // for the indicator arrows.
            if (this.isScrollable()) {
                this.move(0, -topOffset);
                this.bounds.bottom += topOffset + bottomOffset;
            }

            if (this.children != null) {
                Widget scroller;
                // findByFlags checks this widget first, so a scrollable container finds itself.
                // The free area rest starts as these bounds and narrows past each non-scrollable
                // child (in modes 6 and 7 only those overlapping the scroller), and whatever is
                // left becomes the scroller's viewport. A scrollable child met in the loop
                // replaces the scroller found by the search.
                if ((scroller = this.findByFlags(64)) != null) {
                    int count = this.childCount();
                    Rect rest = Rect.copyOf(this.bounds);

                    for (int i = 0; i < count; ++i) {
                        Widget child;
                        if (!(child = this.getChild(i)).isScrollable()) {
                            if (mode != 6 && mode != 7) {
                                this.alignTo(rest, child);
                            } else if (child.getBounds().intersects(scroller.getBounds())) {
                                this.alignTo(rest, child);
                            }
                        } else {
                            scroller = child;
                        }
                    }

                    scroller.updateScrollExtent(rest);
                    Rect.release();
                }

                int count = this.childCount();

                // Children with anchor bit 16 are snapped to this widget's final bounds now that
                // they are known.
                for (int i = 0; i < count; ++i) {
                    this.getChild(i).applyAnchorIfFixed(this.bounds);
                }
            }
            break;
        }
        default:
            break;
        }

        if ((this.anchorFlags & 16) == 0) {
            this.applyAnchor(area);
        }
    }

    private void applyAnchor(Rect area) {
        if ((this.anchorFlags & 1) != 0) {
            this.bounds.left = area.left;
        }

        if ((this.anchorFlags & 2) != 0) {
            this.bounds.top = area.top;
        }

        if ((this.anchorFlags & 4) != 0) {
            this.bounds.right = area.right;
        }

        if ((this.anchorFlags & 8) != 0) {
            this.bounds.bottom = area.bottom;
        }
    }

    /**
     * Non-negative ids are bitmaps sized directly; other negative ids are packed and their low
     * part indexes the size table.
     */
    private void applyResourceBounds() {
        if (this.resourceId != -1) {
            if (this.resourceId >= 0) {
                this.bounds.right = ResourceCache.getWidth(this.resourceId);
                this.bounds.bottom = ResourceCache.getHeight(this.resourceId);
                return;
            }
            int index = ResourceCache.unpackLow(this.resourceId);
            this.bounds.right = ResourceCache.getTableWidthAt(index);
            this.bounds.bottom = ResourceCache.getTableHeightAt(index);
        }
    }

    /**
     * Every size pass starts from an empty box at the origin. Positive minimum sizes then replace
     * the measured width and height, and a single child is placed by gravity inside the new box.
     * Non-container types add padding on both sides here; containers already included it in their
     * own layout.
     */
    private void measure(Rect area) {
        this.bounds.set(0, 0, 0, 0);
        this.layoutByType(area);
        if (this.minWidth > 0) {
            this.bounds.right = this.bounds.left + this.minWidth;
        }

        if (this.minHeight > 0) {
            this.bounds.bottom = this.bounds.top + this.minHeight;
        }

        if (this.minWidth > 0 || this.minHeight > 0) {
            if (this.childCount() == 1) {
                placeInBounds(this.children[0], this.bounds);
            }
        }

        if (this.type != 4) {
            this.bounds.right += 2 * this.paddingX;
            this.bounds.bottom += 2 * this.paddingY;
        }
    }

    /**
     * Text children count as one line high however many lines they wrapped to. Returns 0 with no
     * children, and Integer.MAX_VALUE when every child is skipped.
     */
    private int minChildHeight() {
        int count;
        int min = Integer.MAX_VALUE;
        if ((count = this.childCount()) == 0) {
            min = 0;
        }

        for (int i = 0; i < count; ++i) {
            Widget child;
            if (!(child = this.children[i]).isSkipped()) {
                int height = child.bounds.getHeight();
                if (child.type == 1) {
                    height = Texts.getLineHeight(child.fontId);
                }
                if (height < min) {
                    min = height;
                }
            }
        }

        return min;
    }

    /**
     * Gives every child, skipped ones included, a fixed height equal to the tallest non-skipped
     * child (text children count one line) and clears their fixed width. The new sizes apply at
     * the next measure. When all children are skipped the height stays negative, which measure
     * ignores.
     */
    public final void alignChildren() {
        int count;
        int max = Integer.MIN_VALUE;
        if ((count = this.childCount()) == 0) {
            max = 0;
        }

        for (int i = 0; i < count; ++i) {
            Widget child;
            if (!(child = this.children[i]).isSkipped()) {
                int height = child.bounds.getHeight();
                if (child.type == 1) {
                    height = Texts.getLineHeight(child.fontId);
                }
                if (height > max) {
                    max = height;
                }
            }
        }

        int total = this.childCount();
        for (int i = 0; i < total; ++i) {
            this.children[i].setMinSize(0, max);
        }
    }

    private void applyAnchorIfFixed(Rect area) {
        if ((this.anchorFlags & 16) != 0) {
            this.applyAnchor(area);
        }
    }

    private void placeChildren() {
        int count = this.childCount();
        for (int i = 0; i < count; ++i) {
            placeInBounds(this.children[i], this.bounds);
        }
    }

    /**
     * Mode 6: each child is measured and placed by gravity in the full area, then pushed out of
     * every earlier non-skipped sibling it overlaps. The vertical push direction comes from the
     * sibling's drawAnchor bits 16 or 32, then from which of the two tops is higher, never moving
     * above y 0. Non-scrollable children can also be pushed sideways by bits 4 or 8, and if they
     * still overlap a sibling with drawAnchor bits 3 they are placed again in a slot narrowed past
     * that sibling.
     */
    private void stackVertically(Rect area) {
        this.bounds.copyFrom(area);
        Rect slot = Rect.copyOf(this.bounds);
        Rect placedSlot = Rect.obtain();
        int count = this.childCount();
        for (int i = 0; i < count; ++i) {
            Widget child;
            if (!(child = this.children[i]).isSkipped()) {
                child.measure(slot);
                placeInBounds(child, slot);
                placedSlot.copyFrom(slot);
                // push the child out of earlier siblings it overlaps
                for (int j = 0; j < i; ++j) {
                    Widget other;
                    if (!(other = this.children[j]).isSkipped()) {
                        int otherMode = other.drawAnchor;
                        Rect childBounds = child.bounds;
                        Rect otherBounds = other.bounds;
                        if (childBounds.intersects(otherBounds)) {
                            if ((otherMode & 16) != 0) {
                                child.move(0, otherBounds.bottom - childBounds.top + 1);
                            } else if ((otherMode & 32) != 0) {
                                child.move(0, otherBounds.top - childBounds.bottom - 1);
                            }
                            if (childBounds.top < otherBounds.top) {
                                child.move(0, Math.max(-childBounds.top, otherBounds.top - childBounds.bottom - 1));
                            } else {
                                child.move(0, otherBounds.bottom - childBounds.top + 1);
                            }
                        }
                        if (!child.isScrollable()) {
                            if (childBounds.intersects(otherBounds)) {
                                if ((otherMode & 4) != 0) {
                                    child.move(otherBounds.right - childBounds.left, 0);
                                } else if ((otherMode & 8) != 0) {
                                    child.move(otherBounds.left - childBounds.right, 0);
                                }
                            }
                            if (childBounds.intersects(otherBounds) && (otherMode & 3) != 0) {
                                this.alignTo(placedSlot, other);
                                placeInBounds(child, placedSlot);
                            }
                        }
                    }
                }
            }
        }
        Rect.release();
        Rect.release();
    }

    /**
     * Mode 7: the same stacking as mode 6, after which the box shrinks to the union of every
     * child's bounds, skipped ones included.
     */
    private void arrangeCompact(Rect area) {
        this.stackVertically(area);
        int count = this.childCount();
        this.bounds.invalidate();
        for (int i = 0; i < count; ++i) {
            Widget child = this.children[i];
            this.bounds.union(child.bounds);
        }
    }

    /**
     * The padded box, or the area while the box is still empty, is the space each child is
     * measured in; children are aligned by gravity only when a background size already gave the
     * box an extent. The result is the union of the children.
     */
    private void arrangeHorizontal(Rect area) {
        Rect inner;
        (inner = this.bounds.isEmpty() ? Rect.copyOf(area) : Rect.copyOf(this.bounds)).expand(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
        Rect total = Rect.copyOf(this.bounds);
        int count = this.childCount();
        for (int i = 0; i < count; ++i) {
            Widget child;
            if (!(child = this.children[i]).isSkipped()) {
                child.measure(inner);
                if (!this.bounds.isEmpty()) {
                    placeInBounds(child, inner);
                }
                if (total.isEmpty()) {
                    total.copyFrom(child.bounds);
                } else {
                    total.union(child.bounds);
                }
            }
        }
        this.bounds.copyFrom(total);
        Rect.release();
        Rect.release();
    }

    /**
     * Each child in [start, end) gets a cell of the row's height that starts paddingY above its
     * top and aligns within it by gravity; skipped children are not filtered out.
     */
    private void placeRow(int rowHeight, int start, int end) {
        for (int i = start; i < end; ++i) {
            Widget child = this.children[i];
            Rect childBounds = child.bounds;
            Rect cell;
            (cell = Rect.obtain()).set(childBounds.left, childBounds.top - this.paddingY, childBounds.getWidth(), rowHeight);
            placeInBounds(child, cell);
            Rect.release();
        }
    }

    /**
     * The widget's size is aligned in the area by its gravity, kept inside the area, and the whole
     * subtree moves by the difference from where it was.
     */
    private static void placeInBounds(Widget widget, Rect area) {
        Rect placed;
        (placed = Rect.copyOf(widget.bounds)).move(-placed.left, -placed.top);
        area.alignRect(placed, widget.gravity);
        placed.moveInside(area);
        widget.move(placed.left - widget.bounds.left, placed.top - widget.bounds.top);
        Rect.release();
    }

    /**
     * Narrows the area past the other widget on the side its gravity names, adding this widget's
     * padding. Only the first matching bit in the order 16, 32, 4, 8 counts; with none, the area
     * is unchanged.
     */
    private void alignTo(Rect area, Widget other) {
        Rect otherBounds = other.bounds;
        int otherGravity;
        if (((otherGravity = other.gravity) & 16) != 0) {
            area.top = otherBounds.bottom + this.paddingY;
            return;
        }
        if ((otherGravity & 32) != 0) {
            area.bottom = otherBounds.top - this.paddingY;
            return;
        }
        if ((otherGravity & 4) != 0) {
            area.left = otherBounds.right + this.paddingX;
            return;
        }
        if ((otherGravity & 8) != 0) {
            area.right = otherBounds.left - this.paddingX;
        }
    }

    /**
     * Main layout entry: visibility is evaluated first so skipped widgets drop out of measuring.
     * The widget is measured in the area less its padding. Other types are then aligned in the
     * full area by gravity and their children shifted by the new top-left; containers have already
     * placed their children.
     */
    public final void update(Rect area, GameEngine engine) {
        this.applyVisibility(engine);
        Rect inner;
        (inner = Rect.copyOf(area)).expand(-this.paddingX, -this.paddingY, -this.paddingX, -this.paddingY);
        this.measure(inner);
        Rect.release();
        if (this.type != 4) {
            area.alignRect(this.bounds, this.gravity);
            this.moveChildren(this.bounds.left, this.bounds.top);
        }
    }

    /**
     * Returns true if the visibility of any widget in the subtree changed. With no visibility
     * condition the current state stands. The enabled flag holds only when its condition passes
     * and the widget is visible.
     */
    public final boolean applyVisibility(GameEngine engine) {
        boolean changed = false;
        boolean isVisible = isVisible();
        if (this.visibleCondition != 0) {
            boolean prev = isVisible();
            isVisible = engine.checkCondition(this.visibleCondition);
            setVisible(isVisible);
            changed |= prev != isVisible();
        }
        if (this.enableCondition != 0) {
            setFlag(32, engine.checkCondition(this.enableCondition) && isVisible);
        }
        int n = childCount();
        for (int i = 0; i < n; ++i) {
            changed |= this.children[i].applyVisibility(engine);
        }
        return changed;
    }

    public final Widget findByTag(int n) {
        if (this.tag == n) {
            return this;
        }
        int n2 = childCount();
        for (int i = 0; i < n2; ++i) {
            Widget match;
            if ((match = this.children[i].findByTag(n)) == null) continue;
            return match;
        }
        return null;
    }

    public final Widget findByFlags(int n) {
        return findMatching(-1, n);
    }

    /**
     * Pre-order search where -1 matches anything; a flag mask matches only when all its bits are
     * set.
     */
    public final Widget findMatching(int n, int n2) {
        if ((n == -1 || viewId == n) && (n2 == -1 || (stateFlags & n2) == n2)) {
            return this;
        }
        int n3 = childCount();
        for (int i = 0; i < n3; ++i) {
            Widget match;
            if ((match = children[i].findMatching(n, n2)) == null) continue;
            return match;
        }
        return null;
    }

    public final Widget findByRootId(int n) {
        if (n == rootId) {
            return this;
        }
        int n2 = childCount();
        for (int i = 0; i < n2; ++i) {
            Widget match;
            if ((match = children[i].findByRootId(n)) == null) continue;
            return match;
        }
        return null;
    }

    public final Widget findByType(int n) {
        if (n == type) {
            return this;
        }
        int n2 = childCount();
        for (int i = 0; i < n2; ++i) {
            Widget match;
            if ((match = children[i].findByType(n)) == null) continue;
            return match;
        }
        return null;
    }

    public final Widget findByViewId(int n) {
        if (n == viewId) {
            return this;
        }
        int n2 = childCount();
        for (int i = 0; i < n2; ++i) {
            Widget match;
            if ((match = children[i].findByViewId(n)) == null) continue;
            return match;
        }
        return null;
    }

    /**
     * Appends matches in pre-order starting at index n2 and returns the next free index; it stops
     * adding once the array is full. Example: three matches into an array of length 2 return 2.
     */
    public final int collectByViewId(int n, Widget[] array, int n2) {
        if (n2 >= array.length) {
            return n2;
        }
        if (n == viewId) {
            array[n2++] = this;
        }
        int n3 = childCount();
        for (int i = 0; i < n3; ++i) {
            n2 = children[i].collectByViewId(n, array, n2);
        }
        return n2;
    }

    /**
     * Scrolls by one viewport height less the smallest row, so one row stays in view: viewport 120
     * with 20-pixel rows moves 100. It starts from the drawn offset, not the target, and needs a
     * viewport. The dirty flag is raised even when nothing scrolls.
     */
    public final void scrollPageUp() {
        if (this.isScrollable() && !this.viewport.contains(this.bounds)) {
            this.setScrollPosition(this.scroll.x, this.scroll.y + (this.viewport.getHeight() - this.minChildHeight()));
        }
        this.dirty = true;
    }

    public final void scrollPageDown() {
        if (this.isScrollable() && !this.viewport.contains(this.bounds)) {
            this.setScrollPosition(this.scroll.x, this.scroll.y - (this.viewport.getHeight() - this.minChildHeight()));
        }
        this.dirty = true;
    }

    /**
     * Sets up this widget as the scroller for the given free area. The viewport is clipped to the
     * bounds and trimmed by the indicator offsets, then shortened to a whole number of rows when
     * every non-skipped child has the same height within one pixel.
     */
    private void updateScrollExtent(Rect viewportRect) {
        if (this.viewport == null) {
            this.viewport = new Rect();
        }
        if (this.children == null) {
            return;
        }
        this.viewport.copyFrom(viewportRect);
        if (!this.isScrollable()) {
            return;
        }
        this.viewport.intersect(this.bounds);
        this.viewport.top += topOffset;
        this.viewport.bottom -= bottomOffset;
        int n = this.childCount();
        int refHeight = -1;
        boolean sameHeight = true;
        for (int i = 0; i < n; ++i) {
            int h;
            Widget child = this.children[i];
            if (child.isSkipped()) continue;
            h = child.bounds.getHeight();
            h = child.type == 1 ? Texts.getLineHeight(child.fontId) : h;
            if (refHeight < 0) {
                refHeight = h;
            }
            if (Math.abs(h - refHeight) <= 1) continue;
            sameHeight = false;
            break;
        }
        if (!sameHeight) {
            return;
        }
        // shrink the viewport to a whole number of rows
        int viewportH = this.viewport.getHeight() + this.paddingY;
        int rowH = this.minChildHeight() + this.paddingY;
        if (rowH >= viewportH) {
            return;
        }
        int visibleH = viewportH / rowH * rowH - this.paddingY;
        if (visibleH >= this.bounds.getHeight()) {
            return;
        }
        int dy = this.viewport.getHeight() - visibleH;
        this.viewport.bottom = this.viewport.top + visibleH;
        // The freed space is given back by moving the subtree down: not at all for gravity 16,
        // half of it for gravity bit 2, the whole of it otherwise.
        int g = this.getGravity();
        if ((g & 16) != 0) {
            return;
        }
        int off = (g & 2) != 0 ? dy >> 1 : dy;
        this.move(0, off);
    }

    private Rect getViewport() {
        return this.viewport;
    }

    public final int getGravity() {
        return this.gravity;
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    private int getType() {
        return this.type;
    }

    public final int getViewId() {
        return this.viewId;
    }

    public final void setTextId(int textId) {
        this.textId = textId;
        this.animTime = 0;
    }

    /**
     * Stops at the first widget on each branch with propagate bit 1; widgets without it pass the
     * id to all their children instead.
     */
    public final void setTextIdAll(int textId) {
        if ((this.propagateFlags & 1) != 0) {
            this.setTextId(textId);
            return;
        }
        int n = this.childCount();
        for (int i = 0; i < n; ++i) {
            this.children[i].setTextIdAll(textId);
        }
    }

    public final int getTextId() {
        return this.textId;
    }

    public final void setResourceId(int resourceId) {
        this.resourceId = resourceId;
        this.animTime = 0;
    }

    /**
     * Same descent as setTextIdAll, using propagate bit 2.
     */
    public final void setResourceIdAll(int resourceId) {
        if ((this.propagateFlags & 2) != 0) {
            this.setResourceId(resourceId);
            return;
        }
        int n = this.childCount();
        for (int i = 0; i < n; ++i) {
            this.children[i].setResourceIdAll(resourceId);
        }
    }

    private int getResourceId() {
        return this.resourceId;
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    public final int childCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.length;
    }

    public final Widget getChild(int n) {
        return this.children[n];
    }

    /**
     * Must be called on the parent of the given widget. Walks backwards through the siblings,
     * wrapping from the first to the last, and returns the first that is both focusable and
     * enabled (flags 8 and 32). Example with four children from index 0: it checks 3, 2, 1 and
     * stops on reaching 0 again. If none qualifies, the widget itself is returned.
     */
    public final Widget findPreviousFocus(Widget widget, int n, boolean n2) {
        if (this.parentHash == 0) {
            return null;
        }
        int n4 = widget.childIndex;
        int n3 = n4 - 1;
        while (n3 != n4) {
            Widget child;
            if (n3 < 0 && (n3 = this.childCount() - 1) == n4) {
                break;
            }
            if (((child = this.children[n3--]).stateFlags & 40) != 40) continue;
            return child;
        }
        return widget;
    }

    /**
     * Same as findPreviousFocus but walks forwards, wrapping from the last child to the first.
     */
    public final Widget findNextFocus(Widget widget, int n, boolean n2) {
        if (this.parentHash == 0) {
            return null;
        }
        int n4 = widget.childIndex;
        int n3 = n4 + 1;
        while (n3 != n4) {
            Widget child;
            if (n3 >= this.childCount() && (n3 = 0) == n4) {
                break;
            }
            if (((child = this.children[n3++]).stateFlags & 40) != 40) continue;
            return child;
        }
        return widget;
    }

    /**
     * Does nothing while a fling runs or unless the widget sits at its recorded slot in this
     * container. In the clamped mode a child outside the viewport is scrolled so its top aligns
     * with the container's top; in the unclamped mode (flag 256) the child is always centered in
     * the viewport.
     */
    public final void scrollToChild(Widget widget) {
        if (!this.isScrollable() || this.fling > 0) {
            return;
        }
        int childIndex = widget.childIndex;
        if (childIndex < this.childCount() && this.children[childIndex] == widget) {
            Rect child = Rect.copyOf(widget.bounds);
            if (!this.isScrolling()) {
                child.moveBy(this.scrollPos);
                if (child.top < this.viewport.top || child.bottom > this.viewport.bottom) {
                    this.setScrollPosition(0, this.bounds.top - widget.bounds.top);
                }
            } else {
                this.setScrollPosition(0, this.viewport.getCenterY() - child.getCenterY());
            }
            Rect.release();
            Rect visible = Rect.copyOf(this.viewport);
            visible.move(0, -this.scroll.y);
            Rect.release();
        }
    }

    /**
     * Picks the child with the largest visible area after the scroll offset and clipping to the
     * viewport; on a tie the earlier child wins. Returns null when not scrollable or no child is
     * counted.
     */
    public final Widget getLargestChild() {
        Widget widget = null;
        if (this.isScrollable()) {
            int n = this.childCount();
            int n2 = Integer.MIN_VALUE;
            Rect rect = Rect.obtain();
            for (int i = 0; i < n; ++i) {
                int n3;
                Widget child = this.children[i];
                if (child.isSkipped()) continue;
                rect.copyFrom(child.bounds);
                rect.moveBy(this.scrollPos);
                rect.intersect(this.viewport);
                if ((n3 = rect.getWidth() * rect.getHeight()) <= n2) continue;
                widget = child;
                n2 = n3;
            }
            Rect.release();
        }
        return widget;
    }

    public final boolean isAnimating() {
        return this.fling >= 0;
    }

    /**
     * Only y is clamped, and only when a viewport exists and flag 256 is clear, to the range from
     * viewport height minus bounds height plus both offsets up to 0. Example: viewport 100, bounds
     * 300, offsets 10 each give [-180, 0], so a request of -250 becomes -180.
     */
    private void setScrollPosition(int x, int y) {
        this.scrollPos.set(x, y);
        if (this.viewport != null && !this.isScrolling()) {
            int clampLow = this.viewport.getHeight() - this.bounds.getHeight();
            if (this.scrollPos.y < (clampLow += topOffset + bottomOffset)) {
                this.scrollPos.y = clampLow;
            }
            if (this.scrollPos.y > 0) {
                this.scrollPos.y = 0;
            }
        }
    }

    public final int getParentHash() {
        return this.parentHash;
    }

    private int getDrawAnchor() {
        return this.drawAnchor;
    }

    public final void setActivateAction(int n) {
        this.activateAction = n;
        this.setFlag(16, this.activateAction != 0);
    }

    public final int getActivateAction() {
        return this.activateAction;
    }

    public final int getChildIndex() {
        return this.childIndex;
    }

    public final int getFocusAction() {
        return this.focusAction;
    }

    public final void setFocusAction(int n) {
        this.focusAction = n;
    }

    public final int getBlurAction() {
        return this.blurAction;
    }

    public final void setBlurAction(int n) {
        this.blurAction = n;
    }

    private void setFlag(int n, boolean b) {
        if (b) {
            this.stateFlags |= n;
        } else {
            this.stateFlags &= ~n;
        }
    }

    /**
     * Bits 2 and 4 both hide; setVisible only touches bits 1 and 2.
     */
    private boolean isVisible() {
        return (this.stateFlags & 6) == 0;
    }

    public final void setVisibleCondition(int visibleCondition) {
        this.visibleCondition = visibleCondition;
    }

    public final void setVisible(boolean visible) {
        this.setFlag(1, visible);
        this.setFlag(2, !visible);
    }

    /**
     * Only bit 2 removes a widget from layout, so a widget hidden by bit 4 alone still takes
     * space.
     */
    private boolean isSkipped() {
        return (this.stateFlags & 2) != 0;
    }

    public final void setFocusable(boolean focusable) {
        this.setFlag(8, focusable);
    }

    public final boolean isFocusable() {
        return (this.stateFlags & 8) != 0;
    }

    public final boolean keepsFocusTag() {
        return (this.stateFlags & 512) != 0;
    }

    /**
     * Marks the widget to be drawn as a separator row by a type-4 parent.
     */
    public final void markFlagged(int flag) {
        this.markKind = 2;
    }

    public final void setEnableCondition(int enableCondition) {
        this.enableCondition = enableCondition;
    }

    public final boolean isEnabled() {
        return (this.stateFlags & 32) != 0;
    }

    private boolean isScrollable() {
        return (this.stateFlags & 64) != 0;
    }

    private boolean isScrolling() {
        return (this.stateFlags & 256) != 0;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }
}
