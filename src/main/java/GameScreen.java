/*
 * Hosts the in-game screen: it loads the HUD images and the player model once, builds a level's
 * stage node and scene object from the static level number, and drives that scene each frame.
 * handleKeyPress deals with the exit and pause keys and then passes every key to the scene, while
 * handleKeyRelease runs the scene's update and, while its camera follows, its handleMotion. render
 * draws the 3D world, and renderOverlay draws the health HUD, the game-over animation and the
 * pause text over it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScene {
    private int screenWidth;
    private int screenHeight;
    private GameObject scene;
    private MatrixNode player;
    /**
     * Stage for the current level, replaced by update and drawn after the player in render.
     */
    private static MatrixNode stage = null;
    /**
     * Used as the pixel width of the health bar region, so 100 draws 100 pixels and 0 draws none.
     */
    public static byte healthValue = 0;
    public static boolean gameOver = false;
    private Image healthIcon;
    private Image healthBar;
    private Image titleSymbol = null;
    private Image redIcon;
    private Image dropIcon;
    private Image gameOverImage;
    private Image hudImage = null;
    private Image pauseImage = null;
    /**
     * Heights in pixels of the regions shown by the game-over animation: dropTimer for the upper
     * drops, lowDrops for the lower drops, fallTimer for the game-over image.
     */
    private int dropTimer = 0;
    private int lowDrops = 0;
    private int fallTimer = 0;
    /**
     * True during the first phase of the game-over animation.
     */
    private boolean rising;
    public static boolean exitRequested = false;
    public static boolean paused = false;
    public static boolean restartPending;
    /**
     * Selects what update builds; scenes change it to move on, as BossSnake does.
     */
    public static byte level;
    public static byte nextLevel;

    GameScreen() {
        this.screenWidth = ModelCache.screenWidth;
        this.screenHeight = ModelCache.screenHeight;
        this.healthIcon = null;
        this.healthBar = null;
        this.redIcon = null;
        this.dropIcon = null;
        this.gameOverImage = null;
        this.rising = true;
        // Path index 0 stored under id 1, the player model.
        ModelCache.loadModel(0, 1);
        this.player = new MatrixNode(ModelCache.getModel(1));
        this.background.setColor(0);
        // An exception stops the remaining loads, leaving those images null.
        try {
            this.pauseImage = Image.createImage("/7s_Pause.png");
            this.healthIcon = Image.createImage("/7s_Health.png");
            this.healthBar = Image.createImage("/7s_Healthone.png");
            this.redIcon = Image.createImage("/7s_Red.png");
            this.titleSymbol = Image.createImage("/7s_Symbol.png");
            this.dropIcon = Image.createImage("/7s_RedDrop.png");
            this.gameOverImage = Image.createImage("/7s_Gameover.png");
            this.hudImage = Image.createImage("/7s_2.png");
        } catch (Exception ex) {
        }
        GameScreen.timeNow = System.currentTimeMillis();
        GameScreen.healthValue = 100;
    }

    /**
     * Each call loads the current level's stage under a fixed id, builds a new scene for the same
     * player and resets it. Levels 3, 5, 7 and 10 share one stage and BossSnake, which picks its
     * start by level. loadModel skips ids already cached, so a revisited level reuses the stored
     * node.
     */
    @Override
    public final void update() {
        switch (GameScreen.level) {
            case 0: {
                Game.mode = 1;
                ModelCache.loadModel(14, 15);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(15));
                this.scene = new GameLevel(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 1: {
                ModelCache.loadModel(8, 9);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(9));
                GameScreen.stage.setPosition(0.0f, 0.0f, 0.0f);
                this.scene = new VaultLevel(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 2: {
                ModelCache.loadModel(1, 2);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(2));
                GameScreen.stage.scale(1.0f, 1.0f, 1.0f);
                GameScreen.stage.setPosition(0.0f, 10.0f, 0.0f);
                this.scene = new PillarArena(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 3:
            case 5:
            case 7:
            case 10: {
                ModelCache.loadModel(11, 12);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(12));
                GameScreen.stage.setPosition(-2.0f, 0.0f, 2.0f);
                this.scene = new BossSnake(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 4: {
                ModelCache.loadModel(4, 5);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(5));
                this.scene = new FireChaseLevel(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 6: {
                ModelCache.loadModel(6, 7);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(7));
                GameScreen.stage.setPosition(0.0f, 0.0f, 0.0f);
                this.scene = new MazeScene(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 8: {
                ModelCache.loadModel(10, 11);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(11));
                GameScreen.stage.setPosition(0.0f, 0.0f, 0.0f);
                this.scene = new MazeBall(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 9: {
                ModelCache.loadModel(9, 10);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(10));
                GameScreen.stage.setPosition(0.0f, 0.0f, 0.0f);
                this.scene = new MazeActor(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
            case 11: {
                ModelCache.loadModel(12, 13);
                GameScreen.stage = new MatrixNode(ModelCache.getModel(13));
                GameScreen.stage.setPosition(0.0f, 0.0f, 0.0f);
                this.scene = new Mirror(this.player.getMatrix(), this.player);
                this.scene.reset();
                break;
            }
        }
        // Requests garbage collection once the old scene and stage are replaced.
        System.gc();
    }

    @Override
    public final void handleKeyPress(int keyCode) {
        switch (keyCode) {
            // Keys -7 and -22 reset the game-over animation during game over or pause, and
            // otherwise request exit, which renderOverlay acts on.
            case -7:
            case -22: {
                if (GameScreen.gameOver || GameScreen.paused) {
                    this.dropTimer = 0;
                    this.lowDrops = 0;
                    this.fallTimer = 0;
                    this.rising = true;
                } else {
                    GameScreen.exitRequested = true;
                }
                // Leaving from pause cleans up the game and switches to state 1.
                if (GameScreen.paused) {
                    System.gc();
                    Game.menuVisible = false;
                    Game.instance.cleanup();
                    Game.state = 1;
                    Game.switchState();
                }
                Game.menuVisible = false;
                GameScreen.paused = false;
                break;
            }
            case Canvas.KEY_POUND: {
                System.gc();
                break;
            }
        }
        // Every key, including those handled above, also reaches the scene; BossSnake starts
        // strikes on -6 and the star key.
        this.scene.onKey(keyCode);
    }

    @Override
    public final void handleKeyRelease(int keyState) {
        // Update runs first so the previous frame's move is tested before the next one;
        // frameMillis serves as the motion delta.
        this.scene.update();
        if (this.scene.cameraFollows) {
            this.scene.handleMotion(GameScene.frameMillis, keyState);
        }
    }

    @Override
    public final void render() {
        // All 3D drawing must sit between bindTarget and releaseTarget on the screen graphics.
        this.graphics3D.bindTarget(this.graphics);
        this.graphics3D.clear(this.background);
        this.player.render();
        GameScreen.stage.render();
        this.scene.render();
        this.graphics3D.releaseTarget();
    }

    @Override
    public final void renderOverlay() {
        // Exit switches to state 4; the rest of the overlay still draws this frame.
        if (GameScreen.exitRequested) {
            Game.state = 4;
            Game.switchState();
        } else if (!GameScreen.paused) {
            this.graphics.drawImage(this.pauseImage, this.screenWidth - 16, this.screenHeight - 16, 0);
            this.graphics.drawImage(this.healthIcon, this.screenWidth - 157, 4, 0);
            // Draws a 10-pixel-high slice of the bar image, healthValue pixels wide.
            this.graphics.drawRegion(this.healthBar, 0, 0, GameScreen.healthValue, 10, 0, this.screenWidth - 129, 17, 0);
        }
        // While the scene is locked its lives value sets the width of hudImage shown.
        if (this.scene.locked) {
            this.graphics.drawRegion(this.hudImage, 0, 0, this.scene.lives, 7, 0, 0, this.screenHeight - 20, 0);
        }
        if (GameScreen.gameOver) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(0xFFFFFF);
            // Positions are offsets from the screen centre; both drop columns sit 23 and 35 pixels
            // right of the symbol's left edge.
            this.graphics.drawImage(this.titleSymbol, (this.screenWidth >> 1) - 31, (this.screenHeight >> 1) - 52, 0);
            this.graphics.drawImage(this.redIcon, (this.screenWidth >> 1) - 31 + 23, (this.screenHeight >> 1) - 27, 0);
            this.graphics.drawRegion(this.dropIcon, 0, 0, 6, this.dropTimer, 0, (this.screenWidth >> 1) - 31 + 23, (this.screenHeight >> 1) - 23, 0);
            this.graphics.drawRegion(this.dropIcon, 0, 0, 6, this.dropTimer, 0, (this.screenWidth >> 1) - 31 + 35, (this.screenHeight >> 1) - 23, 0);
            this.graphics.drawRegion(this.dropIcon, 0, 10, 6, this.lowDrops, 0, (this.screenWidth >> 1) - 31 + 23, (this.screenHeight >> 1) - 23 + 25, 0);
            this.graphics.drawRegion(this.dropIcon, 0, 10, 6, this.lowDrops, 0, (this.screenWidth >> 1) - 31 + 35, (this.screenHeight >> 1) - 23 + 25, 0);
            this.graphics.drawRegion(this.gameOverImage, 0, 0, 125, this.fallTimer, 0, (this.screenWidth >> 1) - 66, (this.screenHeight >> 1) + 17, 0);
            // Phases run one after another, one step per frame: dropTimer grows until 25, then
            // lowDrops until 22, then fallTimer, which the clamp below holds at 22, so at most 22
            // rows of the image show.
            if (this.rising) {
                ++this.dropTimer;
            } else if (this.lowDrops < 22) {
                ++this.lowDrops;
            } else if (this.fallTimer < 25) {
                ++this.fallTimer;
            }
            if (this.dropTimer >= 25) {
                this.rising = false;
            }
            if (this.lowDrops >= 22) {
                this.lowDrops = 22;
            }
            if (this.fallTimer >= 22) {
                this.fallTimer = 22;
            }
            this.font.drawLine(48, this.screenWidth - 50, this.screenHeight - 23);
        }
        if (GameScreen.paused) {
            this.drawStatus();
        }
    }

    private void drawStatus() {
        this.font.drawLine(84, (this.screenWidth >> 1) - (this.font.lineWidth(84) >> 1), this.screenHeight >> 2);
        this.font.drawWrapped(85, this.screenWidth >> 4, (this.screenHeight >> 1) + (this.screenHeight >> 3));
        this.font.drawLine(83, this.screenWidth - this.font.lineWidth(83), this.screenHeight - 16);
    }
}
