/*
 * Reads a menu definition from a binary stream into a MenuPage. It first reads a signed byte count
 * of records. Each record has a type byte, one byte that is read and ignored, then big-endian ints
 * whose number and meaning depend on the type. Most types build a menu item that is added in
 * stream order. Types 2 and 3 instead set the left and right softkey fields on the page.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class that parses menu resource.
 */
public final class SceneLoader {
    
    protected static void loadObjects(MenuPage menu, DataInputStream in) throws IOException {
        // The count is a signed byte, so values above 127 read as negative and the loop reads no
        // records.
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            in.readByte();
            MenuItem item = null;
            switch (type) {
                case 101: {
                    final int id = in.readInt();
                    final int cmd = in.readInt();
                    final int styleId = in.readInt();
                    item = new MenuButton(id, cmd, styleId);
                    break;
                }
                case 106: {
                    final int text = in.readInt();
                    // The ints are narrowed by casting, which keeps only the low 16 or 8 bits. For
                    // example, 300 read into a byte field becomes 44.
                    final short frame = (short)in.readInt();
                    final short cell = (short)in.readInt();
                    item = new TextBlock(text, frame, cell);
                    break;
                }
                case 107: {
                    final int binding = in.readInt();
                    final int footerText = in.readInt();
                    final int gap = in.readInt();
                    item = new TileSprite(binding, footerText, gap);
                    break;
                }
                case 104: {
                    final int cmd = in.readInt();
                    final byte defaultIndex = (byte)in.readInt();
                    final byte styleId = (byte)in.readInt();
                    final byte configIdx = (byte)in.readInt();
                    item = new RadioItem(cmd, defaultIndex, styleId, configIdx);
                    break;
                }
                case 108: {
                    final byte cmd = (byte)in.readInt();
                    final int minValue = in.readInt();
                    final int maxValue = in.readInt();
                    final int defaultValue = in.readInt();
                    final int configIdx = in.readInt();
                    item = new SliderOption(cmd, minValue, maxValue, defaultValue, configIdx);
                    break;
                }
                // Same as type 108, with two more ints, step and offset, passed to the longer
                // SliderOption constructor.
                case 109: {
                    final byte cmd = (byte)in.readInt();
                    final int minValue = in.readInt();
                    final int maxValue = in.readInt();
                    final int defaultValue = in.readInt();
                    final int configIdx = in.readInt();
                    final int step = in.readInt();
                    final int offset = in.readInt();
                    item = new SliderOption(cmd, minValue, maxValue, defaultValue, configIdx, step, offset);
                    break;
                }
                case 111: {
                    final int cmd = in.readInt();
                    final byte top = (byte)in.readInt();
                    final byte bottom = (byte)in.readInt();
                    item = new TextItem(cmd, top, bottom);
                    break;
                }
                case 110: {
                    final byte cmd = (byte)in.readInt();
                    item = new MarkerItem(cmd);
                    break;
                }
                // Softkey records carry three ints: softkey type, command id and argument. Type 3
                // sets the right softkey and type 2 the left; a later record of the same type
                // overwrites an earlier one.
                case 3: menu.softkeyType = in.readInt(); menu.rightId = in.readInt(); menu.rightArg = in.readInt(); break;
                case 2: menu.focusType = in.readInt(); menu.leftId = in.readInt(); menu.leftArg = in.readInt(); break;
            }
            // Only item records reach addItem. Softkey records and unknown types leave item null.
            if (item != null) menu.addItem(item);
        }
    }
}
