import javax.microedition.lcdui.Graphics;

public interface Widget {
	int getWidth();
	int getHeight();
	boolean isActive();
	void paint(Graphics g);
	boolean handleTap(GameMap player, int x, int y);
}
