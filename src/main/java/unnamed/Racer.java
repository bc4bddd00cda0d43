/*
 * Keeps one racer's per-run state and drives a Skeleton chassis: start places it on the ground,
 * applyInput turns a packed control word into chassis impulses and queued trick codes, and tick,
 * beginTrick and reset score tricks, spins and loads into points and energy. A control word keeps
 * steering in bits 16-23, buttons in bits 8-15 and a trick code plus one in bits 0-7. encodeSteer,
 * encodeThrottle and addControl OR parts into controlBits. flushRecord writes it as a delta-coded
 * byte stream, and readInput rebuilds it during playback. Subclasses supply the step, mode and
 * effect hooks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class Racer
{
	public abstract void step( PathTracker pathTracker );

	public abstract void rideOut( PathTracker pathTracker );

	public abstract void setVisible( boolean b );

	protected abstract void setMode( int state );

	protected abstract void applyEffects();

	/**
	 * Tick count that boostCooldown is set to after a boost in applyInput.
	 */
	private int				cooldownReset	= 20;
	public  Skeleton		chassis;
	/**
	 * Ring of the last 12 trick codes, written at inputHead by applyInput. Readers advance
	 * inputIndex, and hasNewInput reports whether they are behind.
	 */
	public  int[]			recentInputs	= new int[ 12 ];
	public  int				inputIndex;
	private int				inputHead;
	/**
	 * Three-slot ring addressed by queueHead and queueCount. applyInput appends at (queueHead +
	 * queueCount) % 3, and canStartTrick refuses once three are queued.
	 */
	public  int[]			pendingSlots	= new int[ 3 ];
	public  int[]			pendingTricks	= new int[ 3 ];
	public  int				queueHead;
	public  int				queueCount;
	public  int				slipTicks;
	/**
	 * Packed control word: bits 16-23 signed steer, bits 8-15 buttons (0x10 reverse, 0x20 boost, 4
	 * and 2 steer keys), bits 0-7 trick code plus one.
	 */
	public  int				controlBits;
	private int				prevControlBits;
	private int				direction;
	private ByteArrayOutputStream	byteBuffer;
	public  DataOutputStream		recordOut;
	public  DataInputStream			recordIn;
	private byte[]					data;
	/**
	 * Header word at offset 28 of a loaded record. Bit 31 means each record carries a steer byte,
	 * and the low bits choose the steering grip formula in applyInput.
	 */
	private int				flags;
	/**
	 * Kept between 665 and 1331. It drops to 665 while picking or doing a move and climbs back by
	 * 64 per updateSpeedCap call.
	 */
	private int				speedCap;
	private int				formatVersion;
	/**
	 * 0 and 1 are live (1 doing a move), 2 crashed, 3 run over, and 4 is set when playback reading
	 * fails.
	 */
	public  int				mode;
	/**
	 * Row 0..11 of the trick tables. beginTrick takes its tier from trick / 4.
	 */
	public  int				trick			= -1;
	public  int				currentMove		= -1;
	public  int				moveFlags	= 0;
	private int		pendingTrick	= -1;
	public  boolean				finished;
	/**
	 * Bit 0 enables trick scoring, energy gain and trick picking, bit 1 load scoring, bit 2
	 * spin-streak scoring.
	 */
	private int				flagMask;
	/**
	 * frameCounter value when pickTrick last accepted a key. Integer.MAX_VALUE while idle keeps
	 * the 30-frame timeout from firing.
	 */
	private int				pickStartTick;
	protected int				trickLevel;
	private int				picking;
	/**
	 * Fixed point with 1024 per unit, capped at 2048 by tick. A boost costs 1024, and a level-n
	 * trick costs n << 10.
	 */
	public  int				energy;
	/**
	 * Energy earned but not yet usable. reset adds it to energy, and tick caps it so that energy
	 * plus pendingEnergy never exceeds 2048.
	 */
	private int				pendingEnergy;
	private int				boostCooldown;
	public  int				startTime;
	public  int				elapsedTicks;
	private int				frameCounter;
	/**
	 * When recording, the tick of the last written record. During playback, the tick when the next
	 * record is due. Integer.MAX_VALUE once the stream has ended.
	 */
	private int				nextRecordTick;
	public  boolean				airborne;
	public  int				airTicks;
	private int				peakLoad;
	public  int				distance;
	private int				points;
	private int				bonusPoints;
	private int				lastPoints;
	public  int				streak;
	/**
	 * Subtracted from node 5's x velocity when tick measures load. A positive value makes
	 * hasPendingLoad true.
	 */
	public  int				hangTime;
	private int				load;
	private int				totalDist;
	private int				prevTotalDist;
	/**
	 * Head and size of the three-message ring in segmentBuffer, whose per-slot countdowns live in
	 * segmentTimers2.
	 */
	private int		segmentHead;
	private int		segmentCount;
	/**
	 * Copy of counters 0..11 taken at each reset. counters[12] counts streak awards and
	 * counters[13] holds the best streak, and neither is copied.
	 */
	private int[]			snapshot;
	protected int[]		counters;

	private char[][]	segmentBuffer	= new char[ 3 ][];
	private int[]		segmentTimers2	= new int[ 3 ];

	/**
	 * Filled by initTables, which must run before beginTrick or tick pushes messages.
	 */
	private static char[][]	trickNames	= new char[ 12 ][];
	private static char[]	specialText;
	private static char[][]	bonusTexts		= new char[ 6 ][];	// messages to flash
	/**
	 * Index in the last bonus text where tick writes the streak digit.
	 */
	private static int		bonusIndex;
	public boolean visible = true;
	private int stateBitsNow, prevStateBits;
	/**
	 * Read from header offsets 4 and 8 by loadRecord and written back by startRecording.
	 */
	public int		seed	= -1;
	public int		variant	= -1;
	private int	frontGrip		= -1;
	private int	rearGrip		= -1;
	private int	steerRate		= -1;
	private int	steerStep		= 0;
	/**
	 * -1 means unset, and only then does loadRecord fill them from the tables.
	 */
	public  int	offsetX			= -1, offsetY = -1;
	public  int	steer;
	private boolean	steerInput;
	/**
	 * One bit per direction octant seen by recordSteerDirection while hasInput is set. tick awards
	 * a spin once all eight bits are present.
	 */
	private int				inputBits;
	private boolean				hasInput;
	private Vec2			engineForce;
	private Vec2			forwardVec;
	private Vec2			carPos;
	private Vec2			lateral;
	private Vec2			force;
	private Vec2			velocity, sideVec;
	/**
	 * slideTicks builds up while the rear wheel drifts along the steering and scales the slide
	 * force. slideLimit caps it and shrinks by 20 each call until it is reset to 1024.
	 */
	private int		slideTicks;
	private int		slideLimit;
	/**
	 * Dot product computed in the forward-drive branch of applyInput and reused later in the same
	 * call to clamp the steering angle. It keeps its old value when that branch is skipped.
	 */
	private int				tractionDot;



	public static void initTables()
	{
		for( int i = 0; i < trickNames.length; i++ )
			trickNames[ i ] = Texts.getText( ResourceCache.getPixel( 234, i, 0 ) ).toCharArray();
		specialText = Texts.getText( 324 ).toCharArray();
		bonusTexts[ 0 ] = Texts.getText( 325 ).toCharArray();
		bonusTexts[ 1 ] = Texts.getText( 326 ).toCharArray();
		bonusTexts[ 2 ] = Texts.getText( 327 ).toCharArray();
		bonusTexts[ 3 ] = Texts.getText( 328 ).toCharArray();
		bonusTexts[ 4 ] = Texts.getText( 329 ).toCharArray();
		bonusTexts[ 5 ] = Texts.getText( 330 ).toCharArray();
		// The placeholder is searched for in a lowercased copy, so its case in the text does not
		// matter.
		bonusIndex = Texts.getText( 330 ).toLowerCase().indexOf( "xx" );
	}



	public Racer()
	{
		snapshot = new int[ 14 ];
		counters = new int[ 14 ];
		// Written into header offset 28 by stopRecording. loadRecord reads it back as flags, so
		// bit 31 stays clear for these records.
		formatVersion = 2;
		carPos = new Vec2();
		lateral = new Vec2();
		force = new Vec2();
		engineForce = new Vec2();
		sideVec = new Vec2();
		forwardVec = new Vec2();
		velocity = new Vec2();
	}



	/**
	 * Resets run state, rebuilds the chassis at the given root position, tilts it to the ground
	 * slope under points 5 and 4, then lowers it onto the ground. Finally it enters mode 0 and
	 * takes one step. A null pathTracker treats the ground as y = 0.
	 */
	public final void start( int mode, PathTracker pathTracker )
	{
		steer = 0;
		slideTicks = 0;
		streak = 0;
		startTime = -1;
		inputHead = 0;
		inputIndex = 0;
		queueCount = 0;
		queueHead = 0;
		speedCap = 1331;

		clearInput();
		resetCounters();
		resetTiming();

		Skeleton		skel;
		Vec2			vRay, vHitPoint;
		Vec2			baseVelocity;
		int[]			scratch;
		int				ground_y1, ground_y2;

		skel = this.chassis;
		skel.init( 0x120, skel.getKind(), skel.getVariant() );
		( scratch = skel.getScratch() )[ 3 ] = 0;
		scratch[ 4 ] = 0;
		scratch[ 1 ] = 0;
		scratch[ 2 ] = 0;
		scratch[ 5 ] = 0;
		skel.moveRootTo( mode, 0 );

		// Vec2.obtain is paired with Vec2.release, three of each in this method, and the releases
		// must balance the obtains.
		vRay = Vec2.obtain();
		vHitPoint = Vec2.obtain();
		skel.getPoint( 5, vHitPoint );
		skel.getPoint( 4, vRay );
		ground_y1 = ground_y2 = 0;
		if( pathTracker != null )
		{
			ground_y1 = pathTracker.lerpOnPath( vHitPoint.x );
			ground_y2 = pathTracker.lerpOnPath( vRay.x );
		}
		vHitPoint.y = ground_y1;
		vRay.y = ground_y2;
		baseVelocity = Vec2.obtain();
		// Unit vector from the ground under point 5 to the ground under point 4. It gives the
		// slope handed to applyOffset.
		baseVelocity.subtract( vRay, vHitPoint );
		baseVelocity.unit();
		skel.applyOffset( baseVelocity );

		Vec2.release(); // bv
		skel.getPoint( 5, vHitPoint );
		skel.getPoint( 4, vRay );
		ground_y1 = ground_y2 = 0;
		if( pathTracker != null )
		{
			// Second pass after tilting measures the vertical gap from each point to the ground.
			// The chassis moves by the larger gap, e.g. gaps 3 and 7 move it by 7.
			ground_y1 = pathTracker.lerpOnPath( vHitPoint.x ) - vHitPoint.y;
			ground_y2 = pathTracker.lerpOnPath( vRay.x ) - vRay.y;
		}
		skel.move( 0, Math.max( ground_y1, ground_y2 ) );
		skel.update();

		Vec2.release();
		Vec2.release();

		slipTicks = 0;
		boostCooldown = 0;

		// Mode 0 is set before the first step so the racer starts live.
		setMode( 0 );
		step( pathTracker );
	}



	public final void setOffset( int x, int y )
	{
		offsetX = x;
		offsetY = y;
	}



	public final void refillEnergy( int unused )
	{
		// Always sets energy to the 2048 cap, whatever the argument.
		energy = MathUtil.clamp( 2048, 0, 2048 );
	}



	public final int getEnergy()
	{
		return this.energy;
	}



	public final int getPendingEnergy()
	{
		return this.pendingEnergy;
	}



	public final int getPickState()
	{
		return picking;
	}



	private boolean isDoingMove()
	{
		return mode == 1;
	}



	public final boolean isPickingTrick()
	{
		return picking == 1;
	}



	private boolean isLive()
	{
		return mode == 0 || mode == 1;
	}



	public final boolean isCrashed()
	{
		return mode == 2;
	}



	public final int getLastPoints()
	{
		return this.lastPoints;
	}



	public final int getPoints()
	{
		return this.points;
	}



	public final byte[] getData()
	{
		return this.data;
	}



	public final int getTotalDist()
	{
		return this.totalDist;
	}



	public final char[][] getSegmentBuffer()
	{
		return this.segmentBuffer;
	}



	public final int[] getSegmentTimers()
	{
		return this.segmentTimers2;
	}



	public final int getSegmentHead()
	{
		return this.segmentHead;
	}



	public final int getSegmentCount()
	{
		return this.segmentCount;
	}



	public final int getState()
	{
		return this.mode;
	}



	public final int getDistance()
	{
		return this.distance;
	}



	public final int[] getSnapshot()
	{
		return this.snapshot;
	}



	public final boolean isGrounded()
	{
		int[] scratch;
		
		// Returns false only when the chassis is active and either contact value is 1 or less. An
		// inactive chassis counts as grounded.
		if( chassis.isActive() && ( ( scratch = chassis.getScratch() )[ 3 ] <= 1 || scratch[ 4 ] <= 1 ) )
            return false;
        return true;
	}



	public final boolean isRearGrounded()
	{
		if( chassis.isActive() && chassis.getScratch()[ 3 ] > 0 )
            return true;
        return false;
	}



	public final boolean isFrontGrounded()
	{
		if( chassis.isActive() && chassis.getScratch()[ 4 ] > 0 )
            return true;
        return false;
	}



	public final int takeLoad( boolean reset )
	{
		// Reads and clears load, and also clears bonusPoints. The argument has no effect.
		int res = this.load;
		this.load = 0;
		this.bonusPoints = 0;
		return res;
	}



	public final int takeStreak( boolean reset )
	{
		int res = this.streak;
		this.streak = 0;
		return res;
	}



	public final int updateSpeedCap()
	{
		// Example: after a move ends at 665, ten calls give 1305 and the eleventh would give 1369,
		// which is clamped to 1331.
		if( isPickingTrick() )
			this.speedCap = 665;
		else if( isDoingMove() )
			this.speedCap = 665;
		else
		{
			this.speedCap += 64;
			this.speedCap = Math.min( this.speedCap, 1331 );
		}
		return this.speedCap;
	}



	public final boolean canStartTrick()
	{
		if( airborne && ( flagMask & 1 ) != 0 && queueCount < 3 )
			return true;
		return false;
	}



	public final boolean isAirborne()
	{
		return this.airborne;
	}



	public final boolean isRecordEnded()
	{
		// readInput sets this sentinel on the end marker or on a read failure.
		return this.nextRecordTick == Integer.MAX_VALUE;
	}



	public final void finish()
	{
		this.finished = true;
		// Setting finished stops tick from scoring; reset then banks energy and points.
		reset();
	}



	public final void endRun()
	{
		if( mode != 3 )
			setMode( 3 );
	}



	public final boolean isRunOver()
	{
		return ( mode == 3 );
	}



	/**
	 * Header layout: ints at 4 (seed), 8 (variant) and 28 (flags), matching what startRecording
	 * and stopRecording write into the 32-byte header.
	 */
	public final void loadRecord( byte[] data )
	{
		this.data = data;
		if( data != null )
		{
			this.seed = ResourceCache.readBigEndianInt( data, 4 );
			this.variant = ResourceCache.readBigEndianInt( data, 8 );
			this.flags = ResourceCache.readBigEndianInt( data, 28 );
			configureGrip( seed );
			if( offsetX < 0 )
			{
				offsetX = ResourceCache.getPixel( 263, seed, 1 );
				offsetY = ResourceCache.getPixel( 265, variant, 0 );
			}
		}
	}



	public final void configureGrip( int pathIndex )
	{
		this.frontGrip = ResourceCache.getPixel( 263, pathIndex, 4 );
		this.rearGrip = ResourceCache.getPixel( 263, pathIndex, 3 );
		this.steerRate = ResourceCache.getPixel( 263, pathIndex, 5 );
		// steerStep is how much steer changes per call. steerRate 1024 gives 3072 >> 10 = 3 and a
		// step of 341. steerRate 0 gives (3072 + 3072) >> 10 = 6 and a step of 170, so full lock
		// takes about 4 to 7 calls.
		this.steerStep = 1024 / ( 3072 + ( ( 1024 - this.steerRate ) * 3072 >> 10 ) >> 10 );
	}



	public final boolean risingEdge( int bit )
	{
		// True only when the bit is set now and was clear at the previous updateStateBits call.
		if( ( ( stateBitsNow ^ prevStateBits ) & bit ) != 0 )
			if( ( stateBitsNow & bit ) != 0 )
				return true;
		return false;
	}



	/**
	 * Writes a 32-byte header: the argument, seed and variant, then five zero words that
	 * stopRecording patches. The stream is backed by a ByteArrayOutputStream.
	 */
	public final void startRecording( int variant )
	{
		this.elapsedTicks = 0;
		this.nextRecordTick = 0;
		this.byteBuffer = new ByteArrayOutputStream();
		this.recordOut = new DataOutputStream( byteBuffer );

		try
		{
			recordOut.writeInt( variant );
			recordOut.writeInt( seed );
			recordOut.writeInt( this.variant );
			for( int i = 0; i < 5; i++ )
				recordOut.writeInt( 0 ); // header words, filled in by stopRecording
		}
		catch( Exception e ){ }
	}



	public final void encodeSteer( int steer )
	{
		int v;
		
		if( isLive() )
		{
			// Integer.MIN_VALUE becomes -128 (0x80), which applyInput reads as no recorded steer.
			// Otherwise -1024..1024 maps to -127..127, e.g. 512 * 127 >> 10 = 63.
			if( steer == Integer.MIN_VALUE )
				v = -128;
			else
			{
				v = MathUtil.clamp( steer * 127 >> 10, -127, 127 );
			}
			controlBits |= ( v << 16 ) & 0xFF0000;
		}
	}



	public final void encodeThrottle( int v )
	{
		if( isLive() )
			controlBits |= ( v << 8 ) & 0xFF00;
	}



	public final boolean canPickTrick()
	{
		return isLive() && canStartTrick();
	}



	public final boolean isRecording()
	{
		return this.recordOut != null;
	}



	public final void stopRecording( boolean forcefully )
	{
		if( this.recordOut != null )
		{
			// 0xFFFF is the end marker that readInput recognises. It goes out through flushRecord
			// like any other record.
			controlBits = 0xFFFF;
			flushRecord();
			ResourceCache.closeOutput( this.recordOut );
			// Offsets 12..28 of the finished bytes are overwritten with the run totals, two zeros
			// and formatVersion.
			this.data = byteBuffer.toByteArray();
			ResourceCache.writeBigEndianInt( this.data, 12, this.distance );
			ResourceCache.writeBigEndianInt( this.data, 16, this.totalDist );
			ResourceCache.writeBigEndianInt( this.data, 20, 0 );
			ResourceCache.writeBigEndianInt( this.data, 24, 0 );
			ResourceCache.writeBigEndianInt( this.data, 28, this.formatVersion );
			this.recordOut = null;
			this.byteBuffer = null;
		}
	}



	public final void flushRecord()
	{
		// Records only on the first tick, when the word changes, or after 254 quiet ticks, so the
		// delay always fits in one byte. Only bits 0-15 are written.
		int v = this.elapsedTicks - this.nextRecordTick;
		if( this.elapsedTicks == 0 || ( this.controlBits != this.prevControlBits || v >= 254 ) )
		{
			try
			{
				this.nextRecordTick = elapsedTicks;
				// Stream layout is [buttons, code] then [delay, buttons, code] per change. Changes
				// at ticks 0 and 10 give b0, c0, 10, b1, c1, and readInput reads each delay after
				// the pair before it.
				if( v != 0 )
					recordOut.writeByte( v );
				recordOut.writeByte( ( controlBits >> 8 ) & 0xFF );
				recordOut.writeByte( controlBits & 0xFF );
			}
			catch( Exception e ){ }
			prevControlBits = controlBits;
		}
	}



	public final boolean isVisible()
	{
		return visible;
	}



	public final void resetTiming()
	{
		this.pickStartTick = Integer.MAX_VALUE;
		this.picking = 0;
	}



	/**
	 * Two-key selection. The first key picks a level (64 gives 1, 128 gives 2, 1024 or any other
	 * nonzero key gives 0) if whole energy units cover it. The second key picks a row level * 4 +
	 * (256: 0, 512: 1, 64: 2, 128: 3), and any other key cancels. With energy 1500 only levels 0
	 * and 1 open; level 2 plus key 128 gives row 11.
	 */
	public final void pickTrick( int key )
	{
		int v;
		
		checkInput:
		if( key != 0 && canPickTrick() )
		{
			this.pickStartTick = this.frameCounter;
			if( picking == 0 )
			{
				v = 0;
				switch( key )
				{
				case 64:
					v = 1;
					break;
						
				case 128:
					v = 2;
					break;
						
				case 1024:
					v = 0;
					break;
				}
				if( v <= ( this.energy >> 10 ) )
				{
					this.picking = 1;
					this.trickLevel = v;
				}
			}
			else
			{
                v = trickLevel << 2;
                switch( key )
                {
                case 64:
                    v += 2;
                    break;
                            
                case 128:
                    v += 3;
                    break;
                            
                case 256:
                    break;
                            
                case 512:
                    v += 1;
                    break;
                            
                default:
                    picking = 0;
                    break checkInput;
                }
                // Requires GameThread.instance to be a GameScreen2. The trick code and energy cost
                // apply only if that slot is available.
                if( ( ( GameScreen2 )GameThread.instance ).isSlotAvailable( v ) )
                {
                    addControl( ResourceCache.getPixel( 234, v, 2 ) );
                    this.energy -= this.trickLevel << 10;
                }
                this.picking = 0;
				
			}
		}
		// frameCounter advances on every call, even with key 0, so the timeout counts calls.
		this.frameCounter++;
		if( ( this.picking == 1 ) && ( this.frameCounter - this.pickStartTick ) >= 30 )
			this.picking = 0;
	}



	public final void beginTrick()
	{
		int		value, energy;

		if( ( flagMask & 1 ) != 0 )
		{
			value = energy = 0;
			// Rows 0..3 score 7000 and 512 energy, rows 4..7 score 15000 and 768, rows 8..11 score
			// 25000 and 1024.
			switch( trick / 4 )
			{
			case 0:
				value += 7000;
				energy += 512;
				break;

			case 1:
				value += 15000;
				energy += 768;
				break;

			case 2:
				value += 25000;
				energy += 1024;
				break;
			}
			if( counters[ trick ] > 0 )
			{
				// A repeat of a trick already counted earns half, e.g. 15000 becomes 7500 and 768
				// becomes 384. resetCounters does not clear counters.
				value = value << 9 >> 10;
				energy = energy << 9 >> 10;
			}
			counters[ trick ]++;
			points += value;
			pendingEnergy += energy;
		}
		// The trick name is shown and pendingTrick set even when flag bit 0 disables scoring.
		pushSegment( trickNames[ trick ] );
		pendingTrick = trick;
	}



	public final int takePendingTrick()
	{
		int res = pendingTrick;
		pendingTrick = -1;
		return res;
	}



	public final void setFlags( int flags )
	{
		this.flagMask = flags;
	}



	public final int getFlags()
	{
		return this.flagMask;
	}



	private void pushSegment( char[] s )
	{
		segmentCount++;
		// tail
		int i = ( segmentHead + segmentCount - 1 + 3 ) % 3;
		segmentBuffer[ i ] = s;
		if( segmentCount > 3 )
		{
			segmentCount = 3;
			segmentHead++;
			if( segmentHead >= 3 )
				segmentHead = 0;
			// On overflow the head moves on and the new head is marked expired, so advanceSegments
			// drops it on its next call.
			segmentTimers2[ segmentHead ] = -1;
		}
		else if( segmentCount == 1 )
		{
			segmentTimers2[ i ] = 3;
			return;
		}
		// Each new message outlasts the one before it by at least a tick: pushes in one frame get
		// timers 3, 4 and 5.
		segmentTimers2[ i ] = Math.max( 3, 1 + segmentTimers2[ ( segmentHead + segmentCount - 2 ) % 3 ] );
	}



	public final void advanceSegments()
	{
		int i, index = segmentHead, j;

		// Timers count down to -1. A timer of 3 is removed on the fourth call, and only one
		// expired head is removed per call.
		for( i = 0; i < segmentCount; i++ )
		{
			j = ( index + i ) % 3;
			if( segmentTimers2[ j ] >= 0 )
				segmentTimers2[ j ]--;
		}
		if( segmentCount > 1 )
		{
			if( segmentTimers2[ index ] == -1 )
			{
				segmentCount--;
				segmentHead++;
				if( segmentHead >= 3 )
					segmentHead = 0;
			}
		}
		else if( segmentCount == 1 && isGrounded() )
		{
			segmentCount = 0;
			segmentHead = 0;
		}
	}



	public final boolean hasNewInput()
	{
		return ( this.inputIndex != this.inputHead );
	}



	public final void addControl( int v )
	{
		// Storing code plus one keeps code 0 distinct from no code; applyInput subtracts the one.
		controlBits |= v + 1;
	}



	public final void applyInput( int controls )
	{
		int			trickSlot;
		int			slideAngle, slideFactor, grip, forwardDrift;
		int			v, steerAngle, steerActive, buttons;
		boolean		boost;
		Vec2		vGravity;
		Vec2		vForwardVelocity;
		int[]		scratch;

		// Cleared first so updateStateBits sees direction 0 when the racer is not live.
		this.direction = 0;
		if( isLive() )
		{
			buttons = controls >> 8 & 0xFF;
			direction = 1;
			if( ( buttons & 0x10 ) != 0 )
				direction = -1;
			// Decrements on every live call and may go below zero. A boost needs 1024 energy, no
			// cooldown and ground contact, and it restarts the cooldown.
			this.boostCooldown--;
			if( ( buttons & 0x20 ) != 0 )
			{
				boost = false;
				if( this.energy >= 1024 && boostCooldown <= 0 && !this.airborne )
					boost = true;
				if( boost )
				{
					this.energy -= 1024;
					this.boostCooldown = this.cooldownReset;
				}
			}
			v = direction << 10;

			( scratch = this.chassis.getScratch() )[ 5 ] = 0;
			this.slipTicks--;
			// Forward drive only when not reversing, in mode 0 with rear contact, and with an
			// active chassis.
			if( v > 0 && canAccelerate() && this.chassis.isActive() )
			{
				vGravity = Vec2.obtain();
				Vec2 vAxis = Vec2.obtain();

				this.chassis.getNodeDirection( 5, vAxis );

				vGravity.set( scratch, 1 );
				this.tractionDot = vGravity.dot( vAxis );
				slideAngle = this.frontGrip;
				slideFactor = this.rearGrip;
				if( this.steer < 0 )
				{
					if( this.recordIn != null && ( this.flags & ~0x80000000 ) <= 1 )
					{
						// For records whose flags, ignoring bit 31, are 0 or 1. At half steer
						// (-512) this formula scales the rear grip by 0.75, while the other one
						// scales it by 1.25. Both give 1.5 at full steer.
						slideFactor = slideFactor * ( 1536 * -this.steer >> 10 ) >> 10;
						slideAngle = slideAngle * ( 1365 * -this.steer >> 10 ) >> 10;
					}
					else
					{
						slideFactor = slideFactor * ( 1024 + ( -this.steer * 512 >> 10 ) ) >> 10;
						slideAngle = slideAngle * ( 1024 + ( -this.steer * 341 >> 10 ) ) >> 10;
					}
				}
				if( this.boostCooldown > 0 )
				{
					// During boost cooldown both grip terms double.
					slideFactor = slideFactor << 11 >> 10;
					slideAngle = slideAngle << 11 >> 10;
				}
				// v is 1024 here, so grip = (slideAngle - tractionDot) * slideFactor / slideAngle.
				// With 1000, 200 and 1000 this gives 800. Above 900 it sets slipTicks to 7, which
				// counts down once per call.
				grip = ( slideAngle - this.tractionDot ) * slideFactor / slideAngle * v >> 10;
				if( grip > 900 )
					this.slipTicks = 7;
				vForwardVelocity = Vec2.obtain();
				vForwardVelocity.set( vGravity.x, vGravity.y );
				vForwardVelocity.scale( grip );
				this.chassis.addImpulse( 2, vForwardVelocity );

				this.applyEffects();
				Vec2.release();
				Vec2.release();
				Vec2.release();
			}
			else if( v == 0 )
				scratch[ 5 ] = 1400;
			else if( v < 0 )
				scratch[ 5 ] = 2400;

			steerAngle = 0;
			steerActive = controls >> 8 & 0xFF;
			// Key bit 4 steers +1 and bit 2 steers -1. Bit 2 wins when both are held.
			if( ( steerActive & 4 ) != 0 )
				steerAngle = 1;
			if( ( steerActive & 2 ) != 0 )
				steerAngle = -1;
			if( steerAngle == 0 )
			{
				this.steerInput = false;
				// With no key, steer relaxes toward 0 by steerStep without overshooting. Pressing
				// against the current sign snaps it to 0 first.
				if( this.steer < 0 )
					this.steer += Math.min( -this.steer, this.steerStep );
				else if( this.steer > 0 )
					this.steer -= Math.min( this.steer, this.steerStep );
			}
			else
			{
				this.steerInput = true;
				if( this.steer * steerAngle < 0 )
					this.steer = 0;
				this.steer += steerAngle * this.steerStep;
				this.steer = MathUtil.clamp( this.steer, -1024, 1024 );
			}

			// on playback, the recorded steering value is used when no steer key is held
			if( this.recordIn != null && ( this.flags & 0x80000000 ) != 0 )
			{
				// Sign-extends the recorded byte and scales it back, e.g. 63 gives 504. 0x80 means
				// no recorded steer.
				if( !steerInput )
					if( ( steerAngle = controls >> 16 & 0xff ) != 0x80 )
						this.steer = ( byte )steerAngle << 3;
			}

			if( direction > 0 ) // going forward
			{
				// steering
				if( this.steer != 0 )
				{
					this.forwardVec.copyFrom( this.chassis.getHeading() );
					this.forwardVec.perpendicular();
					this.engineForce.copyFrom( this.forwardVec );
					v = 90;
					int		angle;
					// Base angle 90 grows with steerRate, e.g. 512 gives 135. With traction it is
					// replaced by tractionDot / 8, clamped to (135 + 220) >> 1 = 177.
					angle = v + ( v * this.steerRate >> 10 );
					if( canAccelerate() )
					{
						angle = MathUtil.clamp( this.tractionDot / 8, 0, ( angle + 220 ) >> 1 );
					}
					this.engineForce.scale( angle * ( this.steer * 3 ) >> 10 );
				}
				else
					this.engineForce.set( 0, 0 );

				if( isRearGrounded() )
				{
					// Force = lateral minus heading minus 8000 times the heading change since the
					// previous frame. Its dot with the heading tells which way the rear drifts.
					this.velocity = this.chassis.getPrevHeading();
					this.carPos.copyFrom( this.chassis.getHeading() );
					this.lateral.set( 724, 724 ); // 45 degrees
					this.force.copyFrom( this.lateral );
					this.force.subtract( this.carPos );
					this.sideVec.copyFrom( this.carPos );
					this.sideVec.subtract( this.velocity );
					this.sideVec.scale( 8000 );
					this.force.subtract( this.sideVec );
					if( this.slideTicks <= 0 )
						this.slideLimit = 1024;
					vForwardVelocity = new Vec2( this.carPos );
					vForwardVelocity.perpendicular();
					forwardDrift = this.carPos.dot( this.force );
					if( forwardDrift * this.steer > 0 )
					{
						// Net gain is 102 per call while the drift matches the steering, capped by
						// the shrinking slideLimit.
						this.slideTicks += 204;
						if( this.slideTicks > this.slideLimit )
							this.slideTicks = this.slideLimit;
					}
					this.slideTicks -= 102;
					this.slideLimit -= 20;
				}
				else
					this.slideTicks = 0;
				if( this.slideTicks > 0 )
				{
					// Half of slideTicks sets equal and opposite slide impulses on nodes 1 and 2,
					// and scales the steering force by 1024 - grip. slideTicks 400 gives 200 and
					// 976.
					grip = slideTicks >> 1;
					this.force.scale( grip * 5000 >> 10 );
					this.chassis.addImpulse( 1, this.force );
					this.force.negate();
					this.chassis.addImpulse( 2, this.force );
					this.engineForce.scale( 1024 - grip );
				}
				// Steering is applied as equal and opposite impulses on nodes 2 and 1. The second
				// negate restores engineForce.
				this.engineForce.negate();
				this.chassis.addImpulse( 2, this.engineForce );
				this.engineForce.negate();
				this.chassis.addImpulse( 1, this.engineForce );
			}
			// recent move order
			if( ( controls = ( controls & 0xFF ) - 1 ) >= 0 )
			{
				this.recentInputs[ this.inputHead++ ] = controls;
				if( this.inputHead >= this.recentInputs.length )
					this.inputHead = 0;
				if( ( trickSlot = ResourceCache.indexOfValue( 234, 2, controls ) ) >= 0 && trickSlot < 12 )
				{
					v = ( this.queueHead + this.queueCount ) % 3;
					this.pendingSlots[ v ] = controls;
					this.pendingTricks[ v ] = trickSlot;
					this.queueCount++;
				}
			}
		}
	}



	public final void crash()
	{
		setMode( 2 );
	}



	public final void tick()
	{
		int			value, energyCap, v = 0;
		char[]		bonus;
		Vec2		vVelocity;

		if( !finished && !isCrashed() )
		{
			if( airborne )
			{
				hangTime = 0;
				// An airborne spin counts once all eight octants are seen. The bits are then
				// cleared for the next spin.
				if( hasInput && MathUtil.bitCount( inputBits ) >= 8 )
				{
					inputBits = 0;
					value = 1;
				}
				else
					value = 0;

				if( ( flagMask & 4 ) != 0 && value > 0 )
				{
					streak += value;
					// Points rise by 1 when flagMask is exactly 4, otherwise by 2500. Pending
					// energy grows by 128 + streak * 128, e.g. 512 at streak 3.
					if( flagMask == 4 )
						points += value;
					else
						points += value * 2500;
					if( ( flagMask & 1 ) != 0 )
						pendingEnergy += 128 + ( streak << 7 );
					v = Math.min( streak - 1, 5 );
					bonus = bonusTexts[ v ];
					// From a streak of 6 on, the last bonus text is reused with '0' + streak
					// written at the placeholder, e.g. '7' for 7.
					if( v == 5 )
						bonus[ bonusIndex ] = ( char )( '0' + streak );
					pushSegment( bonus );
					counters[ 12 ]++;
					if( streak > counters[ 13 ] )
						counters[ 13 ] = streak;
				}
			}

			if( ( flagMask & 2 ) != 0 )
			{
				v = 0;
				if( hasPendingLoad() )
				{
					if( hasPendingLoad() )
					{
						vVelocity = Vec2.obtain();
						chassis.getNodeVelocity( 5, vVelocity );
						// Load is the node 5 x velocity beyond hangTime, divided by 64. Velocity
						// 8200 with hangTime 1800 gives 100, then 50 + (100 * 50 >> 10) = 54,
						// rounded down to 50 points.
						v = Math.max( 0, vVelocity.x - hangTime );
						Vec2.release();
					}
					load = v >> 6;
					if( load > peakLoad )
						peakLoad = load;
					if( load > 50 )
					{
						v = 50 + ( load * 50 >> 10 );
						v = v / 5 * 5;
						bonusPoints += v;
						points += v;
						v = ( segmentHead + segmentCount - 1 + 3 ) % 3;
						// The special text is pushed once. While it is already the tail, its timer
						// is set to 1 instead.
						if( segmentBuffer[ v ] != specialText )
							pushSegment( specialText );
						else
							segmentTimers2[ v ] = 1;

						if( ( flagMask & 1 ) != 0 )
							pendingEnergy += 15;
					}
				}
			}
			// Points and energy are banked when the grounded bit rises.
			if( risingEdge( 8 ) )
				reset();
			if( this.energy > 2048 )
				this.energy = 2048;
			// Caps pendingEnergy so that banking it cannot push energy over 2048.
			energyCap = 2048 - this.energy;
			if( this.pendingEnergy > energyCap )
				this.pendingEnergy = energyCap;
		}
	}



	public final boolean hasPendingLoad()
	{
		return hangTime > 0;
	}



	public final boolean isCoolingDown()
	{
		return this.boostCooldown > 0 && mode != 2;
	}



	public final void reset()
	{
		// An active trick ends: the racer returns to mode 0 and the trick state is cleared.
		if( this.trick >= 0 )
		{
			this.setMode( 0 );
			this.trick = -1;
			this.currentMove = -1;
			this.moveFlags = 0;
		}
		// Banking may leave energy above 2048 until the next tick caps it.
		this.energy += this.pendingEnergy;
		this.lastPoints = points;
		this.totalDist += points;
		System.arraycopy( counters, 0, snapshot, 0, 12 );
		resetCounters();
		clearInput();
	}



	public final void startInput()
	{
		if( !hasInput )
		{
			// Octants 0, 1, 6 and 7 are preset, so only octants 2..5 remain to be seen.
			inputBits = ( 1 << 6 ) | ( 1 << 7 ) | ( 1 << 1 ) | ( 1 << 0 );
			hasInput = true;
		}
	}



	public final void recordSteerDirection()
	{
		if( hasInput )
		{
			Vec2 vFront = Vec2.obtain();
			Vec2 vRear = Vec2.obtain();
			this.chassis.getPoint( 2, vFront );
			this.chassis.getPoint( 1, vRear );
			// Vector from point 2 to point 1, sorted into octants. For example dx 5, dy -2 gives
			// 7. Ties such as dx = dy = 3 go to the steeper octant, 1.
			int dx = vRear.x - vFront.x;
			int dy = vRear.y - vFront.y;
			Vec2.release();
			Vec2.release();
			int q; // octant of the direction, 0..7
			if( dx >= 0 )
			{
				if( dy >= 0 )
				{
					if( dx > dy )
					q = 0;
					else
					q = 1;
				}
				else if( dx > -dy )
				q = 7;
				else
				q = 6;
			}
			else if( dy >= 0 )
			{
				if( -dx > dy )
				q = 3;
				else
				q = 2;
			}
			else if( -dx > -dy )
			q = 4;
			else
			q = 5;
			this.inputBits |= 1 << q;
		}
	}



	private void clearInput()
	{
		this.inputBits = 0;
		this.hasInput = false;
	}



	public final void updateStateBits()
	{
		// Must run once per frame: risingEdge compares against the bits from the previous call.
		this.prevStateBits = this.stateBitsNow;
		this.stateBitsNow = 0;
		if( this.airborne )
			this.stateBitsNow |= 1;
		else if( isGrounded() )
			this.stateBitsNow |= 8;
		if( !this.isGrounded() )
			this.stateBitsNow |= 0x400;
		if( isDoingMove() )
			this.stateBitsNow |= 2;
		else
			this.stateBitsNow |= 4;
		if( this.mode == 2 )
			this.stateBitsNow |= 0x10;
		if( totalDist > prevTotalDist )
			this.stateBitsNow |= 0x20;
		if( isRearGrounded() )
		{
			this.stateBitsNow |= 0x40;
			// Rear contact adds 0x200 when driving forward and 0x100 otherwise. Without rear
			// contact it always adds 0x100.
			if( this.mode != 2 )
				this.stateBitsNow |= direction > 0 ? 0x200 : 0x100;
		}
		else
		{
			this.stateBitsNow |= 0x80;
			if( this.mode != 2 )
				this.stateBitsNow |= 0x100;
		}
		this.prevTotalDist = totalDist;
	}



	public final void wrapInputIndex()
	{
		if( this.inputIndex >= this.recentInputs.length )
			this.inputIndex = 0;
	}



	public final int getElapsed()
	{
		// Stays 0 until startTime is positive; start sets it to -1.
		return this.startTime > 0 ? elapsedTicks - this.startTime : 0;
	}



	public final void resetCounters()
	{
		this.pendingEnergy = 0;
		this.points = 0;
		this.hangTime = 0;
	}



	public final void readInput()
	{
		// Runs only once the due tick is reached. It rebuilds controlBits from an optional steer
		// byte, the buttons byte and the code byte, then adds the delay byte that follows. Bytes
		// b0, c0, 10 at tick 0 make the next record due at tick 10.
		if( this.nextRecordTick <= this.elapsedTicks ) try
		{
			this.prevControlBits = this.controlBits;
			this.controlBits = 0;
			if( ( this.flags & 0x80000000 ) != 0 )
				this.controlBits |= ( ( this.recordIn.readByte() & 0xFF ) << 16 );
			this.controlBits |= this.recordIn.readUnsignedByte() << 8;
			this.controlBits |= this.recordIn.readUnsignedByte();
			if( this.controlBits == 0xFFFF )
			{
				endRun();
				this.nextRecordTick = Integer.MAX_VALUE;
			}
			else
				this.nextRecordTick += this.recordIn.readUnsignedByte();
		}
		catch( Exception e )
		{
			// Any read failure, including end of data, ends playback and sets mode 4.
			this.nextRecordTick = Integer.MAX_VALUE;
			this.setMode( 4 );
		}
	}



	private boolean hasData()
	{
		return this.data != null;
	}



	public final void startPlayback()
	{
		if( this.hasData() )
		{
			this.recordIn = ResourceCache.streamOf( this.data );
			this.elapsedTicks = 0;
			this.nextRecordTick = 0;
			try
			{
				// Skips the 32-byte header so reading starts at the first record. A failure here
				// is ignored.
				ResourceCache.skipFully( this.recordIn, 32 );
			}
			catch( Exception e )
			{
			}
		}
	}
	
	
	
	public final boolean canAccelerate()
	{
		// Needs mode 0, so doing a move (mode 1) blocks driving, and rear contact.
		return mode == 0 && chassis.getScratch()[ 3 ] > 0;

	}



	public final int distanceTo( int x )
	{
		Vec2		p;
		int			distance;

		p = Vec2.obtain();
		this.chassis.getRootPoint( p );
		// Positive when x lies beyond the chassis root along x.
		distance = x - p.x;
		Vec2.release();
		return distance;
	}
}
