/**
 * A* pathfinding for moving map units along the tile grid, honouring map obstructions.
 */
public final class PathFinder
{
	/**
	 * Parallel coordinate lists of the path points; search fills them from the goal tile back to
	 * the start, while linePath fills them from start to end.
	 */
	public IntVector xs = new IntVector();
	public IntVector ys = new IntVector();
	/**
	 * Number of moves counted while search walks the direction codes back from the goal, always
	 * one fewer than the points it records.
	 */
	private int steps;
	/**
	 * Point count of the path, or -1 for the single-point result findPath returns in mode 1 when
	 * no route exists; isReachable tests for exactly -1.
	 */
	public int length;
	/**
	 * Goal packed as endX << 16 | endY; findPath sets it only on newly built results, not on cache
	 * hits.
	 */
	public int target;
	/**
	 * Frame time at creation, refreshed on each cache hit in findPath.
	 */
	int stamp = GameApp.frameTime;
	
	/**
	 * Returns null for equal endpoints, out-of-bounds endpoints or any thrown error; otherwise it
	 * serves a cached path for the same endpoint pair and mode, or runs search and caches a
	 * non-null result.
	 */
	public static PathFinder findPath(GameMap theMap, int startX, int startY, int endX, int endY, int gameMode)
	{
		if (startX != endX || startY != endY)
		{
			try
			{
				if (!theMap.inBounds(startX, startY) || !theMap.inBounds(endX, endY))
				{
					return null;
				}
				else
				{
					Long theMapIndex;
					//SPEED CACHE
					if (startX > endX || startX == endX && startY > endY)
					{
						theMapIndex = new Long((long) gameMode << 32 | (endX << 24 | endY << 16 | startX << 8 | startY) & 0xffffffffL);
					}
					else
					{
						theMapIndex = new Long((long) gameMode << 32 | (startX << 24 | startY << 16 | endX << 8 | endY) & 0xffffffffL);
					}
					PathFinder thePathFinder;
					if ((thePathFinder = (PathFinder) theMap.cache.get(theMapIndex)) == null)
					{
						if ((thePathFinder = search(theMap, startX, startY, endX, endY, gameMode)) != null)
						{
							theMap.cache.put(theMapIndex, thePathFinder);
						}
						// A failed mode-1 search yields a one-point path at the goal with length
						// -1; it is not cached, so the same request searches again next time.
						if (thePathFinder == null && gameMode == 1)
						{
							int sY = endY;
							PathFinder pathFinder;
							(pathFinder = new PathFinder()).xs.add(endX);
							pathFinder.ys.add(sY);
							pathFinder.length = -1;
							thePathFinder = pathFinder;
						}
						
						//END CACHE
						if (thePathFinder != null)
						{
							thePathFinder.target = endX << 16 | endY;
						}
					}
					else
					{
						thePathFinder.stamp = GameApp.frameTime;
					}
					return thePathFinder;
				}
			}
			catch (Throwable throwable)
			{
				throwable.printStackTrace();
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Heuristic for f-scores: grid distance with four-way moves and no diagonals.
	 */
	private static int manhattan(int curX, int curY, int endX, int endY)
	{
		return Math.abs(curX - endX) + Math.abs(curY - endY);
	}
	
	private PathFinder()
	{
	}
	
	/**
	 * Tile chosen by popBest; search reads it as the next tile to expand.
	 */
	private static int curX;
	private static int curY;
	
	/**
	 * Search grids shared by every call, indexed [x][y], so one search must finish before the next
	 * starts. dirs holds 0 for unvisited, 1 to 4 for an open tile's back-step code, the negated
	 * code once closed, and -128 for seed tiles.
	 */
	private static boolean[][] open;
	private static byte[][] dirs;
	private static int[][] gScore;
	private static int[][] fScore;
	
	/**
	 * Scans the whole grid for the open tile with the lowest f-score, keeping the first found in
	 * x-then-y order on ties. It closes the winner by negating its code, and returns false once
	 * nothing is open, which ends search's loop.
	 */
	private static final boolean popBest()
	{
		int bestF = Integer.MAX_VALUE;
		for (int cx = 0; cx < open.length; cx++)
		{
			for (int cy = 0; cy < open[0].length; cy++)
			{
				if (open[cx][cy] && fScore[cx][cy] < bestF)
				{
					bestF = fScore[curX = cx][curY = cy];
				}
			}
		}
		if (bestF < Integer.MAX_VALUE)
		{
			open[curX][curY] = false;
			dirs[curX][curY] = (byte) -Math.abs(dirs[curX][curY]);
			return true;
		}
		return false;
	}
	
	public final boolean isReachable()
	{
		if (length != -1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds an L-shaped path with no obstacle checks, first along x and then along y. Example:
	 * (0,0) to (2,1) gives (0,0),(1,0),(2,0),(2,1) with length 4, since length starts at 1 and
	 * grows once per point before the end.
	 */
	public static PathFinder linePath(int curX, int curY, int endX, int endY)
	{
		PathFinder pathFinder;
		(pathFinder = new PathFinder()).length = 1;
		while (curX != endX)
		{
			pathFinder.xs.add(curX);
			pathFinder.ys.add(curY);
			pathFinder.length++;
			if (curX < endX)
			{
				curX++;
			}
			else
			{
				curX--;
			}
		}
		while (curY != endY)
		{
			pathFinder.xs.add(curX);
			pathFinder.ys.add(curY);
			pathFinder.length++;
			if (curY < endY)
			{
				curY++;
			}
			else
			{
				curY--;
			}
		}
		pathFinder.xs.add(endX);
		pathFinder.ys.add(endY);
		return pathFinder;
	}
	
	/**
	 * A* over the four grid neighbours with f = g + manhattan; returns null when the open set
	 * empties or when the goal is reached without a single step.
	 */
	private static PathFinder search(GameMap theMap, int startX, int startY, int endX, int endY, int gameMode)
	{
		System.currentTimeMillis();
		
		// Grids grow to cover this map and every unit's map, never shrink, and are cleared on
		// every call.
		if (open == null || open.length < theMap.width || open[0].length < theMap.height)
		{
			int width = theMap.width;
			int height = theMap.height;
			int cols = width;
			if (GameWorld.hasUnits())
			{
				int idx;
				for (idx = GameWorld.getUnitCount(); --idx >= 0; )
				{
					GameMap pathFinder;
					if ((pathFinder = GameWorld.getUnit(idx)) != null)
					{
						cols = Math.max(cols, pathFinder.width);
						height = Math.max(height, pathFinder.height);
					}
				}
			}
			open = new boolean[cols][height];
			dirs = new byte[cols][height];
			gScore = new int[cols][height];
			fScore = new int[cols][height];
		}
		
		int i, j;
		for (i = 0; i < open.length; i++)
		{
			for (j = 0; j < open[i].length; j++)
			{
				open[i][j] = false;
				dirs[i][j] = 0;
				fScore[i][j] = Integer.MAX_VALUE;
			}
		}
		Building startSite = theMap.getSiteAt(startX, startY);
		Building endSite = theMap.getSiteAt(endX, endY);
		gScore[startX][startY] = 0;
		fScore[startX][startY] = 0;
		// -128 marks the start as a seed; the walk-back stops at any seed, and Math.abs of it is
		// 128, so the first step from the start always pays the turn penalty.
		dirs[startX][startY] = -128;
		curX = startX;
		curY = startY;
		switch (gameMode)
		{
			case 0:
			case 1:
			case 3:
				// seed the search with the border tiles of the start site
				if (startSite != null)
				{
					int numX = startSite.getStat(10);
					int numY = startSite.getStat(10);
					int x = numX;
					for (; --x >= 0; )
					{
						int y = numY;
						while (--y >= 0)
						{
							if (x < 1 || x >= numX - 1 || y < 1 || y >= numY - 1)
							{
								relax(startSite.x + x, startSite.y - y, (byte) -128, manhattan(startSite.x + x, startSite.y - y, endX, endY), 0);
							}
						}
					}
					popBest();
				}
		}
		do
		{
			int cur_x = curX, cur_y = curY;
			boolean isTarget;
			switch (gameMode)
			{
				// Mode 3 ends on any target structure and otherwise falls through; modes 0 and 1
				// end anywhere on the end site when there is one; every other case needs the exact
				// end tile.
				case 3:
					if (theMap.structures[cur_x][cur_y] != null && theMap.structures[cur_x][cur_y].isTarget())
					{
						isTarget = true;
						break;
					}
				case 0:
				case 1:
					if (endSite != null)
					{
						isTarget = theMap.getSiteAt(cur_x, cur_y) == endSite;
						break;
					}
				default:
					isTarget = cur_x == endX && cur_y == endY;
			}
			if (isTarget)
			{
				System.currentTimeMillis();
				// The goal is itself a seed, so there is no step to return.
				if (dirs[cur_x][cur_y] == -128)
				{
					return null;
				}
				PathFinder pathFinder = new PathFinder();
				// Follows the back-step codes (1: y-1, 2: y+1, 3: x+1, 4: x-1) until it reaches a
				// seed, recording the goal first and the seed last.
				do
				{
					pathFinder.xs.add(cur_x);
					pathFinder.ys.add(cur_y);
					switch (Math.abs((int) dirs[cur_x][cur_y]))
					{
						case 1:
							pathFinder.steps++;
							cur_y--;
							break;
						case 2:
							pathFinder.steps++;
							cur_y++;
							break;
						case 3:
							pathFinder.steps++;
							cur_x++;
							break;
						case 4:
							pathFinder.steps++;
							cur_x--;
							break;
					}
				}
				while (dirs[cur_x][cur_y] != -128);
				pathFinder.xs.add(cur_x);
				pathFinder.ys.add(cur_y);
				pathFinder.length = pathFinder.xs.size;
				return pathFinder;
			}
			
			for (int dir = 4; --dir >= 0; )
			{
				// Turns the opposite of dir into the 1 to 4 code the walk-back reads, so the code
				// stored on the neighbour leads back to this tile.
				int direction = GameWorld.getOppositeDirection(dir);
				int nextX = cur_x + GameWorld.getDeltaX(dir);
				int nextY = cur_y + GameWorld.getDeltaY(dir);
				int mod = dir & 1;
				switch (direction)
				{
					case 0:
						direction = 1;
						break;
					case 1:
						direction = 3;
						break;
					case 2:
						direction = 2;
						break;
					case 3:
						direction = 4;
						break;
				}
				// Closed and seed tiles have negative codes and are never reopened.
				if (theMap.inBounds(nextX, nextY) && !(dirs[nextX][nextY] < 0))
				{
					boolean isPathable;
					// For odd dir the checks index column nextX on row cur_y: the structure on the
					// lower x of the pair must not block, then a type-80 structure on either tile
					// decides by its blocking state, else the neighbour tile must not be hidden.
					if (mod == 1)
					{
						MapObject gameObject;
						if ((gameObject = theMap.structures[Math.min(cur_x, nextX)][cur_y]) == null || !gameObject.isBlocking())
						{
							if ((gameObject = theMap.structures[cur_x][cur_y]) != null && gameObject.type == 80)
							{
								isPathable = !gameObject.isBlocking();
							}
							else if ((gameObject = theMap.structures[nextX][cur_y]) != null && gameObject.type == 80)
							{
								isPathable = !gameObject.isBlocking();
							}
							else
							{
								isPathable = !theMap.tiles[nextX][cur_y].isHidden();
							}
						}
						else
						{
							isPathable = false;
						}
						
					}
					else
					{
						isPathable = false;
					}
					// Even dir gets the matching checks on the y axis, using isHidden throughout
					// and rejecting first on a hidden structure at the larger y.
					if (!isPathable && mod == 0)
					{
						MapObject gameObject;
						if ((gameObject = theMap.structures[cur_x][Math.max(cur_y, nextY)]) != null && gameObject.isHidden())
						{
							isPathable = false;
						}
						else if ((gameObject = theMap.structures[cur_x][cur_y]) != null && gameObject.type == 80)
						{
							isPathable = !gameObject.isHidden();
						}
						else if ((gameObject = theMap.structures[cur_x][nextY]) != null && gameObject.type == 80)
						{
							isPathable = !gameObject.isHidden();
						}
						else
						{
							isPathable = !theMap.tiles[cur_x][nextY].isHidden();
						}
					}
					if (isPathable)
					{
						MapObject gameObject;
						gameObject = theMap.structures[nextX][nextY];
						PositionedItem curTile = theMap.tiles[nextX][nextY];
						isPathable = true;
						if (nextX == endX && nextY == endY)
						{
							isPathable = true;
						}
						// Mode 0 refuses structures of type 112 or 128. Mode 1 moves only over
						// structures, allowing 192 and 80 anywhere and 112 or 128 only when they
						// belong to the end site and are entered from a tile outside any site.
						// Mode 3 accepts target structures and end-site structures entered from
						// outside, else it falls through to the mode 2 tile rule.
						switch (gameMode)
						{
							case 0:
								if (gameObject != null)
								{
									isPathable = !(
											gameObject.type == 112 ||
											gameObject.type == 128);
								}
								break;
							case 1:
								if (gameObject == null)
								{
									isPathable = false;
								}
								else
								{
									Building targetSite;
									switch (gameObject.type)
									{
										case 192:
										case 80:
											break;
										case 128:
										case 112:
											if ((targetSite = theMap.getSiteAt(endX, endY)) == null ||
													targetSite != gameObject.unit ||
													theMap.getSiteAt(cur_x, cur_y) != null)
											{
												isPathable = false;
											}
											break;
										default:
											isPathable = false;
									}
								}
								break;
							case 3:
								if (gameObject != null)
								{
									if (gameObject.isTarget())
									{
										isPathable = true;
										break;
									}
									else
									{
										Building targetSite;
										if ((targetSite = theMap.getSiteAt(endX, endY)) != null &&
												targetSite == gameObject.unit &&
												theMap.getSiteAt(cur_x, cur_y) == null)
										{
											isPathable = true;
											break;
										}
									}
								}
							case 2:
								// A pressed tile passes only if flag bits 16 << dir and 16 <<
								// opposite are both clear; any other tile must be idle and hold no
								// structure, or a target or placed one.
								if (curTile.isPressed())
								{
									isPathable = (curTile.flags & (16 << dir | 16 << GameWorld.getOppositeDirection(dir))) == 0;
								}
								else
								{
									isPathable = curTile.isIdle() && (gameObject == null || gameObject.isTarget() || gameObject.isPlaced());
								}
						}
						if (isPathable)
						{
							// Step cost is 1, plus 2 when the move changes direction from the code
							// stored on cur, plus 3 when the neighbour has flag bit 11. Example: g
							// 4 with a turn onto such a tile gives 4 + 1 + 2 + 3 = 10.
							int depth = gScore[cur_x][cur_y] + 1;
							if (Math.abs(dirs[cur_x][cur_y]) != direction)
							{
								depth += 2;
							}
							
							if ((curTile.flags & (1 << 11)) != 0)
							{
								depth += 3;
							}
							
							relax(nextX, nextY, (byte) direction, depth + manhattan(nextX, nextY, endX, endY), depth);
						}
					}
				}
			}
		}
		while (popBest());
		System.currentTimeMillis();
		return null;
	}
	
	/**
	 * Opens or updates a tile unless it is already open with a strictly lower f-score, so equal
	 * scores replace the stored code and g-score; callers must skip closed tiles themselves.
	 */
	private static void relax(int x, int y, byte theDir, int aScore, int cScore)
	{
		if (open[x][y])
		{
			if (fScore[x][y] < aScore)
			{
				return;
			}
		}
		open[x][y] = true;
		dirs[x][y] = theDir;
		fScore[x][y] = aScore;
		gScore[x][y] = cScore;
	}
}
