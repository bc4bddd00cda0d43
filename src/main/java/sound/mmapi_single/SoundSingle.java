/*
 * Plays one sound at a time through an MMAPI Player, reading each sound's data, format, volume,
 * fade lengths and loop flag from ResourceCache rows of the selected sound set. Callers pick a
 * set, then use play, stop or pause, and must call update once per tick. update advances fades,
 * pushes the faded volume to the player and starts a queued sound once the previous one has
 * stopped. Switching sounds fades the old one out, waits ten ticks, then preloads and starts the
 * new one. A listener marks non-looping sounds finished at end of media.
 */
package sound.mmapi_single;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.MathUtil;
import unnamed.ResourceCache;
import unnamed.SoundPlayer;

public class SoundSingle implements SoundPlayer, PlayerListener {
    /**
     * Set by setSoundSet and passed as the first argument to every ResourceCache lookup.
     */
    private int soundSet;
    private int currentSound;
    private boolean muted;
    private int baseVolume;
    /**
     * Last level sent to VolumeControl; -1 forces the next applyVolume to send a level.
     */
    private int appliedVolume;
    private Player player;
    private boolean paused;
    private boolean playing;
    private boolean looping;
    /**
     * Column 6 of the current sound's row; bit 0x2 selects looping.
     */
    private int flags;
    /**
     * Ticks left before pendingSound starts; update counts it down only while nothing is playing.
     */
    private int pendingDelay;
    private int pendingSound;
    // Fade increment per tick, in 1/1024 units; negative while fading out
    private int fadeStep;
    // Current fade level, 0..1024
    private int fadeLevel;
    /**
     * Indexed by column 3 of a sound's row to choose the content type given to
     * Manager.createPlayer.
     */
    private static String[] mimeTypes;

    static {
        (mimeTypes = new String[13])[0] = "audio/midi";
        SoundSingle.mimeTypes[1] = "audio/x-mid";
        SoundSingle.mimeTypes[2] = "audio/sp-midi";
        SoundSingle.mimeTypes[4] = "audio/amr";
        SoundSingle.mimeTypes[3] = "audio/x-wav";
        SoundSingle.mimeTypes[9] = "audio/mpeg";
        SoundSingle.mimeTypes[10] = "audio/x-caf";
        SoundSingle.mimeTypes[11] = "audio/x-vag";
        SoundSingle.mimeTypes[12] = "audio/ogg";
    }

    /**
     * The -1 values mean no set, no loaded sound and no queued request.
     */
    public SoundSingle() {
        this.soundSet = -1;
        this.currentSound = -1;
        this.appliedVolume = -1;
        this.pendingDelay = -1;
        this.pendingSound = -1;
    }

    public final void setSoundSet(final int soundSet) {
        this.soundSet = soundSet;
    }

    public final void release() {
        releasePlayer();
    }

    public final void reset() {
        releasePlayer();
    }

    /**
     * The same sound refreshes its volume and resumes, fades back in or starts; a different sound
     * is queued so the old one can fade out first.
     */
    public final void play(final int n) {
        if (this.muted) {
            return;
        }
        if (this.currentSound != n) {
            // A different sound is requested: stop and start it after a short delay
            stop();
            // Counted only by update calls made after playback has fully stopped, so the new sound
            // starts ten ticks after the fade-out ends.
            this.pendingDelay = 10;
            this.pendingSound = n;
            return;
        }
        applyVolume();
        startSound(n);
    }

    private void startSound(final int n) {
        if (this.muted) {
            return;
        }
        // A paused player is only stopped, so start resumes it at its media time; the fade-in
        // restarts unless one is already running.
        if (this.paused) {
            try {
                if (this.fadeStep <= 0) {
                    beginFadeIn();
                }
                this.paused = false;
                this.playing = true;
                this.player.start();
            } catch (Exception ex) {
            }
            return;
        }
        // Still playing, possibly fading out: turning the fade around keeps the sound going from
        // its current level.
        if (this.playing) {
            beginFadeIn();
            return;
        }
        startPlayback(n);
    }

    private void startPlayback(final int sound) {
        // Skips reloading when the sound is already loaded, so a replay reuses the existing
        // player.
        if (this.currentSound != sound) {
            preload(sound);
        }
        if (this.player == null) {
            return;
        }
        try {
            beginFadeIn();
            // In MMAPI, -1 repeats playback indefinitely.
            if (this.looping) {
                this.player.setLoopCount(-1);
            } else {
                this.player.setLoopCount(1);
            }
            this.player.start();
            this.playing = true;
            // applyVolume does nothing until playing is true, so it must come after start.
            applyVolume();
        } catch (Exception ex) {}
    }

    /**
     * Returns null when the player cannot be created; realize and prefetch failures are ignored
     * and the player is still returned.
     */
    private Player createPlayer(final int n) {
        Player created = null;
        final int type = ResourceCache.getPixel(this.soundSet, n, 3);
        final int resource = ResourceCache.getPixel(this.soundSet, n, 0);
        final ByteArrayInputStream stream = new ByteArrayInputStream(ResourceCache.getBytes(resource));
        try {
            created = Manager.createPlayer(stream, SoundSingle.mimeTypes[type]);
        } catch (Exception ex) {}
        if (created == null) {
            return null;
        }
        realize(created);
        try {
            created.prefetch();
        } catch (Exception ex2) {}
        return created;
    }

    /**
     * Reports whether realize succeeded; on MediaException it requests garbage collection and
     * returns false.
     */
    private static boolean realize(final Player player) {
        boolean b = false;
        try {
            player.realize();
            b = true;
        } catch (MediaException ex) {
            System.gc();
        }
        return b;
    }

    private void applyVolume() {
        if (!this.playing) {
            return;
        }
        // Example: baseVolume 81, fadeLevel 512 gives 81*512>>10 = 40, then 40*90/100 = 36.
        final int n = (this.baseVolume * this.fadeLevel >> 10) * 90 / 100;
        if (n == this.appliedVolume) {
            return;
        }
        try {
            final VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(n);
            }
        } catch (Exception ex) {}
        this.appliedVolume = n;
    }

    private void beginFadeIn() {
        // Returns early when the sound is audible and not fading out. Otherwise a positive step
        // continues from the current level, so a half-finished fade-out reverses. Example: column
        // 1 value 4 gives 256 per tick, reaching full volume in four updates.
        if (this.fadeLevel != 0 && this.fadeStep >= 0) {
            return;
        }
        final int steps = ResourceCache.getPixel(this.soundSet, this.currentSound, 1);
        if (steps > 1) {
            this.fadeStep = 1024 / steps;
            return;
        }
        // One step or fewer means no fade: full level at once.
        this.fadeLevel = 1024;
        this.fadeStep = 0;
    }

    private void beginFadeOut(final int n) {
        if (this.fadeStep < 0) {
            return;
        }
        // Column 2 holds fade-out ticks; with none, the sound stops at once, and a paused sound is
        // only halted so it stays loaded for resuming.
        final int steps = ResourceCache.getPixel(this.soundSet, this.currentSound, 2);
        if (steps > 0) {
            this.fadeStep = -(1024 / steps);
            return;
        }
        if (this.paused) {
            haltPlayer();
            return;
        }
        stopPlayback();
    }

    /**
     * Bypasses the mute check and the pending delay.
     */
    public final void playNow(final int n) {
        startPlayback(n);
    }

    /**
     * Fades out only when n is the sound now playing, and cancels a queued request only for n.
     */
    public final void stop(final int n) {
        if (this.playing && n == this.currentSound) {
            this.paused = false;
            beginFadeOut(-1);
        }
        if (this.pendingSound != n) {
            return;
        }
        clearPending();
    }

    public final void stop() {
        if (this.playing) {
            this.paused = false;
            beginFadeOut(-1);
        }
        clearPending();
    }

    /**
     * paused is set before the fade, so when the fade ends update halts the player instead of
     * stopping playback.
     */
    public final void pause() {
        if (this.playing) {
            this.paused = true;
            beginFadeOut(-1);
        }
    }

    private void stopPlayback() {
        haltPlayer();
        this.playing = false;
        this.paused = false;
    }

    private void clearPending() {
        this.pendingSound = -1;
        this.pendingDelay = -1;
    }

    public final void preload(final int sound) {
        if (this.currentSound == sound) {
            return;
        }
        // Releasing first resets fade, volume and playing state for the new sound.
        releasePlayer();
        this.currentSound = sound;
        this.flags = ResourceCache.getPixel(this.soundSet, this.currentSound, 6);
        this.player = createPlayer(this.currentSound);
        this.looping = (this.flags & 0x2) != 0x0;
        // The listener is added only for non-looping sounds, matching the removal in
        // releasePlayer.
        if (!this.looping && this.player != null) {
            this.player.addPlayerListener(this);
        }
        // Example: a column 4 value of 100 gives 90; the clamp keeps the result within 0..100.
        this.baseVolume = 90 * ResourceCache.getPixel(this.soundSet, this.currentSound, 4) / 100;
        this.baseVolume = MathUtil.clamp(this.baseVolume, 0, 100);
    }

    /**
     * Muting stops playback immediately; unmuting restarts nothing.
     */
    public final void setMute(final boolean mute) {
        if (mute && !this.muted) {
            stopPlayback();
        }
        this.muted = mute;
    }

    private void releasePlayer() {
        if (this.player != null) {
            // State 0 is CLOSED in MMAPI; only an open player is stopped and deallocated.
            if (this.player.getState() != 0) {
                try {
                    this.player.stop();
                } catch (Exception ex) {}
                // 400 is STARTED in MMAPI; polls every 50 ms until the stop takes effect.
                while (this.player.getState() == 400) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex3) {}
                }
                if (!this.looping) {
                    try {
                        this.player.removePlayerListener(this);
                    } catch (Exception ex5) {}
                }
                try {
                    this.player.deallocate();
                } catch (Exception ex6) {}
            }
            try {
                this.player.close();
            } catch (Exception ex2) {}
            this.player = null;
        }
        this.playing = false;
        this.paused = false;
        this.baseVolume = 0;
        this.appliedVolume = -1;
        this.fadeStep = 0;
        this.fadeLevel = 0;
        // Clearing currentSound makes the next preload load the sound afresh.
        this.currentSound = -1;
    }

    public final void update() {
        if (this.playing) {
            if (this.fadeStep != 0) {
                this.fadeLevel = MathUtil.clamp(this.fadeLevel + this.fadeStep, 0, 1024);
                // Reaching 0 ends a fade-out by halting or stopping; reaching 1024 just ends the
                // fade-in.
                if (this.fadeLevel <= 0 || this.fadeLevel >= 1024) {
                    this.fadeStep = 0;
                    if (this.fadeLevel <= 0) {
                        if (this.paused) {
                            haltPlayer();
                        } else {
                            stopPlayback();
                        }
                    }
                }
                applyVolume();
            }
        } else {
            if (this.pendingSound < 0) {
                return;
            }
            // With pendingDelay 10 the sound starts on the tenth call; clearing the request first
            // makes it fire once.
            if (--this.pendingDelay != 0) {
                return;
            }
            final int sound = this.pendingSound;
            clearPending();
            startSound(sound);
        }
    }

    /**
     * Stops the player but leaves playing and paused unchanged, which is what lets a paused sound
     * resume.
     */
    private void haltPlayer() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.getMediaTime();
        } catch (Exception ex3) {}
        try {
            this.player.stop();
        } catch (Exception ex2) {}
    }

    public void playerUpdate(final Player player, final String s, final Object o) {
        // Events from a player other than the current one are ignored.
        if (this.looping || player != this.player) {
            return;
        }
        if (this.looping) {
            return;
        }
        if (s.equals("endOfMedia")) {
            // A zero fadeLevel makes the next beginFadeIn start from silence.
            this.fadeLevel = 0;
            this.fadeStep = -1;
            this.playing = false;
        }
    }
}
