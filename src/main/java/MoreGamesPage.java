/*
 * Drives an optional promotional games page through a MoreGames object created by reflection, and
 * does nothing when that object is absent. loadConfig reads its properties and sets gameCount to
 * -1 when disabled, 0 when a single link URL is configured, or 2 for an in-app list of game pages
 * plus an optional final operator page. handleEvent adds an entry to menu 13, and handleAction
 * either opens the URL or lays out the page and sets pending. While pending is set, scroll, paint
 * and handleKeyPress show and navigate the page, and the back key clears pending.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MoreGamesPage {

    // Static singleton — when null the class has no effect on the program
    private static MoreGames state = null;

    // Set to true when the "more games" screen is active
    private static boolean pending = false;

    /**
     * Reports false whenever no plugin object was loaded, whatever pending holds.
     */
    public static boolean isPending() {
        if (state != null) {
            return pending;
        }
        return false;
    }

    /**
     * Attempt to load the optional MoreGames class via reflection and read its configuration.
     * Any failure leaves the feature as configured so far.
     */
    public static void loadConfig() {
        // The Throwable catch also covers a missing class, a failed cast and a bad hex colour.
        // Because state is set first, a later failure keeps the object with only the fields set so
        // far.
        try {
            // Reflectively instantiate the optional plugin class
            MoreGames game = (MoreGames) Class.forName("MoreGames").newInstance();
            state = game;

            // Allocate the text table
            game.textTable = new Hashtable();

            // Try to read properties; if this fails, mark as disabled and bail out
            if (!game.loadProperties()) {
                // -1 makes handleEvent skip the menu entry.
                game.gameCount = -1;
                return;
            }

            // Menu label for the more-games entry
            String name = game.lookupText("moregames.name");
            if (name == null) {
                // Without a configured name, text id 242 is used as the menu label.
                game.selectedIndex = 242;
            } else {
                game.selectedIndex = TextBundle.addDynamicString(name, false);
            }

            // Check for a primary JAD URL
            String jadKey  = game.lookupText("moregames.url.jad.key");
            // The decoded jad key is tried first as the link target; moregames.url is the
            // fallback.
            String jadUrl   = BitUtil.decodeKey(jadKey);
            game.title     = jadUrl;
            if (jadUrl == null) {
                game.title = game.lookupText("moregames.url");
            }
            // A link target selects URL mode, and the game list and colours are never read.
            if (game.title != null) {
                game.gameCount = 0;
                return;
            }

            // Count available promoted games
            for (int idx = 0; game.lookupText(new StringBuffer()
                    .append("moregames.game.").append(++idx).append(".name").toString()) != null;) {
                // Counts consecutive moregames.game.N.name entries from N = 1 and stops at the
                // first gap; names for 1, 2 and 4 add only two.
                ++game.operatorIndex;
            }

            // Check for an operator entry
            if (game.lookupText("moregames.operator.name") != null) {
                // The operator entry adds one more page, so the operator page is the one whose
                // index equals operatorIndex, after all game pages.
                ++game.operatorIndex;
            }

            // Custom link/back labels
            if (game.lookupText("moregames.text.visit") != null) {
                game.linkKey = game.lookupText("moregames.text.visit");
            }
            if (game.lookupText("moregames.text.back") != null) {
                game.linkValue = game.lookupText("moregames.text.back");
            }
            if (game.lookupText("moregames.device.platformrequest") != null) {
                // Only the exact string "true" enables platform requests.
                game.browserAvailable = game.lookupText("moregames.device.platformrequest").equals("true");
            }
            if (game.lookupText("moregames.text.exitapp") != null) {
                // Only the key's presence matters here; its text is shown later by handleKeyPress.
                game.hasOperator = true;
            }

            // Load colours: game.bg, game.desc, operator.bg, operator.desc, na.bg, na.desc
            String cStr = game.lookupText("moregames.color.game.bg");
            if (cStr != null) {
                // Colours are hex RGB, so "FF0000" gives 16711680; backgrounds default to 0
                // (black) and text colours to 16777215 (0xFFFFFF, white).
                game.keyCodes[0] = Integer.parseInt(cStr, 16);
            } else {
                game.keyCodes[0] = 0;
            }

            String cDesc = game.lookupText("moregames.color.game.desc");
            if (cDesc != null) {
                game.keyCodes[1] = Integer.parseInt(cDesc, 16);
            } else {
                game.keyCodes[1] = 16777215;
            }

            String cOpBg = game.lookupText("moregames.color.operator.bg");
            if (cOpBg != null) {
                game.keyCodes[2] = Integer.parseInt(cOpBg, 16);
            } else {
                game.keyCodes[2] = 0;
            }

            String cOpDesc = game.lookupText("moregames.color.operator.desc");
            if (cOpDesc != null) {
                game.keyCodes[3] = Integer.parseInt(cOpDesc, 16);
            } else {
                game.keyCodes[3] = 16777215;
            }

            String cNaBg = game.lookupText("moregames.color.na.bg");
            if (cNaBg != null) {
                game.keyCodes[4] = Integer.parseInt(cNaBg, 16);
            } else {
                game.keyCodes[4] = 0;
            }

            String cNaDesc = game.lookupText("moregames.color.na.desc");
            if (cNaDesc != null) {
                game.keyCodes[5] = Integer.parseInt(cNaDesc, 16);
            } else {
                game.keyCodes[5] = 16777215;
            }

            // 2 marks list mode, reached only when every colour parsed.
            game.gameCount = 2;
        } catch (Throwable t) {
            // Ignore any failure while loading
        }
    }

    /**
     * Adds the more-games entry to menu 13 when the feature is configured.
     */
    public static void handleEvent(MenuPage s) {
        if (state != null) {
            MoreGames game = state;

            if (s != null) {
                // Early exit if feature disabled or not yet initialised
                if (game.gameCount == -1) return;

                // With no URL and no pages there is nothing to link to, so no entry is added.
                if (game.title == null && game.operatorIndex == 0) return;

                switch (s.resourceId) {
                    case 13:
                        // An empty menu gets the entry at position 0; otherwise it goes in as the
                        // second item.
                        int insertPos = s.getItemCount();
                        if (insertPos > 0) {
                            insertPos = 1;
                        }
                        // The icon item's second value differs between URL mode and list mode.
                        if (game.gameCount == 0) {
                            // URL-based link
                            s.insertItem(new IconItem(game.selectedIndex, 24577), insertPos);
                        } else {
                            // In-game link
                            s.insertItem(new IconItem(game.selectedIndex, 24578), insertPos);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Command event from the menu screen.
     * Command 1 opens the configured URL; any other command opens the games page.
     */
    public static void handleAction(int cmdId, int viewState) {
        if (state != null) {
            MoreGames game = state;
            boolean enabled;
            switch (cmdId) {
                case 1: {
                    // Open the store URL
                    if (game.title != null) {
                        if (game.title.length() != 0) {
                            // An empty URL string opens nothing.
                            ErrorAlert.openUrl(game.title);
                        }
                    }
                    // URL mode never shows the page, so pending is cleared.
                    enabled = false;
                    break;
                }
                default: {
                    game.initLayout();
                    enabled = true;
                    break;
                }
            }
            pending = enabled;
        }
    }

    /**
     * Auto-scroll: once the start delay has counted down, advances the description text by one step per call.
     */
    public static void scroll() {
        if (state != null) {
            MoreGames game = state;
            // scrollLimit acts as a start delay falling by 100 per call. Once it reaches zero with
            // text laid out, the offset grows by one per call while the text is taller than textY,
            // so short text never scrolls.
            if (game.textLines != null && game.scrollLimit <= 0) {
                // For example 6 lines at font height 12 give 72, which scrolls when textY is 60.
                if (game.textLines.length * SpriteRenderer.getFontHeight(1) > game.textY) {
                    ++game.scrollOffset;
                }
                return;
            } else {
                game.scrollLimit -= 100;
                return;
            }
        }
    }

    /**
     * Full-screen render of the current game's promotional content.
     */
    public static void paint(Graphics g) {
        if (state != null) {
            MoreGames game = state;
            Graphics g2 = g;
            SpriteRenderer.resetClip(g2);
            // Game pages use colour slots 0 and 1; the operator page may override them below.
            SpriteRenderer.fillScreen(g2, game.keyCodes[0]);
            g2.setColor(game.keyCodes[1]);

            // While a message is shown, the page colours and icon are skipped.
            if (!game.textReady) {
                // Determine which "page" is being shown
                boolean isOperator = game.lookupText("moregames.operator.name") != null
                        && game.gameIndex == game.operatorIndex;

                if (isOperator) {
                    if (game.browserAvailable) {
                        // The operator page uses slots 2 and 3 with a browser, and 4 and 5
                        // without.
                        SpriteRenderer.fillScreen(g2, game.keyCodes[2]);
                        g2.setColor(game.keyCodes[3]);
                    } else {
                        SpriteRenderer.fillScreen(g2, game.keyCodes[4]);
                        g2.setColor(game.keyCodes[5]);
                    }
                }

                // Draw game icon
                if (game.gameIcon != null) {
                    if (isOperator) {
                        // Anchor 40 is BOTTOM|RIGHT, so the operator icon sits in the bottom-right
                        // corner; game icons use 17, TOP|HCENTER, 5 pixels from the top.
                        g2.drawImage(game.gameIcon, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight - game.iconHeight, 40);
                    } else {
                        g2.drawImage(game.gameIcon, SpriteRenderer.screenWidth >> 1, 5, 17);
                    }
                }
            }

            // Draw scrolling description text
            if (game.textLines != null && game.textLines.length > 0) {
                int rowH    = SpriteRenderer.getFontHeight(1);
                // Two blank rows follow the text so the loop shows a gap before repeating.
                int numRows = game.textLines.length + 2;
                int drawY   = game.iconAreaHeight - game.scrollOffset % rowH;
                int lineIdx = game.scrollOffset / rowH % numRows;

                // Clipping to the text box hides the partial rows above and below it.
                g2.setClip(game.iconMargin, game.iconAreaHeight, game.textWidth, game.textY);
                g2.setFont(SpriteRenderer.getFont(1));

                for (int row = 0; row < numRows; ++row) {
                    if (lineIdx < game.textLines.length) {
                        SpriteRenderer.drawText(g2,
                                SpriteRenderer.screenWidth >> 1, drawY,
                                game.textLines[lineIdx], 1, 17, 0,
                                game.keyCodes[1], 0);
                    }
                    drawY += rowH;
                    if (++lineIdx >= numRows) lineIdx = 0;
                }
            }

            // Determine whether the "visit" softkey must be drawn
            boolean needStoreLink = false;

            // Check for a link in the current page's properties
            Object linkProp = game.lookupText(new StringBuffer()
                    .append("moregames.game.").append(game.gameIndex).append(".link").toString());
            if (linkProp != null) needStoreLink = true;

            // Check for a JAD link in the current page
            String jadLinkKey = game.lookupText(new StringBuffer()
                    .append("moregames.game.").append(game.gameIndex).append(".link.jad.key").toString());
            // A jad link counts only when both the key and the value it names exist.
            if (jadLinkKey != null && game.lookupText(jadLinkKey) != null) {
                needStoreLink = true;
            }

            // Operator page: link only when platform requests are available
            if (game.lookupText("moregames.operator.link") != null && game.gameIndex == game.operatorIndex) {
                // On the operator page its link applies only when platform requests are allowed.
                needStoreLink = game.browserAvailable;
            }
            if (game.textReady && !game.browserAvailable) {
                needStoreLink = false;
            }

            // Softkey icons
            if (game.softkeyIcons != null && game.operatorIndex > 1 && !game.textReady) {
                // Left navigation arrow
                g2.setClip(0, 0, game.iconWidth, SpriteRenderer.screenHeight);
                // softkeyIcons is a strip of cells iconWidth wide; clipping to one column and
                // shifting the image shows cell 5 at the left edge, and cell 4 at the right edge
                // below.
                g2.drawImage(game.softkeyIcons, -(5 * game.iconWidth),
                        (SpriteRenderer.screenHeight >> 1) - (game.iconHeight >> 1), 20);

                // Right navigation arrow
                g2.setClip(SpriteRenderer.screenWidth - game.iconWidth, 0, game.iconWidth, SpriteRenderer.screenHeight);
                g2.drawImage(game.softkeyIcons,
                        SpriteRenderer.screenWidth - game.iconWidth - 4 * game.iconWidth,
                        (SpriteRenderer.screenHeight >> 1) - (game.iconHeight >> 1), 20);
            }

            if (needStoreLink && game.softkeyIcons != null) {
                // Visit button
                g2.setClip(0, SpriteRenderer.screenHeight - game.iconHeight, game.iconWidth, game.iconHeight);
                // Cell 0 of the strip is the visit button, bottom-left.
                g2.drawImage(game.softkeyIcons, 0 * game.iconWidth, SpriteRenderer.screenHeight - game.iconHeight, 20);
            } else if (needStoreLink && game.softkeyIcons == null && game.linkKey != null) {
                g2.setClip(0, SpriteRenderer.screenHeight - game.iconHeight, SpriteRenderer.screenWidth, game.iconHeight);
                // Without icons the visit label is drawn as text, anchored BOTTOM|LEFT (36).
                g2.drawString(game.linkKey, 0, SpriteRenderer.screenHeight, 36);
            }

            if (game.softkeyIcons != null) {
                // Back button
                g2.setClip(SpriteRenderer.screenWidth - game.iconWidth, SpriteRenderer.screenHeight - game.iconHeight, game.iconWidth, game.iconHeight);
                // Cell 1 of the strip is the back button, bottom-right.
                g2.drawImage(game.softkeyIcons,
                        SpriteRenderer.screenWidth - game.iconWidth - 1 * game.iconWidth,
                        SpriteRenderer.screenHeight - game.iconHeight, 20);
            } else if (needStoreLink && game.softkeyIcons == null && game.linkKey != null) {
                g2.setClip(0, SpriteRenderer.screenHeight - game.iconHeight, SpriteRenderer.screenWidth, game.iconHeight);
                // The back label is anchored BOTTOM|RIGHT (40) and drawn under the same conditions
                // as the visit text.
                g2.drawString(game.linkValue, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, 40);
            }
        }
    }

    /**
     * Key handler for the promotional-games page.
     * Returns: true if this class consumed the event, false to pass through.
     */
    public static boolean handleKeyPress(int keyCode, boolean action) {
        if (state == null) {
            return false;
        }
        MoreGames game = state;
        boolean consumed = false;

        // In message mode, key 7 opens the current page's game only with a browser, and key 8
        // clears the text area and lays out the list again.
        if (game.textReady) {
            // A message is shown — the link button opens the current game
            switch (keyCode) {
                case 7:
                    if (game.browserAvailable) {
                        game.openGame(game.gameIndex);
                        consumed = true;
                    }
                    break;
                case 8: {
                    // Reset text display and go back to the list
                    game.textY           = 0;
                    game.textWidth       = 0;
                    game.iconAreaHeight  = 0;
                    game.iconMargin      = 0;
                    game.textLines       = null;
                    game.textReady       = false;
                    game.initLayout();
                    consumed = true;
                    break;
                }
                default:
                    break;
            }
        } else {
            // List mode: navigate or activate the displayed game/operator
            switch (keyCode) {
                case 3:
                    // Previous selection (wraps around)
                    if (game.gameIndex > 1) {
                        --game.gameIndex;
                    } else {
                        game.gameIndex = game.operatorIndex;
                    }
                    game.initLayout();
                    consumed = true;
                    break;
                case 4:
                    // Next selection (wraps around)
                    if (game.gameIndex < game.operatorIndex) {
                        ++game.gameIndex;
                    } else {
                        game.gameIndex = 1;
                    }
                    game.initLayout();
                    consumed = true;
                    break;
                case 7:
                    if (game.operatorIndex <= 0) {
                        // Nothing to show
                        consumed = true;
                    } else if (game.lookupText("moregames.operator.name") != null && game.operatorIndex == 1) {
                        // Single operator entry
                        if (!game.browserAvailable) {
                            consumed = true;
                        } else if (game.hasOperator) {
                            // When exit text is configured it is shown first instead of opening
                            // the game.
                            game.setText(game.lookupText("moregames.text.exitapp"));
                        } else {
                            game.openGame(game.gameIndex);
                        }
                    } else if (game.browserAvailable) {
                        consumed = true;
                        if (!game.hasOperator) {
                            game.openGame(game.gameIndex);
                        } else {
                            game.setText(game.lookupText("moregames.text.exitapp"));
                        }
                    } else {
                        // No platform request and not on an operator page
                        if (game.lookupText("moregames.operator.name") != null
                                && game.operatorIndex == game.gameIndex) {
                            consumed = true;
                        } else {
                            // A game page without platform requests shows the no-browser text.
                            game.setText(game.lookupText("moregames.text.nobrowser"));
                        }
                    }
                    // Every branch of key 7 ends consumed.
                    consumed = true;
                    break;
                case 8:
                    // Return to the main menu
                    pending = false;
                    consumed = true;
                    break;
                default:
                    break;
            }
        }

        if (!consumed && state != null && keyCode == 8 && pending) {
            pending = false;
            return true;
        }
        return consumed;
    }
}
