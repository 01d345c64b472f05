/*
 * Things on a GameMap with a tile position, placement and painting.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {
	int getTileX();
	int getTileY();
	boolean placeOnMap();
	void paint(Graphics g);
	boolean positionAt(GameMap map, int x, int y);
}
