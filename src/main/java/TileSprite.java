/**
 * TextItem showing KeyState.describeEntry(binding, footerText), with gap passed through.
 */
public final class TileSprite extends TextItem {
	public TileSprite(int binding, int footerText, int gap) {
		super(KeyState.describeEntry(binding, footerText),
				gap);
	}
}
