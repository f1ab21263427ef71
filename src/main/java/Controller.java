import javax.microedition.lcdui.Graphics;

/**
 * The player's character. Its position (body().center) is the middle of its feet on the board,
 * its corners are at +-WIDTH/2 and HEIGHT above the feet, turned by its gravity angle, as in
 * Player2. It walks, jumps and falls in its own frame (local x along the floor, local y down)
 * and turns gravity: pushing into a wall with left or right turns it 90 degrees so that the
 * wall becomes the floor, jumping into a ceiling turns it 180 degrees. The board follows
 * gravityAngle() while GameScreen calls rotateStep.
 */
public final class Controller {
    // the body box (animation 7 of the body's frame sets)
    private static final int WIDTH = 12;
    private static final int HEIGHT = 15;
    // no sub-step moves further than this (px)
    private static final float MAX_STEP = 4.0F;
    // ms a direction key pushes into a wall before gravity turns towards it
    private static final int PUSH_TIME = 300;
    // ms a jump key pressed in the air is kept for the landing
    private static final int JUMP_BUFFER = 150;
    // ms the player blinks (and cannot be hurt) after the stun
    private static final int BLINK_TIME = 2000;
    // px in front of the body that the action reaches
    private static final int REACH = 12;
    // the bonuses (GameScreen.getActiveBonus()) that boost the player: 0 (speed) runs at boostRunSpeed,
    // 2 (high jump) jumps with boostJumpSpeed
    private static final int RUN_BOOST = 0;
    private static final int JUMP_BOOST = 2;
    // states
    private static final int GROUND = 0;
    private static final int AIR = 1;
    private static final int TURN = 2;

    public boolean moving, movingBack, facingRight, jumpRequested, actionRequested, trapped, lowGravity, windy;
    public int turnTime, jumpTime;

    private SpriteNode body;
    private SpriteNode shadow;
    private int lives;
    private int damage;
    private long livesChanged;
    private int angle;
    private int state = AIR;
    private Vec2 velocity = new Vec2();
    private float brake;
    private boolean jumping;
    private boolean acting;
    private Vec2 fallTop = new Vec2();
    private int lastTime;
    private int now;
    private int hurtEnd;
    private int blinkEnd;
    private int pushStart = -1;
    // a gravity turn: the body goes from turnFrom to turnTo while the view turns
    private Vec2 turnFrom = new Vec2();
    private Vec2 turnTo = new Vec2();
    private int turnQuarters;
    // 0 none, 1 turn asked, 2 the view is turning, 3 the first frame after the turn
    private int flip;

    public Controller(int lives, int spriteBase, int damage) {
        this.lives = lives;
        this.damage = damage;
        this.body = new SpriteNode(0, new Sprite(spriteBase), new Sprite(spriteBase + 1));
        this.body.play(0);
        // the shadow is never stepped, so its (single frame) animation never reports an end
        this.shadow = new SpriteNode(0, new Sprite(18), null);
        this.shadow.play(0);
    }

    public final void setStart(int x, int y, int angle) {
        this.body.center.set(x, y);
        this.angle = angle;
        this.fallTop.set(x, y);
        this.velocity.set(0.0F, 0.0F);
        this.state = AIR;
        follow();
    }

    public final SpriteNode body() {
        return this.body;
    }

    public final SpriteNode shadow() {
        return this.shadow;
    }

    /**
     * The time step is capped at 0.1 s, so a long pause (or a first call with lastTime still 0)
     * moves the player at most one tenth of a second's worth.
     */
    public final void update(GameScreen screen, int time) {
        float delta = Math.min((time - this.lastTime) / 1000.0F, 0.1F);
        this.lastTime = time;
        this.now = time;
        // The value 3 lasts exactly one update, so isGravityFlipping stays true for one frame
        // after the view has turned.
        if (this.flip == 3)
            this.flip = 0;
        // The first update after a turn settles the player on the new floor, falling, with fallTop
        // reset so the turn itself never counts as a fall.
        if (this.state == TURN) {
            // the view has followed the gravity: settle on the new floor
            this.state = AIR;
            this.flip = 3;
            this.body.angleOverride = -1;
            this.shadow.angleOverride = -1;
            this.fallTop.copy(this.body.center);
        }
        boolean hurt = isHurt();
        if (hurt || this.lives == 0) {
            this.actionRequested = false;
            this.jumpRequested = false;
        }
        if (this.actionRequested) {
            this.actionRequested = false;
            if (!this.acting) {
                this.acting = true;
                this.body.play(5);
            }
        }
        int mode = screen.getActiveBonus();
        // A jump pressed more than JUMP_BUFFER ms ago is dropped; one pressed up to 150 ms before
        // landing still jumps.
        if (this.jumpRequested && time - this.jumpTime > JUMP_BUFFER)
            this.jumpRequested = false;
        if (this.jumpRequested && this.state == GROUND) {
            // the jump keeps the speed along the floor: from standing it goes straight up
            this.jumpRequested = false;
            this.state = AIR;
            this.jumping = true;
            this.velocity.y = -(mode == JUMP_BOOST ? GameScreen.boostJumpSpeed : GameScreen.jumpSpeed);
            this.fallTop.copy(this.body.center);
        }
        // Any other bonus, or none, walks at walkSpeed.
        float speed = mode == RUN_BOOST ? GameScreen.boostRunSpeed : GameScreen.walkSpeed;
        float target = 0.0F;
        if (this.moving && !hurt && this.lives > 0)
            target = this.facingRight ? speed : -speed;
        float wind = 0.0F;
        if (this.windy) {
            // the wind blows along the board's x axis; only its part along the floor counts
            Vec2 push = new Vec2(GameScreen.walkSpeed / 4.0F, 0.0F);
            MathUtil.unrotateVector(this.angle, push, push);
            wind = push.x;
        }

        // The frame's time is used up in sub-steps; a gravity turn ends the loop because the
        // player's frame has changed.
        while (delta > 0.001F && this.state != TURN) {
            float step = delta;
            float vx;
            float vy;
            float dx;
            float dy;
            // The step is halved until neither move reaches MAX_STEP, so a corner never skips a 17
            // px cell. For example, 0.1 s at 100 px/s is 10 px, so it is halved to 0.05 s (5 px)
            // and then to 0.025 s (2.5 px).
            for (;;) {
                vx = nextSpeed(this.velocity.x, target, step);
                vy = this.velocity.y;
                // This uses the mean of the old and new speed, which is exact while the speed
                // changes at a constant rate.
                dx = (this.velocity.x + vx) / 2.0F * step;
                dy = 0.0F;
                if (this.state == AIR) {
                    float fall = GameScreen.gravity * step;
                    // Low gravity weakens only the fall (vy > 0 is downward); a rising jump is
                    // unchanged.
                    if (vy > 0.0F && this.lowGravity)
                        fall *= GameScreen.frictionFactor;
                    // This is v*t + a*t^2/2 with a = fall / step.
                    dy = vy * step + fall * step / 2.0F;
                    vy += fall;
                    // The wind only moves the player in the air.
                    dx += wind * step;
                }
                if (Math.max(Math.abs(dx), Math.abs(dy)) < MAX_STEP)
                    break;
                step /= 2.0F;
            }
            delta -= step;
            this.velocity.set(vx, vy);
            // The x move comes before the y move, and each is checked on its own, so a wall and a
            // floor in one step are resolved separately.
            if (dx != 0.0F)
                moveAcross(screen, dx);
            if (dy != 0.0F)
                moveUpDown(screen, dy, time);
            if (this.state == TURN)
                break;
            if (this.state == GROUND && !touches(screen, 0, 1)) {
                // walked off an edge
                this.state = AIR;
                this.jumping = false;
                this.fallTop.copy(this.body.center);
            }
            // While rising, fallTop follows the body, so the fall distance counts from the top of
            // the jump.
            if (this.state == AIR && this.velocity.y <= 0.0F)
                this.fallTop.copy(this.body.center);
            checkSprings(screen);
            checkHazards(screen, time);
        }

        // pushing into a wall turns the gravity towards it
        int side = this.facingRight ? 1 : -1;
        if (this.state == GROUND && this.moving && !hurt && this.lives > 0 && touches(screen, side, 0)) {
            if (this.pushStart < 0)
                this.pushStart = time;
            // The push time counts from the later of the push's start and turnTime.
            if (time - Math.max(this.pushStart, this.turnTime) >= PUSH_TIME) {
                Vec2 turned = new Vec2(this.body.center);
                // The new feet go on the wall, half a width above the old floor, so the turned
                // body rests on the old floor.
                turned.addPoint(local(side * WIDTH / 2, -WIDTH / 2));
                int newAngle = this.angle - side * 90;
                // This keeps the angle in 0..359. For example, angle 0 facing right gives -90,
                // which becomes 270; angle 270 facing left gives 360, which becomes 0.
                newAngle = newAngle < 0 ? newAngle + 360 : newAngle % 360;
                // flush with the wall (the new floor) and with the old floor (now a side)
                Point oldFeet = new Point(this.body.getCenterX(), this.body.getCenterY());
                MathUtil.alignToTile(turned, newAngle, 0, MathUtil.toInt(turned.x), MathUtil.toInt(turned.y), HEIGHT);
                MathUtil.alignToTile(turned, newAngle, this.facingRight ? 3 : 2, oldFeet.x, oldFeet.y, WIDTH);
                startTurn(newAngle, turned);
            }
        } else {
            // Any break in the push restarts its timer.
            this.pushStart = -1;
        }
        // During a turn, animation 8 set by startTurn stays in place.
        if (this.state != TURN)
            animate();
        follow();
        this.body.applyTransform(screen.getPerspective());
    }

    // the speed along the floor after step seconds
    private float nextSpeed(float vx, float target, float step) {
        if (target == 0.0F) {
            if (this.state != GROUND || vx == 0.0F) {
                this.brake = 0.0F;
                return vx;
            }
            // stop within brakeDistance (sooner from a slow walk)
            if (this.brake == 0.0F)
                this.brake = Math.max(GameScreen.acceleration, vx * vx / (2.0F * GameScreen.brakeDistance));
            float slow = this.brake * step;
            return vx > 0.0F ? Math.max(0.0F, vx - slow) : Math.min(0.0F, vx + slow);
        }
        this.brake = 0.0F;
        float change = GameScreen.acceleration * step;
        return vx < target ? Math.min(target, vx + change) : Math.max(target, vx - change);
    }

    // moves along the local x axis; stops flush at a wall
    private void moveAcross(GameScreen screen, float dx) {
        int side = dx > 0.0F ? 1 : -1;
        // When already against the wall, the player does not move and only loses its speed.
        if (touches(screen, side, 0)) {
            this.velocity.x = 0.0F;
            return;
        }
        // These are the foot and head corners of the front side.
        Point[] edge = { local(side * WIDTH / 2, 0), local(side * WIDTH / 2, -HEIGHT) };
        Point after = move(screen, dx, 0.0F, edge, local(side, 0));
        if (after != null) {
            MathUtil.alignToTile(this.body.center, this.angle, side > 0 ? 2 : 3, after.x, after.y, WIDTH);
            this.velocity.x = 0.0F;
        }
    }

    // moves along the local y axis: lands on a floor, bumps a ceiling or turns the gravity at it
    private void moveUpDown(GameScreen screen, float dy, int time) {
        int side = dy > 0.0F ? 1 : -1;
        // Falling checks the feet line; rising checks the head line.
        int line = side > 0 ? 0 : -HEIGHT;
        Point[] edge = { local(-WIDTH / 2, line), local(WIDTH / 2, line) };
        Point after = move(screen, 0.0F, dy, edge, local(0, side));
        if (after == null)
            return;
        MathUtil.alignToTile(this.body.center, this.angle, side > 0 ? 0 : 1, after.x, after.y, HEIGHT);
        this.velocity.y = 0.0F;
        if (side > 0) {
            this.state = GROUND;
            this.jumping = false;
            // The fall is measured from fallTop, compared squared.
            if (this.fallTop.distanceSq(this.body.center.x, this.body.center.y) > GameScreen.fallDamageDistanceSq)
                hit(screen, time, false);
        } else if (this.jumping) {
            // the head is the new feet
            Vec2 target = new Vec2(this.body.center);
            target.addPoint(local(0, -HEIGHT));
            int newAngle = (this.angle + 180) % 360;
            MathUtil.alignToTile(target, newAngle, 0, MathUtil.toInt(target.x), MathUtil.toInt(target.y), HEIGHT);
            startTurn(newAngle, target);
        }
    }

    // moves the body by (dx, dy) in its own frame; the first of its edge's corners (local offsets)
    // that enters a solid cell or crosses a thin wall going in direction, or null
    private Point move(GameScreen screen, float dx, float dy, Point[] edge, Point direction) {
        Point from = new Point(this.body.getCenterX(), this.body.getCenterY());
        Vec2 move = new Vec2(dx, dy);
        MathUtil.rotateVector(this.angle, move, move);
        this.body.center.add(move);
        Point to = new Point(this.body.getCenterX(), this.body.getCenterY());
        for (int i = 0; i < edge.length; i++) {
            Point before = new Point(from);
            before.add(edge[i]);
            Point after = new Point(to);
            after.add(edge[i]);
            if (blocks(screen, before, after, direction))
                return after;
        }
        return null;
    }

    // true when a corner going from before to after enters a solid cell or crosses a thin wall
    private boolean blocks(GameScreen screen, Point before, Point after, Point direction) {
        if (screen.isSolid(after))
            return true;
        // Cells are 17 px. The +17 keeps coordinates from -17 to -1 out of cell 0, since integer
        // division truncates towards zero.
        boolean sameCell = (before.x + 17) / 17 == (after.x + 17) / 17 && (before.y + 17) / 17 == (after.y + 17) / 17;
        // A thin wall counts only when the corner leaves its cell.
        return !sameCell && screen.hasEdge(before, direction);
    }

    // true when the side (x, y) of the body (local unit direction) touches a wall or floor
    private boolean touches(GameScreen screen, int x, int y) {
        Point position = new Point(this.body.getCenterX(), this.body.getCenterY());
        Point direction = local(x, y);
        for (int i = -1; i <= 1; i += 2) {
            // A side probe checks the foot and head corners; a floor or ceiling probe checks the
            // two corners of that line, each moved 1 px outwards.
            Point corner = x != 0 ? local(x * WIDTH / 2, i < 0 ? 0 : -HEIGHT) : local(i * WIDTH / 2, y > 0 ? 0 : -HEIGHT);
            corner.add(position);
            Point probe = new Point(corner);
            probe.add(direction);
            if (blocks(screen, corner, probe, direction))
                return true;
        }
        return false;
    }

    // a spring below the feet, above the head or in front throws the player away from it
    private void checkSprings(GameScreen screen) {
        int side = this.facingRight ? 1 : -1;
        // Each probe is {local x, local y, direction x, direction y}: 1 px below the feet, 1 px
        // above the head, and 1 px in front at mid height.
        int[][] probes = { {0, 1, 0, 1}, {0, -HEIGHT - 1, 0, -1}, {side * (WIDTH / 2 + 1), -HEIGHT / 2, side, 0} };
        for (int i = 0; i < probes.length; i++) {
            int[] probe = probes[i];
            // only when moving towards it (or standing)
            if (this.velocity.x * probe[2] + this.velocity.y * probe[3] < 0.0F)
                continue;
            Point point = local(probe[0], probe[1]);
            point.translate(this.body.getCenterX(), this.body.getCenterY());
            if (screen.tileAt(point) != 2)
                continue;
            SpriteNode spring = screen.tileNodeAt(point);
            // This is the spring's angle relative to the player, in 0..359.
            int turn = spring.angle - this.angle;
            if (turn < 0)
                turn += 360;
            // The spring's own up, turned into the player's frame.
            Point push = new Point(0, -1);
            MathUtil.rotatePoint(turn, push, push);
            // The spring must face back towards the body.
            if (push.x * probe[2] + push.y * probe[3] >= 0)
                continue;
            // A spring along the player's vertical sets only vy and keeps the speed along the
            // floor; a sideways one throws along the floor and hops up a little.
            if (push.x == 0)
                this.velocity.y = push.y * GameScreen.bounceSpeed;
            else
                this.velocity.set(push.x * GameScreen.walkSpeed, -GameScreen.smallSpringSpeed);
            spring.play(1);
            this.state = AIR;
            this.jumping = false;
            this.fallTop.copy(this.body.center);
            // At most one spring acts per sub-step.
            return;
        }
    }

    // hazards hurt in their cell and (unless seen upside down) in the cell above them, as in
    // Player2; spiked blocks hurt at their sides while the spikes are out
    private void checkHazards(GameScreen screen, int time) {
        Point[] corners = corners(this.angle);
        // This is one cell (17 px) below in the player's frame.
        Point below = local(0, 17);
        int viewAngle = screen.getPerspective().getAngle();
        for (int i = 0; i < corners.length; i++) {
            Point point = corners[i];
            if (screen.tileAt(point) != 4) {
                point.add(below);
                if (screen.tileAt(point) != 4 || screen.tileNodeAt(point).relativeAngle(viewAngle) == 180)
                    continue;
            }
            // Several corners can call this, but hit ignores every call after the first while the
            // player is hurt or blinking.
            hit(screen, time, false);
        }
        if (screen.areSpikesOut()) {
            for (int i = -1; i <= 1; i += 2)
                for (int j = 0; j < 2; j++) {
                    // These points are 1 px beside the body at foot and head level.
                    Point point = local(i * (WIDTH / 2 + 1), j == 0 ? 1 : -HEIGHT - 1);
                    point.translate(this.body.getCenterX(), this.body.getCenterY());
                    if (screen.tileAt(point) == 7)
                        hit(screen, time, false);
                }
        }
    }

    private void startTurn(int newAngle, Vec2 target) {
        this.turnFrom.copy(this.body.center);
        this.turnTo.copy(target);
        // A half turn takes twice as many rotateStep calls as a quarter turn.
        this.turnQuarters = (newAngle - this.angle + 360) % 360 == 180 ? 2 : 1;
        // The angle changes at once, so touches and local use the new frame while the body slides.
        this.angle = newAngle;
        this.state = TURN;
        this.flip = 1;
        this.velocity.set(0.0F, 0.0F);
        this.jumping = false;
        this.acting = false;
        this.pushStart = -1;
        // drawn upright on the screen until the view has turned
        this.body.angleOverride = 0;
        this.shadow.angleOverride = 0;
        this.body.play(8);
        follow();
    }

    // the body's animation after its state (as Player2.chooseAnimation)
    private void animate() {
        int next;
        if (this.trapped)
            next = 6;
        else if (this.lives == 0 || isHurt())
            next = 4;
        else if (this.acting)
            next = 5;
        else if (this.state == AIR)
            next = this.velocity.y < 0.0F ? 2 : 3;
        else
            next = this.velocity.x != 0.0F ? 1 : 0;
        // The same animation keeps stepping; a different one restarts from its start.
        if (this.body.animation() == next)
            this.body.update();
        else
            this.body.play(next);
    }

    // the shadow and the body's angle and facing follow the player
    private void follow() {
        this.body.angle = this.angle;
        this.body.mirrored = !this.facingRight;
        this.shadow.center.copy(this.body.center);
        this.shadow.angle = this.angle;
        this.shadow.mirrored = this.body.mirrored;
    }

    // a local vector turned into board coordinates
    private Point local(int x, int y) {
        Point point = new Point(x, y);
        MathUtil.rotatePoint(this.angle, point, point);
        return point;
    }

    public final void paint(Graphics g, int x, int y, PerspectiveSprite view) {
        this.shadow.paint(g, x, y, view);
        this.body.paint(g, x, y, view);
    }

    public final int gravityAngle() {
        return this.angle;
    }

    // one step of the view's turn (steps of them a quarter turn): the body slides to its new place
    public final void rotateStep(int step, int steps) {
        if (this.state != TURN)
            return;
        this.flip = 2;
        // For example, steps 4 with a half turn gives 8 calls, with part going from 1/8 to 1.
        float part = Math.min(1.0F, (step + 1) / (float) (steps * this.turnQuarters));
        this.body.center.set(this.turnFrom.x + (this.turnTo.x - this.turnFrom.x) * part,
                this.turnFrom.y + (this.turnTo.y - this.turnFrom.y) * part);
        // Only once the slide is complete is the body drawn at its real angle again.
        if (part == 1.0F) {
            this.body.angleOverride = -1;
            this.shadow.angleOverride = -1;
        }
        follow();
        this.body.update();
    }

    public final boolean isGravityFlipping() {
        return this.flip >= 2;
    }

    public final int lives() {
        return this.lives;
    }

    public final void addLife() {
        this.lives++;
        this.livesChanged = System.currentTimeMillis();
    }

    public final long lastLivesChange() {
        return this.livesChanged;
    }

    public final void hit(GameScreen screen, int time, boolean fromEnemy) {
        // Damage never stacks during the stun or the blinking after it.
        if (this.lives == 0 || isHurt() || isBlinking())
            return;
        // Lives never go below 0, which is what isDead tests.
        this.lives = Math.max(0, this.lives - this.damage);
        this.livesChanged = System.currentTimeMillis();
        // Setting now makes isHurt true at once, before the next update.
        this.now = time;
        this.hurtEnd = time + GameScreen.stunTime;
        this.blinkEnd = this.hurtEnd + BLINK_TIME;
        this.acting = false;
        Main.vibrate(200);
    }

    public final boolean isHurt() {
        return this.now < this.hurtEnd;
    }

    public final boolean isBlinking() {
        return !isHurt() && this.now < this.blinkEnd;
    }

    public final boolean isDead() {
        return this.lives == 0;
    }

    public final boolean isMoving() {
        // Any time in the air counts as moving.
        return this.state != GROUND || this.velocity.x != 0.0F;
    }

    public final int[] bounds(PerspectiveSprite view) {
        return this.body.getOutline(view, 7, 0);
    }

    // the four corners on the board (front foot, back foot, their heads), turned by angle
    public final Point[] corners(int angle) {
        int front = this.facingRight ? WIDTH / 2 : -WIDTH / 2;
        Point[] corners = { new Point(front, 0), new Point(-front, 0), new Point(front, -HEIGHT), new Point(-front, -HEIGHT) };
        for (int i = 0; i < corners.length; i++) {
            MathUtil.rotatePoint(angle, corners[i], corners[i]);
            corners[i].translate(this.body.getCenterX(), this.body.getCenterY());
        }
        return corners;
    }

    public final Point center(PerspectiveSprite view) {
        Point middle = new Point(0, -HEIGHT / 2);
        view.transformPoint(middle, middle);
        middle.translate(this.body.getCenterX(), this.body.getCenterY());
        return middle;
    }

    public final boolean isHolding() {
        return this.acting;
    }

    // the enemy's outline overlaps the body's box stretched REACH px forward (on the screen)
    public final boolean grabs(PerspectiveSprite view, Player2 enemy) {
        int[] box = bounds(view);
        // The box is widened on a copy, leaving the returned box as it was.
        int[] reach = { box[0], box[1], box[2], box[3] };
        if (this.facingRight)
            reach[2] += REACH;
        else
            reach[0] -= REACH;
        return MathUtil.intersects(reach, enemy.getOutline(view));
    }

    // GameScreen.animationEnded: the body's animation has played to its end
    public final void endAnimation(boolean ended, boolean interrupted) {
        // Only the end of the action animation (5) frees the player to act again.
        if (ended && this.body.animation() == 5)
            this.acting = false;
    }
}
