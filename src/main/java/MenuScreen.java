/*
 * Drives a sliding menu panel and the full-screen pages it opens, with the integer state choosing
 * what paint and handleKey do: 0 is the panel list, 1 a message box, 2 paged help text, 3 a sound
 * switch, 5 a two-row trade grid, and showAbout sets 4. open aims targetX at a visible position
 * and sets active. Each update then moves currentX halfway toward targetX, and the panel turns
 * inactive and runs onSlideDone once it arrives back at finalX. Subclasses supply the panel's
 * contents through paintLayer and its key actions through onClose, onConfirm and onSelect. The
 * constructor reads the help, about and trade tables from GameCanvas systemInfo once, while images
 * are loaded again whenever a field is null.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MenuScreen {
   
    public CachedImage systemImage;
    
    public CachedImage windowImage;

    public CachedImage titleImage;

    private CachedImage levelInfoImage;
    
    private CachedImage buyIconsImage;
    
    /**
     * The panel rests at finalX, the right screen edge, so it starts out of view; open changes
     * only targetX, and retarget sends the target back here.
     */
    public int currentX = GameConstants.screenWidth;
    public int currentY = 25;
    public int targetX = GameConstants.screenWidth;
    public int targetY = 25;
    public int finalX = GameConstants.screenWidth;
    public int finalY = 25;
    
    /**
     * Index into the panel's items; handleKey keeps it in 0..itemCount-1 by wrapping at both ends.
     */
    public int selectedIndex;
    public int itemCount;
    /**
     * While false, paint, update and handleKey do nothing at all.
     */
    public boolean active;
    
    public String messageText;
    /**
     * Page shown by paint and handled by handleKey; the panel list is 0 and the other pages use
     * the values that paint and handleKey switch on.
     */
    public int state;
    
    /**
     * Set by showMessage: backHint makes paintMessage draw the soft keys, toggleHint the left key.
     */
    private boolean backHint;
    private boolean toggleHint;

    /**
     * One entry per page, where [0] is the centred title and [1] the body that wraps and scrolls.
     */
    private String[][] helpLines;
    private int helpIndex;
    /**
     * Y of the body's first line; it starts at helpScrollMin and only goes lower, in
     * helpScrollStep steps, while paging through a long body.
     */
    private int helpScroll;
    private int helpScrollMin;
    /**
     * Body height in pixels, set by measureHelp; it decides whether more text lies below the
     * visible area.
     */
    private int helpTextHeight;
    private String[][] aboutLines;
    private int aboutIndex;
    private int aboutScroll;
    private int aboutScrollMin;
    private int aboutTextHeight;
    private int helpScrollStep;
    private int aboutScrollStep;
    private CachedImage arrowHelpImage;

    public int tradeIndex;
    /**
     * X offsets of the four trade columns from the grid's left edge; the two rows sit 34 pixels
     * apart.
     */
    public static final int[] columnOffsets = { 0, 34, 68, 131 };
    /**
     * Offset of the trade grid's top-left corner from the screen centre.
     */
    public static final TilePoint tradeOrigin = new TilePoint(-82, 52);
   

    /**
     * Row i is read from "trade"+i; handleTradeKey uses [0] as the money price and [1] as the
     * amount granted.
     */
    private int[][] tradeCosts;

    public MenuScreen(int items) {
        
        loadImages();
        active = false;
        setItemCount(items);
        // count the "helpN" entries until one has no body
        int count = 0;
        // Example: if help1 and help2 have bodies and help3 has at most one element, the loop
        // stops with count 3 and two pages are kept; a first key without a body leaves the array
        // empty.
        do {
            count++;
        } while (GameCanvas.getInstance().systemInfo
                .getStringArray("help" + count).length > 1);
        helpLines = new String[count - 1][];
        for (int i = 0; i < helpLines.length; i++) {
            helpLines[i] = GameCanvas.getInstance().systemInfo
                    .getStringArray("help" + (i + 1));
        }
        count = 0;
        do {
            count++;
        } while (GameCanvas.getInstance().systemInfo
                .getStringArray("about" + count).length > 1);
        aboutLines = new String[count - 1][];
        for (int i = 0; i < aboutLines.length; i++) {
            aboutLines[i] = GameCanvas.getInstance().systemInfo
                    .getStringArray("about" + (i + 1));
        }
        
        // Exactly eight rows, one per grid cell, matching the 0..7 range handleTradeKey keeps
        // tradeIndex in.
        tradeCosts = new int[8][];
        for (int i = 0; i < tradeCosts.length; i++) {
            tradeCosts[i] = GameCanvas.getInstance().systemInfo
                    .getIntArray("trade" + i);
        }

        // Titles are drawn at y 22, so the body starts one line plus 2 pixels below, the same y
        // paintHelp and paintAbout clip the body to.
        helpScrollMin = 22 + GameConstants.lineHeight + 2;
        helpScroll = helpScrollMin;
        aboutScrollMin = 22 + GameConstants.lineHeight + 2;
        aboutScroll = aboutScrollMin;
        // A scroll step is the body area's height, from the body top to 16 pixels above the
        // bottom, rounded down to whole lines. Example with screenHeight 208 and lineHeight 16:
        // min 40, (208-40-16)/16 = 9, step 144; very small screens still get one line per step.
        helpScrollStep = (GameConstants.screenHeight - helpScrollMin - 16)
                / GameConstants.lineHeight * GameConstants.lineHeight;
        if (helpScrollStep < GameConstants.lineHeight) {
            helpScrollStep = GameConstants.lineHeight;
        }
        aboutScrollStep = (GameConstants.screenHeight - aboutScrollMin - 16)
                / GameConstants.lineHeight * GameConstants.lineHeight;
        if (aboutScrollStep < GameConstants.lineHeight) {
            aboutScrollStep = GameConstants.lineHeight;
        }
    }

    /**
     * Help is always entered at page 0.
     */
    public void showHelp() {
        helpIndex = 0;
        state = 2;
        helpScroll = helpScrollMin;
        measureHelp();
    }

    /**
     * Measures the current about page first so its scroll limits and arrows know the body height
     * before it is shown.
     */
    public void showAbout() {
        measureAbout();
        state = 4;
    }

    /**
     * Each image loads only while its field is null, so calling this from paint, update and open
     * costs nothing once loaded and loads again any image that is null.
     */
    private void loadImages() {
        if (systemImage == null) {
            systemImage = CachedImage.load("/system.png", false);
        }
        if (windowImage == null) {
            windowImage = CachedImage.load("/window.png", false);
        }
        if (levelInfoImage == null) {
            levelInfoImage = CachedImage.load("/levelInfo.png", false);
        }
        if (buyIconsImage == null) {
            buyIconsImage = CachedImage.load("/buyIcons.png", false);
        }
        if (titleImage == null) {
            titleImage = CachedImage.load("/titleInfo.png", false);
        }
        if (arrowHelpImage == null) {
            arrowHelpImage = CachedImage.load("/upDownTriHelp.png", false);
        }
    }

    
    /**
     * Hook run when the panel ends its slide back to finalX, or at once from snapToFinal; it does
     * nothing unless overridden.
     */
    public void onSlideDone() {
    }

    
    public void setItemCount(int count) {
        itemCount = count;
    }

    
    /**
     * Switches to the message page; paintMessage wraps the text into its box.
     */
    public void showMessage(String msg, boolean okHint, boolean switchHint) {
        state = 1;
        messageText = msg;
        backHint = okHint;
        toggleHint = switchHint;
    }

    
    public void paint(Graphics g) {
        if (active) {
            loadImages();
            switch (state) {
            case 0:
                g.setClip(0, 0, GameConstants.screenWidth,
                        GameConstants.screenHeight);
                // The panel image is drawn at the sliding position, and the subclass layer gets
                // the y of the image's vertical middle.
                systemImage.draw(g, currentX, currentY, 0);
               
                paintLayer(g, currentY + systemImage.getImage().getHeight() / 2);

                GameCanvas.getInstance().drawMiddleKey(g);
                break;
            case 1:
                paintMessage(g);
                break;
            case 2:
                paintHelp(g);
                break;
            case 3:
                paintSound(g);
                break;
            case 4:
                paintAbout(g);
                break;
            case 5:
                paintTrade(g);
                break;
            }
        }
    }

    
    /**
     * Draws the quest list, the eight trade icons and the price of the selected icon over the
     * levelInfo backdrop.
     */
    private void paintTrade(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        levelInfoImage.draw(g, GameConstants.screenWidth / 2,
                GameConstants.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
       
        // Quest rows are listed from a fixed point up and left of centre, one lineHeight apart.
        int qx = GameConstants.screenWidth / 2 - 93;
        int qy = GameConstants.screenHeight / 2 - 107;
        for (int i = 0; i < BattleScreen.getInstance().quests.size(); i++) {
            ((Quest) BattleScreen.getInstance().quests.elementAt(i)).drawLine(g,
                    qx, qy + i * GameConstants.lineHeight, true);
        }

        int ny = GameConstants.screenHeight / 2 + tradeOrigin.pixelY;
        int nx = GameConstants.screenWidth / 2 + tradeOrigin.pixelX;
        // two rows of four icons, each cut from the icon strip
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 4; c++) {
                // For icon k = r*4+c the draw position moves left by k*32 while the 32x32 region
                // stays on the cell, so each cell shows the k-th 32-pixel slice; e.g. cell r=1,
                // c=1 is icon 5 with a 160-pixel shift.
                buyIconsImage.drawRegion(g, nx + columnOffsets[c]
                        - (r * 4 + c) * 32, ny + r * 34,
                        0, 0, nx + columnOffsets[c], ny + r * 34, 32, 32);
            }
        }
       
        // The price sits 26 pixels above the selected cell's top; tradeIndex 6 gives column 2 (x
        // nx+68) and row 1 (y ny+34-26 = ny+8).
        BattleScreen.getInstance().drawPrice(
                g,
                nx + columnOffsets[tradeIndex % 4],
                ny + tradeIndex / 4 * 34 - 26,
                new int[] { tradeCosts[tradeIndex][0] });
        GameCanvas.getInstance().drawMiddleKey(g);
    }

    
    /**
     * Message text wraps inside a 112 by 64 box centred on screen, over the window image.
     */
    public void paintMessage(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        windowImage.draw(g, GameConstants.screenWidth / 2,
                GameConstants.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        int tw = 112;
        int th = 64;
        int drawXMsg = GameConstants.screenWidth / 2 - tw / 2;
        int drawY = GameConstants.screenHeight / 2 - th / 2;
        TextRenderer.drawText(g, messageText.toCharArray(),
                GameCanvas.getInstance().font, GameConstants.lineHeight, 0, tw,
                drawXMsg, drawY,
                0, drawXMsg, drawY, tw, th, 0x492C12, true, false, 0);
        if (backHint) {
            // Passes whether this menu is a BattleOptionMenu, so the soft-key drawing can depend
            // on it.
            GameCanvas.getInstance().drawSoftKeys(g,
                    this instanceof BattleOptionMenu);
        }
        if (toggleHint) {
            GameCanvas.getInstance().drawLeftKey(g);
        }
    }

    
    /**
     * Draws the sound page: a flat background, the title image and a centred label whose word
     * depends on GameCanvas.soundOn, the same flag toggleSound flips.
     */
    public void paintSound(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0x2B2A22);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        // The clip keeps only the top half of the title image's area and the image is drawn half
        // its height higher, so its lower half is what shows; paintHelp draws it unshifted to show
        // the upper half.
        g.setClip(GameConstants.screenWidth - titleImage.getImage().getWidth(),
                0, titleImage.getImage().getWidth(),
                titleImage.getImage().getHeight() / 2);
        titleImage.draw(g, GameConstants.screenWidth, 0
                - titleImage.getImage().getHeight() / 2, 
                        Graphics.TOP | Graphics.RIGHT);
        StringBuffer buf = new StringBuffer("\u58f0\u97f3:< "); 
        if (GameCanvas.getInstance().soundOn) {
            buf.append("\u5f00"); 
        } else {
            buf.append("\u5173"); 
        }
        buf.append(" >");
        // The label's width is used to centre it horizontally, and the y places its line at the
        // vertical middle.
        int fw = GameCanvas.getInstance().font.stringWidth(buf.toString());
        TextRenderer.drawText(g, buf.toString().toCharArray(),
               GameCanvas.getInstance().font, GameConstants.lineHeight, 0,
                GameConstants.screenWidth - 8, GameConstants.screenWidth / 2
                        - fw / 2, GameConstants.screenHeight / 2
                        - GameConstants.lineHeight / 2, 0, 0, 0,
                GameConstants.screenWidth, GameConstants.screenHeight, 0xFFFFFF,
                true, false, 0);
        GameCanvas.getInstance().drawMiddleKey(g);
    }

    
    /**
     * Help page: title centred at y 22, then the body of helpLines[helpIndex] starting at
     * helpScroll.
     */
    public void paintHelp(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0x2B2A22);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setClip(GameConstants.screenWidth - titleImage.getImage().getWidth(),
                0, titleImage.getImage().getWidth(),
                titleImage.getImage().getHeight() / 2);
        titleImage.draw(g, GameConstants.screenWidth, 0, 
                Graphics.TOP | Graphics.RIGHT);
        int topAreaY = 22;

        TextRenderer.drawText(
                g,
                helpLines[helpIndex][0].toCharArray(),
                GameCanvas.getInstance().font,
                GameConstants.lineHeight,
                0,
                GameConstants.screenWidth - 8,
                GameConstants.screenWidth / 2
                        - GameCanvas.getInstance().font
                                .stringWidth(helpLines[helpIndex][0]) / 2,
                topAreaY, 0, 0, 0, GameConstants.screenWidth,
                GameConstants.screenHeight, 0xFFFFFF, true, false, 0);
        int helpTxtY = topAreaY + GameConstants.lineHeight + 2;
        
        // The body starts at helpScroll but is clipped from helpTxtY down to 16 pixels above the
        // bottom, so lines scrolled upward vanish under the title area.
        TextRenderer.drawText(
                g,
                helpLines[helpIndex][1].toCharArray(),
                GameCanvas.getInstance().font,
                GameConstants.lineHeight,
                0,
                GameConstants.screenWidth - 32,
                16,
                helpScroll,
                0,
                0,
                helpTxtY,
                GameConstants.screenWidth,
                GameConstants.screenHeight - helpTxtY - 16,
                0xFFFFFF, true, false, 0);
        GameCanvas.getInstance().drawMiddleKey(g);
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);

        // Side triangles at mid-height mark the keys that change page; update animates them while
        // state is 2.
        LevelChooser.getInstance().getTriLeftSprite().draw(g, 16,
                GameConstants.screenHeight / 2);
        LevelChooser.getInstance()
                .getTriRightSprite()
                .draw(g, GameConstants.screenWidth - 16,
                        GameConstants.screenHeight / 2);
        
        // more text below
        if (helpScroll + helpTextHeight > GameConstants.screenHeight - 16) {
            // Same test handleHelpKey uses before scrolling down, so this arrow shows exactly
            // while another step is possible.
            arrowHelpImage
                    .drawRegion(g,
                            GameConstants.screenWidth / 2,
                            GameConstants.screenHeight - 1,
                            Graphics.BOTTOM | Graphics.HCENTER,
                            0,
                            GameConstants.screenWidth / 2 - 6,
                            GameConstants.screenHeight - 1 - 7,
                            11, 7);
        }
        // more text above
        if (helpScroll < helpScrollMin) {
            // Drawn 8 pixels above the lower arrow, and only once the body has moved above its
            // start.
            arrowHelpImage
                    .drawRegion(g,
                            GameConstants.screenWidth / 2,
                            GameConstants.screenHeight - 1,
                            Graphics.BOTTOM | Graphics.HCENTER,
                            0,
                            GameConstants.screenWidth / 2 - 6,
                            GameConstants.screenHeight - 1 - 15,
                            11, 7);
        }
    }
    /**
     * Same layout as paintHelp for aboutLines, on a darker background, without the title image and
     * with the middle key drawn last.
     */
    public void paintAbout(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0x161616);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        int topAreaY = 22;

        TextRenderer.drawText(
                g,
                aboutLines[aboutIndex][0].toCharArray(),
                GameCanvas.getInstance().font,
                GameConstants.lineHeight,
                0,
                GameConstants.screenWidth - 8,
                GameConstants.screenWidth / 2
                        - GameCanvas.getInstance().font
                                .stringWidth(aboutLines[aboutIndex][0]) / 2,
                topAreaY, 0, 0, 0, GameConstants.screenWidth,
                GameConstants.screenHeight, 0xFFFFFF, true, false, 0);
        int helpTxtY = topAreaY + GameConstants.lineHeight + 2;

        // As in paintHelp, the body starts at aboutScroll and is clipped between helpTxtY and 16
        // pixels above the bottom.
        TextRenderer.drawText(
                g,
                aboutLines[aboutIndex][1].toCharArray(),
                GameCanvas.getInstance().font,
                GameConstants.lineHeight,
                0,
                GameConstants.screenWidth - 32,
                16,
                aboutScroll,
                0,
                0,
                helpTxtY,
                GameConstants.screenWidth,
                GameConstants.screenHeight - helpTxtY - 16,
                0xFFFFFF, true, false, 0);

        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);

        LevelChooser.getInstance().getTriLeftSprite().draw(g, 16,
                GameConstants.screenHeight / 2);
        LevelChooser.getInstance()
                .getTriRightSprite()
                .draw(g, GameConstants.screenWidth - 16,
                        GameConstants.screenHeight / 2);
        // scrollDown
        if (aboutScroll + aboutTextHeight > GameConstants.screenHeight - 16) {
            // Same test handleAboutKey uses before scrolling down.
            arrowHelpImage
                    .drawRegion(g,
                            GameConstants.screenWidth / 2,
                            GameConstants.screenHeight - 1,
                            Graphics.BOTTOM | Graphics.HCENTER,
                            0,
                            GameConstants.screenWidth / 2 - 6,
                            GameConstants.screenHeight - 1 - 7,
                            11, 7);
        }
        // scrollUp
        if (aboutScroll < aboutScrollMin) {
            arrowHelpImage
                    .drawRegion(g,
                            GameConstants.screenWidth / 2,
                            GameConstants.screenHeight - 1,
                            Graphics.BOTTOM | Graphics.HCENTER,
                            0,
                            GameConstants.screenWidth / 2 - 6,
                            GameConstants.screenHeight - 1 - 15,
                            11, 7);
        }
        GameCanvas.getInstance().drawMiddleKey(g);
    }

    
    /**
     * Subclass draws the panel's contents; rearY is the vertical middle of systemImage at its
     * current position.
     */
    public abstract void paintLayer(Graphics g, int rearY);

    
    public void update() {
        if (active) {
            loadImages();
            // move halfway toward the target each frame
            int dx = Math.abs(currentX - targetX) / 2;
            if (dx < 1) {
                dx = 1;
            }
            if (currentX > targetX) {
                currentX -= dx;
            } else if (currentX < targetX) {
                currentX += dx;
            }
            dx = Math.abs(currentY - targetY) / 2;
            if (dx < 1) {
                dx = 1;
            }
            if (currentY > targetY) {
                currentY -= dx;
            } else if (currentY < targetY) {
                currentY += dx;
            }
            // Only X is compared with finalX, so arriving after open keeps the panel active; the
            // slide that ends at finalX after retarget is what ends it.
            if (currentX == targetX && currentY == targetY) {
                if (targetX == finalX) {
                    active = false;
                    onSlideDone();
                }
            }
            // Only the help page animates the side triangles here.
            if (state == 2) {
                updateScrollBars();
            }
        }
    }

    
    public void updateScrollBars() {
        LevelChooser.getInstance().getTriLeftSprite().update();
        LevelChooser.getInstance().getTriRightSprite().update();
    }

    
    /**
     * Starts the slide back to the rest position; update finishes it over later frames.
     */
    public void retarget() {
        targetX = finalX;
        targetY = finalY;
    }

    
    /**
     * Jumps straight to the rest position and runs onSlideDone at once instead of easing there.
     */
    public void snapToFinal() {
        currentX = finalX;
        currentY = finalY;
        targetX = finalX;
        targetY = finalY;
        onSlideDone();
    }

    /**
     * Releases the panel and page images; loadImages loads them again when needed.
     */
    public void unload() {
        systemImage = CachedImage.release(systemImage);
        windowImage = CachedImage.release(windowImage);
        titleImage = CachedImage.release(titleImage);
        levelInfoImage = CachedImage.release(levelInfoImage);
        buyIconsImage = CachedImage.release(buyIconsImage);
        arrowHelpImage = CachedImage.release(arrowHelpImage);
    }

    
    /**
     * Resets to the panel list with the first item selected and aims the slide so the whole
     * systemImage sits against the right edge.
     */
    public void open() {
        loadImages();
        state = 0;
        selectedIndex = 0;
        targetX = GameConstants.screenWidth - systemImage.getImage().getWidth();
        active = true;
    }

    
    /**
     * The help and trade handlers run first, and the same input then also goes through the shared
     * checks below.
     */
    public void handleKey(InputState input) {
        if (active) {
            switch (state) {
            case 2:
                handleHelpKey(input);
                break;
            case 5:
                handleTradeKey(input);
                break;
            case 4:
                handleAboutKey(input);
                break;
            }
            // Keys 3 and 4 move the selection only on the panel list, wrapping: with itemCount 4,
            // key 3 from 0 gives 3 and key 4 from 3 gives 0.
            if (input.isPressed(3)) {
                switch (state) {
                case 0:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    break;
                }
            } else if (input.isPressed(4)) {
                switch (state) {
                case 0:
                    selectedIndex++;
                    if (selectedIndex > itemCount - 1) {
                        selectedIndex = 0;
                    }
                    break;
                }
            } else if (input.isPressed(5)) {
                switch (state) {
                case 3:
                    toggleSound();
                    break;
                }
            } else if (input.isPressed(6)) {
                switch (state) {
                case 3:
                    toggleSound();
                    break;
                }
            } else if (input.isPressed(2)) {
                switch (state) {
                case 3:
                    toggleSound();
                    break;
                }
                onConfirm();
            } else if (input.isPressed(0)) {
              
                onSelect();
            } else if (input.isPressed(1)) {
                switch (state) {
                case 0:
                    onClose();
                    break;
                case 6:
                    break;
                default:
                    Cursor.getInstance().setTargetToHome();
                    state = 0;
                    break;
                }
            }
        }
    }

    
    /**
     * Cells are numbered row by row, 0..3 on top and 4..7 below. Keys 5 and 6 step by one and
     * cross rows (3 to 4); keys 3 and 4 jump a row by four; the index always stays in 0..7.
     */
    private void handleTradeKey(InputState input) {
        boolean moved = false;
        if (input.isPressed(5)) {
            if (tradeIndex > 0) {
                tradeIndex--;
            }
            // moved is set even at an edge, so the cursor is re-aimed at the unchanged cell.
            moved = true;
        } else if (input.isPressed(6)) {
            if (tradeIndex < 7) {
                tradeIndex++;
            }
            moved = true;
        } else if (input.isPressed(3)) {
            if (tradeIndex > 3) {
                tradeIndex -= 4;
            }
            moved = true;
        } else if (input.isPressed(4)) {
            if (tradeIndex < 4) {
                tradeIndex += 4;
            }
            moved = true;
        } else if (input.isPressed(2)) {
            // A purchase needs money at least equal to the price, or nothing changes and nothing
            // is logged. Cells 0 to 2 add to woodStock, 3 raises workerCap and workers together, 4
            // to 6 add stone, and 7 raises gemCap and gems together.
            if (BattleScreen.getInstance().money >= tradeCosts[tradeIndex][0]) {
                BattleScreen.getInstance().money -= tradeCosts[tradeIndex][0];
                switch (tradeIndex) {
                case 0:
                case 1:
                case 2:
                    BattleScreen.getInstance().woodStock += tradeCosts[tradeIndex][1];
                    break;
                case 3:
                    BattleScreen.getInstance().workerCap += tradeCosts[tradeIndex][1];
                    BattleScreen.getInstance().workers += tradeCosts[tradeIndex][1];
                    break;
                case 4:
                case 5:
                case 6:
                    BattleScreen.getInstance().stone += tradeCosts[tradeIndex][1];
                    break;
                case 7:
                    BattleScreen.getInstance().gemCap += tradeCosts[tradeIndex][1];
                    BattleScreen.getInstance().gems += tradeCosts[tradeIndex][1];
                    break;
                }
                BattleScreen.getInstance().messageLog.add(GameCanvas
                        .getInstance().systemInfo.get("log.buySuccess"));
            }
        }
        if (moved) {
            // The cursor goes 24 pixels right and down from the cell's corner; tradeIndex 5 gives
            // x screenWidth/2 - 82 + 34 + 24 = screenWidth/2 - 24 and y screenHeight/2 + 52 + 34 +
            // 24 = screenHeight/2 + 110.
            Cursor.getInstance().setTarget(GameConstants.screenWidth/2 + tradeOrigin.pixelX
                        + columnOffsets[tradeIndex % 4] + 24,
                        GameConstants.screenHeight/2 + tradeOrigin.pixelY
                        + tradeIndex / 4 * 34 + 24);
        }
    }

    /**
     * Body height is lineHeight times the wrapped line count at width screenWidth - 32, the width
     * paintHelp draws with, so scroll limits and arrows match the drawn text.
     */
    private void measureHelp() {
        helpTextHeight = GameConstants.lineHeight
                * TextRenderer.countLines(
                        helpLines[helpIndex][1].toCharArray(),
                                    GameCanvas.getInstance().font, 0,
                        GameConstants.screenWidth - 32);
    }

    /**
     * Measured at the same width paintAbout draws with, for the same reason as measureHelp.
     */
    private void measureAbout() {
        aboutTextHeight = GameConstants.lineHeight
                * TextRenderer.countLines(
                        aboutLines[aboutIndex][1].toCharArray(),
                                    GameCanvas.getInstance().font, 0,
                        GameConstants.screenWidth - 32);
    }

    
    /**
     * Keys 5 and 6 move to the previous or next page, wrapping at both ends, and restart it at the
     * top with a fresh height.
     */
    public void handleHelpKey(InputState input) {
        if (input.isPressed(5)) {
            helpIndex--;
            if (helpIndex < 0) {
                helpIndex = helpLines.length - 1;
            }
            helpScroll = helpScrollMin;
            measureHelp();
        } else if (input.isPressed(6)) {
            helpIndex++;
            if (helpIndex >= helpLines.length) {
                helpIndex = 0;
            }
            helpScroll = helpScrollMin;
            measureHelp();
        } else if (input.isPressed(4)) {
            if (helpScroll + helpTextHeight > GameConstants.screenHeight - 16) {
                helpScroll -= helpScrollStep;
            }
        } else if (input.isPressed(3)) {
            if (helpScroll < helpScrollMin) {
                helpScroll += helpScrollStep;
            }
        }
    }

   
    /**
     * Same paging and scrolling rules as handleHelpKey, applied to the about pages.
     */
    public void handleAboutKey(InputState input) {
        if (input.isPressed(5)) {
            aboutIndex--;
            if (aboutIndex < 0) {
                aboutIndex = aboutLines.length - 1;
            }
            aboutScroll = aboutScrollMin;
            measureAbout();
        } else if (input.isPressed(6)) {
            aboutIndex++;
            if (aboutIndex >= aboutLines.length) {
                aboutIndex = 0;
            }
            aboutScroll = aboutScrollMin;
            measureAbout();
        } else if (input.isPressed(4)) {
            if (aboutScroll + aboutTextHeight > GameConstants.screenHeight - 16) {
                aboutScroll -= aboutScrollStep;
            }
        } else if (input.isPressed(3)) {
            if (aboutScroll < aboutScrollMin) {
                aboutScroll += aboutScrollStep;
            }
        }
    }

    
    /**
     * Flips GameCanvas.soundOn and tells the current screen to resume or stop its sound to match
     * the new value.
     */
    public void toggleSound() {
        GameCanvas.getInstance().soundOn = !GameCanvas.getInstance().soundOn;
        if (GameCanvas.getInstance().soundOn) {
            GameCanvas.getInstance().currentScreen.playMusic();
        } else {
            GameCanvas.getInstance().currentScreen.stopMusic();
        }
    }

    
    /**
     * Run by key 1 on the panel list.
     */
    public abstract void onClose();

    
    /**
     * Run after every key 2 press while active.
     */
    public abstract void onConfirm();

   
    /**
     * Run on every key 0 press while active.
     */
    public abstract void onSelect();
}
