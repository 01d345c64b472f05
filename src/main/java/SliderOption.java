/*
 * A menu row that edits one integer between min and max, kept in GameApp settings when settingId
 * is non-negative and in the local value field otherwise. Keys 3 and 4 move it by step through
 * setValue, which clamps it and applies extra effects for settings 4 and 5. The public mode field
 * picks one of three layouts: 0 shows a percentage with arrows, 1 shows icons on either side and,
 * for settings 9 to 13, a caption while selected, and 2 sums resource group -settingId - 1 over
 * every unit and paints a coloured scale. update works out the row height into state, and paint
 * draws the header, the track, its fill and the caption in turn, shrinking the shared MenuPage
 * clip fields as it goes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slider widget for adjusting a game setting, optionally with an icon on either side.
 */
public final class SliderOption extends MenuItem
{
	/**
	 * Setting id; negative ids keep the value locally, and mode 2 reads them as group -settingId -
	 * 1, so -1 is group 0 and -2 is group 1.
	 */
	public byte settingId;
	
	private int min;
	private int max;
	private int step;
	private int value;
	/**
	 * Vertical shift of the track in mode 1 so it centres against the taller icons; set by update.
	 */
	private int yOffset;
	
	/**
	 * Layout selector, 0 plain, 1 icons, 2 resource group; the constructors set only 0 or 1.
	 */
	public byte mode;
	
	/**
	 * Packed icon: frame id in the low 16 bits and a second drawing argument in the high 16 bits;
	 * -1 means none.
	 */
	private int leftIcon;
	private int rightIcon;
	
	private SliderOption()
	{
		this.yOffset = 0;
		this.mode = 0;
	}
	
	/**
	 * A non-zero divisionMode overrides step with (max - min) / divisionMode, e.g. a 0..100 range
	 * split 4 ways gives 25.
	 */
	public SliderOption(byte settingId, int min, int max, int step, int divisionMode)
	{
		this();
		this.finished = true;
		if (divisionMode != 0)
		{
			step = (max - min) / divisionMode;
		}
		this.settingId = settingId;
		this.min = min;
		this.max = max;
		this.step = step;
	}
	
	public SliderOption(byte settingId, int min, int max, int step, int divisionMode, int leftIcon, int rightIcon)
	{
		this(settingId, min, max, step, divisionMode);
		// With both icons -1 each side defaults to frame 120, the right one carrying 1 in its high
		// half (65656 = 1 << 16 | 120).
		if (leftIcon == -1 && rightIcon == -1)
		{
			leftIcon = 120;
			rightIcon = 65656;
		}
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.mode = 1;
	}
	
	/**
	 * Computes the row height into state for the current layout, adding 6 pixels of padding in
	 * modes 1 and 2.
	 */
	public final void update()
	{
		state = SpriteRenderer.getFrameHeight(16);
		state = this.state;
		switch (this.mode)
		{
			case 0:
			{
				this.state += SpriteRenderer.getFontHeight(2);
				return;
			}
			case 1:
			{
				state = Math.max(SpriteRenderer.getFrameHeight(16), SpriteRenderer.getFrameHeight(120));
				state = this.state;
				// Half the amount by which the icon frame is taller than the track, floored at 0;
				// e.g. heights 20 and 12 give 4.
				this.yOffset = (SpriteRenderer.getFrameHeight(120) - SpriteRenderer.getFrameHeight(16)) / 2;
				if (this.yOffset < 0)
				{
					this.yOffset = 0;
				}
				// The selected row also needs room for the caption line under the track, plus the
				// shift and 3 pixels.
				if (isCurrent())
				{
					state = Math.max(SpriteRenderer.getFrameHeight(120),
							SpriteRenderer.getFrameHeight(16) + SpriteRenderer.getFontHeight(1) + this.yOffset + 3);
				}
				this.state += 6;
				return;
			}
			case 2:
			{
				// Mode 2 height is the larger of the text line plus half the marker frame and the
				// icon plus bar plus 3.
				int mh = 0 + SpriteRenderer.getFrameHeight(87)
				        + SpriteRenderer.getFrameHeight(101);
				final int spriteHeight = mh + 3;
				this.state += SpriteRenderer.getFontHeight(2);
				this.state += SpriteRenderer.getFrameHeight(15) / 2;
				this.state = Math.max(this.state, spriteHeight);
				this.state += 6;
				return;
			}
			default:
			{
				return;
			}
		}
	}
	
	/**
	 * Key 3 lowers and key 4 raises the value by step, clamped to min and max; b true ignores the
	 * key. setValue runs only on a real change, e.g. 90 + 25 with max 100 stores 100. Always
	 * returns false.
	 */
	public final boolean handleKey(final int key, final boolean b)
	{
		final int value = getValue();
		int value2 = value;
		if (!b)
		{
			switch (key)
			{
				case 3:
				{
					value2 = value - this.step;
					if (value2 < this.min)
					{
						value2 = this.min;
					}
					break;
				}
				case 4:
				{
					value2 = value + this.step;
					if (value2 > this.max)
					{
						value2 = this.max;
					}
					break;
				}
			}
		}
		if (value != value2)
		{
			setValue(value2);
		}
		return false;
	}
	
	/**
	 * Clamps into [min, max] before storing; non-negative ids also persist through
	 * GameApp.setSetting, and ids 4 and 5 pass their id with a second argument to
	 * SoundManager.setLevel.
	 */
	public final void setValue(int value)
	{
		if (value > this.max)
		{
			value = this.max;
		}
		if (value < this.min)
		{
			value = this.min;
		}
		this.value = value;
		if (this.settingId >= 0)
		{
			GameApp.setSetting(this.settingId, value);
			switch (this.settingId)
			{
				case 4:
				{
					SoundManager.setLevel(settingId, !owner.hasSavedCommand(13) ? 2 : 1);
					break;
				}
				case 5:
				{
					SoundManager.setLevel(settingId, 25);
					break;
				}
			}
		}
	}
	
	/**
	 * Non-negative ids read GameApp's stored setting rather than the local field.
	 */
	public final int getValue()
	{
		if (this.settingId >= 0)
		{
			return GameApp.getSetting(this.settingId);
		}
		return this.value;
	}
	
	/**
	 * Paints in three passes over the MenuPage clip: layout header, shared track and fill, then
	 * the mode-1 caption; each pass moves clipX, clipY or clipWidth, so their order matters.
	 */
	public final void paint(final Graphics graphics)
	{
		int leftWidth;
		// leftWidth and rightWidth reserve room beside the track; the default is the arrow frame
		// width, and modes 1 and 2 replace it.
		int rightWidth = leftWidth = SpriteRenderer.getFrameWidth(18);
		final int value = getValue();
		switch (this.mode)
		{
			case 1:
			{
				final int borderWidth = SpriteRenderer.getFrameWidth(7);
				final int borderHeight = SpriteRenderer.getFrameHeight(7);
				final int iconY = Math.max(SpriteRenderer.getFrameHeight(16), SpriteRenderer.getFrameHeight(120)) / 2 + 3;
				leftWidth = this.leftIcon == -1 ? 0 : SpriteRenderer.getFrameWidth(this.leftIcon & 0xFFFF);
				rightWidth = this.rightIcon == -1 ? 0 : SpriteRenderer.getFrameWidth(this.rightIcon & 0xFFFF);
				if (isCurrent())
				{
					SpriteRenderer.drawTiledFrame(graphics, MenuPage.clipX + borderWidth, MenuPage.clipY + borderHeight, MenuPage.clipWidth - (borderWidth << 1),
							MenuPage.clipHeight - (borderHeight << 1), 7, 60, SpriteRenderer.getColor(12));
				}
				// Inset 3 pixels on each side before placing the icons at the left and right edges
				// of the clip.
				MenuPage.clipWidth -= 6;
				MenuPage.clipX += 3;
				if (this.leftIcon != -1)
				{
					SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX, MenuPage.clipY + iconY, this.leftIcon & 0xFFFF,
							this.leftIcon >> 16 & 0xFFFF, 3 << 1);
				}
				if (this.rightIcon != -1)
				{
					SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX + MenuPage.clipWidth, MenuPage.clipY + iconY,
							this.rightIcon & 0xFFFF, this.rightIcon >> 16 & 0xFFFF, 10);
				}
				break;
			}
			case 2:
			{
				final int group = -(this.settingId) - 1;
				final int groupValue = LevelTable.getGroupValue(group, 1);
				final int borderWidth = SpriteRenderer.getFrameWidth(7);
				final int borderHeight = SpriteRenderer.getFrameHeight(7);
				final int barHeight = SpriteRenderer.getFrameHeight(101);
				final int iconWidth = SpriteRenderer.getFrameWidth(87);
				final int iconHeight = SpriteRenderer.getFrameHeight(87);
				final int iconTop = MenuPage.clipY + (MenuPage.clipHeight - iconHeight - barHeight - 3) / 2;
				int amount = 0;
				int total = 0;
				// amount and total sum columns 0 and 1 of the group's resourceCounts across all
				// units.
				for (int island = GameWorld.getUnitCount(); --island >= 0; )
				{
					amount += GameWorld.getUnit(island).resourceCounts[group][0];
					total += GameWorld.getUnit(island).resourceCounts[group][1];
				}
				if (isCurrent())
				{
					SpriteRenderer.drawTiledFrame(graphics, MenuPage.clipX + borderWidth, MenuPage.clipY + borderHeight, MenuPage.clipWidth - (borderWidth << 1),
							MenuPage.clipHeight - (borderHeight << 1), 7, 60, SpriteRenderer.getColor(12));
				}
				MenuPage.clipX += 3;
				MenuPage.clipWidth -= 6;
				MenuPage.clipY += 3;
				MenuPage.clipHeight -= 6;
				// Icon frame 87 picks its variant from the group value and the level class of the
				// current value; the progress bar and the amount number sit under it.
				SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX, iconTop, 87,
						SpriteRenderer.packIndex(groupValue, GameWorld.classifyLevel(group, value)), 5 << 2);
				final int barY = iconTop + (iconHeight + 3);
				HudRenderer.drawProgressBar(graphics, MenuPage.clipX, barY, amount, total, 101, 102);
				SpriteRenderer.drawNumber(graphics, MenuPage.clipX + iconWidth / 2, barY + barHeight / 2, amount, 3, 96);
				MenuPage.clipX += iconWidth + 3;
				MenuPage.clipWidth -= iconWidth + 3;
				MenuPage.clipCenterY = MenuPage.clipY;
				leftWidth = rightWidth = SpriteRenderer.getFrameWidth(120);
				SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX, MenuPage.clipY + MenuPage.clipHeight / 2,
						this.leftIcon & 0xFFFF, this.leftIcon >> 16 & 0xFFFF, 3 << 1);
				SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX + MenuPage.clipWidth, MenuPage.clipY + MenuPage.clipHeight / 2,
						this.rightIcon & 0xFFFF, this.rightIcon >> 16 & 0xFFFF, 10);
				// Displayed figure is amount * value * group factor / 10000 with integer division;
				// e.g. amount 40, value 50, factor 100 give 20.
				MenuPage.paintText(graphics, String.valueOf(amount * value * LevelTable.getGroupValue(group, 6) / 10000), 2, 16 | 1,
						isCurrent() ? 1 : 0, isCurrent() ? SpriteRenderer.getColor(22) : SpriteRenderer.getColor(21), SpriteRenderer.getColor(23),
						MenuPage.clipCenterY);
				MenuPage.clipY += SpriteRenderer.getFontHeight(2) + (SpriteRenderer.getFrameHeight(15) / 2);
				break;
			}
			default:
			{
				MenuPage.clipCenterY = MenuPage.clipY;
				MenuPage.paintText(graphics, String.valueOf(value) + "%", 2, 16 | 1,
						isCurrent() ? 1 : 0, isCurrent() ? SpriteRenderer.getColor(22) : SpriteRenderer.getColor(18),
						SpriteRenderer.getColor(23), MenuPage.clipCenterY);
				// Arrows appear only while the value can still move in that direction.
				if (isCurrent())
				{
					if (value > this.min)
					{
						SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX, MenuPage.clipY + MenuPage.clipHeight / 2, 18, 16384 | 8, 3 << 1);
					}
					if (value < this.max)
					{
						SpriteRenderer.drawSpriteAnchored(graphics, MenuPage.clipX + MenuPage.clipWidth, MenuPage.clipY + MenuPage.clipHeight / 2,
								18, 16384 | 9, 10);
					}
				}
				MenuPage.clipY += SpriteRenderer.getFontHeight(2);
				break;
			}
		}
		final int trackHeight = SpriteRenderer.getFrameHeight(16);
		// Track spans the clip less 2 pixels each side and the side widths; the fill inside it is
		// inset a further 3 pixels each way.
		final int trackWidth = MenuPage.clipWidth - 4 - leftWidth - rightWidth;
		final int trackX = MenuPage.clipX + 2 + leftWidth;
		final int clipY = MenuPage.clipY;
		SpriteRenderer.drawStretchedH(graphics, trackX, MenuPage.clipY + trackHeight / 2 + this.yOffset, trackWidth, 16);
		if (isCurrent())
		{
			graphics.setColor(20480);
			graphics.fillRect(trackX + 3, MenuPage.clipY + 3 + this.yOffset, trackWidth - 6, trackHeight - 6);
		}
		switch (this.mode)
		{
			case 2:
			{
				final int group = -(this.settingId) - 1;
				// Base and peak levels are rescaled by 100/50 and 100/125 into the slider's range
				// before being mapped to x positions on the inner track.
				final int baseLevel = GameWorld.baseLevels[group] * 100 / 50;
				final int peakLevel = GameWorld.peakLevels[group] * 100 / 125;
				final int left = trackX + 3;
				final int right = left + (trackWidth - 6);
				final int peakX = left + (trackWidth - 6) * peakLevel / this.max;
				final int baseX = left + (trackWidth - 6) * baseLevel / this.max;
				final int midX = peakX / 2 + baseX / 2;
				final int fillTop = clipY + 3;
				final int fillHeight = trackHeight - 6;
				// Paints yellow across the track, green up to peakX and red from baseX, then
				// blends green to yellow over peakX to midX and yellow to red over midX to baseX;
				// each blend loop draws nothing when its start is not left of its end.
				graphics.setColor(16776960);
				graphics.fillRect(left, fillTop, right - left, fillHeight);
				graphics.setColor(65280);
				graphics.fillRect(left, fillTop, peakX - left, fillHeight);
				graphics.setColor(16711680);
				graphics.fillRect(baseX, fillTop, right - baseX, fillHeight);
				for (int j = peakX; j < midX; ++j)
				{
					graphics.setColor(SpriteRenderer.blendColor(65280, 16776960, j - peakX, midX - peakX));
					graphics.drawLine(j, fillTop, j, fillTop + fillHeight - 1);
				}
				int k = midX;
				while (k < baseX)
				{
					graphics.setColor(SpriteRenderer.blendColor(16776960, 16711680, k - midX, baseX - midX));
					graphics.drawLine(k, fillTop, k, fillTop + fillHeight - 1);
					++k;
				}
				// Marker frame 15 sits at value / max of the inner width, measured from trackX.
				SpriteRenderer.drawImageFrame(graphics, trackX + (trackWidth - 6) * value / this.max, clipY + trackHeight / 2, 15);
				break;
			}
			default:
			{
				// Fill width grows with value - min; e.g. inner width 100, range 0..100 and value
				// 50 fill 50 pixels. Nothing is drawn at min.
				if (value > this.min)
				{
					graphics.setColor(isCurrent() ? 65280 : 40960);
					graphics.fillRect(trackX + 3, MenuPage.clipY + 3 + this.yOffset, (trackWidth - 6) * (value - this.min) / (this.max - this.min),
							trackHeight - 6);
				}
				break;
			}
		}
		switch (this.mode)
		{
			case 1:
			{
				if (isCurrent())
				{
					final int fontHeight = SpriteRenderer.getFontHeight(1);
					MenuPage.clipY = MenuPage.clipY + MenuPage.clipHeight - fontHeight - 3;
					MenuPage.clipHeight = fontHeight;
					MenuPage.clipCenterY = MenuPage.clipY + MenuPage.clipHeight / 2;
					MenuPage.clipX += leftWidth;
					MenuPage.clipWidth -= leftWidth + rightWidth;
					String str = null;
					int textId = -1;
					// Setting 9 shows the number itself; 10 to 13 map values 0, 1 and 2 to text
					// ids, and any other value or id leaves no caption.
					switch (this.settingId)
					{
						case 9:
						{
							str = Integer.toString(value);
							break;
						}
						case 10:
						{
							switch (value)
							{
								case 0:
								{
									textId = 197;
									break;
								}
								case 1:
								{
									textId = 196;
									break;
								}
								case 2:
								{
									textId = 195;
									break;
								}
							}
							break;
						}
						case 11:
						{
							switch (value)
							{
								case 0:
								{
									textId = 186;
									break;
								}
								case 1:
								{
									textId = 187;
									break;
								}
								case 2:
								{
									textId = 185;
									break;
								}
							}
							break;
						}
						case 12:
						{
							switch (value)
							{
								case 0:
								{
									textId = 191;
									break;
								}
								case 1:
								{
									textId = 193;
									break;
								}
								case 2:
								{
									textId = 192;
									break;
								}
							}
							break;
						}
						case 13:
						{
							switch (value)
							{
								case 0:
								{
									textId = 183;
									break;
								}
								case 1:
								{
									textId = 182;
									break;
								}
								case 2:
								{
									textId = 181;
									break;
								}
							}
							break;
						}
					}
					if (textId != -1)
					{
						str = TextBundle.getString(textId);
					}
					if (str != null)
					{
						owner.paintItem(graphics, str, 1, 3, 0, SpriteRenderer.getColor(18), 0, true);
					}
					break;
				}
				break;
			}
			default:
			{
				return;
			}
		}
	}
}
