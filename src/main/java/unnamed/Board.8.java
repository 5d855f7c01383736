package unnamed;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Board extends Node {

	public int index;

	public boolean dirty;
	public boolean dirty2;

	public int mode;
	public int depth;
	public int playerCount;
	public int depth2;
	public int[] counts;

	public Board parent2;
	public Board owner;
	public Board parent;
	public Board[] children;
	public int count;


	public int phase;
	public short[] bounds;
	public short[] anchors;
	public short[][] cells2;
	public short[][] cells3;
	public byte[] buffer;
	public Piece[] cells;
	public int kind;
	public int selected;
	public int limit;
	public int chosenTile;

	public static void updateHud(GameScene gameScene) {
		Board gameState = gameScene.gameState;
		Board activePlayer = gameState.children[gameState.selected];
		int leftImage = 13;
		int rightImage = 13;

		switch (gameState.phase) {
			case 0:
				rightImage = 11;
				if (14 == gameScene.gameState.mode) {
					leftImage = 4;
					rightImage = 10;
				}
				break;
			case 1:
				leftImage = 1;
				rightImage = 11;
				int depthKey = gameScene.gameState.depth;

				if (24 == depthKey || 25 == depthKey || 26 == depthKey) {
					leftImage = 6;
					rightImage = 9;

				}
				else if (33 == depthKey || 22 == depthKey || 21 == depthKey
						|| (depthKey >= 4 && depthKey <= 10)) {
					if (10 == depthKey) {
						leftImage = 17;
						rightImage = 18;
					}
					else {
						leftImage = 13;
						rightImage = 9;
					}

				}
				else if (1 == depthKey) {
					leftImage = 7;

				}
				else if (23 == depthKey) {
					rightImage = 9;

				}
				else if (12 == depthKey || 14 == depthKey || 13 == depthKey || 15 == depthKey
						|| 16 == depthKey || 31 == depthKey || 32 == depthKey
						|| 17 == depthKey || 28 == depthKey) {
					leftImage = 2;

				}
				else if (18 == depthKey || 19 == depthKey || 20 == depthKey) {
					leftImage = 3;
					rightImage = 10;
				}
				break;
			case 2:

				if (3 == activePlayer.kind) {
					leftImage = 8;
					rightImage = 12;
				}
				else {
					leftImage = 16;
					rightImage = 9;
				}
				break;
			case 3:
				Board owner = gameScene.gameState.owner;
				rightImage = 11;
				short[] touchAnchor = GameScene.scalePoint(owner.anchors);
				boolean blankTile0 = hasMatch(owner);
				if (blankTile0 == false && GameScene.isFreeCell(touchAnchor[0], touchAnchor[1],
						owner) && isLocked(activePlayer) == false) {
					leftImage = 14;
				}
				else if (blankTile0) {
					leftImage = 15;
				}
				break;
			case 4:
				leftImage = 5;
				rightImage = 9;
				break;
			case 5:
				leftImage = 5;
				rightImage = 12;
				break;
			default:
				break;
		}

		GameScene.setSoftKeyImage(false, gameScene.glyphImages[leftImage], gameScene);
		GameScene.setSoftKeyVisible(false, 13 != leftImage, gameScene);

		GameScene.setSoftKeyImage(true, gameScene.glyphImages[rightImage], gameScene);
		GameScene.setSoftKeyVisible(true, 13 != rightImage, gameScene);
	}

	public static void stepBag(int delta, boolean stay, Bag set) {
		if (set.layout != 3) {


			int start = set.selectedIndex;
			int select = start;

			int size = set.itemCount;

			boolean move = set.wrapAround;
			boolean hide = set.skipHidden;
			do {
				select += delta;
				int unclamped = select;
				if (select < 0) {
					select = size - 1;
				}
				if (select >= size) {
					select = 0;
				}
				if (move) {
					if (select == start) {
						break;
					}
				}
				else
				if (select != unclamped) {
					// Without wrapping the selection stays on the last reachable item
					select = unclamped - delta;
					if (hide && !((Bag)set.items[select]).enabled) {
						select = set.selectedIndex;
					}
					break;
				}
			} while (hide && !((Bag)set.items[select]).enabled);
			if (stay) {
				if (set.previousIndex != set.selectedIndex) {
					set.selectedIndex = set.previousIndex;
				}

				GameScene.selectItem(select, true, set);
				return;
			}


			set.selectedIndex = select;
			return;
		}

		int curr = -1;
		short[] tileBounds = new short[2];
		Drawable[] tiles = set.items;

		if (delta == 1) {
			for (int i = 0; i < set.itemCount; i++) {
				computeBounds(tileBounds, tiles[i], true, set.container);
				if (tileBounds[1] > 0) {
					curr = i;
					break;
				}
			}
		}
		else {
			for (int i = set.itemCount - 1; i >= 0; i--) {
				computeBounds(tileBounds, tiles[i], false, set.container);
				if (tileBounds[1] < 0) {
					curr = i;
					break;
				}
			}
		}

		if (curr >= 0) {
			Drawable item = tiles[curr];
			if (item instanceof TextBlock && GameScene.hasFlag(((TextBlock)item).flags, (byte)0)) {
				Dict dict = ((TextBlock)tiles[curr]).dict;
				Bag container = set.container;
				int size = measureDict(dict);

				setScale((short)0, (short)(delta * (dict.spacing + size)), container);
			}
			else {
				Bag container = set.container;
				Drawable target = tiles[curr];

				boolean stepStop = (delta == 1) ? true : false;
				GameScene.scrollToItem(target, stepStop, container);
			}
			if (set.layout == 3) {
				applyBorderStates(set);
				return;
			}
			resetFocus(set);
		}
	}

	public static void movePiece(int frames, int index, Piece piece) {
		if (index == 0) {
			index = 1;
		}

		if (!isMoved(piece)) {
			return;
		}
		piece.framesLeft -= index;
		int prevX = piece.posX;
		int prevY = piece.posY;

		int deltaX = (piece.velocityX * index + piece.accelX / 2 * (index * index)) / 1000;
		int deltaY = (piece.velocityY * index + piece.accelY / 2 * (index * index)) / 1000;

		piece.velocityX += piece.accelX * index;
		piece.velocityY += piece.accelY * index;
		piece.posX += deltaX;
		piece.posY += deltaY;

		int targetX = piece.target[0] * 1000;
		int targetY = piece.target[1] * 1000;

		if ((prevX <= targetX && targetX <= piece.posX) || (prevX >= targetX && targetX >= piece.posX) || piece.framesLeft <= 0) {
			piece.posX = piece.target[0] * 1000;
			piece.velocityX = 0;
			piece.accelX = 0;
		}

		if ((prevY <= targetY && targetY <= piece.posY) || (prevY >= targetY && targetY >= piece.posY) || piece.framesLeft <= 0) {
			piece.posY = piece.target[1] * 1000;
			piece.velocityY = 0;
			piece.accelY = 0;
		}

		GameScene.setPosition((short)(piece.posX / 1000), (short)(piece.posY / 1000), piece);
	}


	private static void readIndex(Reader reader, Index index) {
		byte type = index.type;
		if (type != 3) {
			if (type != 0) {
				Index source = (Index)readValue((short)-21, true, false, reader);
				index.width = source.width;
				index.height = source.height;
				byte[] array = (byte[])readValue((short)5, false, false, reader);
				GameScene.decodeImage(source.data, array, index);
				index.data = null;
				return;
			}
			index.offsets = (short[])readValue((short)7, false, false, reader);
			index.source = (Index)readValue((short)-21, true, false, reader);
			return;
		}

		// Type 3 data is stored in pieces and reassembled into one buffer before decoding
		int size = GameScene.readInt(reader);
		short paletteSize = GameScene.readShort(reader);
		short alphaSize = GameScene.readShort(reader);
		boolean keepData = readBoolean(reader);

		int headerSize = 33;
		int paletteBytes = paletteSize * 3;
		if (paletteSize > 0) {
			paletteBytes += 12;
			headerSize = 33 + paletteBytes;
		}
		if (alphaSize > 0) {
			headerSize += alphaSize + 12;
			size -= alphaSize + 4;
		}

		byte[] array = new byte[headerSize + (4 + size - 21 + 10 + 4)];

		int offset = readChunk(reader, 17, array, GameScene.writeChunkMark("", array, 0)) + paletteBytes;

		if (alphaSize > 0) {
			array[offset++] = 0;
			array[offset++] = 0;
			array[offset++] = (byte)(alphaSize >>> 8);
			array[offset++] = (byte)(alphaSize & 0xff);

			offset = readChunk(reader, alphaSize + 4, array, GameScene.writeChunkMark("", array, offset));
		}

		GameScene.writeChunkMark("", array, readChunk(reader, size - 21, array,
				GameScene.writeChunkMark("", array, readChunk(reader, 4, array, offset))));

		GameScene.decodeImage(array, (byte[])readValue((short)5,
				false, false, reader), index);

		if (!keepData) {
			array = null;
		}
		index.data = array;
	}

	public static final void tileClipped(Index index,
			short tileWidth, short tileHeight,
			short drawOffsetX, short drawOffsetY,
			short sourceX, short sourceY,
			short maxWidth, short maxHeight,
			short areaX, short areaY,
			short areaWidth, short areaHeight,
			Canvas2 canvas) {

		short originX = canvas.originX;
		short originY = canvas.originY;

		short clipOffsetXPx = (short)(areaX + originX);
		short clipOffsetYPx = (short)(areaY + originY);

		int rightX = canvas.clipX + canvas.clipWidth;
		int rightX2 = clipOffsetXPx + areaWidth;
		int btmY = canvas.clipY + canvas.clipHeight;
		int btmY2 = clipOffsetYPx + areaHeight;
		if (canvas.clipX > clipOffsetXPx) {
			clipOffsetXPx = canvas.clipX;
		}
		if (canvas.clipY > clipOffsetYPx) {
			clipOffsetYPx = canvas.clipY;
		}
		if (rightX < rightX2) {
			rightX2 = rightX;
		}
		if (btmY < btmY2) {
			btmY2 = btmY;
		}
		short clipWidthPx = (short)(rightX2 - clipOffsetXPx);
		short clipHeightPx = (short)(btmY2 - clipOffsetYPx);

		if (clipWidthPx > 0 && clipHeightPx > 0) {
			// Whole rows of the area are visible, so interior tiles may take the fast path
			boolean clipNoAdjust = (areaY + originY == clipOffsetYPx)
					&& areaHeight == clipHeightPx;

			int clipStartXPx = clipOffsetXPx - originX;
			int clipEndXPx = (short)(clipOffsetXPx + clipWidthPx - 1) - originX;
			int clipEndYPx = (short)(clipOffsetYPx + clipHeightPx - 1) - originY;

			int doneY = 0;

			for (int currClipStartYPx = clipOffsetYPx - originY;
					currClipStartYPx <= clipEndYPx;) {
				int doneX = 0;

				int currSampleOffsetYPx = (currClipStartYPx - areaY) % tileHeight;

				short rowHeight = (short)(tileHeight - currSampleOffsetYPx);
				short stepY = (short)(clipHeightPx - doneY);
				if (rowHeight < stepY) {
					stepY = rowHeight;
				}

				short availableHeight = (short)(stepY - drawOffsetY);
				short drawHeight = maxHeight;
				if (availableHeight < maxHeight) {
					drawHeight = availableHeight;
				}

				for (int clipStartX = clipStartXPx; clipStartX <= clipEndXPx;) {
					int currSampleOffsetXPx = (clipStartX - areaX) % tileWidth;

					short columnWidth = (short)(tileWidth - currSampleOffsetXPx);
					short stepX = (short)(clipWidthPx - doneX);
					if (columnWidth < stepX) {
						stepX = columnWidth;
					}

					short availableWidth = (short)(stepX - drawOffsetX);
					short drawWidth = maxWidth;
					if (availableWidth < maxWidth) {
						drawWidth = availableWidth;
					}

					canvas.fastPath = clipNoAdjust
							&& clipStartX >= clipStartXPx
							&& clipStartX + tileWidth < clipEndXPx
							&& currSampleOffsetXPx == 0;

					drawImageClipped(index, (short)(clipStartX + drawOffsetX),
							(short)(currClipStartYPx + drawOffsetY),
							(short)(sourceX + currSampleOffsetXPx),
							(short)(sourceY + currSampleOffsetYPx),
							drawWidth,
							drawHeight,
							canvas);

					clipStartX += stepX;
					doneX += stepX;
				}

				currClipStartYPx += stepY;
				doneY += stepY;
			}

			canvas.fastPath = false;
		}
	}

	public static void handleCommandKey(byte command, GameScene gameScene) {
		Board gameState = gameScene.gameState;
		Board activePlayer = gameState.children[gameState.selected];

		boolean hudChanged = false;
		int sound = -1;
		boolean isIdle = true;

		for (int i = 0; i < 7; i++) {
			if (isMoved(activePlayer.cells[i])) {
				isIdle = false;
				break;
			}
		}
		if (!isIdle) {
			return;
		}
		switch (command) {
			case 4:
				dispatch(7, 0, activePlayer);
				break;

			case 8:
				boolean largeBoard;
				if (!gameScene.boardScene.largeBoard) {
					largeBoard = true;
				}
				else {
					largeBoard = false;
				}

				setLargeBoard(largeBoard, gameScene);

				GameScene.refreshLayout(gameScene);
				break;

			case 10:
				dispatch(7, 1, activePlayer);
				break;

			case 11:
				if (1 == activePlayer.kind) {
					GameScene.openInput(gameScene);
				}
				break;

			case 12:
				handleTurnEnd(gameScene);
				break;

			case 13:
				handleCommand(2, activePlayer);
				postCommand(2, -666, gameScene);
				break;

			case 14:
				handleCommand(3, activePlayer);
				postCommand(3, -666, gameScene);
				break;

			case 15:
				int focus = findSelected(activePlayer);
				if (!activePlayer.cells[focus].selected) {
					sound = 11;
				}
				dispatch(0, findSelected(activePlayer), activePlayer);
				hudChanged = true;
				break;
			case 16:
				focus = findSelected(activePlayer);
				if (activePlayer.cells[focus].selected) {
					sound = 12;
				}
				dispatch(1, findSelected(activePlayer), activePlayer);
				hudChanged = true;
				break;
			default:
				break;
		}
		if (sound != -1) {
			GameScene.playSound(sound, gameScene.appRef.audio);
		}
		if (hudChanged) {
			updateHud(gameScene);
		}
	}

	public static final void alignBag(Bag bag) {
		if (bag.itemCount > 0) {
			Drawable first = bag.items[0];
			Drawable last = bag.items[bag.itemCount - 1];
			Bag container = bag.container;
			boolean overflows;
			if (bag.vertical) {
				overflows = (short)(last.y + last.height - 1) - first.y > container.height;
			}
			else {
				overflows = (short)(last.x + last.width - 1) - first.x > container.width;
			}
			short scrollX = container.scrollX;
			short scrollY = container.scrollY;
			// Content that fits is centred, otherwise it starts at the first item
			if (bag.enabled && !overflows) {
				if (bag.vertical) {
					scrollY = (short)(-(container.height + first.y - (short)(last.y + last.height - 1)) / 2);
				}
				else {
					scrollX = (short)(-(container.width + first.x - (short)(last.x + last.width - 1)) / 2);
				}
			}
			else if (bag.vertical) {
				scrollY = first.y;
			}
			else {
				scrollX = first.x;
			}
			GameScene.scrollTo(scrollX, scrollY, container);
		}
		refreshBagFlag(bag);
		if (bag.layout != 3) {
			resetFocus(bag);
			return;
		}
		applyBorderStates(bag);
	}

	public static final void openPage(int page, Cursor cursor) {
		if (cursor.pageDepth != -1) {
			GameScene.clearState(0);
		}
		// Page 23 reopens the page below the current one on the stack
		if (page == 23) {
			if (cursor.pageStack[cursor.pageDepth - 1] == 12) {
				cursor.pageDepth--;
			}
			page = cursor.pageStack[cursor.pageDepth - 1];
			cursor.pageDepth -= 2;
		}
		int labelId = -1;
		if (page >= 8 && page <= 8) {
			labelId = 22;
		}
		else if (page >= 9 && page <= 14) {
			labelId = 26;
		}
		else {
			switch (page) {
				case 0:
					labelId = 11;
					break;
				case 1:
					labelId = 12;
					break;
				case 2:
					labelId = 13;
					break;
				case 3:
					labelId = 14;
					break;
				case 4:
					cursor.pageDepth = -1;
					labelId = 21;
					break;
				case 5:
					labelId = 19;
					break;
				case 6:
					labelId = 18;
					break;
				case 7:
					labelId = 20;
					break;
				case 15:
					labelId = 23;
					break;
				case 16:
					labelId = 24;
					break;
				case 17:
					labelId = 27;
					break;
				case 18:
				case 19:
				case 20:
					labelId = 25;
					break;
				case 21:
					labelId = 28;
					break;
				case 22:
					cursor.pageDepth = -1;
					labelId = 29;
					break;
				default:
					break;
			}
		}
		GameScene scene = null;
		if (page >= 0 && page <= 3) {
			scene = new GameScene(cursor, page, labelId, 1);
		}
		else if (page >= 4 && page <= 21) {
			if (page >= 8 && page <= 8) {
				scene = new GameScene(cursor, page, labelId, page - 8, 3);
			}
			else if (page >= 9 && page <= 14) {
				scene = new GameScene(cursor, page, labelId, page - 9, 8);
			}
			else {
				switch (page) {
					case 4:
					case 5:
					case 7:
					case 16:
					case 21:
						scene = new GameScene(cursor, page, labelId, 12);
						break;
					case 6:
						scene = new GameScene(cursor, page, labelId, 4);
						break;
					case 15:
						scene = new GameScene(cursor, page, labelId, 9);
						break;
					case 17:
						scene = new GameScene(cursor, page, labelId, 2);
						break;
					case 18:
					case 19:
					case 20:
						scene = new GameScene(cursor, page, labelId, 7);
						break;
					default:
						break;
				}
			}
		}
		else if (page == 22) {
			scene = new GameScene(cursor, page, labelId, 11);
		}
		cursor.pageDepth++;
		cursor.pageStack[cursor.pageDepth] = page;
		linkAfter((Bag)cursor, (Drawable)scene);
		startTransition((byte)2, scene, -2);
	}

	public static void setLargeBoard(boolean largeBoard, GameScene gameScene) {
		GameScene boardScene = gameScene.boardScene;
		boardScene.largeBoard = largeBoard;
		short[] grid = GameScene.scaleSize((short)151, (short)151);
		if (boardScene.largeBoard) {
			grid[0] = 305;
			grid[1] = 305;
		}
		setSize(grid[0], grid[1], (Drawable)boardScene);

		layoutMenu(gameScene);

		Board player = gameScene.gameState.owner;
		short[] tileBounds = GameScene.scalePoint(GameScene.getCellSize(gameScene.boardScene));
		for (int i = 0; i < 7; i++) {
			Piece tile = player.cells[i];
			setSize(tileBounds[0], tileBounds[1], (Drawable)tile);
			if (GameScene.isPlaced(tile)) {
				dropPiece(tile);
			}
		}

		if (largeBoard) {
			short[] scroll = GameScene.scalePoint(getScrollOffset(gameScene.boardScene));
			setSize(scroll[0], scroll[1], gameScene.listSprite);
			return;
		}
		GameScene.setPosition((short)0, (short)0, gameScene.listSprite);
	}

	public static final void readSettings(int set, Cursor cursor) {
		Joint keyName = new Joint(storeName(set));

		if (!GameScene.exists(keyName)) {
			return;
		}

		Cell cell = new Cell(keyName, (byte)0, 1);

		if (cell.valid && readInt(cell) == 6) {
			if (set == 0) {
				boolean achievements;
				if (readByte(cell) != 0) {
					achievements = true;
				}
				else {
					achievements = false;
				}
				cursor.achievements = achievements;

				boolean showHints;
				if (readByte(cell) != 0) {
					showHints = true;
				}
				else {
					showHints = false;
				}
				cursor.showHints = showHints;

				boolean autoCapitalizeLetters;
				if (readByte(cell) != 0) {
					autoCapitalizeLetters = true;
				}
				else {
					autoCapitalizeLetters = false;
				}
				cursor.autoCapitalize = autoCapitalizeLetters;

				boolean showDict;
				if (readByte(cell) != 0) {
					showDict = true;
				}
				else {
					showDict = false;
				}
				cursor.showDict = showDict;

				boolean allowProfanity;
				if (readByte(cell) != 0) {
					allowProfanity = true;
				}
				else {
					allowProfanity = false;
				}
				cursor.allowProfanity = allowProfanity;

				cursor.level = readByte(cell);
				boolean writable;
				if (readByte(cell) != 0) {
					writable = true;
				}
				else {
					writable = false;
				}
				cursor.writable = writable;

				cursor.variant = readByte(cell);

				// Big-endian 16-bit values
				for (int i = 0; i < 9; i++) {
					int[] values = cursor.scores;
					short value = (short)(((cell.buffer[cell.position] & 255) << 8) + (cell.buffer[cell.position + 1] & 255));
					cell.position += 2;
					values[i] = value;
				}

				for (int y1 = 0; y1 < 3; y1++) {
					for (int x1 = 0; x1 < 15; x1++) {
						cursor.keyRows[y1].set(x1, readByte(cell));

					}
				}

			}
			else {
				readState(cell, cursor.savedGame);
			}
		}

		GameScene.close(cell);
	}

	public static void refreshView(GameScene gameScene) {
		GameScene.setPaused(false, gameScene.appRef);
		linkAfter((Bag)gameScene, (Drawable)gameScene.tempLink);
		Bag bag = (Bag)gameScene.pageLinkB;


		Drawable item = (Bag)findBagItem(0, bag);
		short offset = (short)((measureDrawable(item) - measureDrawable((Drawable)bag)) / 16 * 16);
		GameScene.setPosition(item.x, offset, item);
		GameScene.selectItem(0, false, bag);




		if (gameScene.subState == 4 && getAppSetting(GameScene.midlet) == 0) {
			Bag board = (Bag)gameScene.pageLinkB;
			Bag bar = (Bag)board.items[5];
			Drawable option = (Bag)board.items[6];
			setDrawableVisible(false, (Drawable)bar);
			setVisible(false, bar);
			GameScene.setPosition(option.x, bar.y, option);
			refreshBagFlag(board);
			if (board.layout != 3) {
				resetFocus(board);
			}
			else {
				applyBorderStates(board);
			}
		}
		applyStyle(gameScene.pageLinkB, GameScene.config.style);
	}

	public static void openCell(Joint name, byte mode, int size, boolean flag, Cell cell) {
		cell.scratch = new byte[4];
		cell.mode = mode;
		cell.recordSize = -1;
		cell.name = new Joint(name);
		switch (cell.mode) {
			case 0: {
				if (cell.recordSize < 0) {
					Joint storeKey = cell.name;
					int recordSize = 0;
					try {
						RecordStore store = RecordStore.openRecordStore(GameScene.toStoreName(storeKey), true);
						recordSize = store.getRecordSize(store.getNextRecordID() - 1);
						store.closeRecordStore();
					}
					catch (RecordStoreException e) {
					}
					cell.recordSize = recordSize;
				}
				cell.capacity = cell.recordSize;
				cell.buffer = new byte[cell.capacity];
				cell.buffer = GameScene.loadRecord(cell.name, null, 0, false);
				int length;
				if (cell.buffer == null) {
					length = -1;
				}
				else {
					cell.capacity = cell.buffer.length;
					cell.recordSize = cell.capacity;
					length = cell.capacity;
					cell.length = length;
					cell.position = 4;
				}
				if (length == -1) {
					cell.valid = false;
					return;
				}
				// The record is valid when the value stored at its start matches the checksum of the rest
				int sum = (int)checksum(cell.buffer, 4, cell.length - 4);
				cell.position = 0;
				int stored = readInt(cell);
				cell.position = 4;
				boolean valid;
				if (sum == stored) {
					valid = true;
				}
				else {
					valid = false;
				}
				cell.valid = valid;
				return;
			}
			case 1:
			case 2:
				cell.capacity = size + 4;
				cell.buffer = new byte[cell.capacity];
				cell.recordSize = 4;
				cell.position = 4;
				cell.length = 4;
				cell.valid = true;
				break;
			default:
				break;
		}
	}

	private static void refreshBagFlag(Bag bag) {
		if (bag.upArrow != null) {
			boolean scrollable = false;
			if (bag.itemCount > 0) {
				short[] itemBounds = new short[2];
				computeBounds(itemBounds, bag.items[0], false, bag.container);
				boolean firstX = itemBounds[0] == 0;
				boolean firstY = itemBounds[1] == 0;
				computeBounds(itemBounds, bag.items[bag.itemCount - 1], false, bag.container);
				boolean lastX = itemBounds[0] == 0;
				boolean lastY = itemBounds[1] == 0;
				if (firstX && firstY && lastX && lastY) {
					scrollable = false;
				}
				else {
					scrollable = true;
				}
			}
			setDrawableVisible(scrollable, (Drawable)bag.upArrow);
			setDrawableVisible(scrollable, (Drawable)bag.downArrow);
		}
	}

}
