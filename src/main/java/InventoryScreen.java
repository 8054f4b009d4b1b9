/*
 * Shows the avatar's inventory. Two header rows show the current weapon and the selected item, and
 * a list panel opens over either one, to pick a sub-weapon on tab 0 or an item on tab 1. The
 * constructor builds the item and sub-weapon lists once, from the avatar's item counts and from
 * the "SaveGame" GameState, so later changes to those are not shown on a screen that already
 * exists. onKeyPressed switches tabs, moves the cursor, starts the panel slides and writes the
 * choice back to the avatar. paint moves a running slide one step per frame and then draws. update
 * only advances the timer that scrolls long names.
 */
import javax.microedition.lcdui.Graphics;

final class InventoryScreen implements Screen, Combatant {
    protected Player2 avatar;

    protected Rect leftRect;
    protected Rect rightRect;
    protected FramedPanel headerBox;
    protected FramedPanel listBox;
    protected FramedPanel detailBox;

    protected ScrollableText descriptionText;
    protected ScrollableText hintText;
    protected int tabIndex;
    protected boolean menuOpen;
    /**
     * Index of the entry drawn in the top visible row of the list.
     */
    protected int scrollOffset;
    /**
     * Indexes itemList on tab 1 and subWeaponList on tab 0. On tab 1 the key handling keeps it off
     * header entries.
     */
    protected int cursor;
    /**
     * Set in the constructor and set again on every paint of the open list.
     */
    protected int visibleRows;
    // 0 = list shown, 1 = sliding to details, 2 = sliding back to list, 3 = details shown
    protected int slideState;
    /**
     * First character of the visible window when a name is too long for its row.
     */
    protected int textScroll;
    /**
     * -1 means no name is scrolling. paint starts the timer for a long name that has focus, update
     * moves textScroll forward, and every key that changes focus sets it back to -1.
     */
    protected long scrollTimer;
    protected int firstItemIndex;
    protected int slideOffset;

    // Entries 9997, 9998 and 9999 are section headers, not items
    protected int[] itemList = new int[34];
    /**
     * itemList holds, in order, header 9997, owned item indices 0..20 with 9998 before index 12,
     * then header 9999 and the unlocked alchemy entries. That is at most 34 entries, filling the
     * 34 slots.
     */
    protected int itemCount = 0;
    /**
     * Owned indices among the first three sub-weapons, in ascending order. subWeaponCount says how
     * many slots are in use.
     */
    protected int[] subWeaponList = new int[3];
    protected int subWeaponCount = 0;

    /**
     * Indexed by avatar.weaponLevel and by subWeaponList entries, so both must stay in 0..2.
     */
    protected String[] weaponNames = {
        "LEATHER WHIP",
        "FLAME WHIP",
        "VAMPIRE KILLER"
    };
    /**
     * Frame numbers inside image 40. The open sub-weapon list draws frame 32 plus the list entry,
     * which gives these same frames.
     */
    protected int[] weaponIcons = {
        32, 33, 34
    };
    protected GameCore game;

    public InventoryScreen(GameCore game) {
        this.game = game;
        // Position i in the alchemy section shows flag alchemyOrder[i]. For example, position 0
        // checks alchemyUnlocked[1].
        int[] alchemyOrder = {1, 7, 8, 9, 6, 2, 4, 3, 5, 0};

        this.avatar = (Player2) this.game.getProperty("AVATAR");
        // The width and height of image 90 are used as the margin unit for the whole layout.
        int arrowW = GameSystem.getImage(90).getWidth();
        int arrowH = GameSystem.getImage(90).getHeight();

        // Header area, inset one arrow width from each side of the screen and tall enough for one
        // icon of image 40 plus 2 pixels.
        Rect r = new Rect();
        r.x = arrowW;
        r.y = arrowH;
        r.width = GameSystem.getScreenWidth() - arrowW * 2;
        r.height = 2 + GameSystem.getImage(40).getHeight();

        leftRect = new Rect();
        leftRect.x = r.x;
        // The weapon row sits half an arrow height above r, and the item row directly below it.
        leftRect.y = r.y - arrowH / 2;
        leftRect.width = r.width;
        leftRect.height = r.height;

        rightRect = new Rect();
        rightRect.x = leftRect.x;
        rightRect.y = leftRect.y + leftRect.height;
        rightRect.width = leftRect.width;
        rightRect.height = leftRect.height;

        headerBox = new FramedPanel(r, 90, 91, 92, false, 0);

        r.x = rightRect.x;
        // Moves r below the header by its height plus two arrow heights, then stretches it to one
        // arrow height above the bottom of the screen. This becomes the list panel.
        r.y = r.y + arrowH * 2 + r.height;
        r.height = GameSystem.getScreenHeight() - r.y - arrowH;
        listBox = new FramedPanel(r, 90, 91, 92, false, 0);
        // The hint text shares the list panel's rectangle and is drawn only while the list is
        // closed.
        hintText = new ScrollableText(r, 16777215, 16711935, GameSystem.getFont(1));

        // The detail panel starts one screen width to the right, off screen
        r.x = rightRect.x + GameSystem.getScreenWidth();
        detailBox = new FramedPanel(r, 90, 91, 92, false, 0);
        slideOffset = GameSystem.getImage(93).getHeight();
        // The description is placed in from the detail panel's position, and paint and
        // onKeyPressed keep it slideOffset to the right of that panel.
        r.x -= arrowW * 2;
        r.y += arrowH * 2;
        r.height += arrowH;

        descriptionText = new ScrollableText(r, 16777215, 16711935, GameSystem.getFont(1));
        firstItemIndex = 0;
        itemCount = 0;
        // The item section always starts with a header, so itemCount is at least 2 even with
        // nothing owned.
        itemList[itemCount++] = 9997;
        for (int i = 0; i < 21; i++) {
            if (i == 12) {
                // Header 9998 is inserted before index 12 whether or not item 12 is owned.
                itemList[itemCount++] = 9998;
            }
            if (avatar.itemCounts[i] >= 0) {
                itemList[itemCount++] = i;
            }
        }

        GameState gameState = (GameState) this.game.getProperty("SaveGame");

        itemList[itemCount++] = 9999;
        for (int i = 0; i < 10; i++) {
            if (gameState.alchemyUnlocked[alchemyOrder[i]]) {
                // Alchemy entries are stored as 22 plus the display position, not as the flag
                // index. Position 0 (flag 1) becomes 22, position 9 (flag 0) becomes 31. These ids
                // index the same text tables and icon frames as items.
                itemList[itemCount++] = 21 + i + 1;
            }
        }

        // Finds the first non-header entry. If every entry is a header this stays 0, and
        // onKeyPressed reads that as an empty inventory.
        for (int i = 0; i < itemCount; i++) {
            if (itemList[i] < 9997) {
                firstItemIndex = i;
                break;
            }
        }

        // Only the first three ownership flags are checked, matching the three entries of
        // weaponNames.
        for (int i = 0; i < 3; i++) {
            if (gameState.subWeaponOwned[i]) {
                subWeaponList[subWeaponCount++] = i;
            }
        }

        menuOpen = false;
        scrollOffset = 0;
        cursor = firstItemIndex;
        slideState = 0;
        textScroll = 0;
        scrollTimer = -1L;
        // Each row holds a text line, an icon and 6 pixels of padding. With a 10-pixel font, a
        // 16-pixel icon and a 150-pixel list, that is 32 per row and 150 / 32 = 4 visible rows.
        int rowHeight = 6 + GameSystem.getFont(1).getHeight() + GameSystem.getImage(40).getHeight();
        visibleRows = listBox.getBounds().height / rowHeight;
    }

    public final void setOwner(GameCore game) {
    }

    public final void onDestroy() {
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
        int screenWidth = GameSystem.getScreenWidth();
        int arrowW = GameSystem.getImage(90).getWidth();
        int arrowH = GameSystem.getImage(90).getHeight();
        // A slide moves both panels by a tenth of the screen width on each paint, so on a
        // 240-pixel screen they move 24 pixels per frame. The slide ends once the list is fully
        // past the left edge, and both panels then snap to exact positions.
        if (slideState == 1) {
            listBox.setPosition(listBox.getBounds().x - screenWidth / 10, listBox.getBounds().y);
            detailBox.setPosition(detailBox.getBounds().x - screenWidth / 10, detailBox.getBounds().y);
            descriptionText.setPosition(detailBox.getBounds().x + slideOffset, detailBox.getBounds().y - arrowH / 2);
            if (listBox.getBounds().x + listBox.getBounds().width <= 0) {
                listBox.setPosition(-(listBox.getBounds().width + arrowW), listBox.getBounds().y);
                detailBox.setPosition(arrowW, detailBox.getBounds().y);
                descriptionText.setPosition(arrowW + slideOffset, detailBox.getBounds().y - arrowH / 2);
                slideState = 3;
            }
        } else if (slideState == 2) {
            listBox.setPosition(listBox.getBounds().x + screenWidth / 10, listBox.getBounds().y);
            detailBox.setPosition(detailBox.getBounds().x + screenWidth / 10, detailBox.getBounds().y);
            descriptionText.setPosition(detailBox.getBounds().x + slideOffset, detailBox.getBounds().y - arrowH / 2);
            // The slide back ends once the list's x reaches 0 or more. The list snaps to one arrow
            // width in, and the detail panel snaps one screen width further right.
            if (listBox.getBounds().x >= 0) {
                listBox.setPosition(arrowW, listBox.getBounds().y);
                detailBox.setPosition(arrowW + screenWidth, detailBox.getBounds().y);
                descriptionText.setPosition(arrowW + screenWidth + slideOffset, detailBox.getBounds().y - arrowH / 2);
                slideState = 0;
            }
        }
        headerBox.paint(g);
        // The list is hidden only when the details are fully shown. The detail panel is drawn
        // during both slides.
        if (slideState < 3) {
            listBox.paint(g);
        }
        if (slideState > 0) {
            detailBox.paint(g);
            descriptionText.paint(g);
            GameSystem.getFont(1).drawString(g, "f", detailBox.getBounds().x, detailBox.getBounds().y + detailBox.getBounds().height / 2, 6);
        }

        GameSystem.getImage(40).draw(g, leftRect.x, leftRect.y, weaponIcons[avatar.weaponLevel], 20);
        GameSystem.getFont(1).drawString(g, weaponNames[avatar.weaponLevel], leftRect.x + GameSystem.getImage(40).getWidth(), leftRect.y + leftRect.height / 2, 6);
        if (avatar.selectedItem != -1) {
            GameSystem.getImage(40).draw(g, rightRect.x, rightRect.y, avatar.selectedItem, 20);
            String itemLabel = GameSystem.getTextLines(258)[avatar.selectedItem];
            // When the label is wider than the space beside the icon and the item header has focus
            // with the list closed, a window of (space / char width) characters starting at
            // textScroll is shown. With 80 pixels, 8-pixel characters and a 14-character label,
            // textScroll 0 to 4 show characters 0-9 through 4-13. At 5, 10 + 5 > 14, so the start
            // is shown again and textScroll goes back to 0, which gives the longer first pause.
            if (GameSystem.getFont(1).stringWidth(itemLabel) > rightRect.width - GameSystem.getImage(40).getWidth()) {
                if (!menuOpen && tabIndex == 1) {
                    if (scrollTimer == -1L) {
                        scrollTimer = GameSystem.getTimerValue();
                        textScroll = 0;
                    }
                    boolean wasEnd = false;
                    if ((rightRect.width - GameSystem.getImage(40).getWidth()) / GameSystem.getFont(1).getCharWidth() + textScroll > itemLabel.length()) {
                        itemLabel = itemLabel.substring(0, (rightRect.width - GameSystem.getImage(40).getWidth()) / GameSystem.getFont(1).getCharWidth());
                        wasEnd = true;
                    } else {
                        itemLabel = itemLabel.substring(0 + textScroll, (rightRect.width - GameSystem.getImage(40).getWidth()) / GameSystem.getFont(1).getCharWidth() + textScroll);
                    }
                    if (wasEnd) {
                        textScroll = 0;
                    }
                } else {
                    // Without focus, a long label is cut to the characters that fit.
                    itemLabel = itemLabel.substring(0, (rightRect.width - GameSystem.getImage(40).getWidth()) / GameSystem.getFont(1).getCharWidth());
                }
            }
            GameSystem.getFont(1).drawString(g, itemLabel, rightRect.x + GameSystem.getImage(40).getWidth(), rightRect.y + rightRect.height / 2, 6);
        }
        if (menuOpen) {
            if (itemCount == 0 && tabIndex == 1) {
                GameSystem.getFont(1).drawString(g, "INVENTORY EMPTY!", listBox.getBounds().x + listBox.getBounds().width / 2, listBox.getBounds().y + listBox.getBounds().height / 2, 3);
                return;
            }
            // 10 pixels are left on the right of each row for the scrollbar.
            int rowWidth = listBox.getBounds().width - 10;
            int rowHeight = 6 + GameSystem.getFont(1).getHeight() + GameSystem.getImage(40).getHeight();
            visibleRows = listBox.getBounds().height / rowHeight;
            int y = listBox.getBounds().y;
            int totalItems = 0;
            if (tabIndex == 0) {
                totalItems = subWeaponCount;
            }
            if (tabIndex == 1) {
                totalItems = itemCount;
            }
            for (int i = 0; i < visibleRows; i++) {
                if (i + scrollOffset < totalItems) {
                    int itemId;
                    // Tab 0 has no headers, so every sub-weapon row takes the entry branch.
                    if ((itemId = itemList[i + scrollOffset]) < 9997 || tabIndex == 0) {
                        if (tabIndex == 1) {
                            String displayName = GameSystem.getTextLines(258)[itemList[i + scrollOffset]];
                            if (GameSystem.getFont(1).stringWidth(displayName) > rowWidth) {
                                if (i + scrollOffset == cursor) {
                                    if (scrollTimer == -1L) {
                                        scrollTimer = GameSystem.getTimerValue();
                                        textScroll = 0;
                                    }
                                    boolean wasEnd = false;
                                    if (rowWidth / GameSystem.getFont(1).getCharWidth() + textScroll > displayName.length()) {
                                        displayName = displayName.substring(0, rowWidth / GameSystem.getFont(1).getCharWidth());
                                        wasEnd = true;
                                    } else {
                                        displayName = displayName.substring(0 + textScroll, rowWidth / GameSystem.getFont(1).getCharWidth() + textScroll);
                                    }
                                    if (wasEnd) {
                                        textScroll = 0;
                                    }
                                } else {
                                    displayName = displayName.substring(0, rowWidth / GameSystem.getFont(1).getCharWidth());
                                }
                            }
                            GameSystem.getFont(1).drawString(g, displayName, listBox.getBounds().x + 1, y + 1, 20);
                            GameSystem.getImage(40).draw(g, listBox.getBounds().x + 1, y + GameSystem.getFont(1).getHeight() + 3, itemId, 20);
                            // Only real items (ids below 21) show a count. Alchemy ids 22 and up
                            // have no count.
                            if (itemId < 21) {
                                int count = avatar.itemCounts[itemList[i + scrollOffset]];
                                String countStr = count == 999 ? "}" : String.valueOf(count);
                                GameSystem.getFont(1).drawString(g, new StringBuffer().append("X").append(countStr).toString(), listBox.getBounds().x + GameSystem.getImage(40).getWidth(), y + rowHeight - GameSystem.getFont(1).getHeight(), 20);
                            }
                        } else if (tabIndex == 0) {
                            GameSystem.getFont(1).drawString(g, weaponNames[subWeaponList[i + scrollOffset]], listBox.getBounds().x + 1, y + 1, 20);
                            GameSystem.getImage(40).draw(g, listBox.getBounds().x + 1, y + GameSystem.getFont(1).getHeight() + 3, subWeaponList[i + scrollOffset] + 32, 20);
                        }
                    } else {
                        String sectionTitle = "";
                        switch (itemId) {
                            case 9997:
                                sectionTitle = "ITEMS";
                                break;

                            case 9998:
                                sectionTitle = "ALCHEMY";
                                break;

                            case 9999:
                                sectionTitle = "SUB-WEAPONS";
                                break;
                        }
                        GameSystem.getFont(1).drawString(g, sectionTitle, listBox.getBounds().x + listBox.getBounds().width / 2, y + rowHeight / 2, 3);
                    }
                }
                if (i + scrollOffset == cursor) {
                    int selectedItem = itemList[i + scrollOffset];
                    // Items the player has none of are outlined in grey
                    if (tabIndex == 0 || !(selectedItem < 21) || avatar.itemCounts[selectedItem] != 0) {
                        g.setColor(255, 45, 29);
                        g.drawRect(listBox.getBounds().x, y, rowWidth, rowHeight);
                        g.setColor(0, 0, 0);
                    } else {
                        g.setColor(180, 180, 180);
                        g.drawRect(listBox.getBounds().x, y, rowWidth, rowHeight);
                        g.setColor(0, 0, 0);
                    }
                    GameSystem.getFont(1).drawString(g, "e", listBox.getBounds().x + rowWidth - GameSystem.getFont(1).getCharWidth() - 3, y + rowHeight / 2, 6);
                }
                y += rowHeight;
            }
            boolean isScrollable = false;
            // On tab 0 the test compares visibleRows with 3, the capacity of subWeaponList, and
            // not with subWeaponCount.
            if (itemCount > visibleRows && tabIndex == 1) {
                isScrollable = true;
            } else if (3 > visibleRows && tabIndex == 0) {
                isScrollable = true;
            }
            if (isScrollable) {
                g.setColor(16777215);
                Rect scrollbarRect = new Rect(listBox.getBounds().x + listBox.getBounds().width - 8, listBox.getBounds().y + 2, 6, listBox.getBounds().height - 4);
                g.drawRect(scrollbarRect.x, scrollbarRect.y, scrollbarRect.width, scrollbarRect.height);
                int thumbHeight;
                // The thumb gets an equal share of the track (height minus 4), but never less than
                // 2 pixels. A 100-pixel bar with 34 entries gives 96 / 34 = 2.
                if ((thumbHeight = (scrollbarRect.height - 4) / totalItems) < 2) {
                    thumbHeight = 2;
                }
                // The cursor ratio is kept in thousandths so the integer division does not drop to
                // 0. Cursor 17 of 34 gives 500, and 96 × 500 / 1000 = 48.
                int thumbY = (scrollbarRect.height - 4) * (cursor * 1000 / totalItems) / 1000;
                // The first selectable entry pins the thumb to the top, and the last entry pins it
                // to the bottom.
                if (cursor == firstItemIndex) {
                    thumbY = 0;
                } else if (cursor == totalItems - 1) {
                    thumbY = scrollbarRect.height - thumbHeight - 4;
                }
                g.fillRect(scrollbarRect.x + 1, scrollbarRect.y + 2 + thumbY, 4, thumbHeight);
                g.setColor(0);
            }
            return;
        }
        // With the list closed, the focused header row gets an outline and the hint text, if any,
        // is drawn below it.
        g.setColor(16723229);
        switch (tabIndex) {
            case 0:
                g.drawRect(leftRect.x, leftRect.y, leftRect.width, leftRect.height - 1);
                break;

            case 1:
                g.drawRect(rightRect.x, rightRect.y, rightRect.width, rightRect.height - 1);
                break;
        }
        g.setColor(0);
        if (hintText.hasText()) {
            hintText.paint(g);
        }
    }

    public final void update() {
        // Long names scroll one character per step, pausing longer at the start
        if (scrollTimer > -1L && GameSystem.getTimerValue() - scrollTimer > (textScroll == 0 ? 1500 : 500)) {
            textScroll++;
            scrollTimer = GameSystem.getTimerValue();
        }
    }

    public final boolean onKeyPressed(int keyCode) {
        // Key 7 with the list closed leaves for the pause-menu state. With the list open, it
        // closes the list without applying the cursor's entry.
        if (keyCode == 7) {
            if (!menuOpen) {
                game.changeState("ss_PauseMenu");
            } else {
                scrollTimer = -1L;
                textScroll = 0;
                menuOpen = !menuOpen;
                scrollOffset = 0;
                if (tabIndex == 1) {
                    cursor = firstItemIndex;
                } else {
                    cursor = 0;
                }
                // If the details are fully shown, the panels snap straight back to their list
                // positions. A slide still in progress is left to finish.
                if (slideState == 3) {
                    listBox.setPosition(GameSystem.getImage(90).getWidth(), listBox.getBounds().y);
                    detailBox.setPosition(GameSystem.getImage(90).getWidth() + GameSystem.getScreenWidth(), detailBox.getBounds().y);
                    descriptionText.setPosition(GameSystem.getImage(90).getWidth() + GameSystem.getScreenWidth() + slideOffset, detailBox.getBounds().y);
                    slideState = 0;
                }
            }
            return true;
        }
        // These keys act only while the list is open. Keys 3 and 13 start the slide to the details
        // only from the list state, and keys 2 and 11 start the slide back only from the details
        // state. During a slide they do nothing beyond resetting the name scroll.
        if ((keyCode == 2 || keyCode == 3 || keyCode == 11 || keyCode == 13) && menuOpen) {
            scrollTimer = -1L;
            textScroll = 0;
            if ((keyCode == 3 || keyCode == 13) && slideState == 0) {
                slideState = 1;
                if (tabIndex == 1) {
                    // Text table 258 gives the name and table 257 the description, both indexed by
                    // entry id. Each '^' in the description becomes a line break.
                    descriptionText.setText(new StringBuffer().append(GameSystem.getTextLines(258)[itemList[cursor]]).append("\n\n").append(GameSystem.getTextLines(257)[itemList[cursor]].replace('^', '\n')).toString());
                } else {
                    // Sub-weapon texts sit at ids 32 to 34, the same offset as their icon frames.
                    descriptionText.setText(new StringBuffer().append(GameSystem.getTextLines(258)[32 + subWeaponList[cursor]]).append("\n\n").append(GameSystem.getTextLines(257)[32 + subWeaponList[cursor]].replace('^', '\n')).toString());
                }
                descriptionText.resetScroll();
            } else if ((keyCode == 2 || keyCode == 11) && slideState == 3) {
                slideState = 2;
            }
        }
        if (keyCode == 0 || keyCode == 1 || keyCode == 9 || keyCode == 15) {
            scrollTimer = -1L;
            textScroll = 0;
            if (!menuOpen) {
                // With the list closed, these keys move between the two tabs and wrap around, so
                // going back from tab 0 lands on tab 1.
                if (keyCode == 0 || keyCode == 9) {
                    tabIndex--;
                    if (tabIndex < 0) {
                        tabIndex = 1;
                    }
                    GameSystem.playSound(225, 1, true);
                }
                if (keyCode == 1 || keyCode == 15) {
                    tabIndex++;
                    if (tabIndex >= 2) {
                        tabIndex = 0;
                    }
                    GameSystem.playSound(225, 1, true);
                }
            } else if (slideState == 0) {
                int totalItems = 0;
                if (tabIndex == 0) {
                    totalItems = subWeaponCount;
                }
                if (tabIndex == 1) {
                    totalItems = itemCount;
                }
                if (keyCode == 0) {
                    // Moving up past the first entry wraps to the last one and scrolls to the
                    // bottom page.
                    cursor--;
                    if (cursor < 0) {
                        cursor = totalItems - 1;
                        scrollOffset = totalItems - visibleRows;
                    }
                    // Header entries are skipped, wrapping again if needed, so the cursor always
                    // lands on an item on tab 1.
                    while (itemList[cursor] >= 9997 && tabIndex == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = totalItems - 1;
                            scrollOffset = totalItems - visibleRows;
                        }
                    }
                    // The window scrolls up until the cursor is at least one row below the top,
                    // which keeps the entry above it, often a header, in view. Cursor 5 with
                    // offset 5 becomes offset 4.
                    while (cursor - scrollOffset <= 0) {
                        scrollOffset--;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    // With a single visible row, the extra row of context cannot fit, so the
                    // cursor's own row is shown.
                    if (visibleRows == 1) {
                        scrollOffset = cursor;
                    }
                } else if (keyCode == 1) {
                    // Moving down past the end wraps to the first selectable entry and back to the
                    // top of the list.
                    cursor++;
                    if (cursor >= totalItems) {
                        if (tabIndex == 1) {
                            cursor = firstItemIndex;
                        } else {
                            cursor = 0;
                        }
                        scrollOffset = 0;
                    }
                    while (itemList[cursor] >= 9997 && tabIndex == 1) {
                        cursor++;
                        if (cursor >= totalItems) {
                            if (tabIndex == 1) {
                                cursor = firstItemIndex;
                            } else {
                                cursor = 0;
                            }
                            scrollOffset = 0;
                        }
                    }
                    // Scrolls down just enough to keep the cursor in view, then clamps to the last
                    // full page. The clamp to 0 covers lists shorter than the panel.
                    while (cursor - scrollOffset >= visibleRows) {
                        scrollOffset++;
                    }
                    if (scrollOffset > totalItems - visibleRows) {
                        scrollOffset = totalItems - visibleRows;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                GameSystem.playSound(225, 1, true);
            } else if (slideState == 3) {
                descriptionText.scroll(keyCode);
            }
            return true;
        }
        // Keys 4 and 12 toggle the list. They are ignored while a slide is running, so the panel
        // positions are never left halfway.
        if (keyCode == 4 || keyCode == 12) {
            if (slideState != 0 && slideState != 3) {
                return true;
            }
            scrollTimer = -1L;
            textScroll = 0;
            menuOpen = !menuOpen;
            // Closing the list applies the entry under the cursor to the avatar.
            if (!menuOpen) {
                if (tabIndex == 0) {
                    // Weapon types above 2 keep the current weapon object and only change
                    // weaponLevel. Otherwise the weapon type itself is switched.
                    if (avatar.weapon.size > 2) {
                        avatar.weaponLevel = subWeaponList[cursor];
                    } else {
                        avatar.setWeaponType(subWeaponList[cursor]);
                        avatar.weaponLevel = avatar.weapon.size;
                    }
                } else if (tabIndex == 1 && itemCount != 0) {
                    // An item whose count is 0 cannot be chosen, so the list stays open.
                    if (itemList[cursor] < 21 && avatar.itemCounts[itemList[cursor]] == 0) {
                        menuOpen = true;
                        return true;
                    }
                    avatar.selectedItem = itemList[cursor];
                }
            }
            // Opening the list places the cursor on the current choice, so on tab 1 it goes to the
            // selected item.
            if (menuOpen) {
                hintText.setText("");
                if (tabIndex == 1) {
                    int i;
                    // Linear search for the selected item. If it is not found, i ends at
                    // itemCount.
                    for (i = 0; i < itemCount && itemList[i] != avatar.selectedItem; i++);
                    if (i >= itemCount) {
                        if (firstItemIndex == 0) {
                            menuOpen = false;
                            hintText.setText("INVENTORY EMPTY!");
                            return true;
                        }
                        scrollOffset = 0;
                        cursor = firstItemIndex;
                        // Scrolls until the target row is the last visible one, so the offset
                        // becomes max(0, target + 1 - visibleRows). Target 7 with 4 rows gives
                        // offset 4, showing rows 4 to 7.
                        while (scrollOffset + visibleRows < firstItemIndex + 1) {
                            scrollOffset++;
                        }
                    } else {
                        scrollOffset = 0;
                        while (scrollOffset + visibleRows < i + 1) {
                            scrollOffset++;
                        }
                        cursor = i;
                    }
                    // The offset is clamped to the last full page. The check for 0 stops a list
                    // shorter than the panel from getting a negative offset.
                    if (scrollOffset != 0 && scrollOffset > itemCount - visibleRows) {
                        scrollOffset = itemCount - visibleRows;
                    }
                } else {
                    scrollOffset = 0;
                    // Finds the current weapon level in subWeaponList. If there is no match, the
                    // search stops on the last owned entry. With no owned entries the cursor stays
                    // at 0.
                    for (cursor = 0; cursor < subWeaponCount - 1 && subWeaponList[cursor] != avatar.weaponLevel; cursor++);
                    while (scrollOffset + visibleRows < cursor + 1) {
                        scrollOffset++;
                    }
                }
            } else {
                // After a choice, the next opening starts again from the top.
                scrollOffset = 0;
                if (tabIndex == 1) {
                    cursor = firstItemIndex;
                } else {
                    cursor = 0;
                }
            }
            // If the toggle happened while the details were shown, the panels snap back to their
            // list positions.
            if (slideState == 3) {
                listBox.setPosition(GameSystem.getImage(90).getWidth(), listBox.getBounds().y);
                detailBox.setPosition(GameSystem.getImage(90).getWidth() + GameSystem.getScreenWidth(), detailBox.getBounds().y);
                descriptionText.setPosition(GameSystem.getImage(90).getWidth() + GameSystem.getScreenWidth() + slideOffset, detailBox.getBounds().y);
                slideState = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Key releases are never consumed by this screen.
     */
    public final boolean onKeyReleased(int keyCode) {
        return false;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }
}
