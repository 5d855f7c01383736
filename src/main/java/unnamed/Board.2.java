package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;

public final class Board extends Node
{
	public short[][] grid;

	public boolean update;

	public byte[] rackLetters;

	public int placedCount;

	public Board oldGuess;

	public boolean direction;

	public int baseValue;

	public int score;

	public int counter;

	public Board owner;

	public Board[] players;

	public short[][] wordEnds;

	public int step;

	public byte[] name;

	public int[] values;

	public byte type;

	public int pick;

	public int selected;

	public int phase;

	public short[] scores;

	public short[][] wordStarts;

	public int[] weights;

	public short[] anchors;

	public Board board;

	public int depth;

	public int axis;

	public Board bestGuess;

	public int mode;

	public int weight;

	public int extent;

	public byte[] letterCounts;

	public int limit;

	public Board copyGuess;

	public Piece[] cells;

	public int chosen;

	public int[][][] cache;

	public byte[][] letters;

	public Board tileBag;

	// Reads bitCount bits starting at bitOffset from a packed int array
	public static int readBits(int[] words, int bitOffset, int bitCount)
	{
		// bitOffset >> 5 picks the 32-bit word. available is the number of bits from the offset up
		// to the top of that word.
		int wordIndex = bitOffset >> 5;
		int available = 32 - (bitOffset - (wordIndex << 5));
		if (bitCount <= available)
		{
			// The left shift drops the bits above the field and the unsigned right shift drops
			// those below. For offset 4 and count 8: word 0, available 28, << 20 then >>> 24 gives
			// bits 4..11.
			return words[wordIndex] << available - bitCount >>> 32 - bitCount;
		}
		// The field straddles two words. The low part comes from the top of this word and the high
		// part from the next word, shifted above it.
		int low = readBits(words, bitOffset, available);
		return readBits(words, bitOffset + available, bitCount - available) << available | low;
	}

	// Writes the decimal digits right-aligned before index 15 and returns the start index
	public static int formatInt(byte[] out, int value)
	{
		int negative = 0;
		if (value < 0)
		{
			negative = 1;
			value = -value;
		}
		// out needs at least 16 bytes. Digits fill backwards from index 14, and the do-while
		// writes "0" for zero. For -42, out[12..14] becomes "-42" and 12 is returned.
		int pos = 15;
		out[15] = 0;
		do
		{
			pos--;
			out[pos] = (byte) (48 + value % 10);
			value /= 10;
		}
		while (value != 0);
		if (negative != 0)
		{
			pos--;
			out[pos] = 45;
		}
		return pos;
	}

	public static final void writeInt(int value, DataBuffer buffer)
	{
		byte[] scratch = buffer.scratch;
		// Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4 via the shared scratch array.
		scratch[0] = (byte) (0xff & value >> 24);
		scratch[1] = (byte) (0xff & value >> 16);
		scratch[2] = (byte) (0xff & value >> 8);
		scratch[3] = (byte) (0xff & value);
		write(scratch, 4, buffer);
	}

	public static void readWidget(Resource res, Widget widget)
	{
		widget.x = GameScene.readShort(res);
		widget.y = GameScene.readShort(res);
		widget.width = GameScene.readShort(res);
		widget.height = GameScene.readShort(res);
		boolean visible;
		// Only the low bit of the flag byte is read. The read order must match the stored layout.
		if ((readByte(res) & 1) != 0)
		{
			visible = true;
		}
		else
		{
			visible = false;
		}
		widget.visible = visible;
	}

	public static final void setChars(byte[] source, int offset, int length, Text text)
	{
		text.chars = null;
		// One extra byte holds the terminator. copyString stops at an early zero, and the bytes
		// after it stay zero from allocation.
		text.chars = new byte[length + 1];
		copyString(text.chars, source, 0, offset, length);
		text.chars[text.chars.length - 1] = 0;
	}

	public static final void clearScores(GameData data)
	{
		for (int i = 0; i < data.scores.length; i++)
		{
			data.scores[i] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			Text entry = data.names[i];
			copyText(new Text(), entry);
		}
	}

	private static byte[] readBytes(int count, Resource res)
	{
		byte[] data = new byte[count];
		GameScene.readBytes(data, 0, count, res.buffer);
		return data;
	}

	// Copies up to count bytes, stopping after a zero terminator
	public static void copyString(byte[] target, byte[] source, int targetOffset, int sourceOffset, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// The zero terminator itself is copied before returning.
			target[targetOffset + i] = source[sourceOffset + i];
			if (source[sourceOffset + i] == 0)
			{
				return;
			}
		}
	}

	public static short[] readShorts(int count, Resource res)
	{
		short[] result = new short[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = GameScene.readValue(res);
		}
		return result;
	}

	public static void refreshPanel(GameScene scene)
	{
		boolean visible;
		if (!isLocked(scene.game.board))
		{
			visible = true;
		}
		else
		{
			visible = false;
		}
		setVisible(visible, (Widget) scene.panel);
	}

	public static boolean isPlaying(AudioManager audio)
	{
		GameScene.lock();
		boolean playing;
		// 400 is Player.STARTED
		if (audio.player != null && GameScene.playerState(audio.player) == 400)
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		GameScene.unlock();
		return playing;
	}

	private static int write(byte[] data, int length, DataBuffer buffer)
	{
		System.arraycopy(data, 0, buffer.data, buffer.position, length);
		buffer.position += length;
		// size and written follow the highest position reached. Writing after a seek back leaves
		// them unchanged.
		if (buffer.position > buffer.size)
		{
			buffer.size = buffer.position;
			buffer.written = buffer.position;
		}
		return length;
	}

	private static void updateScore(int row, int column, int value, GameData data)
	{
		if (value > getScore(row, column, data))
		{
			// Only a higher value replaces the stored one. Scores are stored three per row.
			data.scores[row * 3 + column] = value;
		}
	}

	public static boolean readBoolean(Resource res)
	{
		boolean result;
		if (readRawByte(res.buffer) != 0)
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	public static short[] makeQuad(short first, short second, short third, short fourth)
	{
		short[] quad = new short[4];
		quad[0] = first;
		quad[1] = second;
		quad[2] = third;
		quad[3] = fourth;
		return quad;
	}

	public static final short[] copyTriple(short[] source, short[] target)
	{
		target[0] = source[0];
		target[1] = source[1];
		target[2] = source[2];
		return target;
	}

	private static void createPlayer(Sound sound)
	{
		GameScene.lock();
		try
		{
			// If creation throws, sound.player keeps its previous value. If realize throws, it
			// holds the unrealized player. The catch absorbs everything, so unlock always runs.
			sound.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), GameScene.contentType(sound));
			sound.player.realize();
		}
		catch (Throwable e)
		{
		}
		GameScene.unlock();
	}

	public static final void changeTrack(int id, MusicState state)
	{
		byte track = GameScene.trackFor(id);
		// Track 0 means none. A track that is already playing is left running, whereas
		// restartTrack replays it.
		if (track != 0 && GameScene.music.track != track)
		{
			playTrack(track, false, GameScene.music);
		}
	}

	public static void setCounter(int index, int value, GameScene scene)
	{
		// Capped so the label shows at most three digits.
		if (value >= 999)
		{
			value = 999;
		}
		Label label = scene.labels[index];
		GameScene.setLabel(new Text(value), label);
	}

	public static final void refocus(Widget widget, Container container)
	{
		if (container.focused != container.firstChild)
		{
			GameScene.detach(widget, container);
			GameScene.attach(widget, container);
		}
	}

	public static final void setClipRelative(short x, short y, short width, short height, ClipArea area)
	{
		// Converts coordinates relative to the area's origin into absolute ones.
		setClip((short) (x + area.originX), (short) (y + area.originY), width, height, area);
	}

	public static final void releaseSounds(AudioManager audio)
	{
		GameScene.lock();
		// Only channel 0 is stopped.
		for (int i = 0; i < 1; i++)
		{
			GameScene.stopChannel(audio.channels[i]);
		}
		GameScene.unlock();
	}

	public static byte readByte(Resource res)
	{
		return readRawByte(res.buffer);
	}

	public static final void scrollBy(short dx, short dy, Container container)
	{
		container.scrollX += dx;
		container.scrollY += dy;
		invalidate((Widget) container);
	}

	public static final short absoluteY(Widget widget)
	{
		Container parent = widget.container;
		if (parent != null)
		{
			// Each ancestor's y is added and its scroll offset subtracted, up to the root.
			return (short) (widget.y + absoluteY((Widget) parent) - parent.scrollY);
		}
		return widget.y;
	}

	public static final void drawFrame(SpriteSheet sheet, short s1, short s2, short s3, short s4, short s5, short s6, short s7, short s8,
			ClipArea area)
	{
		drawRegion(sheet, s3, s4, (short) 0, (short) 0, s1, s2, s3, s4, s5, s6, s7, s8, area);
	}

	private static short[][] newPairs(int count)
	{
		short[][] pairs = new short[count][];
		for (int i = 0; i < count; i++)
		{
			pairs[i] = new short[2];
		}
		return pairs;
	}

	private static void closePlayer(Sound sound)
	{
		GameScene.lock();
		GameScene.stopSound(sound, getAudioManager());
		// sound.player must be non-null here.
		sound.player.close();
		sound.player = null;
		GameScene.unlock();
	}

	private static int startAction(byte id, boolean first, boolean second, Actor actor)
	{
		return GameScene.startAction(id, first, second, true, actor);
	}

	public static final void setSelected(boolean value, Container container)
	{
		// The event fires only on an actual change, carrying 1 or 0.
		if (value != container.selected)
		{
			container.selected = value;
			int flag;
			if (value)
			{
				flag = 1;
			}
			else
			{
				flag = 0;
			}
			GameScene.postEvent(container, -127, flag, container);
		}
	}

	public static final void restartTrack(int id, MusicState state)
	{
		byte track = GameScene.trackFor(id);
		if (track != 0)
		{
			playTrack(track, true, GameScene.music);
		}
	}

	private static short[] copyPair(short[] source, short[] target)
	{
		target[0] = source[0];
		target[1] = source[1];
		return target;
	}

	public static int[] newIntArray(int count)
	{
		int[] result = new int[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = 0;
		}
		return result;
	}

	public static final void setSetting(byte index, byte value, GameData data)
	{
		data.modified = 0;
		data.settings[index] = value;
	}

	public static final int firstValue(Actor actor)
	{
		return actor.state.values[0];
	}

	public static final void setClip(short x, short y, short width, short height, ClipArea area)
	{
		area.clipX = x;
		area.clipY = y;
		area.clipWidth = width;
		area.clipHeight = height;
	}

	public static final Text copyText(Text source, Text target)
	{
		setChars(source.chars, 0, GameScene.textLength(source.chars), target);
		return target;
	}

	public static Resource loadResource(int i1, int i2, int i3, int i4, int i5, int i6, int i7, GameData data)
	{
		return loadResource(i1, i2, i3, i4, i5, i6, i7, -1, data);
	}

	public static final Object objectAt(int index, Resource res)
	{
		if (index == -1)
		{
			// -1 takes the next sequential object and advances the cursor.
			index = res.nextIndex++;
		}
		return res.objects[index];
	}

	// Follows the parent chain from node until target is reached or the chain ends (-1)
	public static boolean isAncestor(byte node, byte target)
	{
		byte[] parents = GameScene.parents;
		// A node counts as its own ancestor. The parent chain must reach -1 or target, otherwise
		// this never ends.
		for (; node != target; node = parents[node])
		{
			if (node == -1)
			{
				return false;
			}
		}
		return true;
	}

	public static final Container childAt(int index, Container container)
	{
		return (Container) container.items[index];
	}

	public static final void resize(short width, short height, Widget widget)
	{
		// Invalidating before and after repaints both the old and the new bounds.
		invalidate(widget);
		widget.width = width;
		widget.height = height;
		widget.onResize();
		invalidate(widget);
	}

	public static AudioManager getAudioManager()
	{
		AudioManager audio = GameScene.context.audio;
		// The fallback manager is not stored, so every call without a context manager gets a new
		// one.
		if (audio == null)
		{
			return new AudioManager(2);
		}
		return audio;
	}

	public static void closeStream(DataBuffer buffer)
	{
		try
		{
			buffer.stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		buffer.stream = null;
	}

	public static final Widget widgetAt(int index, Container container)
	{
		Widget widget = container.firstChild;
		// index must be below the child count, or this walks off the end of the list.
		for (int i = 0; i < index; i++)
		{
			widget = widget.next;
		}
		return widget;
	}

	public static final void setVisible(boolean visible, Widget widget)
	{
		// Repaints and notifies only on an actual change.
		if (widget.visible != visible)
		{
			widget.visible = visible;
			widget.onVisibilityChanged();
			invalidate(widget);
		}
	}

	public static final int getScore(int row, int column, GameData data)
	{
		return data.scores[row * 3 + column];
	}

	public static final short frameAnchor(int index, SpriteSheet sheet)
	{
		// Each frame occupies 8 shorts. For example, frame 2's width is at 18.
		return sheet.frames[(index << 3) + 6];
	}

	public static final short frameHeight(int index, SpriteSheet sheet)
	{
		return sheet.frames[(index << 3) + 3];
	}

	public static final short frameWidth(int index, SpriteSheet sheet)
	{
		return sheet.frames[(index << 3) + 2];
	}

	public static final short frameX(int index, SpriteSheet sheet)
	{
		return sheet.frames[(index << 3) + 0];
	}

	private static Resource openResource(int i1, int i2, int i3, int i4, GameData data)
	{
		return GameScene.openResource(i1, i2, i3, i4, -1, data);
	}

	public static final Text assignText(Text source, Text target)
	{
		return target.set(source.chars);
	}

	public Board(int kind)
	{
		type = (byte) kind;
		switch (kind)
		{
		case 2:
			players = new Board[2];
			weights = new int[2];
			bestGuess = new Board(5);
			oldGuess = new Board(5);
			copyGuess = new Board(5);
			// The kind 1 board gets this game as its owner, so scoring can reach the game's
			// tileBag.
			board = new Board(this, 1);
			tileBag = new Board(3);
			mode = 15;
			baseValue = 0;
			pick = 5;
			depth = 3;
			selected = 2;
			phase = 0;
			placedCount = 0;
			weight = -1;
			return;
		case 3:
			name = new byte[14];
			letterCounts = new byte[27];
			return;
		// Kind 5 starts every tracked field at -1.
		case 5:
			step = -1;
			phase = -1;
			pick = -1;
			axis = -1;
			baseValue = -1;
			mode = -1;
			weight = -1;
			selected = -1;
			placedCount = -1;
			return;
		default:
			return;
		}
	}

	private static int slotIndex(int index, int flag)
	{
		int next = index + 1;
		int result;
		if (flag == 0)
		{
			result = -1;
		}
		else
		{
			// For example, index 0 with a nonzero flag gives 6.
			result = next + 5;
		}
		return result;
	}

	private static byte withFlag(byte value, boolean set)
	{
		if (set)
		{
			return (byte) (value | 0x40);
		}
		return (byte) (value & ~0x40);
	}

	// Length of a space-terminated name of at most 16 bytes
	private static int nameLength(byte[] name)
	{
		int length;
		// Names are space-padded and at most 16 bytes. A full name has no space.
		for (length = 0; length < 16 && 32 != name[length]; length++)
		{
		}
		return length;
	}

	private static void concatNames(byte[] first, byte[] second, byte[] target)
	{
		int pos = 0;
		int firstLength = nameLength(first);
		int secondLength = nameLength(second);
		for (int i = 0; i < firstLength; i++)
		{
			target[pos] = first[i];
			pos++;
		}
		for (int i = 0; i < secondLength; i++)
		{
			target[pos] = second[i];
			pos++;
		}
		// target needs room for both lengths plus the space terminator.
		target[pos] = 32;
	}

	public static boolean isOnBoard(int row, int column)
	{
		boolean inside = false;
		if (row != -1 && column != -1 && row >= 0 && row < 15 && column >= 0 && column < 15)
		{
			inside = true;
		}
		return inside;
	}

	private Board(Board parentBoard, int kind)
	{
		type = (byte) kind;
		if (kind != 4)
		{
			if (kind != 1)
			{
				initBoard(parentBoard, this);
				return;
			}
			// 32 marks an empty square. Every cell starts empty.
			grid = new short[15][15];
			cells = new Piece[7];
			letters = new byte[8][16];
			scores = new short[8];
			wordStarts = newPairs(8);
			wordEnds = newPairs(8);
			cache = new int[2][15][15];
			owner = parentBoard;
			axis = 0;
			// anchors starts at the centre square (7,7) of the 15x15 grid.
			anchors = GameScene.makePair((short) 7, (short) 7);
			for (int i = 0; i < 7; i++)
			{
				cells[i] = new Piece(1);
				bindPiece(cells[i], GameScene.context.resources.nextIndex);
			}
			for (int i = 0; i < 15; i++)
			{
				for (int j = 0; j < 15; j++)
				{
					grid[i][j] = 32;
				}
			}
			GameScene.registerBoard(this);
			return;
		}
		initBoard(parentBoard, this);
		name = new byte[16];
		weights = new int[8];
		letterCounts = new byte[54];
		scores = GameScene.makePair((short) 0, (short) 0);
		selected = -1;
		mode = -1;
		depth = -1;
		phase = 0;
		// A leading space marks an empty name.
		name[0] = 32;
	}

	private static void setPiecesVisible(boolean visible, Board rack)
	{
		for (int i = 0; i < 7; i++)
		{
			if (rack.cells[i].letter != 32)
			{
				setVisible(visible, rack.cells[i]);
			}
		}
	}

	private static boolean canPlaceAt(int row, int column, int dRow, int dColumn, Board target)
	{
		int newRow = row + dRow;
		int newColumn = column + dColumn;
		// The square must be on the board, hold no letter (32) and be free.
		if (isOnBoard(newRow, newColumn) && GameScene.cellAt(newRow, newColumn, target) == 32 && GameScene.isFree(newRow, newColumn, target))
		{
			return true;
		}
		return false;
	}

	private static int scoreMove(Board target)
	{
		clearTables(target);
		target.placedCount = 0;
		int transposed;
		if (findAxis(target) != 0)
		{
			transposed = 1;
		}
		else
		{
			transposed = 0;
		}
		int wasTransposed = transposed;
		if (transposed != 0)
		{
			GameScene.transpose(target);
		}
		// With cells[0] on line gridY, the word runs along the first coordinate. The axis is
		// transposed first so this holds in either direction, and transposed back before returning
		// so the caller sees the grid unchanged.
		int start = 15;
		int firstLine = target.cells[0].gridY;
		// Rack cells are read as packed from index 0. The first empty cell (32) ends the scan, and
		// start becomes the smallest column among the placed tiles.
		for (int i = 0; i < 7; i++)
		{
			int hasLetter;
			if (target.cells[i].letter != 32)
			{
				hasLetter = 1;
			}
			else
			{
				hasLetter = 0;
			}
			if (hasLetter == 0)
			{
				break;
			}
			if (start > target.cells[i].gridX)
			{
				start = target.cells[i].gridX;
			}
		}
		// extend the word backwards over letters already on the board
		for (; start > 0 && !GameScene.isFree(start - 1, firstLine, target); start--)
		{
		}
		int pos = start;
		int line = target.cells[0].gridY;
		int crossIndex = 1;
		int wordMultiplier = 1;
		int tilesUsed = 0;
		int squareMultiplier = 1;
		int crossTotal = 0;
		if (target.axis == 0)
		{
			short[] startPair = target.wordStarts[0];
			copyPair(GameScene.makePair((short) start, (short) line), startPair);
		}
		else
		{
			short[] startPair = target.wordStarts[0];
			copyPair(GameScene.makePair((short) line, (short) start), startPair);
		}
		int letterIndex = 0;
		// Stops at the board edge, or at an empty square once no tile is left: seven tiles are
		// used or the next cell is empty. Occupied squares are always walked through.
		for (; pos < 15; pos++)
		{
			int occupied;
			if (!GameScene.isFree(pos, line, target))
			{
				occupied = 1;
			}
			else
			{
				occupied = 0;
			}
			int existing = occupied;
			if (occupied == 0)
			{
				if (tilesUsed >= 7)
				{
					break;
				}
				int hasTile;
				if (target.cells[tilesUsed].letter != 32)
				{
					hasTile = 1;
				}
				else
				{
					hasTile = 0;
				}
				if (hasTile == 0)
				{
					break;
				}
			}
			// Letters already on the board add face value only. Bonus squares apply only under
			// newly placed tiles.
			if (existing != 0)
			{
				target.letters[0][letterIndex] = letterAt(pos, line, target);
				target.scores[0] = (short) (target.scores[0] + letterValue(target.letters[0][letterIndex], target.owner.tileBag));
			}
			else
			{
				int bonus = bonusAt(pos, line, target);
				target.letters[0][letterIndex] = target.cells[tilesUsed].letter;
				int letterMultiplier = 1;
				squareMultiplier = 1;
				// 1 and 2 multiply the letter, 3 and 4 the word
				if (bonus != 0)
				{
					if (bonus == 1)
					{
						letterMultiplier = 2;
					}
					else if (bonus == 2)
					{
						letterMultiplier = 3;
					}
					else if (bonus == 3)
					{
						squareMultiplier = 2;
					}
					else if (bonus == 4)
					{
						squareMultiplier = 3;
					}
				}
				target.scores[0] = (short) (target.scores[0] + letterValue(target.cells[tilesUsed].letter, target.owner.tileBag) * letterMultiplier);
				// A new tile with a neighbour across the line forms a cross word. It is scored
				// into slot crossIndex; seven tiles give at most slots 1 to 7 of the 8-slot
				// tables.
				if (line + 1 < 15 && !GameScene.isFree(pos, line + 1, target) || line - 1 >= 0 && !GameScene.isFree(pos, line - 1, target))
				{
					scoreCrossWord(pos, line, crossIndex, letterMultiplier, squareMultiplier, tilesUsed, target);
					crossTotal += target.scores[crossIndex];
					crossIndex++;
				}
				tilesUsed++;
			}
			// Word bonuses multiply together. For example, values 1 and 3 on a double letter and a
			// double word give (1*2+3)*2 = 10.
			wordMultiplier *= squareMultiplier;
			squareMultiplier = 1;
			letterIndex++;
		}
		if (target.axis == 0)
		{
			short[] endPair = target.wordEnds[0];
			copyPair(GameScene.makePair((short) (pos - 1), (short) line), endPair);
		}
		else
		{
			short[] endPair = target.wordEnds[0];
			copyPair(GameScene.makePair((short) line, (short) (pos - 1)), endPair);
		}
		// The seven-tile bonus of 50 is added after the word multiplier, so it is never doubled.
		// Cross-word totals are not multiplied by this word's bonus.
		target.scores[0] = (short) (target.scores[0] * wordMultiplier);
		// bonus for using all seven tiles
		if (tilesUsed == 7)
		{
			target.scores[0] += 50;
		}
		target.placedCount = tilesUsed;
		int total = crossTotal + target.scores[0];
		// The main word's letters end with a space (32) rather than zero.
		target.letters[0][letterIndex] = 32;
		if (wasTransposed != 0)
		{
			GameScene.transpose(target);
		}
		return total;
	}

	private static void initBoard(Board parentBoard, Board rack)
	{
		rack.cells = new Piece[7];
		rack.rackLetters = new byte[7];
		rack.owner = parentBoard;
		rack.score = 0;
		rack.extent = 0;
		rack.limit = 7;
		for (int i = 0; i < 7; i++)
		{
			rack.cells[i] = new Piece((byte) 32, i, 3);
			rack.rackLetters[i] = 32;
		}
	}

	public static int tailCount(Board rack)
	{
		int count;
		// Counts filled cells after cell 0, up to six, stopping at the first empty one.
		for (count = 0; count < 6; count++)
		{
			int hasLetter;
			if (rack.cells[count + 1].letter != 32)
			{
				hasLetter = 1;
			}
			else
			{
				hasLetter = 0;
			}
			if (hasLetter == 0)
			{
				break;
			}
		}
		return count;
	}

	private static boolean canRefillRack(Board game)
	{
		// True only when the bag can supply a full rack of seven.
		if (tileCount(game.tileBag) >= 7)
		{
			return true;
		}
		return false;
	}

	private static void resetPlayer(Board player)
	{
		player.name[0] = 32;
		player.counter = 0;
		player.placedCount = 0;
		player.step = 0;
		player.mode = 0;
		player.depth = 0;
		player.phase = 0;
		player.weight = 0;
		player.pick = pickInRange((short) player.baseValue, (short) player.axis);
		short slot = pickInRange((short) 0, (short) 7);
		// weights needs an entry for every slot pickInRange(0, 7) can return.
		player.chosen = player.weights[slot];
	}

	private static void setPieceState(int index, boolean state, Board rack)
	{
		GameScene.setPieceState(state, rack.cells[index]);
	}

	public static final int rackCount(Board rack)
	{
		int count;
		// Counts leading letters. The first space ends the count.
		for (count = 0; count < 7 && 32 != rack.rackLetters[count]; count++)
		{
		}
		return count;
	}

	public static final boolean isEmpty(Board rack)
	{
		if (tileCount(rack) <= 0)
		{
			return true;
		}
		return false;
	}
}
