/*
 * Drives the front end of a J2ME game on a single Canvas: a splash screen, an animated intro that
 * fades to white, a loading pause, a four-item menu, help and contact text pages, and an SMS
 * purchase screen that unlocks the game after two sent messages. A background thread calls repaint
 * and then updateState about every 50 ms. paint draws whatever the int field state selects, and it
 * also moves the splash on by itself, while updateState reacts to the key held in pendingKey. Key
 * and pointer callbacks turn raw input into small codes that the is*Key helpers test. The intro
 * animation is decoded from a binary .ani resource into a MapData and drawn from cached sprite
 * sheets, and the purchase count is kept in a one-byte RecordStore record so a paid install goes
 * from the splash straight to MoonWalkCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * States used below: 0 splash, 1 menu, 2 purchase text, 3 contact page, 4 help page, 5 exit, 6
 * link page, 7 start game at once, 8 purchase succeeded, 9 purchase failed, 10 intro animation, 11
 * loading; 999 is set after the game screen has been shown and matches no case, so the canvas then
 * does nothing.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Created in the constructor to loop without end, started when the splash ends, and stopped,
     * closed and nulled when the intro finishes, so code after the intro must not touch it.
     */
    public static Player musicPlayer;
    public MoonWalkCanvas gameScreen;
    /**
     * Selects the drawing layout: 1 and 2 add side frames and an on-screen keypad below a shifted
     * game area, while 0 uses bottom-corner touch zones. With the initial 999 no case in the
     * constructor, paint or the pointer handlers matches, so no frame is drawn and touches are
     * ignored.
     */
    public static int screenMode = 999;
    public Image keysImage;
    public Image frameImage;
    public String keysImageName = "keys.png";
    public String frameImageName = "kuang.png";

    public String helpText = "左右方向键控制左右移动，上键跳跃，1键左斜跳，3键右斜跳，斜跳键按下时间越长跳得越远，5键挥刀,0键投掷飞镖,#键释放绝招，条件是蓝色续力值已满。";
    public String contactText = "客服邮箱：\nsupport@example.com\n客服电话：\n010-00000000";
    public String introText =  "纪念流行之王迈克尔·杰克逊的游戏，操纵杰克逊用手发出的电流进行攻击，使用必杀技时还可以欣赏到被杰克逊优雅舞姿感染而跟着一起手舞足蹈的杂兵，此外伴随着游戏进行，很多杰克逊的名曲也收录到游戏中。正版激活此游戏需发送2条短信（2元/条，不含通信费），共4元，付费后永久免费，是否发送？客服电话:010-00000000";
    /**
     * Number of purchase messages sent so far, as stored in the record store; 2 or more means the
     * game is unlocked, and it also serves as the page number shown on the purchase screen.
     */
    public static byte purchaseCount;
    /**
     * Lines produced by wrapText for whichever text page is open; shared by the purchase, help and
     * contact screens.
     */
    public static String[] textLines;
    public static String gameUrl = "http://portal.example/game/idx.do";

    /**
     * Vertical start of the help and contact text, moved by 2 pixels per tick while up or down is
     * held.
     */
    public int textScroll;
    /**
     * Payload of each purchase SMS; activationKey holds the address it is sent to. The constructor
     * replaces both initial values.
     */
    public String activationCode = "000000";
    public String activationKey = "000000";
    public String logoImageName = "gameLogo.png";
    public String splashImageName = "logo.png";
    /**
     * When true, the left and right soft-key labels trade places on every screen that draws them.
     */
    public static boolean buttonSwapped = false;

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Last normalised key code from keyPressed; pendingKey holds the same code until updateState
     * uses it or keyReleased clears it.
     */
    public int keyCode;
    public int pendingKey;
    public Thread thread;

    /**
     * Current screen, read and written both by paint on the UI thread and by updateState on the
     * loop thread.
     */
    public static int state;
    public static int menuIndex;
    public Image menuBackground;
    public Image splashImage;
    public Image menuPanel;
    public Image arrowLeftImage;
    public Image arrowRightImage;
    /**
     * Vertical shift of the menu strip, in steps of 13 per item: 0, -13, -26 and -39 for menuIndex
     * 0 to 3.
     */
    public int menuOffset;

    /**
     * Asset slots for the intro; the .ani entry is the animation data and the two PNGs are the
     * sheets its primitives point into by slot index.
     */
    public static String[] assetNames = {"wubu.png", "xiaoguo.png", "mj.ani"};
    /**
     * Parallel to assetNames and filled lazily by getAsset; both arrays are set to null once the
     * intro's fade has finished.
     */
    public static Object[] assetCache = new Object[assetNames.length];
    /**
     * Playback state of the intro animation; its data array lists asset slots, with the last one
     * naming the MapData.
     */
    public Slots animState;
    public int introY;
    /**
     * Step of the intro sequence, 0 to 4, advanced by updateIntro and read by drawIntro.
     */
    public static int introPhase;
    public int phaseTimer;
    public Image shineImage;
    public Image titleImage;
    public int shineY;
    public int titleY;
    /**
     * One ARGB value per pixel of a 240 x 320 screen (240 * 320 = 76800); holds the target colours
     * and alphas for the fade.
     */
    public int[] pixels = new int[76800];
    /**
     * Same pixels with alpha starting at 0; fadeSnapshot raises it step by step and drawIntro
     * blends it over the animation.
     */
    public int[] pixelsCopy;
    public Image[] smsImages;
    public int frameCounter;
    /**
     * Scroll offset of the purchase page text, changed by whole font lines in handleScroll and
     * bounded by lineCount.
     */
    public int textOffset;
    public Image scrollArrow;
    /**
     * Line count from the most recent wrapText call, used to find how far the purchase text may
     * scroll.
     */
    public static int lineCount;
    public int loadingTimer;
    public Image snapshot;
    /**
     * Alpha that the last raised pixel had before its latest step; the fade is finished when this
     * reaches 240.
     */
    public int fadeAlpha;
    /**
     * Number of 6-pixel bands in the splash image, recomputed on each splash frame.
     */
    private int sliceCount;
    /**
     * Visible height of each splash band, 0 to 6, set from splashTimer after each splash frame.
     */
    private int sliceStep;
    private int splashTimer;

    /**
     * Reads the purchase count from the first byte of record 1. Any record store failure,
     * including a missing store (the open call does not create one), leaves the count at 0.
     */
    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("dfhfghe", false);
            purchaseCount = rs.getRecord(1)[0];
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            purchaseCount = 0;
        }
    }

    /**
     * Writes the purchase count as a one-byte record. Deleting the store first means the single
     * record is always added to a new store, so it receives record ID 1, which is the ID that
     * loadSettings reads.
     */
    private static void saveSettings() {
        try {
            // Fails on the first save, when no store exists yet; the error is ignored so the
            // create step still runs.
            RecordStore.deleteRecordStore("dfhfghe");
        } catch (RecordStoreException ex) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("dfhfghe", true);
            byte[] data = new byte[1];
            data[0] = purchaseCount;
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            // ignore
        }
    }

    /**
     * Sets up everything the loop thread needs and starts that thread last, so the first
     * updateState and repaint see every field initialised.
     */
    public MainCanvas() {
        // The intro animation starts at x 270 and slides left to 120 in phase 0 of updateIntro.
        this.introY = 270;
        super.setFullScreenMode(true);
        this.thread = new Thread(this);
        this.splashImage = loadImage("/" + splashImageName);
        // The SMS payload and address used by checkCode when the player confirms a purchase.
        activationCode = "SMS_CODE_PLACEHOLDER";
        activationKey = "SMS_NUMBER_PLACEHOLDER";
        // Frame and keypad images are needed only by the layouts that draw them; for other modes
        // they stay null.
        switch (this.screenMode) {
            case 1:
                this.keysImage = loadImage("/" + keysImageName);
                this.frameImage = loadImage("/" + frameImageName);
                break;
            case 2:
                this.keysImage = loadImage("/" + keysImageName);
                this.frameImage = loadImage("/" + frameImageName);
                break;
        }
        // The stored purchase count must be loaded before the splash ends, because paint then uses
        // it to choose between the intro and the game.
        loadSettings();
        try {
            InputStream is = this.getClass().getResourceAsStream("0.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            // A loop count of -1 repeats the MIDI track without end; playback begins only when the
            // splash hands over to the intro.
            musicPlayer.setLoopCount(-1);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        this.state = 0;
        // Started after state is set to 0, so the first frames show the splash.
        this.thread.start();
    }

    /**
     * Builds the game screen, drops the menu and frame images so their memory can be reclaimed,
     * and hands the display to the game canvas; this canvas's thread keeps running.
     */
    private void enterGame() {
        this.gameScreen = new MoonWalkCanvas();
        this.keysImage = null;
        this.frameImage = null;
        releaseImages();
        System.gc();
        Game.display.setCurrent(this.gameScreen);
    }

    /**
     * Loads the four images that paint reads in state 1; every transition into the menu calls this
     * first, since other screens free them.
     */
    private void loadMenuImages() {
        this.menuBackground = loadImage("/" + logoImageName);
        this.menuPanel = loadImage("/menucanvas.png");
        this.arrowLeftImage = loadImage("/sm_arrow.png");
        this.arrowRightImage = loadImage("/sm_arrow1.png");
    }

    /**
     * Frees the menu images; paint must not reach state 1 again before loadMenuImages reloads
     * them.
     */
    private void releaseImages() {
        this.menuBackground = null;
        this.menuPanel = null;
        this.arrowLeftImage = null;
        this.arrowRightImage = null;
        System.gc();
    }

    /**
     * Sends one text message with the given payload to the given SMS address. Returns true when
     * open, send and close complete without throwing; any exception gives false, and the
     * connection is not closed on that path.
     */
    private static boolean checkCode(String key, String code) {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + key);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(code);
            conn.send(message);
            conn.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Draws the purchase page: an arrow cycling through three images, a white rule, the wrapped
     * lines clipped between the header and the footer, a blinking scroll hint and a page counter.
     * It needs three loaded images in arrowImages.
     */
    private void drawPagedText(Graphics g, Image[] arrowImages, int w, int h, String[] lines, int currentPage, int totalPages) {
        this.frameCounter++;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // frameCounter modulo 60 picks the arrow image for 20 frames each, e.g. frame 45 gives 45
        // and shows the third image.
        if (this.frameCounter % 60 >= 0 && this.frameCounter % 60 < 20) {
            g.drawImage(arrowImages[0], w >> 1, 5, 17);
        } else if (this.frameCounter % 60 >= 20 && this.frameCounter % 60 < 40) {
            g.drawImage(arrowImages[1], w >> 1, 5, 17);
        } else {
            g.drawImage(arrowImages[2], w >> 1, 5, 17);
        }
        g.setColor(16777215);
        g.drawLine(0, arrowImages[0].getHeight() + 10, w, arrowImages[0].getHeight() + 10);
        // The clip runs from just below the header rule down to 30 pixels above the bottom, so
        // scrolled lines do not cover the header or the page counter.
        g.setClip(0, arrowImages[0].getHeight() + 10, w, h - 30 - (arrowImages[0].getHeight() + 10));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w >> 1, arrowImages[0].getHeight() + 10 + this.textOffset + (i * font.getHeight()), 17);
        }
        // The triangle is loaded on first use and kept for later frames.
        if (this.scrollArrow == null) {
            try {
                this.scrollArrow = Image.createImage("/triangle.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.setClip(0, 0, w, h);
        // The hint shows while more text lies below, and blinks by showing on 6 of every 10
        // frames; e.g. 20 lines of 12 pixels give a lower limit of -(240 - 160) = -80.
        if (this.textOffset > -((lineCount * font.getHeight()) - 160) && this.frameCounter % 10 > 3) {
            g.drawImage(this.scrollArrow, w - 15, h - 40, 24);
        }
        g.drawLine(0, h - 30, w, h - 30);
        g.drawString(currentPage + "/" + totalPages, w >> 1, h - 25, 17);
    }

    /**
     * Runs on every key press in every state; it moves textOffset one font line up or down inside
     * the same bounds that drawPagedText uses for its hint.
     */
    private void handleScroll(int keyCode) {
        if (isUpKey(keyCode) && this.textOffset < 0) {
            this.textOffset += font.getHeight();
        }
        if (isDownKey(keyCode) && this.textOffset > -((lineCount * font.getHeight()) - 160)) {
            this.textOffset -= font.getHeight();
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, also breaking at each delimiter, and counts
     * them in lineCount. For example "ab\ncd" with a wide limit gives "ab" and "cd" and a
     * lineCount of 2; an empty string gives no lines.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char delimiter) {
        MainCanvas.lineCount = 0;
        Vector vLines = new Vector();
        int start = 0;
        int len = text.length();
        while (start < len) {
            MainCanvas.lineCount++;
            // A delimiter at the start of a line makes an empty line, so two delimiters in a row
            // leave a blank line.
            if (text.charAt(start) == delimiter) {
                vLines.addElement("");
                start++;
            } else {
                boolean eolFound = false;
                for (int i = 1; start + i < len; i++) {
                    // Measures the i + 1 characters from start through start + i, i.e. the current
                    // line with the next character added.
                    int size = font.charsWidth(text.toCharArray(), start, (i + 1));
                    // The delimiter test comes before the width test, so a delimiter ends the line
                    // without being included even when that character would overflow.
                    if (text.charAt(start + i) == delimiter) {
                        vLines.addElement(text.substring(start, start + i));
                        start = start + i + 1;
                        eolFound = true;
                        break;
                    }
                    // When adding character start + i would exceed maxWidth, the line keeps the i
                    // characters before it, and the next line starts with that character.
                    if (size > maxWidth) {
                        vLines.addElement(text.substring(start, start + i));
                        start = start + i;
                        eolFound = true;
                        break;
                    }
                }
                // No break point was found before the end of the text, so the rest becomes the
                // last line and the outer loop stops.
                if (!eolFound) {
                    vLines.addElement(text.substring(start));
                    break;
                }
            }
        }
        String[] lines = new String[vLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) vLines.elementAt(i);
        }
        return lines;
    }

    /**
     * Draws the current state; in modes 1 and 2 it shifts the 240-wide game area right and
     * afterwards draws the side frames and keypad over the shifted region.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        // screenMode is static, so this.screenMode reads the class field.
        switch (this.screenMode) {
            case 0:
                break;
            case 1:
                g.translate(60, 0);
                g.setClip(0, 0, 360, 640);
                break;
            case 2:
                g.translate(32, 0);
                g.setClip(0, 0, 240, 320);
                break;
        }
        // Rendering for each state; states 5 and 7 draw nothing and are handled entirely by
        // updateState.
        switch (this.state) {
            case 0:
                drawSplash(g, this.splashImage);
                // The same threshold sets sliceStep to 0 in drawSplash, so the splash has faded
                // out when this switch happens.
                if (this.splashTimer > 140) {
                    // A paid install goes to state 7, which starts the game; otherwise the music
                    // starts and the intro assets and fade snapshot are prepared before state 10
                    // draws them.
                    if (this.purchaseCount >= 2) {
                        this.state = 7;
                        break;
                    }
                    this.state = 10;
                    try {
                        MainCanvas.musicPlayer.start();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                    initIntro();
                    captureSnapshot();
                    break;
                }
                break;
            case 1:
                g.drawImage(this.menuBackground, 0, 0, 0);
                // The clip shows a strip one quarter of the panel's height starting at y 299;
                // shifting the panel by menuOffset brings a different item into that strip.
                g.setClip((240 - this.menuPanel.getWidth() >> 1) - 5, 299, this.menuPanel.getWidth() + 14, this.menuPanel.getHeight() / 4);
                g.drawImage(this.menuPanel, 240 - this.menuPanel.getWidth() >> 1, 299 + this.menuOffset, 0);
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.arrowLeftImage, (240 - this.menuPanel.getWidth() >> 1) - (this.arrowLeftImage.getWidth() + 4), 302, 0);
                g.drawImage(this.arrowRightImage, (240 - this.menuPanel.getWidth() >> 1) + this.menuPanel.getWidth() + 4, 302, 0);
                break;
            case 2:
                // The page counter shows the purchase count out of 2, so it reads 0/2 before any
                // message and 1/2 after the first.
                drawPagedText(g, this.smsImages, 240, 320, this.textLines, this.purchaseCount, 2);
                // With buttonSwapped false the OK label is on the left, matching soft-key code 6,
                // and back is on the right, matching code 7.
                if (buttonSwapped) {
                    g.drawString("确定", 235, 290, 24);
                    g.drawString("返回", 5, 290, 0);
                } else {
                    g.drawString("确定", 5, 290, 0);
                    g.drawString("返回", 235, 290, 24);
                }
                break;
            case 3:
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawLine(80, 25, 150, 25);
                if (this.state == 3) {
                    g.drawString("关于", 120, 2, 17);
                } else if (this.state == 4) {
                    g.drawString("帮助", 120, 2, 17);
                }
                // Text lines are spaced a font height plus 10 pixels apart and clipped to the band
                // from y 40 to y 270.
                g.setClip(0, 40, 240, 230);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], 120, this.textScroll + (i * (font.getHeight() + 10)), 17);
                }
                g.setClip(0, 0, 240, 320);
                if (buttonSwapped) {
                    g.drawString("返回", 5, 290, 0);
                } else {
                    g.drawString("返回", 235, 290, 24);
                }
                break;
            case 6:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // Two centered lines placed just above the screen's vertical middle.
                g.drawString("[更多游戏尽", 120, 160 - (2 * font.getHeight()) - 2, 17);
                g.drawString("在游戏]", 120, 160 - ((1 * font.getHeight())) - 1, 17);
                if (buttonSwapped) {
                    g.drawString("返回", 5, 290, 0);
                    g.drawString("访问", 235, 290, 24);
                } else {
                    g.drawString("访问", 5, 290, 0);
                    g.drawString("返回", 235, 290, 24);
                }
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[购买成功]", 120, 160, 17);
                if (buttonSwapped) {
                    g.drawString("确定", 235, 290, 24);
                } else {
                    g.drawString("确定", 5, 290, 0);
                }
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[购买失败]", 120, 160, 17);
                if (buttonSwapped) {
                    g.drawString("返回", 5, 290, 0);
                } else {
                    g.drawString("返回", 235, 290, 24);
                }
                break;
            case 10:
                drawIntro(g);
                break;
            case 11:
                drawLoading(g);
                break;
        }
        // Undoes the translation from the top of paint, then draws the frame image at the left
        // edge and again right-anchored at the right edge, with the keypad image below.
        switch (this.screenMode) {
            case 1:
                g.translate(-60, 0);
                g.setClip(0, 0, 360, 640);
                g.drawImage(this.frameImage, 0, 0, 0);
                g.drawImage(this.frameImage, 360, 0, 24);
                g.drawImage(this.keysImage, 0, 320, 0);
                break;
            case 2:
                g.translate(-32, 0);
                g.setClip(0, 0, 240, 320);
                g.drawImage(this.frameImage, 0, 0, 0);
                g.drawImage(this.frameImage, 240, 0, 24);
                g.drawImage(this.keysImage, 0, 160 + 48, 0);
                // Soft-key labels drawn with a white outline in the two bottom corners.
                drawOutlinedText(g, "确定", 1, 320 - 25, 0, 16777215, 0);
                drawOutlinedText(g, "返回", 240 - 1, 320 - 25, 24, 16777215, 0);
                break;
        }
    }

    /**
     * Draws the text four times in outlineColor, offset one pixel left, right, up and down, then
     * once in fillColor at the original spot; the fill has to come last to sit on top of the
     * outline.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Advances the current state once per loop tick, reading pendingKey. Branches that act on a
     * single press clear pendingKey; the scroll branches leave it set, so scrolling repeats each
     * tick until keyReleased clears it.
     */
    private void updateState() {
        switch (this.state) {
            case 0:
                return;
            case 1:
                // Each step moves one menu item; left raises menuOffset by 13 and right lowers it.
                if (isLeftKey(this.pendingKey)) {
                    this.menuIndex--;
                    this.menuOffset += 13;
                    this.pendingKey = 0;
                } else if (isRightKey(this.pendingKey)) {
                    this.menuIndex++;
                    this.menuOffset -= 13;
                    this.pendingKey = 0;
                }
                // Going right past item 3 gives -52, which wraps to item 0.
                if (this.menuOffset < -39) {
                    this.menuOffset = 0;
                    this.menuIndex = 0;
                }
                // Going left from item 0 gives 13, which wraps to item 3 at -39.
                if (this.menuOffset > 0) {
                    this.menuOffset = -39;
                    this.menuIndex = 3;
                }
                // Item 0 opens the purchase page, 1 help, 2 contact details and 3 exit; the help
                // and contact pages free the menu images, the purchase page keeps them.
                if (isSelectKey(this.pendingKey)) {
                    switch (this.menuIndex) {
                        case 0:
                            this.smsImages = new Image[3];
                            try {
                                for (int i = 0; i < this.smsImages.length; i++) {
                                    this.smsImages[i] = Image.createImage("/sms" + (i + 1) + ".png");
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            // All three pages wrap to 220 pixels, leaving a 10-pixel margin inside
                            // the 240-pixel screen.
                            this.textLines = wrapText(this.introText, 220, font, '\n');
                            this.textScroll = 5;
                            this.state = 2;
                            break;
                        case 1:
                            this.textLines = wrapText(this.helpText, 220, font, '\n');
                            this.textScroll = 50;
                            this.state = 4;
                            releaseImages();
                            break;
                        case 2:
                            this.textLines = wrapText(this.contactText, 220, font, '\n');
                            this.textScroll = 50;
                            this.state = 3;
                            releaseImages();
                            break;
                        case 3:
                            this.state = 5;
                            break;
                    }
                    this.pendingKey = 0;
                    return;
                }
                return;
            case 2:
                // Up and down move textScroll; the purchase page itself is drawn from textOffset,
                // which keyPressed updates through handleScroll.
                if (isUpKey(this.pendingKey)) {
                    this.textScroll -= 2;
                    return;
                } else if (isDownKey(this.pendingKey)) {
                    this.textScroll += 2;
                    return;
                } else if (isSelectKey(this.pendingKey)) {
                    // Each confirmed press below two purchases sends one message and saves the new
                    // count at once. E.g. from 0 a successful send gives 1 and the page stays open
                    // at 1/2; a second success gives 2 and opens the success screen, while any
                    // failed send opens the failure screen.
                    if (this.purchaseCount < 2) {
                        if (checkCode(this.activationKey, this.activationCode)) {
                            this.purchaseCount++;
                            saveSettings();
                        } else {
                            this.state = 9;
                        }
                        // Tested after the send, so the press that reaches two purchases goes
                        // straight to the success screen.
                        if (this.purchaseCount >= 2) {
                            this.state = 8;
                        }
                    } else {
                        this.state = 8;
                    }
                    this.pendingKey = 0;
                    return;
                } else if (isBackKey(this.pendingKey)) {
                    loadMenuImages();
                    this.state = 1;
                    this.pendingKey = 0;
                    return;
                } else {
                    return;
                }
            case 3:
            case 4:
                // The help and contact pages scroll by 2 pixels per tick while the key is held.
                if (isUpKey(this.pendingKey)) {
                    this.textScroll -= 2;
                    return;
                } else if (isDownKey(this.pendingKey)) {
                    this.textScroll += 2;
                    return;
                } else if (isBackKey(this.pendingKey)) {
                    loadMenuImages();
                    this.state = 1;
                    return;
                } else {
                    return;
                }
            case 5:
                exitApp();
                return;
            case 6:
                // Select asks the platform to open gameUrl and then exits; a failing request is
                // ignored so the exit still happens.
                if (isSelectKey(this.pendingKey)) {
                    try {
                        Game.instance.platformRequest(gameUrl);
                    } catch (Exception ex) {
                    }
                    this.pendingKey = 0;
                    exitApp();
                    return;
                } else if (isBackKey(this.pendingKey)) {
                    exitApp();
                    return;
                } else {
                    return;
                }
            // Moving to 999 right away keeps enterGame from running again on the next tick.
            case 7:
                enterGame();
                this.state = 999;
                return;
            case 8:
                if (isSelectKey(this.pendingKey)) {
                    enterGame();
                    this.pendingKey = 0;
                    return;
                } else {
                    return;
                }
            case 9:
                // Select returns to the purchase page for another attempt; back returns to the
                // menu.
                if (isSelectKey(this.pendingKey)) {
                    this.state = 2;
                    this.pendingKey = 0;
                    return;
                } else if (isBackKey(this.pendingKey)) {
                    loadMenuImages();
                    this.state = 1;
                    this.pendingKey = 0;
                    return;
                } else {
                    return;
                }
            case 10:
                updateIntro();
                return;
            case 11:
                // Loading shows for just over 100 ticks, about 5 seconds at the 50 ms loop rate,
                // before the menu opens.
                this.loadingTimer++;
                if (this.loadingTimer > 100) {
                    loadMenuImages();
                    this.state = 1;
                    return;
                }
                return;
        }
    }

    /**
     * Ends the MIDlet through the static Game instance without any cleanup in this class.
     */
    private static void exitApp() {
        Game.instance.notifyDestroyed();
    }

    /**
     * Game loop: about 20 ticks per second. repaint only queues a paint on the UI thread, so
     * drawing and updateState can overlap, which is why the intro methods are synchronized.
     */
    public final void run() {
        while (true) {
            // Any exception thrown during a tick is swallowed, so the loop keeps running.
            try {
                long startTime = System.currentTimeMillis();
                repaint();
                updateState();
                Thread.yield();
                long elapsedTime;
                // Sleeps for the rest of a 50 ms tick, e.g. 20 ms when the work took 30 ms; a tick
                // that took 50 ms or more still sleeps a full 50 ms.
                if ((elapsedTime = System.currentTimeMillis() - startTime) < 50) {
                    Thread.sleep(50 - elapsedTime);
                } else {
                    Thread.sleep(50);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rectangle overlap test with inclusive edges: rectangles that only touch still count as
     * overlapping. The pointer handlers use it with a 1 x 1 rectangle at the touch point.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x2 + w2 < x1) | (x2 > x1 + w1) | (y2 + h2 < y1) | (y2 > y1 + h1)) {
            return false;
        }
        return true;
    }

    /**
     * Releases a soft key or keypad cell hit by the touch; because keyReleased ignores its
     * argument, any hit zone simply clears the current key.
     */
    public final void pointerReleased(int x, int y) {
        switch (this.screenMode) {
            case 0:
                // In mode 0 the bottom-left and bottom-right 50 x 50 corners act as the soft keys
                // 6 and 7.
                if (x > 0 && x < 50 && y > 270 && y < 320) {
                    keyReleased(6);
                    return;
                } else if (x > 190 && x < 240 && y > 270 && y < 320) {
                    keyReleased(7);
                    return;
                } else {
                    return;
                }
            case 1:
                if (this.keysImage == null) {
                    return;
                }
                // The keypad is a 3 x 4 grid: 120-pixel columns, rows a quarter of the keypad
                // image's height apart and 28 pixels tall, starting at y 386.
                for (int i = 0; i < 12; i++) {
                    // Cells are numbered across then down, so i % 3 is the column and i / 3 the
                    // row.
                    if (!rectsOverlap(x, y, 1, 1, (i % 3) * 120, ((i / 3) * (this.keysImage.getHeight() / 4)) + 380 + 6, 120, 28)) {
                        continue;
                    }
                    // Cells 0 to 8 map to KEY_NUM1 to KEY_NUM9, cell 9 to star, 10 to zero and 11
                    // to pound, following a phone keypad.
                    int keyCode = (i + KEY_NUM1);
                    if (i == 9) {
                        keyCode = KEY_STAR;
                    } else if (i == 11) {
                        keyCode = KEY_POUND;
                    } else if (i == 10) {
                        keyCode = KEY_NUM0;
                    }
                    keyReleased(keyCode);
                    break;
                }
                // Checked even after a grid hit; the side zones beside the game area act as the
                // soft keys.
                if (x > 0 && x < 60 && y > 260 && y < 380) {
                    keyReleased(6);
                    return;
                } else if (x > 300 && x < 360 && y > 260 && y < 380) {
                    keyReleased(7);
                    return;
                } else {
                    return;
                }
            case 2:
                if (this.keysImage == null) {
                    return;
                }
                for (int i = 0; i < 12; i++) {
                    if (!rectsOverlap(x, y, 1, 1, (i % 3) * 80, ((i / 3) * (this.keysImage.getHeight() / 4)) + 160 + 48 + 6, 80, 28)) {
                        continue;
                    }
                    int keyCode = (i + KEY_NUM1);
                    if (i == 9) {
                        keyCode = KEY_STAR;
                    } else if (i == 11) {
                        keyCode = KEY_POUND;
                    } else if (i == 10) {
                        keyCode = KEY_NUM0;
                    }
                    keyReleased(keyCode);
                    break;
                }
                if (x > 0 && x < 40 && y > 160 && y < 208) {
                    keyReleased(6);
                    return;
                } else if (x > 200 && x < 240 && y > 160 && y < 208) {
                    keyReleased(7);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Turns a touch into a key press: a keypad cell in modes 1 and 2, otherwise one of the
     * soft-key zones; in mode 2 the grid uses 80-pixel columns starting at y 214.
     */
    public final void pointerPressed(int x, int y) {
        System.out.println("x=" + x + " y=" + y);
        switch (this.screenMode) {
            case 0:
                if (x > 0 && x < 50 && y > 270 && y < 320) {
                    keyPressed(6);
                    return;
                } else if (x > 190 && x < 240 && y > 270 && y < 320) {
                    keyPressed(7);
                    return;
                } else {
                    return;
                }
            case 1:
                if (this.keysImage != null) {
                    for (int i = 0; i < 12; i++) {
                        if (!rectsOverlap(x, y, 1, 1, (i % 3) * 120, ((i / 3) * (this.keysImage.getHeight() / 4)) + 380 + 6, 120, 28)) {
                            continue;
                        }
                        int keyCode = (i + KEY_NUM1);
                        if (i == 9) {
                            keyCode = KEY_STAR;
                        } else if (i == 11) {
                            keyCode = KEY_POUND;
                        } else if (i == 10) {
                            keyCode = KEY_NUM0;
                        }
                        keyPressed(keyCode);
                        return;
                    }
                }
                // keyPressed(0) clears keyCode and pendingKey when no keypad cell was hit, so a
                // touch outside every zone cancels the held key.
                keyPressed(0);
                if (x > 0 && x < 60 && y > 260 && y < 380) {
                    keyPressed(6);
                    return;
                } else if (x > 300 && x < 360 && y > 260 && y < 380) {
                    keyPressed(7);
                    return;
                } else {
                    return;
                }
            case 2:
                System.out.println("x=" + x + " y=" + y);
                if (this.keysImage != null) {
                    for (int i = 0; i < 12; i++) {
                        if (!rectsOverlap(x, y, 1, 1, (i % 3) * 80, ((i / 3) * (this.keysImage.getHeight() / 4)) + 160 + 48 + 6, 80, 28)) {
                            continue;
                        }
                        int keyCode = (i + KEY_NUM1);
                        if (i == 9) {
                            keyCode = KEY_STAR;
                        } else if (i == 11) {
                            keyCode = KEY_POUND;
                        } else if (i == 10) {
                            keyCode = KEY_NUM0;
                        }
                        keyPressed(keyCode);
                        return;
                    }
                }
                keyPressed(0);
                if (x > 0 && x < 40 && y > 160 && y < 208) {
                    keyPressed(6);
                    return;
                } else if (x > 200 && x < 240 && y > 160 && y < 208) {
                    keyPressed(7);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Runs the intro one tick at a time. Phase 0 slides the animation in, 1 plays sequence 1 once,
     * 2 fades to white, 3 scrolls the title and 4 switches to loading; it is synchronized with
     * drawIntro because both use the intro fields from different threads.
     */
    private synchronized void updateIntro() {
        switch (this.introPhase) {
            case 0:
                // The animation moves 1 pixel per tick from 270 to 120, 150 ticks, then waits 21
                // more ticks before phase 1.
                if (this.introY > 120) {
                    this.introY--;
                    return;
                }
                this.phaseTimer++;
                if (this.phaseTimer > 20) {
                    this.introPhase = 1;
                    return;
                }
                return;
            case 1:
                // Only the first call restarts sequence 1; later calls return early, and
                // drawAnimation sets ready when the sequence wraps.
                resetAnim(this.animState, 1, -1, 0, false);
                if (this.animState.ready) {
                    this.introPhase = 2;
                    this.phaseTimer = 0;
                    return;
                }
                return;
            case 2:
                resetAnim(this.animState, 1, -1, 0, false);
                // One fade step per tick until fadeAlpha reaches 240, then 15 more ticks before
                // the title images load.
                if (this.fadeAlpha != 240) {
                    fadeSnapshot();
                    return;
                }
                this.phaseTimer++;
                if (this.phaseTimer < 15) {
                    return;
                }
                this.phaseTimer = 0;
                try {
                    this.titleImage = Image.createImage("/jiekexun.png");
                    this.shineImage = Image.createImage("/shine.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // shineY starts at the shine image's height and titleY at 0; phase 3 lowers both
                // by 3 per tick.
                this.shineY = this.shineImage.getHeight();
                this.titleY = 0;
                this.introPhase = 3;
                // The animation and fade data are no longer needed after phase 2, so their buffers
                // and the shared asset cache are released; drawIntro's phase 3 does not read them.
                this.pixels = null;
                this.pixelsCopy = null;
                this.snapshot = null;
                this.animState = null;
                this.assetNames = null;
                this.assetCache = null;
                System.gc();
                return;
            case 3:
                // E.g. a 500-pixel shine image scrolls for 60 ticks until shineY reaches 320, then
                // holds for 31 ticks before phase 4.
                if (this.shineY - 320 > 0) {
                    this.shineY -= 3;
                    this.titleY -= 3;
                    return;
                }
                this.phaseTimer++;
                if (this.phaseTimer <= 30) {
                    return;
                }
                this.introPhase = 4;
                return;
            case 4:
                // Leaving the intro stops and closes the music player; nothing in this class
                // starts it again.
                this.state = 11;
                this.titleImage = null;
                this.shineImage = null;
                try {
                    MainCanvas.musicPlayer.stop();
                    MainCanvas.musicPlayer.close();
                } catch (MediaException ex) {
                    ex.printStackTrace();
                }
                MainCanvas.musicPlayer = null;
                System.gc();
                return;
        }
    }

    /**
     * Full-screen black with a red, white-outlined label whose dot count cycles every 30 ticks:
     * three dots, then one, then two, 10 ticks each.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (this.loadingTimer % 30 < 10) {
            drawOutlinedText(g, "加载中 . . .", 235, 290, 24, 16777215, 16711680);
        }
        if (this.loadingTimer % 30 >= 10 && this.loadingTimer % 30 < 20) {
            drawOutlinedText(g, "加载中 .", 235, 290, 24, 16777215, 16711680);
        }
        if (this.loadingTimer % 30 >= 20 && this.loadingTimer % 30 < 30) {
            drawOutlinedText(g, "加载中 . .", 235, 290, 24, 16777215, 16711680);
        }
    }

    /**
     * Prepares the intro animation and loads all three intro assets into assetCache, so drawFrame
     * finds them already decoded.
     */
    private void initIntro() {
        this.animState = new Slots();
        // Slots 0 and 1 select the two sprite sheets and the last entry, 2, names the MapData that
        // getAnimData reads.
        this.animState.data = new int[]{0, 1, 2};
        for (int k = 0; k < this.assetNames.length; k++) {
            loadAsset(this.assetNames[k]);
        }
    }

    /**
     * Draws the intro phase chosen by updateIntro on a black background; phase 4 and later draw
     * nothing here because the state has already moved on.
     */
    private synchronized void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.introPhase) {
            case 0:
            case 1:
                drawAnimation(g, this.animState, this.introY, 160, false, false, false);
                return;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // During the fade the animation is frozen on frame 13, with the fading layer drawn
                // over it.
                drawFrame(this.animState.data, g, this.introY, 160, 13, false, false);
                g.setColor(16777215);
                if (this.fadeAlpha != 240) {
                    // The fading layer is centered and drawn with alpha processing, so raising its
                    // alpha turns the scene white step by step.
                    g.drawRGB(this.pixelsCopy, 0, this.snapshot.getWidth(), ((240 - this.snapshot.getWidth()) / 2), ((320 - this.snapshot.getHeight()) / 2), this.snapshot.getWidth(), this.snapshot.getHeight(), true);
                    return;
                } else if (this.phaseTimer < 20) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    return;
                } else {
                    return;
                }
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // The shine image's top sits at titleY and the title image's bottom at shineY, so
                // both scroll up together.
                g.drawImage(this.shineImage, 120, this.titleY, 17);
                g.drawImage(this.titleImage, 120, this.shineY - this.titleImage.getHeight(), 17);
                return;
            default:
                return;
        }
    }

    /**
     * Takes the target pixels for the fade from a new 240 x 320 mutable image, which MIDP fills
     * with white, and keeps a copy with alpha cleared so the fade starts fully transparent.
     */
    private void captureSnapshot() {
        // Has to run while pixels still holds its 76800 entries; the array is nulled at the end of
        // intro phase 2.
        this.snapshot = Image.createImage(240, 320);
        this.snapshot.getRGB(this.pixels, 0, this.snapshot.getWidth(), 0, 0, this.snapshot.getWidth(), this.snapshot.getHeight());
        this.pixelsCopy = new int[this.pixels.length];
        System.arraycopy(this.pixels, 0, this.pixelsCopy, 0, this.pixelsCopy.length);
        // Masking with 0xffffff keeps the colour and sets alpha to 0.
        for (int i = 0; i < this.pixelsCopy.length; i++) {
            this.pixelsCopy[i] &= 0xffffff;
        }
    }

    // Raises the alpha of every pixel still below its target by one step of 16
    private void fadeSnapshot() {
        int r = 0;
        int i = 0;
        // For a fully opaque target, alpha climbs 0, 16, ..., 240, and the call that raises a
        // pixel from 240 records 240 in fadeAlpha, so the fade ends after 16 calls.
        while (i < this.pixelsCopy.length) {
            r = (this.pixelsCopy[i] & 0xff000000) >>> 24;
            if (r < (this.pixels[i] & 0xff000000) >>> 24) {
                this.pixelsCopy[i] = ((this.pixelsCopy[i] & 0xffffff) | ((r + 16) << 24));
                this.fadeAlpha = r;
            }
            i++;
        }
    }

    /**
     * Looks up the slot whose name equals name and loads it into the cache; an unknown name does
     * nothing.
     */
    private static void loadAsset(String name) {
        for (int k = 0; k < assetNames.length; k++) {
            if (assetNames[k].compareTo(name) == 0) {
                getAsset(k);
                return;
            }
        }
    }

    /**
     * Returns the cached object for a slot, loading it on first use according to its file
     * extension: PNG files become Images and .ani files MapData. Other extensions leave the slot
     * null.
     */
    private static Object getAsset(int index) {
        String assetName = assetNames[index];
        if (assetCache[index] == null) {
            if (assetName.toLowerCase().endsWith("png")) {
                assetCache[index] = loadPng(assetName);
            } else if (assetName.toLowerCase().endsWith("ani")) {
                assetCache[index] = loadAnimation(assetName);
            } else if (assetName.toLowerCase().endsWith("pnc") || assetName.toLowerCase().endsWith("txt")) {
            } else if (assetName.toLowerCase().endsWith("pak")) {
            }
        }
        return assetCache[index];
    }

    /**
     * Returns the image for a root-relative name, or null when it cannot be loaded.
     */
    private static Image loadPng(String name) {
        Image image = null;
        try {
            image = Image.createImage("/" + name);
        } catch (Exception ex) {
        }
        return image;
    }

    /**
     * Draws the current frame of state's animation at (x, y) and then advances it one tick. It
     * does nothing once done is set, draws a fixed frame when current is not -1, and records in
     * ready whether the sequence has just wrapped.
     */
    private void drawAnimation(Graphics g, Slots state, int x, int y, boolean loop, boolean flipX, boolean flipY) {
        if (state.done) {
            return;
        }
        drawFrame(state.data, g, x, y, (state.current != -1 ? state.current : state.buffer[0]), flipX, flipY);
        // Advancing is skipped when loop is true, when a fixed frame is set or when paused, so
        // ready keeps its earlier value.
        if (loop || state.current != -1 || state.paused) {
            return;
        }
        state.ready = advanceFrame(state);
    }

    /**
     * Decodes the binary .ani format into a MapData: a version byte and a skipped byte, a table of
     * sprite-sheet regions, a list of frames built from those regions, and a list of timed
     * sequences. Any read error makes it return null.
     */
    private static MapData loadAnimation(String name) {
        try {
            MapData data = new MapData();
            DataInputStream dis = openResource("/" + name);
            // Versions 1 and 3 read a 4-byte box into layer2 per frame, versions 2 and 3 into
            // layer3; any other version reads no boxes.
            byte version = dis.readByte();
            dis.readByte();
            int primitiveCount = dis.readUnsignedShort();
            // Five shorts per region: sheet slot, x, y, width and height; the first three are read
            // as unsigned 16-bit values and the last two as unsigned bytes.
            data.primitives = new short[primitiveCount * 5];
            for (int i = 0; i < primitiveCount; i++) {
                data.primitives[5 * i] = (short) (dis.readUnsignedShort() & 0xffff);
                data.primitives[5 * i + 1] = (short) (dis.readUnsignedShort() & 0xffff);
                data.primitives[5 * i + 2] = (short) (dis.readUnsignedShort() & 0xffff);
                data.primitives[5 * i + 3] = (short) (dis.readUnsignedByte() & 0xff);
                data.primitives[5 * i + 4] = (short) (dis.readUnsignedByte() & 0xff);
            }
            int drawBoxCount = dis.readUnsignedShort();
            data.drawBoxes = new short[drawBoxCount][];
            // Box arrays for the versions that use them are allocated here, before the per-frame
            // loop fills them.
            switch (version) {
                case 1:
                    data.layer2 = new byte[drawBoxCount][];
                    data.layers = new byte[drawBoxCount][];
                    break;
                case 2:
                    data.layer3 = new byte[drawBoxCount][];
                    data.layer1 = new byte[drawBoxCount][];
                    break;
                case 3:
                    data.layer2 = new byte[drawBoxCount][];
                    data.layer3 = new byte[drawBoxCount][];
                    data.layers = new byte[drawBoxCount][];
                    data.layer1 = new byte[drawBoxCount][];
                    break;
            }
            for (int boxIdx = 0; boxIdx < drawBoxCount; boxIdx++) {
                switch (version) {
                    case 1:
                        data.layer2[boxIdx] = new byte[4];
                        data.layers[boxIdx] = new byte[4];
                        dis.read(data.layer2[boxIdx], 0, 4);
                        // After the last frame each box gets a mirrored copy by negating and
                        // swapping bytes 0 and 2 and keeping 1 and 3, e.g. {-5, 0, 10, 20} becomes
                        // {-10, 0, 5, 20}.
                        if (boxIdx == (drawBoxCount - 1)) {
                            for (int i = 0; i < data.layer2.length; i++) {
                                data.layers[i][0] = (byte) (-data.layer2[i][2]);
                                data.layers[i][2] = (byte) (-data.layer2[i][0]);
                                data.layers[i][1] = data.layer2[i][1];
                                data.layers[i][3] = data.layer2[i][3];
                            }
                        }
                        break;
                    case 2:
                        data.layer3[boxIdx] = new byte[4];
                        data.layer1[boxIdx] = new byte[4];
                        dis.read(data.layer3[boxIdx], 0, 4);
                        if (boxIdx == (drawBoxCount - 1)) {
                            for (int i = 0; i < data.layer3.length; i++) {
                                data.layer1[i][0] = (byte) (-data.layer3[i][2]);
                                data.layer1[i][2] = (byte) (-data.layer3[i][0]);
                                data.layer1[i][1] = data.layer3[i][1];
                                data.layer1[i][3] = data.layer3[i][3];
                            }
                        }
                        break;
                    case 3:
                        data.layer2[boxIdx] = new byte[4];
                        data.layers[boxIdx] = new byte[4];
                        dis.read(data.layer2[boxIdx], 0, 4);
                        data.layer3[boxIdx] = new byte[4];
                        data.layer1[boxIdx] = new byte[4];
                        dis.read(data.layer3[boxIdx], 0, 4);
                        if (boxIdx == (drawBoxCount - 1)) {
                            for (int i = 0; i < data.layer2.length; i++) {
                                data.layers[i][0] = (byte) (-data.layer2[i][2]);
                                data.layers[i][2] = (byte) (-data.layer2[i][0]);
                                data.layers[i][1] = data.layer2[i][1];
                                data.layers[i][3] = data.layer2[i][3];
                                data.layer1[i][0] = (byte) (-data.layer3[i][2]);
                                data.layer1[i][2] = (byte) (-data.layer3[i][0]);
                                data.layer1[i][1] = data.layer3[i][1];
                                data.layer1[i][3] = data.layer3[i][3];
                            }
                        }
                        break;
                }
                // Each frame lists parts as groups of four: a signed short region index, then
                // signed bytes for the transform bits and the x and y offsets.
                int primCount = dis.readUnsignedByte();
                data.drawBoxes[boxIdx] = new short[primCount * 4];
                for (int j = 0; j < (primCount * 4); j++) {
                    if ((j % 4) == 0) {
                        data.drawBoxes[boxIdx][j] = dis.readShort();
                    } else {
                        data.drawBoxes[boxIdx][j] = dis.readByte();
                    }
                }
            }
            // Each sequence is a list of slots, each a short frame index followed by a byte
            // duration in ticks; sequenceLengths keeps the slot count.
            int sequenceCount = dis.readUnsignedShort();
            data.sequenceLengths = new byte[sequenceCount];
            data.sequences = new short[sequenceCount][];
            for (int sequenceIdx = 0; sequenceIdx < sequenceCount; sequenceIdx++) {
                int drawSlots = dis.readUnsignedByte();
                data.sequenceLengths[sequenceIdx] = (byte) drawSlots;
                data.sequences[sequenceIdx] = new short[drawSlots * 2];
                for (int k = 0; k < (drawSlots * 2); k++) {
                    if ((k % 2) == 0) {
                        data.sequences[sequenceIdx][k] = dis.readShort();
                    } else {
                        data.sequences[sequenceIdx][k] = dis.readByte();
                    }
                }
            }
            closeStream(dis);
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads through the class of a String literal, so the path must be absolute, starting with a
     * slash, as loadAnimation passes it.
     */
    private static DataInputStream openResource(String resourcePath) {
        return new DataInputStream("QN".getClass().getResourceAsStream(resourcePath));
    }

    /**
     * Close errors are ignored; the collection request runs after a successful close.
     */
    private static void closeStream(DataInputStream dis) {
        try {
            dis.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one frame of an animation at (x, y). Each part's region is copied from its sprite
     * sheet, with the part's own flip bits combined with the caller's flips.
     */
    private static void drawFrame(int[] animIds, Graphics g, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
        MapData data = getAnimData(animIds);
        short[] drawBox = data.drawBoxes[frameIndex];
        short[] primitives = data.primitives;
        int boxCount = drawBox.length;
        for (int i = 0; i < boxCount; i += 4) {
            int baseIdx = 5 * (drawBox[i] & 0xffff);
            int transform = (drawBox[i + 1] & 0xff);
            // The region's first field is an index into animIds, and that entry is the assetCache
            // slot holding the sheet image.
            int image = animIds[primitives[baseIdx]];
            short regX = primitives[baseIdx + 1];
            short regY = primitives[baseIdx + 2];
            short regW = primitives[baseIdx + 3];
            short regH = primitives[baseIdx + 4];
            // A caller flip and a part flip cancel out, e.g. flipX true with transform bit 1 set
            // draws the region unflipped.
            boolean tFlipX = flipX ^ ((transform & 1) != 0);
            boolean tFlipY = flipY ^ ((transform & 2) != 0);
            // The caller's flips mirror the part's offset around (x, y).
            int dx = flipX ? (x - drawBox[i + 2]) : (x + drawBox[i + 2]);
            int dy = flipY ? (y - drawBox[i + 3]) : (y + drawBox[i + 3]);
            // A flipped region is shifted back by its width or height so it covers the same span
            // it would cover unflipped.
            dx -= tFlipX ? regW : 0;
            dy -= tFlipY ? regH : 0;
            // 0 means no flip, 1 horizontal, 2 vertical and 3 both, which drawSpriteRegion turns
            // into drawRegion transforms.
            int drawTransform = 0;
            if (tFlipX || tFlipY) {
                if (tFlipX && !tFlipY) {
                    drawTransform = 1;
                } else if (!tFlipX && tFlipY) {
                    drawTransform = 2;
                } else {
                    drawTransform = 3;
                }
            }
            drawSpriteRegion(g, (Image) assetCache[image], regX, regY, regW, regH, drawTransform, dx, dy, 0);
        }
    }

    /**
     * Draws a width x height region of image with its corner at (dx, dy) after the anchor
     * adjustment. Unflipped regions are drawn through a clip; flipped ones go through drawRegion.
     */
    private static void drawSpriteRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int dx, int dy, int anchor) {
        // Without a transform the clip limits drawing to the region and the whole sheet is drawn
        // offset by the region's position, so only that part shows.
        if (transform == 0) {
            int[] offsets = frameOffset(anchor, width, height);
            g.setClip(dx + offsets[0], dy + offsets[1], width, height);
            g.drawImage(image, dx - srcX + offsets[0], dy - srcY + offsets[1], 0);
            g.setClip(0, 0, 260, 340);
            return;
        } else if (transform == 2) {
            transform = 1;
        } else if (transform == 1) {
            transform = 2;
        }
        try {
            g.drawRegion(image, srcX, srcY, width, height, transform, dx, dy, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Converts a Graphics anchor into the offset from the anchor point to the top-left corner,
     * e.g. HCENTER|BOTTOM (33) for a 20 x 10 region gives {-10, -10}. Anchors not listed,
     * including 0 and TOP|LEFT, give {0, 0}.
     */
    private static int[] frameOffset(int anchor, int width, int height) {
        int originX = 0;
        int originY = 0;
        switch (anchor) {
            case 3:
                originX = width >> 1;
                originY = height >> 1;
                break;

            case 6:
                originY = height >> 1;
                break;

            case 10:
                originX = width;
                originY = height >> 1;
                break;

            case 17:
                originX = width >> 1;
                break;

            case 24:
                originX = width;
                break;

            case 33:
                originX = width >> 1;
                originY = height;
                break;

            case 36:
                originY = height;
                break;

            case 40:
                originX = width;
                originY = height;
                break;
        }
        return new int[]{-originX, -originY};
    }

    /**
     * Advances state by one tick. buffer holds the frame index, sequence index, slot in the
     * sequence and ticks spent in the slot; the return is true only on the tick that wraps the
     * sequence.
     */
    private boolean advanceFrame(Slots state) {
        boolean looped = false;
        MapData data = getAnimData(state.data);
        state.buffer[3]++;
        // The slot lasts as many ticks as its duration byte, e.g. a duration of 2 moves on at the
        // second call.
        if (state.buffer[3] < data.sequences[state.buffer[1]][(state.buffer[2] << 1) + 1]) {
            return false;
        }
        state.buffer[2]++;
        // Past the last slot playback restarts at head, or at slot 0 when head is -1.
        if (state.buffer[2] > (data.sequenceLengths[state.buffer[1]] - 1)) {
            state.buffer[2] = (state.head != -1 ? state.head : 0);
            looped = true;
        }
        state.buffer[0] = getFrameIndex(data, state.buffer[1], state.buffer[2]);
        state.buffer[3] = 0;
        return looped;
    }

    /**
     * The last entry of animIds is the assetCache slot holding the MapData.
     */
    private static MapData getAnimData(int[] animIds) {
        short animId = (short) animIds[(animIds.length - 1)];
        return (MapData) assetCache[animId];
    }

    /**
     * The slot's even entry is its frame index, read as an unsigned byte.
     */
    private static int getFrameIndex(MapData data, int sequence, int slot) {
        return (data.sequences[sequence][(slot << 1)] & 0xff);
    }

    /**
     * Starts sequence animIndex from its first slot unless it is already playing and force is
     * false, and returns the ready flag either way.
     */
    private boolean resetAnim(Slots state, int animIndex, int head, int tail, boolean force) {
        MapData data = getAnimData(state.data);
        // With the non-short-circuit & both sides are evaluated; the sequence stays untouched only
        // when force is false and animIndex is already playing.
        if (!force & animIndex == state.buffer[1]) {
            return state.ready;
        }
        state.buffer[1] = animIndex;
        state.buffer[2] = 0;
        state.buffer[3] = 0;
        state.buffer[0] = getFrameIndex(data, state.buffer[1], state.buffer[2]);
        state.ready = false;
        state.current = -1;
        state.head = state.buffer[1];
        state.head = (byte) head;
        return state.ready;
    }

    private static boolean equalsInt(int keyCode, int target) {
        if (keyCode == target) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Select is the normalised fire code 5, the 5 key or soft-key code 6.
     */
    private static boolean isSelectKey(int key) {
        if (!equalsInt(key, 5) && !equalsInt(key, KEY_NUM5) && !equalsInt(key, 6)) {
            return false;
        }
        return true;
    }

    /**
     * Back is soft-key code 7 or the pound key.
     */
    private static boolean isBackKey(int key) {
        if (!equalsInt(key, 7) && !equalsInt(key, KEY_POUND)) {
            return false;
        }
        return true;
    }

    /**
     * Up accepts the normalised code 1 from the UP game action or the 2 key; the matching helpers
     * below do the same for down, left and right.
     */
    private static boolean isUpKey(int key) {
        if (!equalsInt(key, 1) && !equalsInt(key, KEY_NUM2)) {
            return false;
        }
        return true;
    }

    private static boolean isDownKey(int key) {
        if (!equalsInt(key, 2) && !equalsInt(key, KEY_NUM8)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftKey(int key) {
        if (!equalsInt(key, 3) && !equalsInt(key, KEY_NUM4)) {
            return false;
        }
        return true;
    }

    private static boolean isRightKey(int key) {
        if (!equalsInt(key, 4) && !equalsInt(key, KEY_NUM6)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null and prints the name when the image cannot be loaded.
     */
    private static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception ex) {
            System.out.println("Not find Image " + name);
        }
        return img;
    }

    /**
     * Reveals and then hides the splash image in 6-pixel horizontal bands: each band shows its top
     * sliceStep rows, which grow from 0 to 6 over the first 40 frames, hold until frame 90 and
     * shrink back to 0 by frame 141.
     */
    private void drawSplash(Graphics g, Image image) {
        this.splashTimer++;
        // The count is rounded down, so rows past the last full band are never drawn.
        this.sliceCount = image.getHeight() / 6;
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        for (int slice = 0; slice < this.sliceCount; slice++) {
            // Each band is a clip of height sliceStep at the band's top, so the image is redrawn
            // once per band.
            g.setClip(240 - image.getWidth() >> 1, (320 - image.getHeight() >> 1) + (slice * 6), 240, this.sliceStep);
            g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 0);
        }
        g.setClip(0, 0, 240, 320);
        // sliceStep is set after drawing, so the new value shows on the next frame; e.g. at frame
        // 35 it becomes 3 and each band shows 3 rows.
        if (this.splashTimer > 140) {
            this.sliceStep = 0;
        } else if (this.splashTimer > 130) {
            this.sliceStep = 1;
        } else if (this.splashTimer > 120) {
            this.sliceStep = 2;
        } else if (this.splashTimer > 110) {
            this.sliceStep = 3;
        } else if (this.splashTimer > 100) {
            this.sliceStep = 4;
        } else if (this.splashTimer > 90) {
            this.sliceStep = 5;
        } else if (this.splashTimer > 60) {
            this.sliceStep = 6;
        } else if (this.splashTimer > 50) {
            this.sliceStep = 6;
        } else if (this.splashTimer > 40) {
            this.sliceStep = 6;
        } else if (this.splashTimer > 30) {
            this.sliceStep = 3;
        } else if (this.splashTimer > 20) {
            this.sliceStep = 2;
        } else if (this.splashTimer > 10) {
            this.sliceStep = 1;
        }
    }

    /**
     * Normalises a key into keyCode and pendingKey: game actions become 1 to 4, known soft-key
     * codes become 5 to 7, and number keys 2, 4, 6 and 8 keep their own codes; it then scrolls the
     * purchase text.
     */
    public final void keyPressed(int key) {
        // The absolute value folds negative device key codes, e.g. -6 becomes 6.
        this.keyCode = Math.abs(key);
        int absKey = this.keyCode;
        try {
            // getGameAction throws for codes that are not valid keys, such as 0 from
            // pointerPressed; the exception is ignored.
            switch (getGameAction(key)) {
                case UP:
                    this.keyCode = 1;
                    break;
                case LEFT:
                    this.keyCode = 3;
                    break;
                case RIGHT:
                    this.keyCode = 4;
                    break;
                case DOWN:
                    this.keyCode = 2;
                    break;
            }
        } catch (Exception ex) {
        }
        // Applied to the original absolute code when no game action matched, grouping several raw
        // codes into the select and soft-key codes.
        switch (this.keyCode) {
            case 5:
            case 20:
                this.keyCode = 5;
                break;
            case 6:
            case 22:
                this.keyCode = 6;
                break;
            case 7:
            case 21:
                this.keyCode = 7;
                break;
        }
        // Number keys keep their own codes even when mapped to a game action
        switch (absKey) {
            case KEY_NUM2:
                this.keyCode = 50;
                break;
            case KEY_NUM4:
                this.keyCode = 52;
                break;
            case KEY_NUM6:
                this.keyCode = 54;
                break;
            case KEY_NUM8:
                this.keyCode = 56;
                break;
        }
        // pendingKey stays set until updateState uses it or keyReleased clears it.
        this.pendingKey = this.keyCode;
        handleScroll(this.keyCode);
    }

    /**
     * Clears the key whichever key was released, so updateState stops repeating held scroll keys.
     */
    public final void keyReleased(int key) {
        this.keyCode = 0;
        this.pendingKey = 0;
    }

}
