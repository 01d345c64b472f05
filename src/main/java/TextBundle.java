import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * <p>This is a static class that contains all of the internationalized text
 * strings, handles the interpretation of macros contained in those strings, and
 * automatically wrap extended text strings to fit the user's screen size.</p>
 */
public final class TextBundle {
    /**
     * The specific characters treated as whitespace for text-wrapping purposes
     */
    private static char[] whitespaceChars = {
        ' ', ' ', '\t'
    };

    /**
     * <p>The specific characters treated as line-breaking points in text.</p>
     * <p>If wrapping a string of characters, such as a URL or email address, a
     * line wrap may occur <em>after</em> one of these characters, but there
     * will <em>not</em> be a hyphen added.</p>
     */
    private static char[] wrapChars = {
        '-', '.', ',', '/'
    };
    /**
     * The string containing the user's language code
     */
    private static String locale;
    /**
     * The nested string table for the current locale
     */
    private static String[][] strings = null;
    /**
     * The language file format that we're using
     */
    private static byte langFormat;
    /**
     * Vector of all of the dynamic strings. A slot is freed when its string
     * is retrieved with an index that has the 0x800000 bit set.
     */
    private static Vector dynamicStrings = new Vector();
    /**
     * Table of macros
     */
    private static Hashtable macros = null;


    /**
     * Retrieves a string from the current string table
     * @param index Text constant of the string to get
     * @return The string for the current locale
     */
    public static String getString(int index) {
        String value;
        // Index layout: bits 0-15 slot, bits 16-22 group, bit 23 free after read. For example,
        // 0x830005 reads dynamic slot 5 and frees it.
        int iVal = index & 0xffff;
        int macroGroup = (index & 0x7f0000) >> 16;
        // Group 3 holds the dynamic strings
        if (macroGroup == 3) {
            if (iVal < 0 || iVal >= dynamicStrings.size()) {
                // An out-of-range dynamic slot yields the literal string "null", not a null
                // reference.
                return "null";
            }
            value = (String)dynamicStrings.elementAt(iVal);
            
            // Remove this string from the list upon retrieval if requested
            if ((index & 0x800000) != 0) {
                // The slot is freed for reuse by addDynamicString, but the value read above is
                // still returned.
                int macroOpts = index;
                iVal = index & 0xffff;
                macroGroup = (macroOpts & 0x7f0000) >> 16;
                if (macroGroup == 3) {
                    if (iVal >= 0 && iVal < dynamicStrings.size()) {
                        dynamicStrings.setElementAt(null, iVal);
                    }
                }
            }
        } else {
	    	if (strings == null) {
                // Before a locale table is loaded, static lookups return null, unlike the other
                // failures, which return text.
                return null;
            }
            // Static groups are 0 to 2; group 3 is handled above.
            if (macroGroup < 0 || macroGroup >= 3) {
                return "Illegal macrogroup (" + macroGroup + ")";
            }
            if (strings[macroGroup] == null) {
                // Mode 4 groups are loaded here on demand; the retry happens only after a
                // successful load, so it cannot recurse endlessly.
                if (KeyTables.defaultModes[macroGroup] == 4) {
                    // This group is loaded on demand; load it and retry
                    loadGroup(macroGroup);
                    if (strings[macroGroup] != null) {
                        return getString(index);
                    }
                }
                // Other unloaded groups can't be retrieved.
                return "";
			}
			if (iVal < 0 || iVal >= strings[macroGroup].length) {
                // An index past the end of the group gives an empty string.
                return "";
            }
            value = strings[macroGroup][iVal];
			if (value == null) {
                // A missing entry, such as one left by a partly read file, shows as the text
                // "null".
                return "null";
            }
		}
		
		return value;
    }

    /**
     * Custom string function that strips all escape characters from the
     * specified string
     * @param s The string to be stripped
     * @return The string without escape characters
     */
    public static String stripEscapes(String s) {
        // Without a bar, the same instance is returned unchanged.
        if (s.indexOf('|') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer(s);
        int pos = b.length();
        // Scanning backwards keeps deletions from shifting characters not yet visited. "ab\|c|d"
        // becomes "ab|cd": an escaped bar keeps the bar and drops the backslash.
        while (--pos >= 0) {
            switch (b.charAt(pos)) {
                case '|':
                    if (pos > 0 && b.charAt(pos - 1) == '\\') {
                        // Special case for the escaped escape character
                        pos--;
                        b = b.deleteCharAt(pos);
                    } else {
						b = b.deleteCharAt(pos);
					}
					break;
			}
		}
		return b.toString();
	}
	
	/**
     * Method that loads the locale-specific string file for the current language
     * and initializes the string tables
     */
    public static void loadLocale() {
        DataInputStream is = null;
        // The /ldf layout is a version byte, then a format byte; formats 1 and 2 add a length byte
        // and that many locale bytes.
        try {
            is = new DataInputStream(BitUtil.openResource("/ldf"));
            is.readByte(); // Throw away the version of this LDF file
            langFormat = is.readByte();
                // Ready to read the language from disk
			switch (langFormat) {
				case 1:
				case 2:
					byte buf[] = new byte[is.read()];
					is.read(buf);
					locale = new String(buf);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Any read failure falls back to EN. The format keeps whatever value it had, which is
			// 0 if the failure came before the format byte was read.
			locale = "EN";
		} finally {
            try {
                // If opening failed, is is null; the resulting exception is swallowed here.
                is.close();
            } catch (Exception e2) {
                // Well, there's not much we can do in any case.
            }
        }
        // Format 0 leaves strings null, so only dynamic strings can be retrieved.
        if (langFormat == 0) {
            return;
        }
        strings = new String[3][];
        reloadStrings();
    }

    /**
     * Loads the string groups whose load mode is 1 and releases the loaded
     * groups with any other mode.
     */
    public static void reloadStrings() {
        if (strings == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // The mask is 0, so requested is always false. Groups loaded on demand by getString
            // are therefore released again here.
            boolean requested = (0 & 1 << i) != 0;
            if (strings[i] == null) {
                if (requested && KeyTables.defaultModes[i] != 0
                        || KeyTables.defaultModes[i] == 1) {
                    loadGroup(i);
                }
            } else if (!requested && KeyTables.defaultModes[i] != 1) {
                // This group has data that needs to be dumped
                strings[i] = null;
            }
        }
    }

    /**
     * Loads the specified string group
     * @param group The group number to be loaded
     */
    private static final void loadGroup(int group) {
        // For locale EN and a group named menu, this reads /EN.menu.lng.
        strings[group] = readLangFile("/" + locale + "." + KeyTables.screenNames[group]
                        + ".lng");
    }

    /**
     * Reads language file from disk.
     * @param fileName Locale-specific name of the language file
     * @return The strings read from the file, or <code>null</code> if it
     * could not be read
     */
    private static String[] readLangFile(String fileName) {
        String[] s = null;
        DataInputStream is = null;
        try {
            is = new DataInputStream(BitUtil.openResource(fileName));
            // The file layout is a short magic number, a version byte, a short count, an unused
            // int, then count UTF strings. Any failure yields null, or an array with null tail
            // entries if it fails mid-way.
            int pos = 0;
            // Read the magic number for this file at the front of file.
            is.readShort();
            is.readByte(); // Format version of this file
            // Continue reading in the number of strings for this load
            int numStrings = is.readShort();
            is.readInt(); // Read & discard an unused int field
            s = new String[numStrings];
            // Read in the actual strings
            for (pos = 0; pos < s.length; pos++) {
                // A CRLF pair turns into two line feeds and so produces an extra empty line when
                // wrapped.
                s[pos] = is.readUTF();
                // Carriage returns are converted to line feeds here. This
                // only needs one character per line, so it's easier to manage
                // some of the line wrap code.
                s[pos] = s[pos].replace('\r', '\n');
            }
        } catch (Exception e) {
            // Don't do anything with the error message; the user isn't going
            // to do anything about it in any case.
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
                // Can't do anything about it in any case.
            }
        }
        return s;
    }

    /**
     * Version of wrapText that does not create an indentation
     * @param s The string to be wrapped
     * @param f The font to be used to render the string
     * @param width The width of the line that contains the string
     * @return A string array, which contains the wrapped segments of the string
     * fitted to the specified width
     */
    public static String[] wrapText(String s, Font f, int width) {
        return wrapText(s, f, width, 0, 0);
    }

    /**
     * Breaks a String up into separate lines as necessary so that it fits to
     * the specified line width
     * @param s The string to be wrapped
     * @param f The font to be used to render the string
     * @param width The width of the line that contains the string
     * @param indent Number of lines to indent
     * @param indentWidth Amount, in pixels, to indent each line
     * @return A string array, which contains the wrapped segments of the string
     * fitted to the specified width
     */
    public static String[] wrapText(String s, Font f, int width,
                                    int indent, int indentWidth) {
        // Create buffers to hold the words and characters to be filled
        char[] sourceChars = s.toCharArray();
        int charPos = 0;
        // Length of current word, in pixels
        int wordExtent = 0;
        // Width of current line, in pixels
        int lineExtent = 0;
        // Is next char escaped
        boolean escaped = false;
        // Flag set if break character is included in split word
        boolean moreText = false;
        // Flag set if a break point has been reached
        boolean breakPoint = false;
        // Flag set if word can be hyphenated
        boolean canHyphenate = false;
        // Vector to hold lines of text as they're processed
        Vector lines = new Vector();
        // Current word buffer
        StringBuffer word;
        // Current line buffer
        StringBuffer line;

        line = new StringBuffer();
        word = new StringBuffer();

        while (charPos < sourceChars.length) {
            int charWidth;
            // An escaped character skips the switch, so it never breaks a line or a word. The
            // backslash itself is never output.
            if (escaped) {
                escaped = false;
            } else {
                switch (sourceChars[charPos]) {
                    case '\\':
                        escaped = true;
                        charPos++;
                        continue;
                    case '|':
                        // A vertical bar inside a word marks a safe point at
                        // which to hyphenate a word that is too long to fit
                        // to the line.
                        int hyphenLen = f.charWidth('-');
                        // The bar is never output; it only records a place where a hyphen may go.
                        if (word.length() > 0) {
                            if (lineExtent + wordExtent + hyphenLen <=
                                (lines.size() >= indent ? width : width - indentWidth)) {
                                // The word so far still fits; move it to the
                                // line and remember the hyphenation point.
                                canHyphenate = true;
                                line = line.append(word);
                                lineExtent += wordExtent;
                                word = word.delete(0, word.length());
                                wordExtent = 0;
                            } else {
                                // The word doesn't fit; end the line with a
                                // hyphen at the last hyphenation point.
                                if (canHyphenate) {
                                    line = line.append('-');
                                    lines.addElement(line.toString());
                                    line.delete(0, line.length());
                                    canHyphenate = false;
                                    lineExtent = 0;
                                    // charPos is not advanced, so the same bar is handled again
                                    // against the new, empty line.
                                    continue;
                                }
                            }
                        }
                        charPos++;
                        continue;
                    case '\n':
                        // Explicit line break: flush the current word and line
                        line = line.append(word);
                        lines.addElement(line.toString());
                        line = line.delete(0, line.length());
                        word = word.delete(0, word.length());
                        moreText = false;
                        breakPoint = false;
                        lineExtent = 0;
                        wordExtent = 0;
                        canHyphenate = false;
                        charPos++;
                        continue;
                    default:
                        for (int index = 0; index < whitespaceChars.length; index++) {
                            if (sourceChars[charPos] == whitespaceChars[index]) {
                                // The whitespace stays at the end of its word unless it is the
                                // character that overflows the line.
                                breakPoint = true;
                                break;
                            }
                        }
                        for (int index = 0; index < wrapChars.length; index++) {
                            if (sourceChars[charPos] == wrapChars[index]) {
                                // Lines may break after these characters without a hyphen; the
                                // character stays on the earlier line.
                                moreText = true;
                                break;
                            }
                        }
                }
            }
            // Create a new line if the line extent would
            // exceed the maximum width.
            charWidth = f.charWidth(sourceChars[charPos]);
            // Widths are summed per character with Font.charWidth.
            if ((lineExtent + wordExtent + charWidth) >
                (lines.size() >= indent ? width : width - indentWidth )) {
                // The overflowing whitespace is dropped rather than starting the next line.
                if (breakPoint) {
                    // Cloned word does not include the whitespace char
                    line = line.append(word);
                    lines.addElement(line.toString());
                    line.delete(0, line.length());
                    word.delete(0, word.length());
                    wordExtent = 0;
                    lineExtent = 0;
                    moreText = false;
                    breakPoint = false;
                    canHyphenate = false;
                    charPos++;
                    continue;
                } else {
                    // The current character is reprocessed without advancing, with the rest of the
                    // word kept in the buffer.
                    if (canHyphenate && (moreText == false || word.length() > 0)) {
                        // Hyphen 'em if we can
                        line = line.append('-');
                        lines.addElement(line.toString());
                        line.delete(0, line.length());
                        lineExtent = 0;
                        canHyphenate = false;
                        continue;
                    } else if (wordExtent + charWidth <= (lines.size() >= indent ? width : width - indentWidth)) {
                        // The word fits on a line of its own, so start a
                        // new line with it
                        lines.addElement(line.toString());
                        line.delete(0, line.length());
                        lineExtent = 0;
                    } else {
                        // For a word that is definitely too long to fit,
                        // don't hyphenate and create a new line
                        if (line.length() > 0) {
                            lines.addElement(line.toString());
                            line.delete(0, line.length());
                            lineExtent = 0;
                        }
                        // A word wider than a whole line is cut at the width without a hyphen.
                        if (word.length() > 0) {
                            // Put the part of the word read so far on a line
                            // of its own
                            line = line.append(word);
                            lines.addElement(line.toString());
                            line.delete(0, line.length());
                            word.delete(0, word.length());
                            lineExtent = 0;
                            wordExtent = 0;
                        }
                    }
                }
            }
            word = word.append(sourceChars[charPos]);
            wordExtent += f.charWidth(sourceChars[charPos]);
            // If this character is a space or a word break, then finish
            // out the word buffer
            if (moreText || breakPoint) {
				// Copies current word to line buffer
                line = line.append(word);
                lineExtent += wordExtent;
                word.delete(0, word.length());
                wordExtent = 0;
                moreText = false;
                breakPoint = false;
                canHyphenate = false;
            }
            charPos++;
        }
		// Empty input gives an empty array, and a trailing line feed adds no empty final line.
		if ((line.length() + word.length()) > 0) {
            lines.addElement(line.append(word).toString());
        }
        String[] returnString = new String[lines.size()];
        lines.copyInto(returnString);
        return returnString;
    }

    /**
     * Retrieves the fully configured macro table
     * @return A hashtable which associates macro names with macro definitions
     */
    public static Hashtable getMacros() {
        // Built once and then cached; later string changes do not rebuild the table.
        if (macros == null) {
            if (macros == null) {
                macros = new Hashtable(KeyTables.groupMembersB.length);
            }
            StringBuffer macro;
            // groupMembersB needs a row for every action name. Each macro is its members' strings
            // joined with ", ".
            for (int index = 0; index < KeyTables.actionNames.length; index++) {
                macro = new StringBuffer();
                for (int localIndex = 0; localIndex < KeyTables.groupMembersB[index].length;
                        localIndex++) {
                    macro = macro.append(getString(KeyTables.groupMembersB[index][localIndex]));
                    if (localIndex + 1 < KeyTables.groupMembersB[index].length) {
                        macro = macro.append(", ");
                    }
                }
                // The key is the action name as it appears between braces.
                macros.put(KeyTables.actionNames[index], macro.toString());
            }
        }
        return macros;
    }

    /**
     * Finds and expands macros in the specified string. Macros are enclosed in
     * braces {}, and must match an entry in the specified hashtable.
     * @param initialString The string to search for macros
     * @param macroTable The hashtable to use for expansion
     * @return The input string with all valid macros expanded
     */
    public static String expandMacros(String initialString, Hashtable macroTable) {
        Object macro;
        int lastOpener;
        if (initialString.indexOf('{') == -1) {
            // There's nothing in here to macroize
            return initialString;
        }
        // Scanning from the end expands later and inner macros first. With {b} expanding to x,
        // "{a{b}}" becomes "{ax}", which is then looked up as "ax".
        StringBuffer s = new StringBuffer(initialString);
        boolean replacedMacro = false;
        lastOpener = s.length();
        // Scan backwards for opening braces
        while (--lastOpener >= 0) {
            // An unmatched opener is left in place.
            if (s.charAt(lastOpener) == '{') {
                // Find the first closing brace after the opener
                for (int offCloser = lastOpener, end = s.length(); offCloser < end; offCloser++) {
                    if (s.charAt(offCloser) == '}') {
                        // Unknown macros are left as they are
                        if ((macro = macroTable.get(
                                    s.toString().substring(lastOpener + 1, offCloser))) != null) {
                            // The inserted text is not rescanned for openers, but an earlier
                            // opener can pair with a closing brace inside it.
                            s = s.delete(lastOpener, offCloser + 1);
                            s = s.insert(lastOpener, macro);
                            replacedMacro = true;
                        }
                        break;
                    }
                }
            }
        }
        // The original instance is returned when no macro matched.
        if (replacedMacro) {
            return s.toString();
        } else {
            // Avoid regenerating an identical String
			return initialString;
		}
    }

    /**
     * Stores a dynamic string, reusing a free slot if there is one
     * @param s The string to store
     * @param slotAvailable Not used
     * @return The text index of the stored string
     */
    public static int addDynamicString(String s, boolean slotAvailable) {
        // Before adding a new item to the list, check to see if there is one
        // available
        int dynamicSize = dynamicStrings.size();
        // The lowest freed slot is reused first; a slot holding null counts as free.
        for (int dynamicIndex = 0; dynamicIndex < dynamicSize; dynamicIndex++) {
            if (dynamicStrings.elementAt(dynamicIndex) == null) {
                dynamicStrings.setElementAt(s, dynamicIndex);
                // The group 3 bits make getString treat the result as a dynamic index; OR in
                // 0x800000 to free it on read.
                return 0x30000 | dynamicIndex;
            }
        }
        // The old size is the index of the appended element.
        dynamicStrings.addElement(s);
        return 0x30000 | dynamicSize;
    }
}
