/*
 * Shows a promotion screen for other games, driven by a property file. loadProperties decodes the
 * resource "/mi" as UTF-8 through readUtf8Char, and parseProperties splits it into key/value pairs
 * in textTable. textTable starts null, so it has to be assigned before loading; otherwise the put
 * fails inside the catch and loadProperties returns false. lookupText checks BitUtil.lookup first
 * and falls back to the table. initLayout sizes the softkey icons and text area and wraps the
 * description of the entry at gameIndex, while openGame resolves a link for an entry and hands it
 * to ErrorAlert.openUrl.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MoreGames {
    int selectedIndex;
    String title;
    int gameCount = -1;
    int operatorIndex = 0;
    Hashtable textTable = null;
    Image softkeyIcons = null;
    Image gameIcon = null;
    int iconMargin = 0;
    int iconAreaHeight = 0;
    int textWidth = 0;
    int textY = 0;
    int scrollOffset = 0;
    int scrollLimit = 0;
    String[] textLines = null;
    int iconWidth = 0;
    int iconHeight = 0;
    int gameIndex = 1;
    boolean textReady = false;
    boolean browserAvailable = true;

    boolean hasOperator = false;
    int[] keyCodes = new int[6];
    String linkKey;
    String linkValue;

    public final void openGame(int playIndex) {
        // A two-step lookup: the first key names another key, and that key's value is the URL. If
        // any step yields null, the plain ".link" entry is used.
        String linkUrl = lookupText(lookupText("moregames.game." + playIndex + ".link.jad.key"));
        if (playIndex == operatorIndex && lookupText("moregames.operator.name") != null) {
            /** Play operator game */
            linkUrl = lookupText(lookupText("moregames.operator.link.jad.key"));
            if (linkUrl == null) {
                linkUrl = lookupText("moregames.operator.link");
            }
        } else if (linkUrl == null) {
            linkUrl = lookupText("moregames.game." + playIndex + ".link");
        }
        // A missing or empty URL means nothing is opened.
        if (linkUrl != null && !linkUrl.equals("")) {
            ErrorAlert.openUrl(linkUrl);
        }
    }

    public final void initLayout() {
        if (softkeyIcons == null) {
            try {
                softkeyIcons = Image.createImage("/mg/softkeyicons.png");
                // The sheet holds six icons side by side, so one icon is a sixth of the width; for
                // example, 96 pixels gives 16.
                iconWidth = softkeyIcons.getWidth() / 6;
                iconHeight = softkeyIcons.getHeight();
            } catch (Exception e) {
                softkeyIcons = null;
                iconHeight = 0;
                iconWidth = 0;
            }
        }
        if (softkeyIcons == null) {
            // Without the sheet, each icon becomes a square as tall as font 1.
            iconHeight = iconWidth = SpriteRenderer.getFontHeight(1);
        }
        iconMargin = iconWidth;
        // Leaves one icon width free on each side; for example, a 240-pixel screen with 16-pixel
        // icons gives 208.
        textWidth = SpriteRenderer.screenWidth - 2 * iconMargin;
        iconAreaHeight = 5;
        textY = SpriteRenderer.screenHeight - (iconAreaHeight + iconHeight);
        String text = "";
        String gameName = lookupText("moregames.game." + gameIndex + ".name");
        // When operatorIndex is 0, the jarsize1 text takes precedence over any game description.
        if (operatorIndex == 0 && lookupText("moregames.text.jarsize1") != null) {
            text = lookupText("moregames.text.jarsize1");
        } else if (gameName != null) {
            text = (String) textTable.get("moregames.game." + gameIndex + ".desc");
            try {
                gameIcon = Image.createImage("/mg/game" + gameIndex + ".png");
                // Ten pixels plus the game icon's height are reserved above the text.
                iconAreaHeight = 10 + gameIcon.getHeight();
            } catch (Exception e) {
                gameIcon = null;
            }
        } else if (lookupText("moregames.operator.name") != null && gameIndex == operatorIndex) {
            text = browserAvailable ? (String) textTable.get("moregames.operator.desc") : (String) textTable.get("moregames.text.nobrowser");
            try {
                gameIcon = Image.createImage("/mg/operator.png");
                iconAreaHeight = 5;
            } catch (Exception ex) {
                gameIcon = null;
            }
        }
        // Recomputed because the branches above may have changed iconAreaHeight.
        textY = SpriteRenderer.screenHeight - (iconAreaHeight + iconHeight);
        if (text != null) {
            textLines = TextBundle.wrapText(text, SpriteRenderer.getFont(1), textWidth);
        }
        scrollOffset = 0;
        // Scrolling restarts from the top, with a fixed limit of 800.
        scrollLimit = 800;
    }

    final boolean loadProperties() {
        try {
            DataInputStream propStream = new DataInputStream(this.getClass().getResourceAsStream("/mi"));
            if (propStream.available() > 0) {
                try {
                    int offset = 0;
                    int length = propStream.available();
                    StringBuffer textBuilder = new StringBuffer();
                    int code = -1;
                    // Reads until readUtf8Char returns -1, which happens at end of stream or on a
                    // read error.
                    while ((code = readUtf8Char(propStream)) != -1) {
                        textBuilder = textBuilder.append((char) code);
                    }
                    parseProperties(textBuilder.toString());
                } catch (Exception e) {
                    propStream.close();
                    return false;
                }
                propStream.close();
                return true;
            }
            propStream.close();
        } catch (Exception e) {
        }
        return false;
    }

    private void parseProperties(String text) {
        if (text == null) {
            return;
        }
        StringBuffer keyBuilder = new StringBuffer();
        StringBuffer valueBuilder = new StringBuffer();
        int offset = 0;
        int lineEnd = 0;
        int separator = 0;
        // Each entry ends at '\r', and the offset jumps two characters past it to skip the
        // following '\n'. For "a=1\r\nb=2\r\n" this stores a→1, moves to offset 5, then stores
        // b→2. Text after the last '\r' is ignored, and a missing '=' stops parsing.
        while ((lineEnd = text.indexOf('\r', offset)) != -1) {
            if ((separator = text.indexOf('=', offset)) == -1) {
                return;
            }
            keyBuilder = keyBuilder.append(text.substring(offset, separator++));
            valueBuilder = valueBuilder.append(text.substring(separator, lineEnd));
            textTable.put(keyBuilder.toString(), valueBuilder.toString());
            keyBuilder = new StringBuffer();
            valueBuilder = new StringBuffer();
            offset = lineEnd + 2;
        }
    }

     /**
      * Null or empty keys yield null without touching either source.
      */
     final String lookupText(String key) {
        if (key == null || key.equals("")) {
            return null;
        }
        String cached;
        if ((cached = BitUtil.lookup(key)) != null) {
            return cached;
        }
        return (String) textTable.get(key);
    }

    /**
     * Decodes one UTF-8 sequence of 1–4 bytes, returning -1 at end of stream. A lead byte sets how
     * many continuation bytes follow, and each continuation adds 6 bits. For example, C3 A9 gives
     * (3 << 6) | 41 = 233. A byte that doesn't fit the current sequence resets the accumulator.
     */
    private static int readUtf8Char(InputStream stream) {
        int result = -1;
        boolean complete = false;
        try {
            int buffer = 0;
            int remaining = 0;
            int accumulator = 0;
            while (!complete && (buffer = stream.read()) != -1) {
                if (remaining > 0 && (buffer & 192) == 128) {
                    accumulator |= (buffer & 63) << (--remaining) * 6;
                    if (remaining == 0) {
                        complete = true;
                        result = accumulator;
                    }
                    continue;
                }
                remaining = 0;
                accumulator = 0;
                if ((buffer & 128) == 0) {
                    complete = true;
                    result = buffer;
                    continue;
                }
                if ((buffer & 224) == 192) {
                    remaining = 1;
                    accumulator |= (buffer & 31) << 6;
                    continue;
                }
                if ((buffer & 240) == 224) {
                    remaining = 2;
                    accumulator |= (buffer & 15) << 12;
                    continue;
                }
                if ((buffer & 248) == 240) {
                    remaining = 3;
                    accumulator |= (buffer & 7) << 18;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the whole screen for plain text: no icon margins and no icon area.
     */
    final void setText(String text) {
        iconMargin = 0;
        iconAreaHeight = 0;
        textWidth = SpriteRenderer.screenWidth;
        textY = SpriteRenderer.screenHeight;
        textReady = true;
        textLines = TextBundle.wrapText(text, SpriteRenderer.getFont(1), textWidth);
        scrollOffset = 0;
        scrollLimit = 800;
    }
}
