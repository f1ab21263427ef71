/*
 * Simulates and draws one creature that clings to tile surfaces in any of four orientations
 * (sprite.angle 0, 90, 180, 270), falls under gravity when unsupported, reacts to tile codes read
 * from GameScreen, strikes the controller on outline contact, and takes hits until it dies with a
 * falling end frame. The expected order of calls is the constructor, then prepare (which loads the
 * Level that nearly every geometry method reads), then spawn, then update followed by paint each
 * frame, and finally dispose. update measures elapsed time, handles the spawn, hit and death
 * phases, then splits the remaining time into substeps. Each substep picks a velocity from the
 * state field and action flags, integrates a local-frame step, rotates it into the world and
 * passes the four body corners to resolveMovement, which snaps, lands, turns, launches or hurts
 * the creature. chooseAnimation maps the same flags to an animation index, and paint reads them
 * again to pick which sprite or end frame to draw.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 implements CurveTables {

    /**
     * Velocity in the sprite's local frame in units per second: x runs along the surface (positive
     * when unmirrored), y points toward local down; update rotates it by sprite.angle before
     * moving.
     */
    private Vec2 velocity;
    /**
     * World-frame copy of velocity, rewritten each substep by rotating velocity through
     * sprite.angle.
     */
    private Vec2 displacement;
    /**
     * Fixed local down direction (0, 1); every rotation into down starts from it and it is only
     * ever read.
     */
    private Point localDown;
    /**
     * World down for the current angle, recomputed from localDown by rotatePoint or the
     * perspective; several branches scale it in place (by the height or half the width), so its
     * length depends on the last writer.
     */
    private Point down;
    /**
     * Main body; its center is the foot midpoint that all corner offsets and physics positions are
     * measured from.
     */
    private SpriteNode sprite;
    /**
     * Shown instead of the body while spawnTimer is positive.
     */
    private SpriteNode spawnSprite;
    /**
     * Landing effect placed by land and drawn while effectVisible holds.
     */
    private SpriteNode effectSprite;
    /**
     * Hit overlay shown while waiting; prepare creates it only when the level grants more than one
     * life.
     */
    private SpriteNode overlaySprite;
    private boolean effectVisible;
    /**
     * Selects the Level and the body sprite ids; kind 6 also selects the large projectile, its
     * release frame and its muzzle offset.
     */
    private int kind;
    /**
     * Per-kind parameters (size, speeds, timers, specials); null until prepare runs, and
     * getCorners, setPose and most of update read it.
     */
    private Level level;
    /**
     * True from spawn until the death fall passes the bottom of the screen.
     */
    private boolean active;
    /**
     * Set only for the update that freezes an upside-down creature; chooseAnimation then selects
     * animation 5, which paint draws flipped.
     */
    private boolean stopped;
    private boolean dead;
    /**
     * Non-fatal hit in progress: update only advances overlaySprite and paint draws only the
     * overlay.
     */
    private boolean waiting;
    /**
     * Set when the hit overlay finishes; update does nothing until spawn clears it and restarts
     * the countdown with GameScreen.enemyRespawnTime.
     */
    private boolean respawnPending;
    /**
     * Deferred kill, turned into a takeHit by the next update that gets past the waiting, respawn,
     * spawn and death checks.
     */
    private boolean killRequested;
    /**
     * Millisecond timestamp of the previous update, used for both the spawn countdown and the
     * physics delta.
     */
    private int lastTime;
    /**
     * Seconds of stun left after a landing; while positive, substeps consume time without moving
     * the body.
     */
    private float stunTime;
    /**
     * Milliseconds left before the creature appears; positive means spawning.
     */
    private int spawnTimer;
    private boolean attacking;
    /**
     * During an attack, true when the target lies behind the facing side; paint then draws the
     * body with the mirror toggled.
     */
    private boolean reversed;
    /**
     * Seconds until another contact attack may start; update clamps it at zero.
     */
    private float cooldown;
    /**
     * Movement state: 0 stands on a surface, 1 falls or hops, 2 is launched by a code-2 tile, 3 is
     * set when leaving a code-3 tile beside a solid corner, 4 is carried by a code-3 tile, 5 is
     * the charge special. Gravity applies only in states 1, 2 and 3.
     */
    private int state;
    /**
     * Code-3 tile node the body is inside during state 4; its angle relative to the body decides
     * the push direction.
     */
    private SpriteNode obstacle;
    /**
     * True when state 4 was entered from state 0 or 3 with the tile running across the body; the
     * body keeps its angle, uses animation 0, cannot be grabbed, and on leaving the tile may only
     * drift 8 units before falling.
     */
    private boolean turnLocked;
    /**
     * 0 idle, 1 walks toward positive local x (unmirrored), 2 walks toward negative local x
     * (mirrored).
     */
    private int walkDirection;
    /**
     * Facing shown in the final half second of an idle phase (1 unmirrored, 2 mirrored, 0 none);
     * rollIdleTimer also turns it into the next walk direction.
     */
    private int idleFacing;
    /**
     * Seconds left in the current walk or idle phase; substeps are clamped to end exactly at zero,
     * where rollIdleTimer picks the next phase.
     */
    private float idleTimer;
    /**
     * A grabbed block cell: its tile state is -2 while held, reset to 1 if the hold is cut short,
     * or set to 0 when pendingTimer runs out.
     */
    private boolean hasPendingTile;
    private float pendingTimer;
    /**
     * Cell coordinates as passed to screen.setTileState.
     */
    private int pendingX;
    private int pendingY;
    /**
     * Wind carry-over: boostVector is an extra local x speed that decays by level.brake per second
     * and ends when its sign would flip.
     */
    private boolean boosting;
    private Vec2 boostVector;
    /**
     * Set while walking under Level.windy, with boostRight recording the direction, so a walker
     * that stops or reverses starts a boost on the next substep.
     */
    private boolean boostActive;
    private boolean boostRight;
    /**
     * Seconds until the next special move may be chosen.
     */
    private float specialCooldown;
    /**
     * Target point for the active special: the dig exit point, the shot target, or the charge
     * destination.
     */
    private Point specialTarget;
    /**
     * Dig special: digState 0 plays the sink animation, 1 travels hidden for digTimer seconds, 2
     * plays the rise animation; digPending and digDone are handshakes set by chooseAnimation and
     * consumed by update.
     */
    private boolean digging;
    private int digState;
    /**
     * Game-time seconds when the dig began; twice the sinking time is later subtracted from the
     * hidden travel time.
     */
    private float digStart;
    private float digTimer;
    private boolean digPending;
    private boolean digDone;
    /**
     * Gravity angle of the target at selection time, applied to the body when it jumps to the exit
     * point.
     */
    private int digAngle;
    /**
     * Shot special is active; shotFired stops a second projectile during the same animation.
     */
    private boolean shooting;
    private boolean shotFired;
    /**
     * Charge speed in units per second; chargeDirection is the world unit vector fixed at launch,
     * localChargeDirection the current heading in the body frame.
     */
    private float chargeSpeed;
    private Vec2 chargeDirection;
    private Vec2 localChargeDirection;
    /**
     * When true the charge stops homing and keeps chargeDirection; set near the target, at very
     * low closing speed, or on a stall.
     */
    private boolean pushed;
    /**
     * Vanish special: phase 0 plays the fade animation until vanishReady, phase 1 is hidden for
     * vanishTimer seconds, phase 2 plays the return animation.
     */
    private boolean vanishing;
    private int vanishPhase;
    private float vanishTimer;
    private boolean vanishReady;
    /**
     * Death display: animFrame indexes level.endFrames and endHeights, frameCounter counts the
     * first seven dead updates, drawX and drawY are the screen position captured at death.
     */
    private int animFrame;
    private int frameCounter;
    private int drawX;
    private int drawY;
    /**
     * Milliseconds to hold the death frame before it starts falling.
     */
    private int delay;
    /**
     * Wall-clock time of the previous dead update; the seven counting updates refresh it before
     * delay uses the difference.
     */
    private long lastMillis;
    /**
     * Hits received; reaching level.lives kills.
     */
    private int hitsTaken;
    /**
     * Screen outline for contact tests, built lazily and cleared whenever the body may have moved.
     */
    private int[] cachedOutline;

    /**
     * Builds the three fixed sprite nodes and copies index to each; the Level is not fetched here,
     * so prepare must run before spawn or update.
     */
    public Player2(int kind, int index)
    {
        this.velocity = new Vec2(0.0F, 0.0F);
        this.displacement = new Vec2();
        this.localDown = new Point(0, 1);
        this.down = new Point();
        this.active = false;
        this.walkDirection = -1;
        this.boostVector = new Vec2(0.0F, 0.0F);
        this.specialTarget = new Point();
        this.chargeDirection = new Vec2();
        this.localChargeDirection = new Vec2();
        this.kind = kind;
        // The spawn effect starts its animation at once, so it is already running when spawn shows
        // it.
        this.spawnSprite = new SpriteNode(1, new Sprite(51), new Sprite(52));
        this.spawnSprite.play(0);
        this.spawnSprite.index = index;
        this.effectSprite = new SpriteNode(1, new Sprite(53), new Sprite(54));
        this.effectSprite.index = index;
        // Body sprites use two consecutive ids from the kind's base; the node starts on animation
        // 1, the standing pose chooseAnimation uses for idle.
        int spriteBase = Level.getSpriteBase(kind);
        this.sprite = new SpriteNode(1, new Sprite(spriteBase), new Sprite(spriteBase + 1));
        this.sprite.play(1);
        this.sprite.index = index;
    }

    /**
     * Loads the per-kind Level. With one life the first hit is fatal and waiting is never entered,
     * so the overlay is created only when lives exceed one; with lives 3 it serves the first two
     * hits.
     */
    public final void prepare()
    {
        this.level = Level.get(this.kind);
        if (this.level.lives > 1) this.overlaySprite = new SpriteNode(-1, new Sprite(35), null);
    }

    /**
     * Releases every sprite node that exists and clears its field, so a second call does nothing.
     */
    public final void dispose()
    {
        if (this.sprite != null) { this.sprite.release(); this.sprite = null; }
        if (this.spawnSprite != null) { this.spawnSprite.release(); this.spawnSprite = null; }
        if (this.effectSprite != null) { this.effectSprite.release(); this.effectSprite = null; }
        if (this.overlaySprite != null) { this.overlaySprite.release(); this.overlaySprite = null; }
    }

    public final SpriteNode model() { return this.sprite; }

    public final Level behaviour() { return this.level; }

    /**
     * The outline is computed once per cache lifetime from the body and the perspective; update
     * clears the cache each frame and again after each contact test.
     */
    public final int[] getOutline(PerspectiveSprite perspective)
    {
        if (this.cachedOutline == null)
            this.cachedOutline = this.sprite.getOutline(perspective, 7, 0);
        return this.cachedOutline;
    }

    public final boolean isActive() { return this.active; }
    public final boolean needsRespawn() { return this.respawnPending; }
    public final boolean isSpawning() { if (this.spawnTimer > 0) return true; else return false; }
    public final boolean isHit() { return this.waiting; }
    public final boolean isStunned() { if (this.stunTime > 0.0F) return true; else return false; }
    public final boolean isStopped() { return this.stopped; }
    public final boolean isDead() { return this.dead; }
    public final int kind() { return this.kind; }
    /**
     * Only records the request; the hit is applied by a later update.
     */
    public final void kill() { this.killRequested = true; }

    /**
     * Applies one hit, releasing any held block first. Example with level.lives 3: hits one and
     * two enter waiting with overlay animations 1 and 0, and the third sets dead, picks a random
     * end frame and holds it 800 ms. A grabbed hit skips sound 9.
     */
    private void takeHit(GameScreen screen, boolean grabbed)
        {
            clearPendingTile(screen);
            this.stunTime = 0.0f;
            this.killRequested = false;
            this.hitsTaken++;
            if (this.hitsTaken >= level.lives) {
                this.dead = true;
                this.animFrame = MathUtil.randomInt(level.endFrames.length);
                this.delay = 800;
                this.frameCounter = 0;
                // The body is projected once here because the end frame is drawn at fixed screen
                // coordinates from then on.
                this.sprite.applyTransform(screen.getPerspective());
                this.drawX = this.sprite.getScreenX();
                this.drawY = this.sprite.getScreenY();
            } else {
                this.waiting = true;
                // The respawned creature starts in the standing state.
                this.state = 0;
                Point center = getCenter();
                this.overlaySprite.center.copyPoint(center);
                this.overlaySprite.angleOverride = 0;
                this.overlaySprite.play(level.lives - hitsTaken - 1);
            }
            if (!grabbed) GameScreen.playSound(9, 1);
            chooseAnimation(false);
        }

    /**
     * Maps the flags to one animation index in a fixed priority: attack 6, shot 10, vanish 12 or
     * 13, dig 8 or 9, stun 4, stopped 5, held block 2, then by state. ended means the current
     * animation has finished; it ends an attack or shot, advances vanish and dig, and forces a
     * restart instead of an advance.
     */
    public final void chooseAnimation(boolean ended)
        {
            int holdFrame = 0;
            int currentAnim = this.sprite.animation();
            int nextAnim = -1;
            // These run before the dead check, so a finished attack or shot is cleared in every
            // case; ending a shot also rearms the special cooldown.
            if (this.attacking && ended)
                this.attacking = false;
            if (this.shooting && ended)
            {
                this.shooting = false;
                this.resetSpecialCooldown();
            }
            // Dead and respawning creatures keep whatever animation they had.
            if (this.dead || this.respawnPending)
                return;
            // While waiting the body is hidden and its animation is left alone.
            if (!this.waiting)
            {
                if (this.attacking)
                    nextAnim = 6;
                else
                if (this.shooting)
                    nextAnim = 10;
                else
                if (this.vanishing)
                {
                    // Hidden phase: nothing is drawn, so the animation is not touched.
                    if (this.vanishPhase == 1)
                        return;
                    // The fade-out finished; update sees vanishReady on its next standing substep
                    // and starts the hidden timer.
                    if (this.vanishPhase == 0 && currentAnim == 12 && ended)
                    {
                        this.vanishReady = true;
                        return;
                    }
                    // The return animation finished, ending the vanish and rearming the cooldown.
                    if (currentAnim == 13 && ended)
                    {
                        this.vanishing = false;
                        this.resetSpecialCooldown();
                        nextAnim = 1;
                    } else
                    if (this.vanishPhase == 0)
                        nextAnim = 12;
                    else
                    if (this.vanishPhase == 2)
                        nextAnim = 13;
                } else
                if (this.digging)
                {
                    // Travelling hidden; paint draws nothing in this phase.
                    if (this.digState == 1)
                        return;
                    // Sink animation done: update reads digPending on its next substep and moves
                    // the body to the exit point.
                    if (currentAnim == 8 && ended)
                    {
                        this.digState = 1;
                        this.digPending = true;
                    } else
                    if (currentAnim == 9 && ended)
                    {
                        this.digDone = true;
                        nextAnim = 1;
                    } else
                    if (this.digState == 0)
                        nextAnim = 8;
                    else
                    if (this.digState == 2)
                        nextAnim = 9;
                } else
                if (this.isStunned())
                    nextAnim = 4;
                else
                if (this.stopped)
                    nextAnim = 5;
                else
                if (this.hasPendingTile)
                {
                    nextAnim = 2;
                } else
                {
                    // State 4 crawls with 3 unless locked across the tile (0), state 5 uses the
                    // charge animation 11, state 3 uses 0 restarted every call, any other non-zero
                    // state uses 3, and state 0 walks with 0 or stands with 1.
                    switch (this.state)
                    {
                    case 4:
                        if (!this.turnLocked)
                            nextAnim = 3;
                        else
                            nextAnim = 0;
                        break;

                    case 5:
                        nextAnim = 11;
                        break;

                    case 3:
                        nextAnim = 0;
                        holdFrame = 1;
                        break;

                    default:
                        if (this.state != 0)
                        {
                            nextAnim = 3;
                            break;
                        }
                        if (this.velocity.x == 0.0F)
                        {
                            // In the last half second of an idle phase the walk animation is
                            // restarted facing idleFacing, which rollIdleTimer will make the next
                            // walk direction; this path returns before the play-or-update choice
                            // below.
                            if (this.idleFacing != 0 && this.idleTimer < 0.5F)
                            {
                                this.sprite.play(0);
                                if (this.idleFacing == 2)
                                {
                                    this.sprite.mirrored = true;
                                    return;
                                }
                                if (this.idleFacing == 1)
                                    this.sprite.mirrored = false;
                                return;
                            }
                            nextAnim = 1;
                        } else
                        {
                            nextAnim = 0;
                        }
                        break;
                    }
                }
                // Keep the running animation advancing unless it changed, ended, or holdFrame asks
                // for a restart; state 3 therefore calls play(0) on every call instead of
                // advancing.
                if (currentAnim == nextAnim && !ended && holdFrame == 0)
                    this.sprite.update();
                else
                    this.sprite.play(nextAnim);
            }
        }

    /**
     * Places the body and spawn effect at (x, y) with the given surface angle and starts the
     * countdown: a creature waiting to respawn uses GameScreen.enemyRespawnTime and hides its
     * landing effect, a fresh one uses GameScreen.spawnDelay. time seeds lastTime so the first
     * update measures from here.
     */
    public final void spawn(int time, int x, int y, int angle, boolean faceRight)
        {
            this.active = true;
            if (this.respawnPending)
            {
                this.respawnPending = false;
                this.effectVisible = false;
                this.spawnTimer = GameScreen.enemyRespawnTime;
            } else
            {
                this.spawnTimer = GameScreen.spawnDelay;
            }
            this.sprite.center.set(x, y);
            this.sprite.angle = angle;
            // mirrored is the inverse of facing right: unmirrored creatures walk toward positive
            // local x.
            this.sprite.mirrored = !faceRight;
            this.spawnSprite.center.set(x, y);
            this.spawnSprite.angle = angle;
            this.lastTime = time;
        }

    /**
     * Draws exactly one phase: the spawn effect, the death frame, the hit overlay, nothing while
     * hidden by a dig or vanish, or else the body plus any landing effect. skipShadow passes a
     * null perspective to the sprite paints and skips the overlay entirely.
     */
    public final void paint(Graphics graphics, int boardX, int boardY, PerspectiveSprite perspective, boolean skipShadow)
        {
            if (this.spawnTimer > 0)
            {
                this.spawnSprite.paint(graphics, boardX, boardY, skipShadow ? null : perspective);
                return;
            }
            if (this.dead)
            {
                this.level.drawEnd(graphics, this.animFrame, this.drawX, this.drawY, this.frameCounter);
                return;
            }
            if (this.waiting)
            {
                if (!skipShadow)
                    this.overlaySprite.paint(graphics, boardX, boardY, skipShadow ? null : perspective);
                return;
            }
            if (this.digging && this.digState == 1)
                return;
            if (this.vanishing && this.vanishPhase == 1)
                return;
            // The stopped pose (animation 5) is drawn turned half a circle with the mirror
            // toggled, then both are restored; example: angle 270 becomes 450, wrapped to 90.
            if (this.sprite.animation() == 5)
            {
                int angle = this.sprite.angle;
                this.sprite.angle = angle + 180;
                if (this.sprite.angle >= 360)
                    this.sprite.angle -= 360;
                this.sprite.mirrored = !this.sprite.mirrored;
                this.sprite.paint(graphics, boardX, boardY, skipShadow ? null : perspective);
                this.sprite.angle = angle;
                this.sprite.mirrored = !this.sprite.mirrored;
                return;
            }
            // A reversed attack toggles the mirror only for this draw; the second toggle restores
            // it so the physics never sees the change.
            if (this.attacking && this.reversed)
                this.sprite.mirrored = !this.sprite.mirrored;
            this.sprite.paint(graphics, boardX, boardY, skipShadow ? null : perspective);
            if (this.attacking && this.reversed)
                this.sprite.mirrored = !this.sprite.mirrored;
            if (!this.effectVisible)
                return;
            else
                this.effectSprite.paint(graphics, boardX, boardY, skipShadow ? null : perspective);
        }

    /**
     * Rotates by the body's current angle, so results differ before and after any angle change.
     */
    private void rotatePoint(Point src, Point dest)
    {
        MathUtil.rotatePoint(this.sprite.angle, src, dest);
    }

    private void rotateVector(Vec2 src, Vec2 dest)
    {
        MathUtil.rotateVector(this.sprite.angle, src, dest);
    }

    private void unrotateVector(Vec2 src, Vec2 dest)
    {
        MathUtil.unrotateVector(this.sprite.angle, src, dest);
    }

    /**
     * Returns the four body corners as offsets from the foot midpoint, rotated by the current
     * angle: 0 is the foot on the facing side, 1 the other foot, 2 and 3 the head corners above
     * them. Example at angle 0, unmirrored, width 14, height 16: (7,0), (-7,0), (7,-16), (-7,-16).
     * Mirroring swaps the feet, so corner 0 leads a forward walk.
     */
    private Point[] getCorners()
        {
            Point localNW = new Point();
            Point localSE = new Point();

            // Integer halving: an odd width loses a unit, so 15 gives ±7.
            Point bottomOffset = new Point(this.sprite.mirrored ? -level.width / 2 : level.width / 2, 0);
            rotatePoint(bottomOffset, bottomOffset);

            localNW.add(bottomOffset);
            localSE.subtract(bottomOffset);

            Point topOffset = new Point(localNW);
            Point topFlipOffset = new Point(localSE);
            Point heightOffset = new Point(0, -level.height);
            rotatePoint(heightOffset, heightOffset);

            topOffset.add(heightOffset);
            topFlipOffset.add(heightOffset);

            return new Point[]{localNW, localSE, topOffset, topFlipOffset};
        }

    /**
     * Middle of the body: the foot midpoint moved half the height toward local up.
     */
    public final Point getCenter() {
        Point centerPt = new Point(this.sprite.getCenterX(), this.sprite.getCenterY());
        Point center = new Point(0, -level.height / 2);
        rotatePoint(center, center);
        centerPt.add(center);
        return centerPt;
    }

    /**
     * The same corners translated to the body's current integer position.
     */
    public final Point[] corners()
        {
            Point[] corners = getCorners();
            int cx = this.sprite.getCenterX();
            int cy = this.sprite.getCenterY();
            for (int i = 0; i < corners.length; i++)
                corners[i].translate(cx, cy);
            return corners;
        }

    /**
     * Ends a fall: clears vertical speed and any wind boost and returns to state 0. Unless called
     * in state 3 it also starts level.stunTime of stun, empties the idle phase so one is rolled
     * when stun ends, and plays the landing effect at pos with the body's angle.
     */
    private void land(Vec2 pos)
        {
            if (this.state != 3)
            {
                this.stunTime = this.level.stunTime;
                this.idleTimer = 0.0F;
                this.effectVisible = true;
                this.effectSprite.play(0);
                this.effectSprite.angle = this.sprite.angle;
                this.effectSprite.center.copy(pos);
            }
            this.state = 0;
            this.velocity.y = 0.0F;
            this.boosting = false;
            this.boostActive = false;
        }

        // Lands on the surface reached while pushed and turns the sprite onto it.
        private void resolveStep(GameScreen screen, Vec2 position, int side, boolean[] blockedCorners)
        {
            // Unless both corners of a diagonal pair (0 and 3, or 1 and 2) are blocked or the
            // charge is already committed, the contact is ignored until the body is within 8 units
            // of the target; a side-2/3 contact at angle 0 or 180 compares y, every other case
            // compares x.
            if ((!blockedCorners[0] || !blockedCorners[3]) && (!blockedCorners[1] || !blockedCorners[2]) && !this.pushed)
            {
                if (side != 2 && side != 3 || this.sprite.angle != 0 && this.sprite.angle != 180)
                {
                    if (Math.abs(position.x - this.specialTarget.x) > 8.0F)
                        return;
                }
                else if (Math.abs(position.y - this.specialTarget.y) > 8.0F)
                    return;
            }

            // side picks the new surface: 3 turns the body -90, 2 turns +90, 0 turns 180 onto the
            // ceiling, 1 keeps the angle for the floor. Each case also selects the two corners on
            // that face, mirroring swapping the lateral pair, and a one-unit local step out of the
            // body through that face.
            int newAngle = this.sprite.angle;
            int px = MathUtil.toInt(position.x);
            int py = MathUtil.toInt(position.y);
            Point[] corners = getCorners();
            for (int i = 0; i < corners.length; i++)
                corners[i].translate(px, py);

            Point step = new Point();
            Point firstCorner;
            Point secondCorner;
            if (side == 3)
            {
                newAngle -= 90;
                if (newAngle < 0)
                    newAngle += 360;
                step.set(1, 0);
                if (this.sprite.mirrored) {
                    firstCorner = corners[1];
                    secondCorner = corners[3];
                } else {
                    firstCorner = corners[0];
                    secondCorner = corners[2];
                }
            }
            else if (side == 2)
            {
                newAngle += 90;
                if (newAngle >= 360)
                    newAngle -= 360;
                step.set(-1, 0);
                if (this.sprite.mirrored) {
                    firstCorner = corners[0];
                    secondCorner = corners[2];
                } else {
                    firstCorner = corners[1];
                    secondCorner = corners[3];
                }
            }
            else if (side == 0)
            {
                newAngle -= 180;
                if (newAngle < 0)
                    newAngle += 360;
                step.set(0, -1);
                firstCorner = corners[2];
                secondCorner = corners[3];
            }
            else
            {
                step.set(0, 1);
                firstCorner = corners[0];
                secondCorner = corners[1];
            }
            rotatePoint(step, step);

            Point firstProbe = new Point(firstCorner);
            firstProbe.add(step);
            boolean firstSolid = screen.isSolid(firstProbe);
            Point secondProbe = new Point(secondCorner);
            secondProbe.add(step);
            boolean secondSolid = screen.isSolid(secondProbe);

            // The new foot point goes between the two face corners if both touch solid one step
            // out, or if the point between the probes does; otherwise it goes to whichever
            // corner's probe is solid, defaulting to the second. Example: only firstProbe solid
            // and the midpoint open gives position = firstCorner.
            if (firstSolid && secondSolid)
            {
                position.copyPoint(firstCorner);
                position.addPoint(secondCorner);
                position.divide(2.0F);
            }
            else
            {
                firstProbe.add(secondProbe);
                firstProbe.divide(2);
                if (screen.isSolid(firstProbe))
                {
                    position.copyPoint(firstCorner);
                    position.addPoint(secondCorner);
                    position.divide(2.0F);
                }
                else if (firstSolid)
                    position.copyPoint(firstCorner);
                else
                    position.copyPoint(secondCorner);
            }

            // Committing the angle, recomputing down and returning to state 0 ends the charge; the
            // cooldown rearms and the walk phase restarts.
            this.sprite.angle = newAngle;
            rotatePoint(this.localDown, this.down);
            this.state = 0;
            resetSpecialCooldown();
            this.idleTimer = 0.0F;
            this.boostActive = false;
            this.boosting = false;
        }

    /**
     * Corrects one substep after the move. blockedCorners flags which moved corners are solid,
     * currentCorners and previousCorners are the corners after and before the move, and
     * displacement is the local step. By how many corners hit and where, it snaps the body out
     * with setPose and lands, stops an axis, turns onto a wall, or in state 5 hands off to
     * resolveStep; it then checks hazards, code-2 tiles crossed, block grabs, edges and ledges
     * ahead.
     */
    private void resolveMovement(GameScreen screen, boolean[] blockedCorners, Point[] currentCorners, Point[] previousCorners, Vec2 position, Vec2 displacement)
        {
            int previousState = this.state;
            // True when the mirror flag equals (displacement.x > 0): the step runs away from the
            // corner-0 side, or is zero on an unmirrored body. A normal forward walk gives false.
            boolean facingRight = this.sprite.mirrored == displacement.x > 0.0F;
            int blockedCount = 0;

            for (int i = 0; i < blockedCorners.length; i++)
                if (blockedCorners[i]) blockedCount++;

            int newAngle = this.sprite.angle;

            // Zero blocked corners needs no snap, and a fully embedded body (four) is left
            // unchanged here.
            if (blockedCount > 0 && blockedCount != 4) {
                // Three corners means a whole lateral pair plus one more. setPose first pushes the
                // body sideways off that wall, then snaps it as a foot contact and lands if the
                // other foot is blocked, or as a head contact if the other head corner is.
                if (blockedCount == 3) {
                    if (this.state != 0 && blockedCorners[0] && blockedCorners[2]) {
                        this.velocity.set(0.0F, 0.0F);
                        setPose(position, newAngle, this.sprite.mirrored ? 3 : 2, currentCorners[0].x, currentCorners[0].y);
                        if (blockedCorners[1]) {
                            setPose(position, newAngle, 0, currentCorners[0].x, currentCorners[0].y);
                            if (this.state != 5) land(position);
                        } else if (blockedCorners[3]) {
                            setPose(position, newAngle, 1, currentCorners[2].x, currentCorners[2].y);
                        }
                        // During a charge the face to turn onto follows the dominant axis of the
                        // local charge direction: mostly horizontal turns onto the wall, otherwise
                        // onto the floor (side 1 when a foot is blocked) or ceiling.
                        if (this.state == 5) {
                            if (Math.abs(this.localChargeDirection.x) >= Math.abs(this.localChargeDirection.y))
                                resolveStep(screen, position, this.sprite.mirrored ? 2 : 3, blockedCorners);
                            else
                                resolveStep(screen, position, blockedCorners[1] ? 1 : 0, blockedCorners);
                        }
                    } else if (this.state != 0 && blockedCorners[1] && blockedCorners[3]) {
                        this.velocity.set(0.0F, 0.0F);
                        setPose(position, newAngle, this.sprite.mirrored ? 2 : 3, currentCorners[1].x, currentCorners[1].y);
                        if (blockedCorners[0]) {
                            setPose(position, newAngle, 0, currentCorners[1].x, currentCorners[1].y);
                            if (this.state != 5) land(position);
                        } else if (blockedCorners[2]) {
                            setPose(position, newAngle, 1, currentCorners[3].x, currentCorners[3].y);
                        }
                        if (this.state == 5) {
                            if (Math.abs(this.localChargeDirection.x) >= Math.abs(this.localChargeDirection.y))
                                resolveStep(screen, position, this.sprite.mirrored ? 3 : 2, blockedCorners);
                            else
                                resolveStep(screen, position, blockedCorners[0] ? 1 : 0, blockedCorners);
                        }
                    }
                } else if (blockedCount == 2) {
                    // Two corners. Both feet while falling or charging: snap and land. Both head
                    // corners while rising, level or charging: snap under the ceiling and cancel
                    // vertical speed.
                    if (blockedCorners[0] && blockedCorners[1] && this.state != 0 && (displacement.y > 0.0F || this.state == 5)) {
                        setPose(position, newAngle, 0, currentCorners[0].x, currentCorners[0].y);
                        if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                        else land(position);
                    } else if (blockedCorners[2] && blockedCorners[3] && this.state != 0 && (displacement.y <= 0.0F || this.state == 5)) {
                        setPose(position, newAngle, 1, currentCorners[2].x, currentCorners[2].y);
                        if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                        else this.velocity.y = 0.0F;
                    } else if (blockedCorners[0] && blockedCorners[2] && (displacement.x != 0.0F || this.state == 5)) {
                        if (this.state == 0) {
                            startTurn(screen, this.sprite.mirrored, true, position, currentCorners, previousCorners, false, false);
                        } else {
                            setPose(position, newAngle, this.sprite.mirrored ? 3 : 2, currentCorners[0].x, currentCorners[0].y);
                            if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 2 : 3, blockedCorners);
                            else this.velocity.x = 0.0F;
                        }
                    } else if (blockedCorners[1] && blockedCorners[3] && (displacement.x != 0.0F || this.state == 5)) {
                        setPose(position, newAngle, this.sprite.mirrored ? 2 : 3, currentCorners[1].x, currentCorners[1].y);
                        if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 3 : 2, blockedCorners);
                        else {
                            this.velocity.x = 0.0F;
                            this.boosting = false;
                            this.boostActive = false;
                        }
                    } else if (blockedCorners[0] && blockedCorners[3] && this.state != 0 && (displacement.x != 0.0F || this.state == 5)) {
                        int frontIdx = facingRight ? 1 : 2;
                        setPose(position, newAngle, this.velocity.x > 0.0F ? 2 : 3, currentCorners[frontIdx].x, currentCorners[frontIdx].y);
                        if (facingRight) {
                            setPose(position, newAngle, 0, currentCorners[frontIdx].x, currentCorners[frontIdx].y);
                            if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                            else land(position);
                        } else {
                            setPose(position, newAngle, 1, currentCorners[frontIdx].x, currentCorners[frontIdx].y);
                            if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                            else this.velocity.set(0.0F, 0.0F);
                        }
                    } else if (blockedCorners[2] && blockedCorners[1] && this.state != 0 && displacement.x != 0.0F) {
                        int modeVal = facingRight ? 0 : 3;
                        setPose(position, newAngle, displacement.x > 0.0F ? 2 : 3, currentCorners[modeVal].x, currentCorners[modeVal].y);
                        if (facingRight) {
                            setPose(position, newAngle, 1, currentCorners[modeVal].x, currentCorners[modeVal].y);
                            if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                            else this.velocity.set(0.0F, 0.0F);
                        } else {
                            setPose(position, newAngle, 0, currentCorners[modeVal].x, currentCorners[modeVal].y);
                            if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                            else land(position);
                        }
                    }
                } else if (blockedCount == 1) {
                    if (blockedCorners[3] && this.state != 0) {
                        if (facingRight) {
                            boolean sameCell = !((newAngle != 0 && newAngle != 180 || GameScreen.snapToGrid(previousCorners[3].x) != GameScreen.snapToGrid(currentCorners[3].x))
                                    && (newAngle != 90 && newAngle != 270 || GameScreen.snapToGrid(previousCorners[3].y) != GameScreen.snapToGrid(currentCorners[3].y)));
                            if (sameCell) {
                                setPose(position, newAngle, 1, currentCorners[3].x, currentCorners[3].y);
                                if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                                else this.velocity.y = 0.0F;
                            } else {
                                setPose(position, newAngle, this.sprite.mirrored ? 2 : 3, currentCorners[3].x, currentCorners[3].y);
                                if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 3 : 2, blockedCorners);
                                else this.velocity.x = 0.0F;
                            }
                        } else if (!facingRight && (displacement.y < 0.0F || this.state == 1)) {
                            setPose(position, newAngle, 1, currentCorners[3].x, currentCorners[3].y);
                            if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                            else this.velocity.y = 0.0F;
                        }
                    } else if (blockedCorners[1] && this.state != 0) {
                        // Foot corner 1 while moving toward the facing side counts only when
                        // falling, as a landing.
                        if (!facingRight && displacement.y > 0.0F) {
                            setPose(position, newAngle, 0, currentCorners[1].x, currentCorners[1].y);
                            if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                            else land(position);
                        } else if (facingRight) {
                            boolean sameCell = !((newAngle != 0 && newAngle != 180 || GameScreen.snapToGrid(previousCorners[1].x) != GameScreen.snapToGrid(currentCorners[1].x))
                                    && (newAngle != 90 && newAngle != 270 || GameScreen.snapToGrid(previousCorners[1].y) != GameScreen.snapToGrid(currentCorners[1].y)));
                            if (sameCell) {
                                setPose(position, newAngle, 0, currentCorners[1].x, currentCorners[1].y);
                                if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                                else land(position);
                            } else {
                                setPose(position, newAngle, this.sprite.mirrored ? 2 : 3, currentCorners[1].x, currentCorners[1].y);
                                if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 3 : 2, blockedCorners);
                                else this.velocity.x = 0.0F;
                            }
                        }
                    } else if (blockedCorners[2] && this.state != 0) {
                        if (!facingRight) {
                            boolean sameCell = !((newAngle != 0 && newAngle != 180 || GameScreen.snapToGrid(previousCorners[2].x) != GameScreen.snapToGrid(currentCorners[2].x))
                                    && (newAngle != 90 && newAngle != 270 || GameScreen.snapToGrid(previousCorners[2].y) != GameScreen.snapToGrid(currentCorners[2].y)));
                            if (sameCell) {
                                setPose(position, newAngle, 1, currentCorners[2].x, currentCorners[2].y);
                                if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                                else this.velocity.y = 0.0F;
                            } else {
                                setPose(position, newAngle, this.sprite.mirrored ? 3 : 2, currentCorners[2].x, currentCorners[2].y);
                                if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 2 : 3, blockedCorners);
                                else this.velocity.x = 0.0F;
                            }
                        } else if (facingRight && displacement.y < 0.0F) {
                            setPose(position, newAngle, 1, currentCorners[2].x, currentCorners[2].y);
                            if (this.state == 5) resolveStep(screen, position, 0, blockedCorners);
                            else this.velocity.y = 0.0F;
                        }
                    } else if (blockedCorners[0] && this.state != 0) {
                        if (!facingRight) {
                            if (displacement.y >= 0.0F) {
                                boolean sameCell = !((newAngle != 0 && newAngle != 180 || GameScreen.snapToGrid(previousCorners[0].x) != GameScreen.snapToGrid(currentCorners[0].x))
                                        && (newAngle != 90 && newAngle != 270 || GameScreen.snapToGrid(previousCorners[0].y) != GameScreen.snapToGrid(currentCorners[0].y)));
                                if (sameCell)
                                {
                                    setPose(position, newAngle, 0, currentCorners[0].x, currentCorners[0].y);
                                    if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                                    else land(position);
                                }
                                else
                                {
                                    setPose(position, newAngle, this.sprite.mirrored ? 3 : 2, currentCorners[0].x, currentCorners[0].y);
                                    if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 2 : 3, blockedCorners);
                                    else this.velocity.x = 0.0F;
                                }
                            } else {
                                setPose(position, newAngle, this.sprite.mirrored ? 3 : 2, currentCorners[0].x, currentCorners[0].y);
                                if (this.state == 5) resolveStep(screen, position, this.sprite.mirrored ? 2 : 3, blockedCorners);
                                else this.velocity.x = 0.0F;
                            }
                        } else if (facingRight && displacement.y > 0.0F) {
                            setPose(position, newAngle, 0, currentCorners[0].x, currentCorners[0].y);
                            if (this.state == 5) resolveStep(screen, position, 1, blockedCorners);
                            else land(position);
                        }
                    }
                }
            }

            // Hazard test at the corrected position: each corner, and the point 17 units further
            // along the perspective's down (unless that tile is upside down relative to the view),
            // is checked for tile code 4.
            Point cornerCheck = new Point();
            Point bottomCheck = new Point();
            screen.getPerspective().transformPoint(this.localDown, bottomCheck);
            bottomCheck.scale(17);

            boolean collisionFound = false;
            boolean[] clearingCurrent = new boolean[4];

            Point[] testCorners = getCorners();
            for (int i = 0; i < testCorners.length; i++)
                testCorners[i].translate(MathUtil.toInt(position.x), MathUtil.toInt(position.y));

            for (int i = 0; i < 4; i++)
            {
                cornerCheck.copy(testCorners[i]);
                if (screen.tileAt(cornerCheck) == 4) {
                    clearingCurrent[i] = true;
                    collisionFound = true;
                } else {
                    cornerCheck.add(bottomCheck);
                    if (screen.tileAt(cornerCheck) == 4 && screen.tileNodeAt(cornerCheck).relativeAngle(screen.getPerspective().getAngle()) != 180) {
                        clearingCurrent[i] = true;
                        collisionFound = true;
                    }
                }
            }

            // A standing walker stepping forward into a hazard with only its leading corners is
            // pushed back and turned by toggling the mirror and swapping walkDirection; in that
            // case a hazard at a trailing corner does nothing this substep. Any other contact is a
            // hit.
            if (collisionFound)
            {
                if (this.state == 0 && previousState == 0 && displacement.x != 0.0F && !facingRight) {
                    if (!clearingCurrent[1] && !clearingCurrent[3]) {
                        setPose(position, this.sprite.angle, this.sprite.mirrored ? 3 : 2, testCorners[0].x, testCorners[0].y);
                        this.sprite.mirrored = !this.sprite.mirrored;
                        if (this.walkDirection == 2) {
                            this.walkDirection = 1;
                            return;
                        }
                        if (this.walkDirection == 1) {
                            this.walkDirection = 2;
                            return;
                        }
                    }
                } else {
                    takeHit(screen, false);
                }
                return;
            }

            Point turnPoint;
            Point newTurnPoint;

            // Falling feet: when the foot midpoint enters a new grid row (angle 0 or 180) or
            // column (90 or 270), a code-2 tile there may launch the body through tryTurn. States
            // 4 and 5, now or just before, are excluded.
            if (this.state != 4 && previousState != 4 && previousState != 5 && displacement.y > 0.0F) {
                turnPoint = Point.midpoint(currentCorners[0], currentCorners[1]);
                newTurnPoint = Point.midpoint(previousCorners[0], previousCorners[1]);
                boolean cornerChanged = (newAngle == 0 || newAngle == 180) && GameScreen.snapToGrid(turnPoint.y) != GameScreen.snapToGrid(newTurnPoint.y)
                        || (newAngle == 90 || newAngle == 270) && GameScreen.snapToGrid(turnPoint.x) != GameScreen.snapToGrid(newTurnPoint.x);
                if (cornerChanged && tryTurn(screen, position, turnPoint, displacement)) {
                    this.effectVisible = false;
                    return;
                }
            } else if (this.state != 4 && previousState != 4 && previousState != 5 && displacement.y < 0.0F) {
                turnPoint = Point.midpoint(currentCorners[2], currentCorners[3]);
                newTurnPoint = Point.midpoint(previousCorners[2], previousCorners[3]);
                if ((newAngle == 0 || newAngle == 180) && GameScreen.snapToGrid(turnPoint.y) != GameScreen.snapToGrid(newTurnPoint.y)
                        || (newAngle == 90 || newAngle == 270) && GameScreen.snapToGrid(turnPoint.x) != GameScreen.snapToGrid(newTurnPoint.x)) {
                    SpriteNode tile;
                    if (screen.tileAt(turnPoint) == 2 && (tile = screen.tileNodeAt(turnPoint)).relativeAngle(this.sprite.angle) == 180) {
                        this.state = 1;
                        boolean rightTurn = displacement.x > 0.0F || displacement.x == 0.0F && !this.sprite.mirrored;
                        this.velocity.set(rightTurn ? this.level.speed : -this.level.speed, GameScreen.bounceSpeed);
                        tile.play(1);
                        this.effectVisible = false;
                        return;
                    }
                }
            }

            // Sideways motion, when no branch above turned the body and no charge was running:
            // test the tile entered by the leading midpoint (the trailing one when backing) when
            // it crosses a grid boundary along the surface.
            if (previousState != 5 && newAngle == this.sprite.angle && displacement.x != 0.0F) {
                if (facingRight) {
                    turnPoint = Point.midpoint(currentCorners[1], currentCorners[3]);
                    newTurnPoint = Point.midpoint(previousCorners[1], previousCorners[3]);
                } else {
                    turnPoint = Point.midpoint(currentCorners[0], currentCorners[2]);
                    newTurnPoint = Point.midpoint(previousCorners[0], previousCorners[2]);
                }

                boolean cornerChanged = (newAngle == 0 || newAngle == 180) && GameScreen.snapToGrid(turnPoint.x) != GameScreen.snapToGrid(newTurnPoint.x)
                        || (newAngle == 90 || newAngle == 270) && GameScreen.snapToGrid(turnPoint.y) != GameScreen.snapToGrid(newTurnPoint.y);

                if (cornerChanged) {
                    boolean climbed = false;
                    if (screen.tileAt(turnPoint) == 2) {
                        SpriteNode tile = screen.tileNodeAt(turnPoint);
                        PerspectiveSprite view = screen.getPerspective();
                        int screenAngle = this.sprite.relativeAngle(view.getAngle());
                        int tileAngle = tile.relativeAngle(view.getAngle());
                        // turn is the body angle minus the tile angle, wrapped into 0..359;
                        // example: body 0 and tile 270 give -270 + 360 = 90. A side tile fires
                        // only when moving +x into a 90 turn or -x into a 270 turn.
                        int turn = this.sprite.angle - tile.angle;
                        if (turn < 0)
                            turn += 360;
                        if (displacement.x > 0.0F && turn == 90 || displacement.x < 0.0F && turn == 270) {
                            setPose(position, this.sprite.angle, turn == 90 ? 2 : 3, turnPoint.x, turnPoint.y);
                            this.state = 2;
                            // Tile upright or inverted to the view: realign with the view, move
                            // half a width along down (scaling this.down in place), snap sideways,
                            // and launch across with walkSpeed and vertically with bounceSpeed.
                            // Tile sideways to the view: an upside-down body is flipped to the
                            // view and moved by its height, then launched with walkSpeed and a
                            // small upward spring.
                            if (tileAngle != 90 && tileAngle != 270) {
                                if (tileAngle == 0 || tileAngle == 180) {
                                    Point snapTemp = new Point(MathUtil.toInt(position.x), MathUtil.toInt(position.y));
                                    this.down.scale(this.level.width / 2);
                                    snapTemp.add(this.down);
                                    this.sprite.angle = view.getAngle();
                                    setPose(position, this.sprite.angle, screenAngle == 90 ? 2 : 3, snapTemp.x, snapTemp.y);
                                    this.velocity.set(screenAngle == 90 ? -GameScreen.walkSpeed : GameScreen.walkSpeed,
                                            tileAngle == 0 ? -GameScreen.bounceSpeed : GameScreen.bounceSpeed);
                                }
                            } else {
                                if (screenAngle == 180) {
                                    this.sprite.angle = view.getAngle();
                                    this.sprite.mirrored = !this.sprite.mirrored;
                                    view.transformPoint(this.localDown, this.down);
                                    this.down.scale(this.level.height);
                                    position.addPoint(this.down);
                                }
                                this.velocity.set(turn == 90 ? -GameScreen.walkSpeed : GameScreen.walkSpeed, -GameScreen.smallSpringSpeed);
                            }
                            tile.play(1);
                            climbed = true;
                        }
                    }

                    if (climbed) {
                        this.effectVisible = false;
                        return;
                    }

                    // Forward walk on the ground: maybe grab a block (tile code 1) at the leading
                    // edge or in the cell 17 units below it along down.
                    if (!facingRight && previousState == 0 && this.state == 0 && !this.attacking) {
                        Point sensorPt = new Point(turnPoint);
                        sensorPt.translate(this.down.x * 17, this.down.y * 17);

                        int frontCode = screen.tileAt(turnPoint);
                        int aheadCode = screen.tileAt(sensorPt);
                        boolean frontTile = frontCode == 1;
                        boolean aheadTile = aheadCode == 1;
                        boolean probeHit = false;

                        // A grab needs the screen to allow pulls, the body not upside down to the
                        // view unless the level acts upside down, and a random chance of chanceNum
                        // in chanceDen; the leading cell wins over the lower one, and an occupied
                        // cell is skipped.
                        if ((frontTile || aheadTile) && screen.canPullBlocks()
                                && !(this.sprite.relativeAngle(screen.getPerspective().getAngle()) == 180 && !this.level.activeUpsideDown())
                                && MathUtil.chance(this.level.chanceNum, this.level.chanceDen)) {
                            int grabX = 0;
                            int grabY = 0;
                            boolean found = true;
                            if (frontTile && !screen.isOccupied(turnPoint)) {
                                grabX = turnPoint.x;
                                grabY = turnPoint.y;
                            } else if (aheadTile && !screen.isOccupied(sensorPt)) {
                                grabX = sensorPt.x;
                                grabY = sensorPt.y;
                            } else {
                                found = false;
                            }

                            // The body is snapped against the leading face and held still for
                            // level.holdTime while the cell is marked -2.
                            if (found) {
                                setPose(position, this.sprite.angle, this.sprite.mirrored ? 3 : 2, turnPoint.x, turnPoint.y);
                                this.hasPendingTile = true;
                                this.pendingX = grabX;
                                this.pendingY = grabY;
                                this.pendingTimer = this.level.holdTime;
                                this.idleTimer = 0.0F;
                                this.vanishing = false;
                                screen.setTileState(grabX, grabY, -2);
                                probeHit = true;
                            }
                        }

                        if (probeHit) {
                            this.boosting = false;
                            this.boostActive = false;
                            return;
                        }

                        // Edge-climbing levels may, on a coin flip, turn around an edge reported
                        // at the corner-1 foot through a horizontal startTurn; skipTileAdjustments
                        // makes a rejected turn leave position and walkDirection untouched.
                        Point edgeDir = new Point(this.sprite.mirrored ? -1 : 1, 0);
                        rotatePoint(edgeDir, edgeDir);
                        if (this.level.climbsEdges() && screen.hasEdge(currentCorners[1], edgeDir) && MathUtil.randomSign() > 0) {
                            startTurn(screen, this.sprite.mirrored, true, position, currentCorners, previousCorners, false, true);
                            return;
                        }
                    }
                }
            }

            // Ground check for a standing walker that hit nothing: leftFoot and rightFoot are
            // corners 0 and 1 moved one step along down, moveDest the point under the foot
            // midpoint.
            if (this.state == 0 && previousState != 5 && blockedCount == 0) {
                Point leftFoot = new Point(currentCorners[0]);
                Point rightFoot = new Point(currentCorners[1]);
                leftFoot.add(this.down);
                rightFoot.add(this.down);

                Point moveProbe = new Point(this.sprite.mirrored ? -1 : 1, 0);
                rotatePoint(moveProbe, moveProbe);

                Point moveDest = Point.midpoint(leftFoot, rightFoot);

                // A code-2 tile under the feet launches the body.
                boolean turned = tryTurn(screen, position, moveDest, displacement);
                if (turned) {
                    this.effectVisible = false;
                    return;
                }

                Point belowFoot = new Point(leftFoot);
                belowFoot.add(bottomCheck);

                // With neither the midpoint nor the corner-0 foot supported, a hazard under that
                // foot (directly, or 17 units further along the perspective's down) makes
                // startTurn step back onto supported ground and reverse walkDirection.
                if (!screen.isSolid(moveDest) && !screen.isSolid(leftFoot)) {
                    if (screen.tileAt(leftFoot) == 4 || screen.isInside(belowFoot) && screen.tileAt(belowFoot) == 4) {
                        startTurn(screen, !this.sprite.mirrored, false, position, currentCorners, previousCorners, true, false);
                        return;
                    }

                    // edgeBehind is an edge under corner 0 on edge-climbing levels; supported
                    // means the corner-1 foot stands on solid, or, on such levels, has an edge in
                    // the walk direction while lying in a different cell from moveDest.
                    boolean edgeBehind = this.level.climbsEdges() && screen.hasEdge(currentCorners[0], this.down);
                    boolean supported = screen.isSolid(rightFoot)
                            || this.level.climbsEdges() && screen.hasEdge(rightFoot, moveProbe)
                            && !((newAngle != 0 && newAngle != 180 || GameScreen.snapToGrid(rightFoot.x) == GameScreen.snapToGrid(moveDest.x))
                                && (newAngle != 90 && newAngle != 270 || GameScreen.snapToGrid(rightFoot.y) == GameScreen.snapToGrid(moveDest.y)));

                    // No support and no edge: turn back as for a hazard.
                    if (!supported && !edgeBehind) {
                        startTurn(screen, !this.sprite.mirrored, false, position, currentCorners, previousCorners, true, false);
                        return;
                    }

                    // A supported body wraps down around the ledge through a non-horizontal
                    // startTurn; when an edge is also present this happens only on a coin flip,
                    // and a rejected turn then keeps its position.
                    if (supported && (!edgeBehind || MathUtil.randomSign() > 0)) {
                        startTurn(screen, !this.sprite.mirrored, false, position, currentCorners, previousCorners, false, edgeBehind);
                    }
                }
            }
        }

        /**
         * Cancels a grab early by restoring the held cell to state 1; does nothing when nothing is
         * held.
         */
        private void clearPendingTile(GameScreen screen) {
            if (!this.hasPendingTile)
                return;
            screen.setTileState(this.pendingX, this.pendingY, 1);
            this.hasPendingTile = false;
        }

        /**
         * Launches the body off a code-2 tile at targetPoint whose angle matches the body's
         * (relative angle 0): sets state 2, clears stun, plays the tile and returns true; any
         * other tile returns false with nothing changed. The launch depends on how the body sits
         * relative to the view.
         */
        private boolean tryTurn(GameScreen screen, Vec2 position, Point targetPoint, Vec2 displacement)
        {
            if (screen.tileAt(targetPoint) == 2)
            {
                SpriteNode currentTile = screen.tileNodeAt(targetPoint);
                PerspectiveSprite perspective = screen.getPerspective();
                int screenAngle = this.sprite.relativeAngle(perspective.getAngle());
                int tileAngle = currentTile.relativeAngle(this.sprite.angle);

                if (tileAngle == 0)
                {
                    this.state = 2;
                    // Direction is the sign of the step, or the facing when not moving sideways.
                    // Example: screenAngle 0 and displacement.x -3 give velocity (-speed,
                    // -bounceSpeed).
                    boolean rightTurn = displacement.x > 0.0f || displacement.x == 0.0f && !this.sprite.mirrored;

                    if (screenAngle == 0)
                        this.velocity.set(!rightTurn ? -level.speed : level.speed, -GameScreen.bounceSpeed);
                    else if (screenAngle == 180)
                    {
                        this.velocity.set(!rightTurn ? level.speed : -level.speed, GameScreen.bounceSpeed);
                        this.sprite.angle = perspective.getAngle();
                        this.sprite.mirrored = !this.sprite.mirrored;

                        perspective.transformPoint(this.localDown, this.down);
                        this.down.scale(this.level.height);
                        position.addPoint(this.down);
                    }
                    else if (screenAngle == 90 || screenAngle == 270)
                    {
                        this.sprite.angle = perspective.getAngle();

                        Point snapTemp = new Point(MathUtil.toInt(position.x), MathUtil.toInt(position.y));
                        this.down.scale(this.level.width / 2);
                        snapTemp.add(this.down);

                        setPose(position, this.sprite.angle, screenAngle == 90 ? 2 : 3, snapTemp.x, snapTemp.y);

                        float turnSpeed = this.level.speed;
                        float velocityY = -GameScreen.smallSpringSpeed;

                        if (screenAngle == 90)
                            turnSpeed = -turnSpeed;

                        this.velocity.set(turnSpeed, velocityY);
                    }

                    this.stunTime = 0.0f;
                    currentTile.play(1);
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries to rotate the body a quarter turn (clockwise adds 90) to follow a wall
         * (horizontal) or a ledge (not horizontal). If evaluateOnly is set, or the level cannot
         * turn upside down and the result would be upside down to the view, the angle is restored
         * and the body stops at the obstacle and reverses walkDirection; skipTileAdjustments makes
         * that rejection do nothing.
         */
        private void startTurn(GameScreen screen, boolean clockwise, boolean horizontal, Vec2 position, Point[] currentCorners, Point[] previousCorners, boolean evaluateOnly, boolean skipTileAdjustments)
        {
            int previousAngle = this.sprite.angle;

            if (clockwise)
            {
                this.sprite.angle += 90;
                if (this.sprite.angle >= 360)
                    this.sprite.angle -= 360;
            }
            else
            {
                this.sprite.angle -= 90;
                if (this.sprite.angle < 0)
                    this.sprite.angle += 360;
            }

            if (evaluateOnly || !this.level.turnsUpsideDown() && this.sprite.relativeAngle(screen.getPerspective().getAngle()) == 180)
            {
                this.sprite.angle = previousAngle;

                if (horizontal)
                {
                    if (skipTileAdjustments)
                        return;

                    this.boostActive = false;
                    setPose(position, this.sprite.angle, this.sprite.mirrored ? 3 : 2, currentCorners[0].x, currentCorners[0].y);
                }
                else
                {
                    if (skipTileAdjustments)
                        return;

                    // Rejected ledge turn: stand on the part of the previous footprint that still
                    // has ground one step below, trying the foot midpoint, then corner 1, then
                    // corner 0; if none has ground, position stays as it is.
                    Point alternateCorner1 = new Point(previousCorners[0]);
                    Point alternateCorner2 = new Point(previousCorners[1]);

                    Point centerPoint = Point.midpoint(alternateCorner1, alternateCorner2);
                    Point centerPoint2 = new Point(centerPoint);

                    alternateCorner1.add(this.down);
                    alternateCorner2.add(this.down);
                    centerPoint2.add(this.down);

                    if (!screen.isSolid(centerPoint2) && (!this.level.climbsEdges() || !screen.hasEdge(centerPoint, this.down)))
                    {
                        if (!screen.isSolid(alternateCorner2) && (!this.level.climbsEdges() || !screen.hasEdge(previousCorners[1], this.down)))
                        {
                            if (screen.isSolid(alternateCorner1) || this.level.climbsEdges() && screen.hasEdge(previousCorners[0], this.down))
                            {
                                position.copyPoint(previousCorners[0]);
                            }
                        }
                        else
                        {
                            position.copyPoint(previousCorners[1]);
                        }
                    }
                    else
                    {
                        position.copyPoint(centerPoint);
                    }
                }

                // Swapping 1 and 2 makes the next substep set the opposite velocity and mirror; an
                // idle body (0) is unaffected.
                if (walkDirection == 2)
                {
                    walkDirection = 1;
                }
                else if (walkDirection == 1)
                {
                    walkDirection = 2;
                }
            }
            else
            {
                // Accepted turn: the corners are computed for the new angle before the new
                // position is known and translated afterwards.
                Point[] computedCorners = getCorners();
                Vec2 desiredPos = new Vec2();

                // Wall climb: the new foot point starts at the old leading foot and is snapped
                // with side 0, as for a foot contact.
                if (horizontal)
                {
                    desiredPos.copyPoint(currentCorners[0]);
                    setPose(desiredPos, this.sprite.angle, 0, MathUtil.toInt(desiredPos.x), MathUtil.toInt(desiredPos.y));
                }
                else
                {
                    // Ledge wrap: the new foot point is the old position plus one step of the old
                    // down plus 17 units along the new down, snapped with side 0.
                    Point originVector = new Point();
                    rotatePoint(this.localDown, originVector);
                    desiredPos.copy(position);
                    desiredPos.addPoint(this.down);
                    originVector.scale(17);
                    desiredPos.addPoint(originVector);
                    setPose(desiredPos, this.sprite.angle, 0, MathUtil.toInt(desiredPos.x), MathUtil.toInt(desiredPos.y));
                }

                for (int i = 0; i < computedCorners.length; i++)
                {
                    computedCorners[i].translate(MathUtil.toInt(desiredPos.x), MathUtil.toInt(desiredPos.y));
                }

                // After a wall climb, if the two feet straddle a grid boundary along the new
                // surface, the body is also pushed sideways against corner 1.
                if (horizontal &&
                        ((this.sprite.angle == 0 || this.sprite.angle == 180) && GameScreen.snapToGrid(computedCorners[0].x) != GameScreen.snapToGrid(computedCorners[1].x) ||
                                (this.sprite.angle == 90 || this.sprite.angle == 270) && GameScreen.snapToGrid(computedCorners[0].y) != GameScreen.snapToGrid(computedCorners[1].y)))
                {
                    setPose(desiredPos, this.sprite.angle, this.sprite.mirrored ? 2 : 3, computedCorners[1].x, computedCorners[1].y);
                }

                position.copy(desiredPos);
            }
        }

        /**
         * Wraps MathUtil.alignToTile, passing the body height as depth for sides 0 and 1 (used
         * with foot and head contacts) and the width for sides 2 and 3 (lateral contacts).
         */
        private void setPose(Vec2 position, int angle, int side, int x, int y)
        {
            boolean vertical = side != 2 && side != 3;
            int depth = vertical ? level.height : level.width;
            MathUtil.alignToTile(position, angle, side, x, y, depth);
        }

        /**
         * Allows a shot only from a wall vertical to the view (relative angle 90 or 270). The
         * target offset is taken into the view frame; it must lie at least specialParams[2][0]·17
         * units further along view y, on the side matching the wall, and within |x| ≤ y·p1/p2.
         * Example with params {2, 1, 2}: y must reach 34, and at y 40, |x| may be up to 20.
         */
        private boolean canShoot(GameScreen screen)
        {
            int angle = sprite.relativeAngle(screen.getPerspective().getAngle());
            if (angle == 0 || angle == 180)
                return false;

            Vec2 difference = new Vec2(screen.getPlayer().body().center);
            difference.subtract(sprite.center);
            screen.getPerspective().inverseTransformPointF(difference, difference);

            if (difference.y < level.specialParams[2][0] * 17)
                return false;

            // The two flags must match: a body at 270 needs the target at positive x, one at 90
            // needs x ≤ 0.
            int cmp1 = difference.x > 0.0F ? 1 : 0;
            int cmp2 = angle == 270 ? 1 : 0;

            if ((cmp1 ^ cmp2) != 0)
                return false;

            if (Math.abs(difference.x) > (difference.y * level.specialParams[2][1]) / level.specialParams[2][2])
                return false;

            return true;
        }

        /**
         * Random seconds between level.cooldownMin and cooldownMax before the next special.
         */
        private void resetSpecialCooldown()
        {
            specialCooldown = MathUtil.randomRange(level.cooldownMin, level.cooldownMax);
        }

        /**
         * Picks the next walk or idle phase. After idle the walk direction is the idleFacing
         * chosen with that idle, so chooseAnimation's half-second preview matches; after a walk it
         * is MathUtil.randomInt(3). Idle phases last idleMin..idleMax and choose a fresh
         * idleFacing; walks last walkMin..walkMax.
         */
        private void rollIdleTimer()
        {
            if (walkDirection == 0)
                walkDirection = idleFacing;
            else
                walkDirection = MathUtil.randomInt(3);

            if (walkDirection == 0) {
                idleTimer = MathUtil.randomRange(level.idleMin, level.idleMax);
                idleFacing = MathUtil.randomInt(3);
                return;
            }
            idleTimer = MathUtil.randomRange(level.walkMin, level.walkMax);
        }

        /**
         * Turns the body to the view's angle, toggling the mirror on a half turn, then pushes it
         * out of solid tiles the new footprint overlaps. Three hits, or just both head corners,
         * snap against corner 2 with side 1, and the head-only case then counts as resolved.
         * Remaining hits push it sideways, preferring a whole side pair, against corner 0 or
         * corner 1.
         */
        private void alignToHeading(GameScreen screen, Vec2 position)
        {
            int value = screen.getPerspective().getAngle();
            if (this.sprite.angle == value)
                return;

            if (this.sprite.relativeAngle(value) == 180)
                this.sprite.mirrored = !this.sprite.mirrored;

            this.sprite.angle = value;
            rotatePoint(this.localDown, this.down);
            Point[] corners = getCorners();
            Point[] collision = new Point[4];
            boolean[] hits = new boolean[4];

            int cx = MathUtil.toInt(position.x);
            int cy = MathUtil.toInt(position.y);

            int hitCount = 0;

            for (int i = 0; i < corners.length; i++) {
                collision[i] = new Point(cx, cy);
                collision[i].add(corners[i]);
                hits[i] = screen.isSolid(collision[i]);
                if (hits[i]) {
                    hitCount++;
                }
            }

            if (hitCount == 3 || hitCount == 2 && hits[2] && hits[3]) {
                setPose(position, this.sprite.angle, 1, collision[2].x, collision[2].y);
                if (hitCount == 2) {
                    hitCount = 0;
                    hits[2] = false;
                    hits[3] = false;
                }
            }

            if (hitCount != 1 && hitCount != 2 && hitCount != 3)
                return;

            if (hitCount >= 2 && hits[0] && hits[2]) {
                setPose(position, this.sprite.angle, this.sprite.mirrored ? 3 : 2, collision[0].x, collision[0].y);
                return;
            }

            if (hitCount >= 2 && hits[1] && hits[3]) {
                setPose(position, this.sprite.angle, this.sprite.mirrored ? 2 : 3, collision[1].x, collision[1].y);
                return;
            }

            if (hits[0] || hits[2]) {
                setPose(position, this.sprite.angle, this.sprite.mirrored ? 3 : 2, collision[0].x, collision[0].y);
                return;
            }

            if (hits[1] || hits[3]) {
                setPose(position, this.sprite.angle, this.sprite.mirrored ? 2 : 3, collision[1].x, collision[1].y);
            }
        }

        /**
         * Advances one frame. The hit overlay, respawn wait, spawn countdown, death fall and a
         * pending kill each return early; then come support, hazard, grab, upside-down and
         * realignment checks, contact attacks, the substep loop that moves the body, and finally
         * the position commit, animation, projectile and effect update. isPaused suppresses
         * attacks, specials and shots and idles the walker.
         */
        public final void update(GameScreen screen, int currentTimeMs, boolean isPaused)
        {
            if (this.waiting)
            {
                // Once the overlay's update returns true, the creature waits for spawn to bring it
                // back.
                if (this.overlaySprite.update())
                {
                    this.waiting = false;
                    this.respawnPending = true;
                }
                return;
            }

            if (this.respawnPending)
                return;

            // The body may move this frame, so the contact outline must be rebuilt.
            this.cachedOutline = null;
            if (this.spawnTimer > 0)
            {
                // Example: spawnTimer 500 with 20 ms frames reaches zero after 25 updates;
                // overshoot below zero is ignored.
                int elapsedStall = currentTimeMs - this.lastTime;
                this.spawnTimer -= elapsedStall;
                this.lastTime = currentTimeMs;
                if (this.spawnTimer <= 0)
                {
                    // A fresh walk becomes a half-second pause facing that direction, shown by
                    // chooseAnimation's idle preview, before rollIdleTimer starts the walk.
                    rollIdleTimer();
                    resetSpecialCooldown();

                    if (this.walkDirection != 0)
                    {
                        this.idleFacing = this.walkDirection;
                        this.walkDirection = 0;
                        this.idleTimer = 0.5F;
                    }
                }
                this.spawnSprite.update();
                return;
            }

            // Physics time in seconds, capped at 0.1, so a 350 ms stall moves the body as if 100
            // ms passed.
            float secondsDelta = (currentTimeMs - this.lastTime) / 1000.0F;
            this.lastTime = currentTimeMs;
            secondsDelta = Math.min(secondsDelta, 0.1F);

            // Death runs on wall-clock time. The first seven updates only count and refresh
            // lastMillis, the frame then holds for 800 ms, then drawY grows by 60 units per second
            // of delta (capped at 250 ms, integer arithmetic: 50 ms adds 3) until the frame top,
            // drawY minus its endHeight, passes screenHeight - 10, when active goes false.
            if (this.dead)
            {
                long now = System.currentTimeMillis();
                int deltaMillis = (int)(now - this.lastMillis);
                this.lastMillis = now;

                if (frameCounter < 7)
                {
                    frameCounter++;
                    return;
                }
                if (delay > 0)
                {
                    delay -= deltaMillis;
                    return;
                }
                int clampedDelta = Math.min(deltaMillis, 250);
                int frameHeight = level.endHeights[animFrame] << 1;
                int remaining = screen.screenHeight - 10 - (drawY - frameHeight / 2);

                if (remaining > 0)
                {
                    drawY += (clampedDelta * 60) / 1000;
                    return;
                }
                this.active = false;
                return;
            }

            if (this.killRequested)
            {
                takeHit(screen, false);
                return;
            }

            PerspectiveSprite perspective = screen.getPerspective();
            Controller controller = screen.getPlayer();
            // stopped lasts only for the update that sets it.
            this.stopped = false;
            this.cooldown -= secondsDelta;

            if (this.cooldown < 0.0F)
                this.cooldown = 0.0F;

            boolean[] collisionFlags = new boolean[4];
            Point[] currentCorners = new Point[4];
            Point[] previousCorners = new Point[4];

            for (int i = 0; i < currentCorners.length; i++)
            {
                currentCorners[i] = new Point();
                previousCorners[i] = new Point();
            }

            // A standing body whose feet have neither solid one step below nor a climbable edge
            // starts to fall: actions stop, any held block is released, it turns to the view's
            // angle and enters state 1 at rest.
            if (this.state == 0) {
                Point[] pointBuffer = getCorners();
                rotatePoint(this.localDown, this.down);

                pointBuffer[0].translate(this.sprite.getCenterX(), this.sprite.getCenterY());
                Point footprint1 = new Point(pointBuffer[0]);
                footprint1.add(this.down);

                pointBuffer[1].translate(this.sprite.getCenterX(), this.sprite.getCenterY());
                Point footprint2 = new Point(pointBuffer[1]);
                footprint2.add(this.down);

                boolean hit1 = screen.isSolid(footprint1) || this.level.climbsEdges() && screen.hasEdge(pointBuffer[0], this.down);
                boolean hit2 = screen.isSolid(footprint2) || this.level.climbsEdges() && screen.hasEdge(pointBuffer[1], this.down);

                if (!hit1 && !hit2)
                {
                    clearPendingTile(screen);

                    this.shooting = false;
                    this.attacking = false;
                    this.stunTime = 0.0F;
                    this.vanishing = false;
                    this.digging = false;

                    alignToHeading(screen, this.sprite.center);
                    this.state = 1;
                    this.velocity.set(0.0F, 0.0F);
                }
            }

            // Hazard check along the perspective's down: any corner moved 17 units that way onto
            // code 4 is a hit; skipped while digging.
            Point[] feetCorners = getCorners();
            perspective.transformPoint(this.localDown, this.down);

            if (!this.digging)
            {
                for (int i = 0; i < feetCorners.length; i++)
                {
                    feetCorners[i].translate(this.sprite.getCenterX(), this.sprite.getCenterY());
                    feetCorners[i].addScaled(this.down, 17);

                    if (screen.tileAt(feetCorners[i]) == 4) {
                        takeHit(screen, false);
                        return;
                    }
                }
            }

            // Corner offsets for the current angle and mirror, rebuilt lazily in the loop; null
            // means stale.
            Point[] cornerCache = null;

            // Airborne or carried: a holding, grabbing controller can take the body only while it
            // is carried unlocked in state 4.
            if (this.state != 0 && this.state != 3)
            {
                if (this.state == 4 && !this.turnLocked && controller.isHolding() && controller.grabs(perspective, this))
                {
                    takeHit(screen, true);
                    return;
                }
            }
            else
            {
                // Standing or in state 3: orientation relative to the view decides the reactions
                // below.
                int relAngle = this.sprite.relativeAngle(screen.getPerspective().getAngle());

                // Shots are only allowed from side walls, so a body on the view's floor or ceiling
                // abandons one.
                if ((relAngle == 0 || relAngle == 180) && this.shooting)
                {
                    this.shooting = false;
                    this.resetSpecialCooldown();
                }

                // Upside down to the view: a held block is kept only by levels that act upside
                // down. The body drops (view's angle, mirror toggled, moved by its height along
                // the new down, state 1) when standing and the level does not cling, it is
                // stunned, the controller holds, or the screen quakes, or in state 3 when holding
                // or quaking. Levels that stop upside down otherwise freeze it for this update.
                if (relAngle == 180 && !this.digging)
                {
                    if (!this.level.activeUpsideDown())
                        clearPendingTile(screen);

                    this.shooting = false;

                    if ((this.state == 0 && (!this.level.clingsUpsideDown() || this.stunTime > 0.0F || controller.isHolding() || screen.isQuaking())) ||
                            (this.state == 3 && (controller.isHolding() || screen.isQuaking())))
                    {
                        clearPendingTile(screen);
                        this.state = 1;
                        this.stunTime = 0.0F;
                        this.vanishing = false;
                        this.velocity.set(0.0F, 0.0F);
                        this.sprite.angle = perspective.getAngle();
                        this.sprite.mirrored = !this.sprite.mirrored;
                        perspective.transformPoint(this.localDown, this.down);
                        this.down.scale(this.level.height);
                        this.sprite.center.addPoint(this.down);
                    }
                    else if (this.state != 3 && this.level.stopsUpsideDown() && this.stunTime == 0.0F)
                    {
                        clearPendingTile(screen);
                        this.boosting = false;
                        this.boostActive = false;
                        this.stopped = true;
                        chooseAnimation(false);
                        return;
                    }
                }
                else if (!this.digging && (relAngle == 90 || relAngle == 270) && controller.isHolding() && screen.getActiveBonus() == 4)
                {
                    clearPendingTile(screen);
                    this.shooting = false;
                    this.vanishing = false;
                    this.state = 1;
                    this.stunTime = 0.0F;
                    this.velocity.set(0.0F, 0.0F);
                }
                else if (this.isStunned() && controller.isHolding() && controller.grabs(perspective, this))
                {
                    takeHit(screen, true);
                    return;
                }
            }

            // Airborne states fall in the view's orientation: horizontal and upward speed are
            // dropped before realigning.
            if ((this.state == 1 || this.state == 2 || this.state == 5) && this.sprite.angle != perspective.getAngle())
            {
                this.velocity.x = 0.0F;
                if (this.velocity.y < 0.0F)
                    this.velocity.y = 0.0F;
                alignToHeading(screen, this.sprite.center);
            }

            // Charging contact: an outline overlap hits the controller and blocks another attack
            // for level.reactCooldown seconds; the charge keeps moving.
            if (this.state == 5 && this.cooldown == 0.0F && !this.attacking && !isPaused) {
                if (MathUtil.intersects(controller.bounds(perspective), getOutline(perspective)))
                {
                    this.cooldown = this.level.reactCooldown;
                    this.attacking = true;
                    controller.hit(screen, currentTimeMs, true);
                }
                this.cachedOutline = null;
            }
            else if (this.state == 0 && !this.isStunned())
            {
                if (!this.hasPendingTile && !this.digging && this.cooldown == 0.0F && !this.attacking && !isPaused)
                {
                    if (MathUtil.intersects(controller.bounds(perspective), getOutline(perspective)))
                    {
                        Vec2 toTarget = new Vec2(controller.body().center);
                        toTarget.subtract(this.sprite.center);

                        // reversed compares the target's side along the surface axis with the
                        // facing; example: angle 0, unmirrored, target at negative x gives (false
                        // == false) = true, a target behind.
                        if (this.sprite.angle == 0)
                            this.reversed = toTarget.x >= 0.0F == this.sprite.mirrored;
                        else if (this.sprite.angle == 90)
                            this.reversed = toTarget.y >= 0.0F == this.sprite.mirrored;
                        else if (this.sprite.angle == 180)
                            this.reversed = toTarget.x <= 0.0F == this.sprite.mirrored;
                        else if (this.sprite.angle == 270)
                            this.reversed = toTarget.y <= 0.0F == this.sprite.mirrored;

                        if (this.vanishing)
                        {
                            this.vanishing = false;
                            this.resetSpecialCooldown();
                        }
                        else if (this.shooting)
                        {
                            this.shooting = false;
                            this.resetSpecialCooldown();
                        }

                        this.cooldown = this.level.reactCooldown;
                        this.attacking = true;

                        controller.hit(screen, currentTimeMs, true);
                        return;
                    }
                    this.cachedOutline = null;
                }
            }
            else
            {
                // No other state keeps an attack going.
                this.attacking = false;
            }

            // An attack halts the body unless wind carries it or it is charging.
            if (this.attacking && !this.boostActive && !this.boosting && this.state != 5)
            {
                chooseAnimation(false);
                return;
            }

            Point samplePoint = new Point();
            Vec2 previousPos = new Vec2();
            Vec2 originPos = new Vec2(this.sprite.center);
            Vec2 velocityTarget = new Vec2();
            Vec2 boostNext = new Vec2();
            Vec2 newVelocity = new Vec2();
            Vec2 velocityStep = new Vec2();
            Vec2 edgeOffset = new Vec2();
            Vec2 lastChargePosition = new Vec2(this.sprite.center);
            // Game time in seconds at the start of the unprocessed slice; each substep adds its
            // length, so dig timing uses the exact moment.
            float elapsedSeconds = currentTimeMs / 1000.0F - secondsDelta;

            // Each pass handles the tile under the body, stun, AI, velocity and timers, then moves
            // by a step short enough to stay below level.maxStep per axis and resolves collisions.
            // The loop ends with under a millisecond left, on a break in dig phases 0 and 2
            // (dropping the rest), or on a return when dead.
            while (secondsDelta > 0.001f) {

                // down is refreshed only when the corner cache was invalidated, which every angle
                // change does.
                if (cornerCache == null) {
                    cornerCache = null;
                    rotatePoint(this.localDown, this.down);
                }

                // samplePoint is the body middle, half the height up from the feet.
                samplePoint.set(MathUtil.toInt(originPos.x), MathUtil.toInt(originPos.y));
                samplePoint.subtractScaled(this.down, this.level.height / 2);

                // Inside a code-3 tile: enter state 4, remembering whether it came from state 0 or
                // 3 (turnLocked). A tile aligned with or against the body, or an unlocked entry,
                // realigns the body with the view and unlocks.
                if (screen.tileAt(samplePoint) == 3) {
                    if (this.state != 4) {
                        this.turnLocked = this.state == 0 || this.state == 3;
                    }
                    this.state = 4;
                    this.stunTime = 0.0F;
                    this.obstacle = screen.tileNodeAt(samplePoint);

                    int alignAngle = this.obstacle.relativeAngle(this.sprite.angle);
                    if (alignAngle == 0 || alignAngle == 180 || !this.turnLocked) {
                        alignToHeading(screen, originPos);
                        cornerCache = null;
                        this.turnLocked = false;
                    }
                } else if (this.state == 4) {
                    int obstacleAngle = this.obstacle.relativeAngle(perspective.getAngle());
                    int distance = Integer.MAX_VALUE;

                    Point obstacleLocalPoint = new Point(MathUtil.toInt(originPos.x), MathUtil.toInt(originPos.y));

                    if (this.turnLocked) {
                        Point p = new Point(obstacleLocalPoint);

                        switch (this.sprite.angle) {
                            case 0:
                                p.y = GameScreen.snapToGrid(p.y) + 17 - 1;
                                distance = p.y - obstacleLocalPoint.y;
                                break;
                            case 90:
                                p.x = GameScreen.snapToGrid(p.x);
                                distance = obstacleLocalPoint.x - p.x;
                                break;
                            case 180:
                                p.y = GameScreen.snapToGrid(p.y);
                                distance = obstacleLocalPoint.y - p.y;
                                break;
                            case 270:
                                p.x = GameScreen.snapToGrid(p.x) + 17 - 1;
                                distance = p.x - obstacleLocalPoint.x;
                                break;
                            default:
                                break;
                        }
                    }

                    if (distance > 8) {
                        this.state = 1;
                        alignToHeading(screen, originPos);
                        cornerCache = null;

                        if (obstacleAngle == 0) {
                            this.velocity.x = this.sprite.mirrored ? -this.level.speed : this.level.speed;
                            this.velocity.y = -this.level.speed * 2.0f;
                        }
                    } else {
                        if (cornerCache == null) {
                            cornerCache = getCorners();
                        }

                        for (int i = 0; i < cornerCache.length; i++) {
                            currentCorners[i].copy(obstacleLocalPoint);
                            currentCorners[i].add(cornerCache[i]);
                            currentCorners[i].addScaled(this.down, 17);
                        }

                        boolean movingAhead = this.sprite.mirrored == this.velocity.x > 0.0F;

                        if (!movingAhead && screen.isSolid(currentCorners[0]) || movingAhead && screen.isSolid(currentCorners[1])) {
                            this.state = 3;
                        } else {
                            this.state = 1;
                            alignToHeading(screen, originPos);
                            cornerCache = null;

                            if (obstacleAngle == 0) {
                                this.velocity.x = this.sprite.mirrored ? -this.level.speed : this.level.speed;
                                this.velocity.y = -this.level.speed * 2.0f;
                            }
                        }
                    }
                }

                // Stun consumes time up to its remaining length without moving; when it reaches
                // exactly zero a new phase is rolled and a walk becomes a half-second facing
                // pause. A hazard 17 units down in view terms still hits.
                if (this.stunTime > 0.0F) {
                    float slideStep = Math.min(secondsDelta, this.stunTime);
                    this.stunTime -= slideStep;
                    secondsDelta -= slideStep;
                    elapsedSeconds += slideStep;

                    if (this.stunTime == 0.0f) {
                        rollIdleTimer();
                        resetSpecialCooldown();

                        this.boosting = false;

                        if (this.walkDirection != 0) {
                            this.idleFacing = this.walkDirection;
                            this.walkDirection = 0;
                            this.idleTimer = 0.5f;
                        }
                    }

                    Point footPoint = new Point(MathUtil.toInt(originPos.x), MathUtil.toInt(originPos.y));
                    Point offsetPoint = new Point(0, 17);

                    perspective.transformPoint(offsetPoint, offsetPoint);
                    footPoint.add(offsetPoint);

                    if (screen.tileAt(footPoint) == 4) {
                        takeHit(screen, false);
                        return;
                    }
                    continue;
                }

                // Paused standing walkers idle for a very long phase; otherwise a spent phase
                // rolls a new one.
                if (!this.hasPendingTile && !this.attacking && this.state == 0) {
                    if (isPaused) {
                        this.walkDirection = 0;
                        this.idleTimer = 10000.0f;
                    } else if (this.idleTimer == 0.0f) {
                        rollIdleTimer();
                    }
                }

                // A held block freezes the body.
                if (this.hasPendingTile) {
                    this.velocity.set(0.0f, 0.0f);
                } else if (this.state == 0) {
                    // Levels that cannot walk upside down stand still there and lose any wind
                    // boost.
                    if (!this.level.walksUpsideDown() && this.sprite.relativeAngle(perspective.getAngle()) == 180) {
                        this.boosting = false;
                        this.boostActive = false;
                        this.velocity.set(0.0f, 0.0f);
                    } else {
                        // A walker that moved last substep (boostActive) and is not yet boosting
                        // gets boostVector at level.speed that way; the boost is dropped below if
                        // the walk continues in the same direction, so it survives only a stop or
                        // a reversal.
                        if (!this.boosting && this.boostActive && Level.windy) {
                            this.boosting = true;
                            this.boostVector.set(this.boostRight ? this.level.speed : -this.level.speed, 0.0f);
                        }

                        // Active bonus 5 stops walking; walkDirection sets speed and mirror,
                        // invalidating the corners when the mirror flips.
                        if (this.walkDirection != 0 && screen.getActiveBonus() != 5 && !this.attacking) {
                            if (this.walkDirection == 2) {
                                this.velocity.set(-this.level.speed, 0.0f);
                                if (!this.sprite.mirrored) {
                                    this.sprite.mirrored = true;
                                    cornerCache = null;
                                }
                            } else if (this.walkDirection == 1) {
                                this.velocity.set(this.level.speed, 0.0f);
                                if (this.sprite.mirrored) {
                                    this.sprite.mirrored = false;
                                    cornerCache = null;
                                }
                            }
                        } else {
                            this.velocity.set(0.0f, 0.0f);
                        }

                        if (Level.windy) {
                            this.boostActive = this.velocity.x != 0.0f;
                            this.boostRight = this.velocity.x > 0.0f;
                        } else {
                            this.boostActive = false;
                        }

                        if (this.boosting && this.velocity.x != 0.0f && (this.velocity.x > 0.0f ? 1 : 0) == (this.boostVector.x > 0.0f ? 1 : 0)) {
                            this.boosting = false;
                        }
                    }
                } else if (this.state == 4) {
                    float crawlSpeed = this.level.speed * 2.0f;

                    switch (this.obstacle.relativeAngle(this.sprite.angle)) {
                        case 0:
                            this.velocity.set(0.0f, Math.min(this.velocity.y, -crawlSpeed));
                            break;
                        case 90:
                            this.velocity.set(Math.min(this.velocity.x, -crawlSpeed), 0.0f);
                            this.sprite.mirrored = true;
                            if (this.walkDirection == 1) {
                                this.walkDirection = 2;
                            }
                            break;
                        case 180:
                            this.velocity.set(0.0f, Math.max(this.velocity.y, crawlSpeed));
                            break;
                        case 270:
                            this.velocity.set(Math.max(this.velocity.x, crawlSpeed), 0.0f);
                            this.sprite.mirrored = false;
                            if (this.walkDirection == 2) {
                                this.walkDirection = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // edgeOffset is the local-frame vector from the sample point to snapToGrid of
                    // it plus 8 on each axis, used below to drift the body onto that line.
                    edgeOffset.set(GameScreen.snapToGrid(samplePoint.x), GameScreen.snapToGrid(samplePoint.y));
                    edgeOffset.translate(8.0f, 8.0f);
                    edgeOffset.subtractPoint(samplePoint);
                    unrotateVector(edgeOffset, edgeOffset);
                }

                float stepTime = secondsDelta;

                // For a free standing body the substep ends at the next timer boundary (block
                // hold, walk or idle phase, special cooldown), which lets later checks test those
                // timers for exactly zero.
                if (this.state == 0 && !this.digging && !this.shooting && !this.attacking && (!this.vanishing || this.vanishPhase == 1)) {
                    if (this.hasPendingTile) {
                        stepTime = Math.min(stepTime, this.pendingTimer);
                    } else {
                        stepTime = Math.min(stepTime, this.idleTimer);
                    }

                    if (this.specialCooldown > 0.0f) {
                        stepTime = Math.min(stepTime, this.specialCooldown);
                        this.specialCooldown -= stepTime;
                    }

                    // Pick a special once the cooldown has run out, if the level has any and no
                    // pause, held block, vanish or bonus 5 blocks it.
                    if (!isPaused && this.specialCooldown == 0.0f && this.level.specialCount > 0 && !this.hasPendingTile && !this.vanishing && screen.getActiveBonus() != 5) {
                        int previousAngle = this.sprite.angle;
                        Controller targetController = screen.getPlayer();
                        PerspectiveSprite view = screen.getPerspective();
                        boolean[] available = new boolean[4];
                        int availableCount = 0;
                        Point digTarget = new Point();
                        Point shotTarget = new Point();
                        Point chargeTarget = new Point();
                        // Both up vectors are (0,1) rotated, so they point along the target's and
                        // the body's down; sideStep is one 17-unit step across the target's
                        // surface.
                        Point targetUp = new Point(0, 1);
                        Point ownUp = new Point(0, 1);
                        Point sideStep = new Point(17, 0);
                        int targetAngle = targetController.gravityAngle();
                        MathUtil.rotatePoint(targetAngle, targetUp, targetUp);
                        rotatePoint(ownUp, ownUp);
                        MathUtil.rotatePoint(targetAngle, sideStep, sideStep);
                        int relAngle = this.sprite.relativeAngle(view.getAngle());

                        // Collects the special moves whose preconditions hold.
                        for (int special = 0; special < 4; special++) {
                            if (this.level.specials[special]) {
                                switch (special) {
                                    case 0:
                                        // Dig needs the body not upside down to the view, the
                                        // target at least 51 units away, and solid one unit below
                                        // the feet. The exit point is snapped into the target's
                                        // cell by target angle and moved a random
                                        // 0..specialParams[0][1] steps to a random side; it must
                                        // be inside the screen with code -1 there and code 0 eight
                                        // units along the target's down. One step further, then
                                        // one step on the other side, are also tried before giving
                                        // up.
                                        if (relAngle != 180) {
                                            Vec2 spritePos = this.sprite.center;
                                            Vec2 targetPos = targetController.body().center;
                                            if (!((float) Math.sqrt(spritePos.distanceSq(targetPos.x, targetPos.y)) < 51.0F)) {
                                                Point headPoint = new Point(this.sprite.getCenterX(), this.sprite.getCenterY());
                                                headPoint.add(ownUp);
                                                if (screen.isSolid(headPoint)) {
                                                    int spread = MathUtil.randomInt(this.level.specialParams[special][1] + 1);
                                                    if (MathUtil.randomSign() < 0) {
                                                        sideStep.scale(-1);
                                                    }
                                                    digTarget.set(targetController.body().getCenterX(), targetController.body().getCenterY());
                                                    switch (targetAngle) {
                                                        case 0:
                                                            digTarget.x = GameScreen.snapToGrid(digTarget.x) + 8;
                                                            digTarget.y = GameScreen.snapToGrid(digTarget.y) + 17 - 1;
                                                            break;
                                                        case 90:
                                                            digTarget.y = GameScreen.snapToGrid(digTarget.y) + 8;
                                                            digTarget.x = GameScreen.snapToGrid(digTarget.x);
                                                            break;
                                                        case 180:
                                                            digTarget.x = GameScreen.snapToGrid(digTarget.x) + 8;
                                                            digTarget.y = GameScreen.snapToGrid(digTarget.y);
                                                            break;
                                                        case 270:
                                                            digTarget.y = GameScreen.snapToGrid(digTarget.y) + 8;
                                                            digTarget.x = GameScreen.snapToGrid(digTarget.x) + 17 - 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    digTarget.addScaled(sideStep, spread);
                                                    Point landing = new Point(digTarget);
                                                    landing.addScaled(targetUp, 8);
                                                    if (screen.isInside(digTarget) && screen.tileAt(landing) == 0 && screen.tileAt(digTarget) == -1) {
                                                        break;
                                                    }
                                                    digTarget.addScaled(sideStep, 1);
                                                    landing.addScaled(sideStep, 1);
                                                    if (screen.isInside(digTarget) && screen.tileAt(landing) == 0 && screen.tileAt(digTarget) == -1) {
                                                        break;
                                                    }
                                                    digTarget.addScaled(sideStep, -2);
                                                    landing.addScaled(sideStep, -2);
                                                    if (screen.isInside(digTarget) && screen.tileAt(landing) == 0 && screen.tileAt(digTarget) == -1) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        continue;
                                    // Vanish has no precondition.
                                    case 1:
                                        break;
                                    case 2:
                                        if (this.canShoot(screen)) {
                                            shotTarget.set(targetController.body().getCenterX(), targetController.body().getCenterY());
                                            break;
                                        }
                                        continue;
                                    // Charge needs the body off the view's floor (relative angle
                                    // not 0) and the target at least specialParams[3][1]·17/1000
                                    // units away; a parameter of 3000 gives 51.
                                    case 3:
                                        chargeTarget.set(targetController.body().getCenterX(), targetController.body().getCenterY());
                                        if (relAngle != 0) {
                                            Vec2 toTarget = new Vec2(chargeTarget.x, chargeTarget.y);
                                            toTarget.subtract(originPos);
                                            float targetDistance = toTarget.length();
                                            if (!(targetDistance < this.level.specialParams[special][1] * 17 / 1000.0F)) {
                                                unrotateVector(toTarget, toTarget);
                                                if (toTarget.y > 0.0F) {
                                                }
                                                break;
                                            }
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                                available[special] = true;
                                availableCount++;
                            }
                        }

                        // Uniform choice: pick counts down through the available specials in index
                        // order.
                        if (availableCount > 0) {
                            int pick = MathUtil.randomInt(availableCount);
                            for (int special = 0; special < 4; special++) {
                                if (available[special]) {
                                    if (pick == 0) {
                                        switch (special) {
                                            case 0:
                                                this.digging = true;
                                                this.digStart = elapsedSeconds;
                                                this.digState = 0;
                                                this.specialTarget.copy(digTarget);
                                                this.digAngle = targetAngle;
                                                this.digPending = false;
                                                this.digDone = false;
                                                break;
                                            case 1:
                                                this.vanishing = true;
                                                this.vanishPhase = 0;
                                                this.vanishReady = false;
                                                break;
                                            case 2:
                                                this.shooting = true;
                                                this.shotFired = false;
                                                this.specialTarget.copy(shotTarget);
                                                break;
                                            case 3:
                                                {
                                                    // Charge: realign with the view, aim a unit vector
                                                    // from the body to the target, and enter state 5 at
                                                    // 17 units per specialParams[3][0] milliseconds; 500
                                                    // gives 34 units per second.
                                                    alignToHeading(screen, originPos);
                                                    this.specialTarget.copy(chargeTarget);
                                                    this.chargeDirection.copyPoint(this.specialTarget);
                                                    this.chargeDirection.subtract(originPos);
                                                    float pushLength = this.chargeDirection.length();
                                                    this.chargeDirection.divide(pushLength);
                                                    this.state = 5;
                                                    this.chargeSpeed = 17.0f / ((float) this.level.specialParams[special][0] / 1000.0f);
                                                    this.pushed = false;
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    pick--;
                                }
                            }
                        }

                        // Reset the stall reference so the charge is measured from here.
                        lastChargePosition.copy(originPos);

                        if (this.sprite.angle != previousAngle) {
                            cornerCache = null;
                        }
                    }
                }

                // Dig, shot and visible vanish phases hold still; a shooter's mirror follows its
                // wall, set for relative 90 and cleared for 270.
                if (this.digging || this.shooting || this.vanishing && this.vanishPhase != 1) {
                    this.velocity.set(0.0f, 0.0f);
                    this.boosting = false;
                    if (this.shooting) {
                        int sideAngle = this.sprite.relativeAngle(perspective.getAngle());
                        if (sideAngle == 90) {
                            this.sprite.mirrored = true;
                        } else if (sideAngle == 270) {
                            this.sprite.mirrored = false;
                        }
                    }
                } else if (this.vanishing) {
                    // Hidden vanish: substeps end exactly when vanishTimer runs out.
                    stepTime = Math.min(stepTime, this.vanishTimer);
                } else if (this.state != 0) {
                    this.boosting = false;
                }

                // Charge steering: aim at the target until committed, then keep the launch
                // direction; the local heading sets the mirror.
                if (this.state == 5) {
                    Vec2 pushCheck = new Vec2(this.specialTarget.x, this.specialTarget.y);
                    pushCheck.subtract(originPos);
                    float pushDist = pushCheck.length();

                    // Commit when already committed, within 8 units, or when distance times
                    // chargeSpeed drops below 3.
                    if (!this.pushed && !(pushDist < 8.0f) && !(pushDist * this.chargeSpeed < 3.0f)) {
                        pushCheck.divide(pushDist);
                    } else {
                        pushCheck.copy(this.chargeDirection);
                        this.pushed = true;
                    }

                    unrotateVector(pushCheck, this.localChargeDirection);

                    if (this.localChargeDirection.x < 0.0f) {
                        this.sprite.mirrored = true;
                    } else if (this.localChargeDirection.x > 0.0f) {
                        this.sprite.mirrored = false;
                    }
                }

                float maxComponent;

                // Standing still with no boost means no motion, so the halving loop is skipped.
                if (this.state == 0 && this.velocity.isAt(0.0f, 0.0f) && !this.boosting) {
                    velocityTarget.copy(this.velocity);
                    velocityStep.set(0.0f, 0.0f);
                } else {
                    // Compute the local step for stepTime and halve stepTime until no axis moves
                    // level.maxStep or more, keeping collision checks on small moves; example
                    // maxStep 4 at 100 units per second over 0.1 s: 10, then 5, then 2.5 is
                    // accepted at 0.025 s.
                    do {
                        velocityTarget.copy(this.velocity);

                        if (this.state == 5) {
                            velocityStep.copy(this.localChargeDirection);
                            float scaledDt = this.chargeSpeed * stepTime;
                            velocityStep.x *= scaledDt;
                            velocityStep.y *= scaledDt;
                        } else {
                            if (this.boosting) {
                                // Wind boost decays at level.brake: the step is (walk + boost)·dt
                                // minus brake·dt²/2, and boostNext holds the reduced boost that is
                                // committed after the move.
                                float boostDrive = this.level.brake * stepTime;
                                if (this.boostVector.x < 0.0f) {
                                    boostDrive = -boostDrive;
                                }

                                boostNext.copy(this.boostVector);
                                boostNext.x -= boostDrive;

                                velocityStep.x = (velocityTarget.x + this.boostVector.x) * stepTime - boostDrive * stepTime / 2.0f;
                            } else {
                                velocityStep.x = velocityTarget.x * stepTime;
                            }

                            // Gravity for states 1, 2 and 3, reduced by frictionFactor while
                            // falling on low-gravity levels; the step is v·dt + g·dt²/2 and the
                            // velocity becomes v + g·dt.
                            if (this.state != 0 && this.state != 4) {
                                float gravity = GameScreen.gravity * stepTime;
                                if (velocityTarget.y > 0.0f && Level.lowGravity) {
                                    gravity *= GameScreen.frictionFactor;
                                }

                                velocityStep.y = velocityTarget.y * stepTime + gravity * stepTime / 2.0f;
                                velocityTarget.y += gravity;
                            } else {
                                velocityStep.y = velocityTarget.y * stepTime;
                            }

                            // Carried: on an axis with no push, drift toward edgeOffset at up to
                            // half level.speed, never past it.
                            if (this.state == 4) {
                                float maxSpeed = this.level.speed / 2.0f;

                                if (velocityTarget.x == 0.0f) {
                                    if (edgeOffset.x > 0.0f) {
                                        velocityStep.x = Math.min(maxSpeed * stepTime, edgeOffset.x);
                                    } else if (edgeOffset.x < 0.0f) {
                                        velocityStep.x = Math.max(-maxSpeed * stepTime, edgeOffset.x);
                                    }
                                } else if (velocityTarget.y == 0.0f) {
                                    if (edgeOffset.y > 0.0f) {
                                        velocityStep.y = Math.min(maxSpeed * stepTime, edgeOffset.y);
                                    } else if (edgeOffset.y < 0.0f) {
                                        velocityStep.y = Math.max(-maxSpeed * stepTime, edgeOffset.y);
                                    }
                                }
                            }
                        }

                        maxComponent = Math.max(Math.abs(velocityStep.x), Math.abs(velocityStep.y));
                        if (!(maxComponent >= this.level.maxStep)) {
                            break;
                        }

                        stepTime /= 2.0f;
                    } while (true);
                }

                // Phase timers advance only for a free standing body.
                if (this.state == 0 && !this.digging && !this.shooting && !this.attacking) {
                    if (this.hasPendingTile) {
                        this.pendingTimer -= stepTime;
                        // The clamp above makes the hold end at exactly zero, when the cell gets
                        // tile state 0 and is released.
                        if (this.pendingTimer == 0.0f) {
                            screen.setTileState(this.pendingX, this.pendingY, 0);
                            this.hasPendingTile = false;
                        }
                    } else {
                        this.idleTimer -= stepTime;
                    }

                    // Vanish: the end of the fade animation starts specialParams[1][0] ms hidden,
                    // and the exact zero moves to phase 2, whose animation chooseAnimation then
                    // plays.
                    if (this.vanishing) {
                        if (this.vanishPhase == 0) {
                            if (this.vanishReady) {
                                this.vanishPhase = 1;
                                this.vanishTimer = (float) this.level.specialParams[1][0] / 1000.0f;
                            }
                        } else if (this.vanishPhase == 1) {
                            this.vanishTimer -= stepTime;
                            if (this.vanishTimer == 0.0f) {
                                this.vanishPhase = 2;
                            }
                        }
                    }
                } else if (this.digging) {
                    // Phase 0 leaves the loop, dropping the rest of this frame's time while the
                    // sink animation plays.
                    if (this.digState == 0) {
                        break;
                    }

                    if (this.digState == 1) {
                        // On the first hidden pass, hidden time is specialParams[0][0] seconds
                        // minus twice the sinking time, floored at 0, and the body jumps to the
                        // exit point with the target's gravity angle; 3 with 0.6 s of sinking
                        // gives 1.8 s.
                        if (this.digPending) {
                            this.digPending = false;
                            this.digTimer = (float) this.level.specialParams[0][0];
                            this.digTimer -= 2.0f * (elapsedSeconds - this.digStart);

                            if (this.digTimer < 0.0f) {
                                this.digTimer = 0.0f;
                            }

                            originPos.copyPoint(this.specialTarget);
                            this.sprite.angle = this.digAngle;
                        }

                        // Hidden time is consumed without moving; once spent, phase 2 starts the
                        // rise animation.
                        if (this.digTimer > 0.0f) {
                            float digStep = Math.min(this.digTimer, stepTime);
                            secondsDelta -= digStep;
                            elapsedSeconds += digStep;
                            this.digTimer -= digStep;
                            continue;
                        }

                        this.digState = 2;
                        continue;
                    }

                    // Phase 2 waits for digDone from the rise animation, then ends the dig; either
                    // way the rest of the frame is dropped.
                    if (this.digState == 2) {
                        if (this.digDone) {
                            this.digDone = false;
                            this.digging = false;
                            this.resetSpecialCooldown();
                        }
                        break;
                    }
                }

                // Corners are rebuilt only after an angle change or mirror flip invalidated them.
                if (cornerCache == null) {
                    cornerCache = getCorners();
                }

                // Commit the substep: velocity, world displacement, new position, and corners
                // before and after at integer positions, flagged against solid tiles for
                // resolveMovement.
                secondsDelta -= stepTime;
                elapsedSeconds += stepTime;

                this.velocity.copy(velocityTarget);
                rotateVector(this.velocity, this.displacement);
                rotateVector(velocityStep, newVelocity);
                previousPos.copy(originPos);
                originPos.add(newVelocity);

                int previousMoveX = MathUtil.toInt(previousPos.x);
                int previousMoveY = MathUtil.toInt(previousPos.y);
                int newMoveX = MathUtil.toInt(originPos.x);
                int newMoveY = MathUtil.toInt(originPos.y);

                for (int i = 0; i < cornerCache.length; i++) {
                    previousCorners[i].set(previousMoveX, previousMoveY);
                    previousCorners[i].add(cornerCache[i]);
                    currentCorners[i].set(newMoveX, newMoveY);
                    currentCorners[i].add(cornerCache[i]);
                    collisionFlags[i] = screen.isSolid(currentCorners[i]);
                }

                int originalAngle = this.sprite.angle;
                resolveMovement(screen, collisionFlags, currentCorners, previousCorners, originPos, velocityStep);

                if (originalAngle != this.sprite.angle) {
                    cornerCache = null;
                }

                // Stall check: moving less than one unit in a substep commits the charge; a zero
                // reference position is treated as unset.
                if (this.state == 5) {
                    if (!lastChargePosition.isAt(0.0f, 0.0f)) {
                        if (lastChargePosition.distanceSq(originPos.x, originPos.y) < 1.0f) {
                            this.pushed = true;
                        }
                    }
                    lastChargePosition.copy(originPos);
                }

                // The boost ends when decay would flip its sign; otherwise the reduced value is
                // kept.
                if (this.boosting) {
                    if ((this.boostVector.x > 0.0f ? 1 : 0) != (boostNext.x > 0.0f ? 1 : 0)) {
                        this.boosting = false;
                    } else {
                        this.boostVector.copy(boostNext);
                    }
                }

                // A hit inside resolveMovement may kill; the body then keeps its pre-frame
                // position.
                if (this.dead) {
                    return;
                }
            }

            // The body moves only once, after all substeps.
            this.sprite.center.copy(originPos);
            chooseAnimation(false);

            // Fire once at the release frame (kind 6: frame 1, muzzle 44,-15; others: frame 3,
            // muzzle 12,-17, x mirrored with the body) if a shot is still allowed; otherwise the
            // shot is abandoned.
            if (this.shooting && !this.shotFired) {
                boolean largeShot = this.kind == 6;
                int fireFrame = largeShot ? 1 : 3;
                int muzzleX = largeShot ? 44 : 12;
                int muzzleY = largeShot ? -15 : -17;

                if (this.sprite.sprite().frame == fireFrame) {
                    if (!isPaused && this.canShoot(screen)) {
                        Point muzzle = new Point(this.sprite.mirrored ? -muzzleX : muzzleX, muzzleY);
                        rotatePoint(muzzle, muzzle);
                        this.specialTarget.set(controller.body().getCenterX(), controller.body().getCenterY());
                        screen.spawnProjectile(this.sprite, this.specialTarget, muzzle, largeShot);
                        this.shotFired = true;
                    } else {
                        this.shooting = false;
                    }
                }
            }

            // The landing effect hides once its update returns true.
            if (this.effectVisible) {
                this.effectVisible = !this.effectSprite.update();
            }
        }
}
