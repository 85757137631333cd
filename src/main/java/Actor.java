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
	static Actor nCreating;
	static Actor pAct_;
	static Actor[] actorPool = new Actor[4];
	static Actor[] actorsBySlot = new Actor[4];
	static Actor[] comboChain = new Actor[11];
	static Actor[] defenders;
	static Actor[] pool = new Actor[4];
	static Actor[] actors = new Actor[11];
	static Actor[] groupMembers = new Actor[3];

	// player state that the HUD, the shop and the save read
	static int activeSide;
	static int[] spriteCount = new int[2];
	static int[] actorList = new int[2];
	static int[] actorCount = new int[2];
	static int[] rowOffsets = new int[2];
	static int[] effectTable = {10, 20, 30};
	static int[] scratch = {20, 15, 10};
	static int[] ringColors = new int[10];
	static int[] ringAngles = new int[10];
	static int[] animFrames = new int[3];
	static byte[] keyFlags = new byte[3];
	static byte[] animBytes = new byte[54];
	static byte[] stateBytes = new byte[28];
	static byte[] savedTable = new byte[220];
	static byte[] imageData = new byte[93];
	static int stripTiles;

	static boolean actionEnabled, alive, allowSpecialA, allowSpecialB, assistOn, autoScroll, cameraLocked2, canFlee,
			countdownActive, deathPlayed, disabled, drawHud, flyMode, godMode, noDamage, hasKey, hasKeyA, hasKeyF,
			hideEffects, inTransition, keyRight, keyUp, mjustLanded, projectileFacingRight, replayMode, snapPending,
			specialEnabled;
	static int bannerMode, bonusCount, bossMaxHp, countdownId, countdownLimit, countdownTicks, dropTimer, facingAngle,
			frameCounterA, frameSkip, frameSkipRate, graceFrames, groupAccel, groupContacts, groupSpeed, hitsRemaining,
			level, projectileAngle, projectileSpeed, projectileX, projectileY, pulseTimer, savedHp, savedIndex,
			savedScore, scriptStep, scrollOffset, shakeX, shakeY, shotType, snapMode, snapStep, specialState,
			stripLeft, stripRight, stripTop;

	int type, id, action, anim, animFrame, state, stateTime, flags, mode, controlMode, variant, layer, depth;
	int posX, posY, baseY, velX, velY, lastX, lastY, timer, angle, direction, speed, turnDir, kind2;
	int ammo, combo, lives, score, weapon, health, maxHealth;
	int itemSlot, parentId, pathCount, screenDistance, targetId, linkId, spawnIndex;
	boolean blocked2, hasTarget, facingLeft, onGround, updatedThisFrame;
	int[] area = new int[4];
	int[] bounds = new int[4];
	int[] pathNodes;
	Actor attached, leftLink, rightLink, target, attacker, follower, held, holder, leader, mount, rider, victim,
			companion, parent, partner;
	Sprite animation;

	Actor(short[] rec, int scriptPos, int wordCount) {
		type = rec[0];
		id = rec[1];
	}

	final void initFromRecord(short[] rec) {
	}

	final Actor spawn(int type, int id, int anim, int dx, int dy, int flags, boolean facingLeft) {
		return this;
	}

	final void update() {
		updatedThisFrame = true;
	}

	final void draw() {
	}

	final void drawEntrance() {
	}

	final void drawStatus() {
	}

	final void offscreenTick(int tick) {
	}

	final boolean isOnScreen() {
		return false;
	}

	final void computeBox() {
	}

	final void computeGroupMotion() {
	}

	final void activate() {
	}

	final void applyAction(int action, int flag) {
	}

	final void forceAnim(int anim) {
	}

	final void changeAnim(int anim) {
	}

	final void setAction(int action) {
	}

	final void setState(int state) {
	}

	final int getVariant() {
		return variant;
	}

	final boolean isCarried() {
		return false;
	}

	final boolean isCrossStage() {
		return false;
	}

	final boolean isPickup() {
		return false;
	}

	final void onFocus() {
	}

	final void release() {
	}

	final void remove(boolean keepSlot) {
	}

	final void setLink(Actor actor) {
	}

	final void setTarget(Actor actor) {
	}

	final void showSelection() {
	}

	final void updateBoost() {
	}

	final boolean wantsTurn(boolean back) {
		return false;
	}

	final void spawnPrompt(int sprite, int x, int y) {
	}

	final void initActors() {
	}

	final void recordPosition(int index, int x, int y) {
	}

	static void clearAll() {
	}

	static void clearSlots() {
	}

	static void countdownExpired() {
	}

	static void drawBossMarker() {
	}

	static void drawWheel(int x, int y, int cx, int cy, int radius, int size, int angle, boolean full) {
	}

	static void enterScript(Actor actor) {
	}

	static void resetFighter(Actor actor) {
	}

	static boolean groupCanRise() {
		return false;
	}

	static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	static boolean sameArea(int[] a, int[] b) {
		return false;
	}

	static void resetAll() {
	}

	static void resetGame() {
	}

	static void setSideSprite(int side) {
	}

	static void showMessage(int table, int index, boolean wait) {
	}

	static boolean spendEnergy(int cost) {
		return false;
	}

	static void startTracking(int id, int mode) {
	}

	static void stopTracking() {
	}
}
