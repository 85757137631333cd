import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player, enemies, pickups, effects and script actors. Built from a level
 * script record (type, id, position, ...). All shared state is static, like GameEngine's.
 */
final class Actor {
	static Graphics graphics;

	// actors the engine and the scripts keep track of
	static Actor activeBoss;
	static Actor activeSwitch;
	static Actor eventActor;
	static Actor focus;
	static Actor lastSpawned;
	static Actor promptActor;
	static Actor[] actorPool;
	static Actor[] actorsBySlot;
	static Actor[] comboChain;
	static Actor[] playerShots;
	static Actor[] pool;
	static Actor[] chainActors = new Actor[11];
	static Actor[] groupMembers = new Actor[3];

	// player state that the HUD, the shop and the save read
	static int activeSide;
	static int[] upgradeLevels0 = new int[2];
	static int[] upgradeLevels1 = new int[2];
	static int[] upgradeLevels3 = new int[2];
	static int[] upgradeLevels2 = new int[2];
	static int[] specialCosts = {10, 20, 30};
	static int[] poolSizes = {20, 15, 10};
	static int[] ringColors = new int[10];
	static int[] ringAngles = new int[10];
	static int[] groupMemberIds = new int[3];
	static byte[] keyFlags = new byte[3];
	static byte[] groupMemberRecords = new byte[54];
	static byte[] chainHeadState = new byte[28];
	static byte[] chainRecords = new byte[220];
	/**
	 * Sprite slot of each actor type, -1 for none. The player (type 0) uses slot 3, which every
	 * level loads; the other listed types are those whose slots the level loading checks.
	 */
	static byte[] typeSprites = new byte[96];
	static int stripTiles;

	static boolean actionEnabled, alive, allowSpecialA, allowSpecialB, assistOn, autoScroll, cameraLocked2, canFlee,
			countdownActive, deathPlayed, disabled, freezeScrollX, flyMode, godMode, noDamage, hasKey, hasKeyA, hasKeyF,
			hideEffects, inTransition, keyRight, keyUp, shortPress, projectileFacingRight, replayMode, snapPending,
			specialEnabled;
	static int bannerMode, bonusCount, bossMaxHp, countdownId, countdownLimit, countdownTicks, poolSize, facingAngle,
			frameCounterA, frameSkip, frameSkipRate, graceFrames, groupAccel, groupContacts, groupSpeed, hitsRemaining,
			removedActorId = -1, projectileAngle, projectileSpeed, projectileX, projectileY, pulseTimer, chainHeadId, companionId = -1,
			chainHeadMode, scriptStep, scrollOffset, shakeX, shakeY, shotType, snapMode, snapStep, shopHintStep,
			stripLeft, stripRight, stripTop;

	int type, id, action, anim, animFrame, state, stateTime, flags, mode, controlMode, variant, layer, depth;
	int posX, posY, baseY, velX, velY, lastX, lastY, timer, angle, direction, speed, turnDir, kind2;
	int ammo, combo, lives, score, weapon, health, maxHealth;
	int itemSlot, parentId, pathCount, screenDistance, targetId, linkId, spawnIndex;
	boolean blocked2, hasTarget, facingLeft, onGround, updatedThisFrame;
	int[] area;
	int[] bounds = new int[4];
	int[] pathNodes;
	Actor attached, leftLink, rightLink, target, attacker, follower, held, holder, leader, mount, rider, victim,
			companion, parent, partner;
	Sprite animation;
	// the script table a trigger starts (word 6 of its record)
	private int table;

	// key masks (GameEngine.keyToMask): arrows or 4/6/2/8, the diagonals 1/3, fire or 5
	private static final int KEY_LEFT = 4096 | 16 | 2, KEY_RIGHT = 8192 | 64 | 8, KEY_UP = 16384 | 4 | 2 | 8,
			KEY_DOWN = 32768 | 256, KEY_FIRE = 65536 | 32;
	// positions in pixels, velocities in 1/256 pixel per frame
	private static final int TILE = 20, WALK = 4 << 8, JUMP = -12 << 8, GRAVITY = 1 << 8, MAX_FALL = 12 << 8;
	// actions, also the animation numbers: GameEngine reads 5 and 6 as the jump and 16 to 33 as attacks
	private static final int ANIM_IDLE = 0, ANIM_WALK = 1, ANIM_JUMP = 5, ANIM_FALL = 6, ANIM_ATTACK = 16, ATTACK_FRAMES = 6;
	private static final int WIDTH = 20, HEIGHT = 40;
	// a camera zone and a script trigger: words 2 to 5 of their records are the left, top, right and bottom
	private static final int ZONE = 22, TRIGGER = 23;
	// an enemy, word 4 its health; a health (word 4 is 0) or energy piece (1), drawn as the panel's piece
	private static final int ENEMY = 2, PIECE = 30, PIECE_ANIM = 1;
	// health a blow takes, frames the player can't be hurt again after one, points for a defeated enemy
	private static final int HIT = 10, GRACE = 20, DEFEAT_POINTS = 100;
	// the head of level 9's chain (chainActors), which makes its followers
	private static final int CHAIN_HEAD = 60;

	static {
		for (int i = 0; i < typeSprites.length; i++) {
			typeSprites[i] = -1;
		}
		typeSprites[0] = 3;
		typeSprites[13] = 10;
		typeSprites[14] = 24;
		typeSprites[24] = 22;
		typeSprites[73] = 27;
		typeSprites[83] = 43;
		typeSprites[90] = 13;
		typeSprites[92] = 12;
	}

	/** A level script record: word 0 type, word 1 id, words 2 and 3 the position (feet). */
	Actor(short[] rec, int scriptPos, int wordCount) {
		type = rec[0];
		id = rec[1];
		if (wordCount > 3) {
			posX = rec[2];
			posY = rec[3];
		}
		if ((type == ZONE || type == TRIGGER) && wordCount > 5) {
			area = new int[] {rec[2], rec[3], rec[4], rec[5]};
			// word 6: a zone's layer setting (hiddenLayer), a trigger's table
			if (wordCount > 6) {
				layer = table = rec[6];
			}
		} else if (wordCount > 4) {
			health = variant = rec[4];
		}
		lastX = posX;
		lastY = posY;
		baseY = posY;
		if (type >= 0 && type < typeSprites.length && typeSprites[type] >= 0) {
			animation = GameEngine.sprites[typeSprites[type]];
		} else if (type == PIECE) {
			animation = GameEngine.sprites[31];
			anim = PIECE_ANIM + 2 * variant;
		}
		depth = posY;
		computeBox();
	}

	/** Zones and triggers are always updated, so the player entering one focuses it or starts its script. */
	final void initFromRecord(short[] rec) {
		if (type == ZONE || type == TRIGGER) {
			flags |= 0x10;
		} else if (type == CHAIN_HEAD) {
			chainActors[0] = this;
			initActors();
		}
	}

	/** A new actor at this one's position plus dx, dy, added to the actor list. */
	final Actor spawn(int type, int id, int anim, int dx, int dy, int flags, boolean facingLeft) {
		Actor actor = new Actor(new short[] {(short) type, (short) id, (short) (posX + dx), (short) (posY + dy)}, 0, 4);
		actor.anim = anim;
		actor.flags = flags;
		actor.facingLeft = facingLeft;
		actor.parent = this;
		GameEngine.addActor(actor);
		lastSpawned = actor;
		return actor;
	}

	/** One frame: the player follows the keys; everything moves, lands on the tile map and animates. */
	final void update() {
		updatedThisFrame = true;
		lastX = posX;
		lastY = posY;
		if (this == GameEngine.player) {
			control();
		} else if (type == ZONE && this != GameEngine.focusActor && GameEngine.player != null
				&& GameEngine.player.posX >= area[0] && GameEngine.player.posX < area[2]
				&& GameEngine.player.posY > area[1] && GameEngine.player.posY <= area[3]) {
			GameEngine.setFocusActor(this);
		} else if (type == TRIGGER && intersects(bounds, GameEngine.player.bounds)) {
			GameEngine.activateTable(GameEngine.indexOfTable(table));
			GameEngine.removeActor(this);
		} else if (type == PIECE && !GameEngine.overlayShown && intersects(bounds, GameEngine.player.bounds)) {
			// the light falls on the piece (kind 10 health, 11 energy), then the panel counts it
			GameEngine.anchorX = posX;
			GameEngine.anchorY = posY;
			GameEngine.beginState(10 + variant);
			flags |= 0x200;
			GameEngine.removeActor(this);
		} else if (type == ENEMY && intersects(bounds, GameEngine.player.bounds)) {
			GameEngine.player.hurt();
		}
		if (this == GameEngine.player || velX != 0 || velY != 0) {
			move();
		}
		if (animation != null && anim < animation.anchorCounts.length && ++animFrame >= (animation.anchorCounts[anim] & 255)) {
			animFrame = 0;
		}
		++stateTime;
		depth = posY;
		computeBox();
	}

	private void control() {
		boolean fly = godMode && flyMode;
		if (graceFrames > 0) {
			graceFrames--;
		}
		velX = pressed(KEY_LEFT) ? -WALK : pressed(KEY_RIGHT) ? WALK : 0;
		if (velX != 0) {
			facingLeft = velX < 0;
		}
		if (fly) {
			velY = pressed(KEY_UP) ? -WALK : pressed(KEY_DOWN) ? WALK : 0;
		} else if (onGround && tapped(KEY_UP)) {
			velY = JUMP;
			onGround = false;
		}
		if (action != ANIM_ATTACK && tapped(KEY_FIRE)) {
			action = ANIM_ATTACK;
			timer = ATTACK_FRAMES;
			strike();
		} else if (action == ANIM_ATTACK && --timer <= 0) {
			action = 0;
		}
		if (action != ANIM_ATTACK) {
			action = fly || onGround ? (velX != 0 ? ANIM_WALK : ANIM_IDLE) : velY < 0 ? ANIM_JUMP : ANIM_FALL;
		}
		changeAnim(action);
		flags = facingLeft ? flags | 1 : flags & ~1;
	}

	/** A key held, as the player reads it: none while a cutscene or a panel is over the play. */
	private static boolean pressed(int mask) {
		return !GameEngine.overlayShown && GameEngine.isKeyDown(mask);
	}

	/** A key newly pressed, as the player reads it. */
	private static boolean tapped(int mask) {
		return !GameEngine.overlayShown && GameEngine.isKeyNewlyPressed(mask);
	}

	/** The attack hits the enemies within a tile in front of the player; one with no health left goes for good and scores. */
	private void strike() {
		int reach = facingLeft ? -TILE : TILE;
		int[] box = {bounds[0] + reach, bounds[1], bounds[2] + reach, bounds[3]};
		for (int i = 0; i < GameEngine.actorSlotsUsed; i++) {
			Actor foe = GameEngine.actors[i];
			if (foe != null && foe.type == ENEMY && intersects(box, foe.bounds) && (foe.health -= HIT) <= 0) {
				foe.flags |= 0x200;
				GameEngine.removeActor(foe);
				GameEngine.score += DEFEAT_POINTS;
			}
		}
	}

	/** An enemy touches the player: a blow, unless damage is off or a cutscene runs; with no health left the game is over. */
	private void hurt() {
		if (noDamage || graceFrames > 0 || GameEngine.overlayShown) {
			return;
		}
		graceFrames = GRACE;
		GameEngine.health -= HIT;
		if (GameEngine.health <= 0) {
			GameEngine.health = 0;
			GameEngine.setState(12);
		}
	}

	/** Moves by the velocity, stopping at solid tiles (any non-zero collision tile). */
	private void move() {
		int dx = velX >> 8;
		if (dx != 0) {
			int edge = posX + dx + (dx > 0 ? WIDTH / 2 : -WIDTH / 2);
			if (!solid(edge, posY - 1) && !solid(edge, posY - HEIGHT + 1)) {
				posX += dx;
			} else {
				posX = dx > 0 ? floor(edge) * TILE - WIDTH / 2 - 1 : (floor(edge) + 1) * TILE + WIDTH / 2;
				velX = 0;
			}
		}
		if (this == GameEngine.player && !(godMode && flyMode)) {
			velY = Math.min(velY + GRAVITY, MAX_FALL);
		}
		int dy = velY >> 8;
		onGround = false;
		if (dy > 0) {
			if (solid(posX - WIDTH / 2 + 1, posY + dy) || solid(posX + WIDTH / 2 - 1, posY + dy)) {
				posY = floor(posY + dy) * TILE;
				velY = 0;
				onGround = true;
			} else {
				posY += dy;
			}
		} else if (dy < 0) {
			if (solid(posX, posY - HEIGHT + dy)) {
				velY = 0;
			} else {
				posY += dy;
			}
		} else {
			onGround = solid(posX - WIDTH / 2 + 1, posY) || solid(posX + WIDTH / 2 - 1, posY);
		}
	}

	private static int floor(int pixels) {
		return pixels >= 0 ? pixels / TILE : (pixels + 1) / TILE - 1;
	}

	private static boolean solid(int x, int y) {
		return GameEngine.getTile(floor(x), floor(y)) != 0;
	}

	/** Paints the actor's sprite animation at its position less the camera. */
	final void draw() {
		if (animation != null && (flags & 0x80) == 0 && anim < animation.anchorCounts.length) {
			animation.drawAllParts(graphics, anim, animFrame, posX - GameEngine.cameraX, posY - GameEngine.cameraY,
					facingLeft ? 1 : 0, 0, 0);
		}
	}

	final void drawEntrance() {
		draw();
	}

	final void drawStatus() {
	}

	/** An actor updated while off screen keeps its animation clock. */
	final void offscreenTick(int tick) {
		stateTime += tick;
	}

	/** Refreshes screenDistance, in screens from the view (0 on screen), and answers whether it is 0. */
	final boolean isOnScreen() {
		int dx = Math.abs(posX - GameEngine.cameraX - 120);
		int dy = Math.abs(posY - HEIGHT / 2 - GameEngine.cameraY - 130);
		screenDistance = Math.max((dx + 120) / 240, (dy + 130) / 260);
		return screenDistance == 0;
	}

	/** bounds: left, top, right, bottom of the body. */
	final void computeBox() {
		if (area != null) {
			System.arraycopy(area, 0, bounds, 0, 4);
			return;
		}
		bounds[0] = posX - WIDTH / 2;
		bounds[1] = posY - HEIGHT;
		bounds[2] = posX + WIDTH / 2;
		bounds[3] = posY;
	}

	final void computeGroupMotion() {
	}

	final void activate() {
		flags &= ~0x20;
		flags |= 0x10;
	}

	/** Script op 100: sets the action, and with the flag restarts its animation. */
	final void applyAction(int action, int flag) {
		setAction(action);
		if (flag != 0) {
			forceAnim(action);
		}
	}

	final void forceAnim(int anim) {
		this.anim = anim;
		animFrame = 0;
	}

	final void changeAnim(int anim) {
		if (this.anim != anim) {
			forceAnim(anim);
		}
	}

	final void setAction(int action) {
		this.action = action;
		stateTime = 0;
	}

	final void setState(int state) {
		this.state = state;
		stateTime = 0;
	}

	final int getVariant() {
		return variant;
	}

	final boolean isCarried() {
		return holder != null;
	}

	final boolean isCrossStage() {
		return (flags & 0x400) != 0;
	}

	final boolean isPickup() {
		return type == 41;
	}

	/** Becomes the camera zone: its bounds limit the view. */
	final void onFocus() {
		computeBox();
		GameEngine.boundLeft = bounds[0];
		GameEngine.boundRight = bounds[2];
		GameEngine.boundTop = bounds[1];
		GameEngine.boundBottom = bounds[3];
	}

	/** The slot is freed: links and animation go. */
	final void release() {
		setTarget(null);
		attached = leftLink = rightLink = attacker = follower = held = holder = leader = mount = rider = victim = null;
		parent = partner = companion = null;
		animation = null;
	}

	/** Leaves play; with keepSlot the actor stays in its slot marked removed (0x400). */
	final void remove(boolean keepSlot) {
		if (keepSlot) {
			flags |= 0x400;
		} else {
			GameEngine.removeActor(this);
		}
	}

	final void setLink(Actor actor) {
		leftLink = rightLink = actor;
	}

	final void setTarget(Actor actor) {
		target = actor;
		hasTarget = actor != null;
		targetId = actor == null ? -1 : actor.id;
	}

	final void showSelection() {
	}

	final void updateBoost() {
		computeBox();
	}

	/** Whether the player is steering up (or down): the camera re-aims toward that edge. */
	final boolean wantsTurn(boolean up) {
		return GameEngine.isKeyDown(up ? KEY_UP : KEY_DOWN);
	}

	/** A prompt actor for a script question, kept in parent. */
	final void spawnPrompt(int sprite, int x, int y) {
		parent = spawn(type, 0, sprite, x - posX, y - posY, 0x10, false);
	}

	/** The chain's head makes its ten followers where it stands; they are not in the actor list. */
	final void initActors() {
		for (int i = 1; i < chainActors.length; i++) {
			chainActors[i] = new Actor(new short[] {(short) type, 0, (short) posX, (short) posY}, 0, 4);
		}
	}

	/** A link of the chain records where the link behind it stands and which way that one turns. */
	final void recordPosition(int x, int y, int turnDir) {
		lastX = x;
		lastY = y;
		this.turnDir = turnDir;
	}

	/** Empties the chain of actors that level 9 saves and restores. */
	static void clearAll() {
		for (int i = 0; i < chainActors.length; i++) {
			chainActors[i] = null;
		}
	}

	/** Empties the group slots. */
	static void clearSlots() {
		for (int i = 0; i < groupMembers.length; i++) {
			groupMembers[i] = null;
		}
	}

	/** The countdown ran out: it stops. */
	static void countdownExpired() {
		countdownActive = false;
		countdownId = -1;
		countdownTicks = 0;
	}

	static void drawBossMarker() {
		if (activeBoss != null) {
			activeBoss.drawEntrance();
		}
	}

	/** The loading wheel: an arc of size degrees turning with angle, on a faint ring when full. */
	static void drawWheel(int x, int y, int cx, int cy, int radius, int size, int angle, boolean full) {
		Graphics g = GameEngine.graphics;
		if (full) {
			g.setColor(0x404040);
			g.drawArc(cx - radius / 2, cy - radius / 2, radius, radius, 0, 360);
		}
		g.setColor(0xFFFFFF);
		g.drawArc(x - radius / 2, y - radius / 2, radius, radius, -angle, size);
	}

	static void enterScript(Actor actor) {
		eventActor = actor;
	}

	static void resetFighter(Actor actor) {
		eventActor = null;
		if (actor != null) {
			actor.setAction(0);
		}
	}

	static boolean groupCanRise() {
		return false;
	}

	static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	static boolean sameArea(int[] a, int[] b) {
		return a == b || a != null && b != null && a[0] == b[0] && a[1] == b[1] && a[2] == b[2] && a[3] == b[3];
	}

	/** A level is complete: its per-level state goes; the upgrades stay (a new game clears them through the save). */
	static void resetAll() {
		resetGame();
	}

	/** A level starts: per-level state is cleared. */
	static void resetGame() {
		activeBoss = activeSwitch = eventActor = focus = lastSpawned = promptActor = null;
		clearAll();
		countdownExpired();
		godMode = noDamage = flyMode = false;
		hideEffects = inTransition = autoScroll = false;
		bannerMode = shotType = poolSize = graceFrames = shopHintStep = 0;
		shakeX = shakeY = 0;
	}

	static void setSideSprite(int side) {
		activeSide = side;
	}

	/** The tutorial text box: table and index of its string. */
	static void showMessage(int table, int index, boolean wait) {
		if (GameEngine.dialogText == null) {
			GameEngine.dialogText = GameEngine.getString(table, index);
			GameEngine.speakerName = "";
			GameEngine.portraitIndex = -1;
			GameEngine.slideInStep = 0;
			GameEngine.textRenderer.wrapText('}' + GameEngine.dialogText, 180);
			GameEngine.textScroll = 0;
			GameEngine.dialogOriginX = 120;
			GameEngine.dialogOriginY = wait ? 130 : 60;
			GameEngine.beginState(5);
		}
	}

	/** Pays cost from the energy when there is enough. */
	static boolean spendEnergy(int cost) {
		if (GameEngine.energy < cost) {
			return false;
		}
		GameEngine.energy -= cost;
		return true;
	}

	/** Scripts point the camera at the actor with this id. */
	static void startTracking(int id, int mode) {
		focus = GameEngine.findActorById(id);
		snapMode = mode;
	}

	static void stopTracking() {
		focus = null;
	}
}
