public final class TileSprite extends TextItem {
	public TileSprite(int tileId, int objectId, int staticFlag) {
		super(KeyState.describeEntry(tileId, objectId),
				staticFlag);
	}
}
