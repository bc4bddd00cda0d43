/*
 * Runs one rider-and-vehicle racer built from a chassis mesh, a rider sprite and a wreck sprite.
 * Each part has a buffer where slot 0 holds the variant and slot 6 the height. step runs once per
 * tick: it updates the chassis, takes recorded or live control bits, ends or starts rider moves,
 * acts by mode (0 riding, 1 in a move, 2 with the wreck active, 3 with chassis and rider
 * inactive), then updates the airborne flag and counters. setMode moves the parts between these
 * modes, and render draws all three parts.
 */
package unnamed;

public final class Tank extends Racer {

    public AnimatedSprite rider;
    public AnimatedSprite wreck;
    public Vec2           position = new Vec2();
    
    private Vec3          dustPoint = new Vec3();
    public  int           height;
    private int           stateTimer;

    public Tank() {}

    /**
     * Reads the offsets from resource tables 263 and 265 by chassis and tier, then builds the
     * parts with profile 0 and variant 0.
     */
    public Tank(int critter, RenderApi caps, int layerProfile, int chassis, int tier) {
        this();
        this.seed = chassis;
        this.variant = tier;
        configureGrip(chassis);
        this.offsetX = ResourceCache.getPixel(263, chassis, 1);
        this.offsetY = ResourceCache.getPixel(265, tier, 0);
        initLayers(0, caps, 0, offsetX, offsetY);
    }


    /**
     * Loads state from a saved record, then builds new parts with profile 1 and the given variant.
     */
    public final void reload(byte[] record, int variant, RenderApi caps, int layerProfile) {
        loadRecord(record);
        initLayers(variant, caps, 1, offsetX, offsetY);
    }

    private void initLayers(int variant, RenderApi caps, int layerProfile, int offsetX, int offsetY) {
        // The chassis gets the profile with its low bit cleared, so profile 1 gives it 0 while the
        // rider and wreck keep 1.
        super.chassis = new ModelMesh(0, caps, layerProfile & ~1, 288, 0, offsetX);
        this.rider   = new AnimatedSprite(  1, caps,  layerProfile, 287, 1, offsetY);
        this.wreck   = new AnimatedSprite(  3, caps,  layerProfile, 287, 0, offsetX);

        super.chassis.allocScratch(7)[0] = variant;
        this.rider.allocBuffer(7)[0] = variant;
        this.rider.useFixedScale(1803);
        this.wreck.allocBuffer(7)[0] = variant;

    }

    /**
     * Keeps height >> 5 for applyHeight, while the parts get the raw value. For example, 3200
     * stores 100 here and 3200 in slot 6, which ModelMesh.draw adds to tile z when its engine is
     * set.
     */
    public final void setHeight(int height) {
        this.height = height >> 5;
        super.chassis.getScratch()[6] = height;
        this.rider.getBuffer()[6] = height;
        this.wreck.getBuffer()[6] = height;
    }

    /**
     * Sets steer from the path segment under the chassis root, or from a fixed horizontal heading
     * while airborne, then encodes throttle 16. It does nothing while the chassis is inactive.
     */
    public final void rideOut(PathTracker tracker) {
        if (!super.chassis.isActive()) return;

        Vec2 pos = Vec2.obtain();
        super.chassis.getRootPoint(pos);

        Vec2 heading = Vec2.obtain();
        if (!isAirborne()) {
            // direction of the path segment under the root point
            int last = tracker.pointCount - 1;
            int[] points = tracker.segments;
            int seg = tracker.findSegment(pos.x);
            // Clamps seg to 0..last-1 so that next stays in range. segments holds x,y pairs, so
            // seg 4 reads x at index 8 and y at index 9.
            if (seg < 0) {
                seg = 0;
            }
            if (seg >= last) {
                seg = last - 1;
            }
            int next = seg + 1;
            if (next > last) {
                next = last;
            }
            int from = seg << 1;
            int to = next << 1;
            heading.set(points[to] - points[from], points[to + 1] - points[from + 1]);
            heading.unit();
        } else {
            heading.set(1024, 0);
        }

        // pos is reused here: it now holds the normal of the heading, and its negated dot with the
        // chassis heading becomes the steer value.
        pos.setPerpendicularTo(heading);
        encodeSteer(-pos.dot(super.chassis.getHeading()));

        Vec2.release();
        Vec2.release();

        super.chassis.setTracking(true);

        if (isRearGrounded() || isFrontGrounded()) {
            Vec2 disp = Vec2.obtain();
            super.chassis.getDelta(disp);
            // While a wheel is grounded and the step delta exceeds 256, the chassis is moved
            // against its own motion.
            if (disp.length() > 256) {
                disp.scale(-128);
                super.chassis.translate(disp);
            }
            Vec2.release();
        }

        encodeThrottle(16);
    }

    public final boolean getDustPoint(Vec3 out) {
        // The point comes from applyEffects and is reported only while acceleration is possible
        // and slip ticks remain.
        if (canAccelerate() && slipTicks > 0) {
            out.copyFrom(this.dustPoint);
            return true;
        }
        return false;
    }

    public final boolean getStepDelta(Vec3 p) {
        if (!super.chassis.isActive()) return false;

        Vec2 disp = Vec2.obtain();
        super.chassis.getDelta(disp);
        p.set(disp.x, disp.y, 0);
        Vec2.release();
        return true;
    }

    public final void writeOrigin(Matrix3 m) {
        Vec2 dir = super.chassis.getHeading();
        m.setRotationFromSinCos(dir.x, dir.y);
    }

    public final void getAnchor(int point, Vec3 p) {
        Vec2 pos = Vec2.obtain();
        super.chassis.getInterpolatedPoint(6, pos);
        p.set(pos.x, pos.y, 0);
        Vec2.release();
    }

    public final void setVisible(boolean v) {
        this.visible = v;
        super.chassis.setVisible(v);
        this.rider.setVisible(v);
        this.wreck.setVisible(v);
    }

    /**
     * The chassis is updated before input is applied. The rider's finished animation is checked
     * before a new move may start in the same tick.
     */
    public final void step(PathTracker tracker) {
        super.chassis.update();

        if (recordOut != null) {
            flushRecord();
        } else if (super.recordIn != null) {
            readInput();
        }

        applyInput(controlBits);

        int status = this.rider.endAnimation();
        // Status 2 counts as no finished animation; any other non-negative status ends the current
        // move.
        if (status == 2) {
            status = -1;
        }
        if (status >= 0) {
            if ((moveFlags & 2) != 0) {
                endRun();
            }
            currentMove = -1;
            moveFlags = 0;
            // pendingSlots is a ring of three. The head advances and wraps to 0 only when the
            // finished animation matches it.
            if (status == pendingSlots[queueHead]) {
                queueCount--;
                if (++queueHead >= 3) {
                    queueHead = 0;
                }
            }
        }

        if (mode == 0 && currentMove < 0 && startNextMove()) {
            setMode(1);
        }

        if (mode == 0) {
            updateRidingPose();
            if (tracker != null) {
                checkCrash(tracker);
            }
        } else if (mode == 1) {
            if (status >= 0) {
                // When a move finishes in mode 1, the next move keeps the mode, or riding resumes.
                if (!startNextMove()) {
                    setMode(0);
                } else {
                    seatRider();
                    this.rider.update();
                }
            } else {
                seatRider();
                this.rider.update();
            }
            if (tracker != null) {
                checkCrash(tracker);
            }
        } else if (mode == 2) {
            this.rider.applyConstraints();
            this.rider.update();
            this.rider.applyConstraints();
        }

        // Without recorded input, control bits are cleared so they last one tick.
        if (super.recordIn == null) {
            controlBits = 0;
        }

        airborne = false;
        if (super.chassis.isActive() && tracker != null) {
            Vec2 center = super.chassis.getCenter();
            // Airborne means the chassis centre is more than 40000 above the path height at its x.
            airborne = center.y - tracker.lerpOnPath(center.x) > 40000;
        }

        this.wreck.update();
        updateStateBits();

        if (mode < 2) {
            if (risingEdge(1024)) {
                startInput();
            }
            if (!isGrounded()) {
                recordSteerDirection();
            }
            // hangTime follows the x of chassis point 5 while only the rear is grounded and no
            // load is pending. It is zeroed once a load is pending and the rear lifts or the front
            // lands.
            if (!hasPendingLoad() && isRearGrounded() && !isFrontGrounded()) {
                Vec2 v = Vec2.obtain();
                super.chassis.getInterpolatedPoint(5, v);
                hangTime = v.x;
                Vec2.release();
            }
            if (hasPendingLoad() && (!isRearGrounded() || isFrontGrounded())) {
                hangTime = 0;
            }
        }

        this.trick = ResourceCache.indexOfValue(234, 2, this.rider.getAnimIndex());
        tick();

        if (airborne) {
            airTicks++;
        } else {
            airTicks = 0;
        }
        if (!finished) {
            distance++;
        }
        elapsedTicks++;
    }

    /**
     * Consumes one recent input; values of 16 or more start nothing. A valid move starts its
     * animation and flags, but returns true only when it has a trick row in table 234.
     */
    private boolean startNextMove() {
        if (!hasNewInput()) return false;

        int value = recentInputs[inputIndex++];
        if (value >= 16) return false;

        currentMove = value;
        moveFlags = ResourceCache.getPixel(233, currentMove, 5);
        trick = ResourceCache.indexOfValue(234, 2, currentMove);
        this.rider.startAnimation(currentMove);
        wrapInputIndex();

        if (trick >= 0) {
            beginTrick();
        }
        if (trick >= 0) return true;
        return false;
    }

    private void checkCrash(PathTracker tracker) {
        // With move flag bits 0 and 1 clear, the rider crashes when its vertex 1 is below the path
        // and below the chassis centre.
        if ((moveFlags & 3) == 0) {
            Vec3 pos = Vec3.obtain();
            this.rider.getVertex(1, pos);

            if (tracker.lerpOnPath(pos.x) > pos.y) {
                Vec2 center = super.chassis.getCenter();
                if (pos.y < center.y) {
                    crash();
                }
            }
            Vec3.release();
        }

        // Early in a move, at progress under 900, a positive chassis scratch slot 3 or 4 also
        // causes a crash.
        if (!finished && mode == 1 && this.rider.getAnimIndex() >= 0
                && this.rider.getAnimProgress() < 900) {
            int[] data = super.chassis.getScratch();
            if (data[3] > 0 || data[4] > 0) {
                crash();
            }
        }
    }

    private void updateRidingPose() {
        int mode = this.rider.getAnimIndex();
        // Only no animation or animations 1 and 2 are replaced. Above speed 3000, or when
        // acceleration is not possible, animation 2 follows steer: steer 200 gives progress 612.
        // Otherwise animation 1 follows speed: 1500 gives 1500*1024/3000 = 512.
        if (mode < 0 || mode == 2 || mode == 1) {
            int speed = super.chassis.getSpeed();
            if (speed > 3000 || !canAccelerate()) {
                this.rider.startAnimation(2);
                int prog = steer / 2 + 512;
                this.rider.setAnimProgress(prog);
            } else {
                int prog = (speed << 10) / 3000;
                this.rider.startAnimation(1);
                this.rider.setAnimProgress(prog);
            }
        }
        seatRider();
        this.rider.update();
    }

    private void seatRider() {
        // When move flag bit 0 or 2 is set, the rider is not pinned to the chassis root.
        if ((moveFlags & 5) != 0) return;

        Vec3 pos = Vec3.obtain();
        Vec2 loc = Vec2.obtain();
        super.chassis.getRootPoint(loc);
        pos.set(loc.x, loc.y, 0);
        Matrix3 m = Matrix3.obtain();
        m.setFromDirection(super.chassis.getHeading());
        this.rider.setRoot(pos, m);
        Matrix3.release();
        Vec2.release();
        Vec3.release();
    }

    public final void render(RenderApi caps) {
        ((ModelMesh) super.chassis).draw(caps, false);
        this.rider.draw(caps, false);
        this.wreck.draw(caps, false);
    }

    /**
     * While the chassis is visible, its interpolated centre scaled by multiply32(5) is used. Once
     * it is hidden, as in mode 2, the wreck root is used instead.
     */
    public final void fillPosition(Vec3 pos) {
        if (super.chassis.isVisible()) {
            Vec2 vel = Vec2.obtain();
            super.chassis.getInterpolatedCenter(vel);
            vel.multiply32(5);
            pos.set(vel.x, vel.y, 0);
            Vec2.release();
        } else {
            this.wreck.getRootPosition(pos);
        }
    }

    protected final void applyEffects() {
        Vec2 heading = Vec2.obtain();
        super.chassis.getPrevPoint(5, heading);
        dustPoint.x = heading.x;
        dustPoint.y = heading.y;
        dustPoint.z = super.chassis.getScratch()[6];
        Vec2.release();
    }

    /**
     * Mode 2 resets the counters and move queue and records the chassis root. It passes the
     * chassis's current and previous centre and heading to the wreck, then hides the chassis.
     * Other values only store the mode.
     */
    protected final void setMode(int mode) {
        switch (mode) {
            case 0:
                super.chassis.setActive(true);
                super.chassis.setVisible(visible);
                super.chassis.setTracking(false);
                this.rider.setActive(true);
                this.rider.setVisible(visible);
                this.rider.setTrackingEnabled(false);
                this.wreck.setActive(false);
                this.wreck.setVisible(false);
                updateRidingPose();
                break;

            case 1:
                seatRider();
                break;

            case 2:
                resetCounters();
                stateTimer = 0;
                currentMove = -1;
                moveFlags = 0;
                queueHead = 0;
                queueCount = 0;
                streak = 0;
                startTime = elapsedTicks;
                super.chassis.getRootPosition(this.position);
                this.rider.setActive(true);
                this.rider.setVisible(visible);
                this.rider.setTrackingEnabled(true);
                this.rider.stopAnimation();
                this.wreck.setActive(true);
                this.wreck.setVisible(visible);
                this.wreck.setTrackingEnabled(true);
                Vec3 mid   = Vec3.obtain();
                Vec3 start = Vec3.obtain();
                Vec3 end   = Vec3.obtain();
                start.set(super.chassis.getCenter().x, super.chassis.getCenter().y, 0);
                end.set(super.chassis.getPrevCenter().x, super.chassis.getPrevCenter().y, 0);
                mid.lerp(start, end, 1024);
                Matrix3 endR   = Matrix3.obtain();
                endR.setFromDirection(super.chassis.getHeading());
                Matrix3 startR = Matrix3.obtain();
                startR.setFromDirection(super.chassis.getPrevHeading());
                this.wreck.applyDelta(start, endR, mid, startR);
                Matrix3.release();
                Matrix3.release();
                Vec3.release();
                Vec3.release();
                Vec3.release();
                super.chassis.setActive(false);
                super.chassis.setVisible(false);
                break;

            case 3:
                super.chassis.setActive(false);
                this.rider.setActive(false);
                this.rider.setVisible(visible);
                this.rider.setTrackingEnabled(true);
                break;
        }
        this.mode = mode;
    }
    /**
     * Mode 0 gives 10 once finished, mode 2 gives 7 and mode 3 gives 10. In mode 1, recorded play
     * gives column 3 of the trick's row in table 234, or 2 without a trick; live play gives 0 when
     * the rider root y is below -8000, else 2.
     */
    public final int getCameraMode(int weightType) {
        switch (this.mode) {
            case 0:
                if (super.finished) return 10;
                break;
            case 1:
                if (super.recordIn != null) {
                    if (trick < 0) return 2;
                    return ResourceCache.getPixel(234, this.trick, 3);
                }
                Vec3 pos = Vec3.obtain();
                this.rider.getRootPosition(pos);
                int weight = 2;
                if (pos.y < -8000) weight = 0;
                Vec3.release();
                return weight;
            case 2: return 7;
            case 3: return 10;
        }
        return 0;
    }

    /**
     * Adds the shifted height from setHeight to the rider's interpolated centre.
     */
    public final void applyHeight(Vec3 position) {
        this.rider.getInterpolatedCenter(position);
        position.z += this.height;
    }
}
