/*
 * Holds an optional time limit and a countdown, both read at load. When either one runs out, it
 * calls GameApp.pressPrimary.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeLimit {
	private TimeLimit() {}
	
	public static int limitMinutes = 0;
	public static int bonusLevel = 0;
	private static int remainingMillis = 0;
	private static int tickCounter = 0;
	private static String configValue = "";
	public static boolean enabled = false;
	
	public static void loadConfig() {
		try {
			limitMinutes = BitUtil.readInt("null");
			bonusLevel = BitUtil.readInt("null");
			configValue = BitUtil.readString("null");
			enabled = BitUtil.readString("null").equals("true");
			if (configValue == null) {
				enabled = false;
				return;
			}
			// An enabled limit with both values zero gets bonusLevel 1, so tickCountdown fires on
			// its first call.
			if (enabled && bonusLevel == 0 && limitMinutes == 0) {
				bonusLevel = 1;
			}
			remainingMillis = limitMinutes * 1000;
			tickCounter = bonusLevel;
		} catch (Exception ex) {
			limitMinutes = 0;
			bonusLevel = 0;
			enabled = false;
		}
	}
	
	public static void drawBackdrop(Graphics g) {
		g.setColor(0x808080);
		SpriteRenderer.drawHatch(g, 0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
	}
	
	public static void tickTimer() {
		// Each call subtracts 100. limitMinutes 2 gives 2000, so the 21st call reaches -100 and
		// fires, as does every later call.
		if (enabled && limitMinutes > 0 && (remainingMillis -= 100) < 0) {
			GameApp.pressPrimary();
		}
	}
	
	public static void tickCountdown() {
		if (--tickCounter <= 0) {
			GameApp.pressPrimary();
		}
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
}
