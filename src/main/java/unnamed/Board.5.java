package unnamed;

public final class Board extends Node
{
    public static void handleCommand(final int command, final Board board) {
        // Kind2 1 takes only the cursor commands 9 to 12 and ignores others; kind2 4 dispatches
        // with 0 and every other kind with -666.
        switch (board.kind2) {
            case 1: {
                // cursor movement commands
                switch (command) {
                    case 9: {
                        GameLogic.moveCursor(0, -1, board);
                        break;
                    }
                    case 10: {
                        GameLogic.moveCursor(0, 1, board);
                        break;
                    }
                    case 11: {
                        GameLogic.moveCursor(-1, 0, board);
                        break;
                    }
                    case 12: {
                        GameLogic.moveCursor(1, 0, board);
                        break;
                    }
                }
                break;
            }
            case 4: {
                dispatch(command, 0, board);
                break;
            }
            default: {
                dispatch(command, -666, board);
                break;
            }
        }
    }

    // Finds the rack slot holding the tile; with allowBlank set, a blank tile (0x40) is taken as a fallback.
    private static int findPieceSlot(final byte tile, final boolean allowBlank, final Board board) {
        int slot = -1;
        for (int i = 0; i < 7; ++i) {
            final byte letter = board.cells[i].letter;
            if (letter == tile) {
                slot = i;
                return slot;
            }
            if (allowBlank && 32 != letter && (letter & 0x40) != 0x0) {
                slot = i;
            }
        }
        return slot;
    }

    /**
     * Expects at least one of the 7 slots to hold 32.
     */
    private static void addPiece(final byte letter, final int row, final int column, final Board board) {
        // first empty rack slot (32 marks an empty slot)
        int slot;
        for (slot = 0; slot < 7; ++slot) {
            if (board.cells[slot].letter == 32) {
                break;
            }
        }
        board.cells[slot].letter = letter;
        final Piece piece = board.cells[slot];
        piece.column = column;
        piece.row = row;
    }

    /**
     * Shifts the slots between from and to by one and puts the moved piece at to, e.g. from 1 to 4
     * moves slots 2..4 down to 1..3; every touched slot is placed again.
     */
    private static void movePieceSlot(final int from, final int to, final Board board) {
        final Piece piece = board.cells[from];
        if (from < to) {
            for (int i = from; i < to; ++i) {
                board.cells[i] = board.cells[i + 1];
                GameLogic.placeInSlot(i, board.cells[i]);
            }
        }
        else if (from > to) {
            for (int j = from; j > to; --j) {
                board.cells[j] = board.cells[j - 1];
                GameLogic.placeInSlot(j, board.cells[j]);
            }
        }
        board.cells[to] = piece;
        GameLogic.placeInSlot(to, board.cells[to]);
    }

    private static boolean checkCriticalPosition(final Board board) {
        boolean finished = false;
        boolean goalReached = false;
        switch (board.flags) {
            case 1:
            case 2: {
                if (GameLogic.scoresReady(board)) {
                    // Flags 1 uses a threshold of 75, flags 2 uses 150.
                    int threshold = 75;
                    if (2 == board.flags) {
                        threshold = 150;
                    }
                    goalReached = (board.children[0].cumulativeOffset >= threshold);
                    // With playerCount 2 only the first child's total counts; otherwise either of
                    // the first two may reach it.
                    if (2 == board.playerCount) {
                        break;
                    }
                    if (goalReached || board.children[1].cumulativeOffset >= threshold) {
                        goalReached = true;
                        break;
                    }
                    goalReached = false;
                    break;
                }
                else {
                    goalReached = false;
                    break;
                }
            }
            case 3: {
                // Needs 8 when playerCount is 2, otherwise 16; case 4 below uses 12 or 24.
                goalReached = board.active >= 8 * ((2 == board.playerCount) ? 1 : 2);
                break;
            }
            case 4: {
                goalReached = board.active >= 12 * ((2 == board.playerCount) ? 1 : 2);
                break;
            }
            default: {
                goalReached = false;
                break;
            }
        }
        if (goalReached) {
            finished = true;
        }
        if (2 == board.playerCount && board.children[0].extent == 2) {
            finished = true;
        }
        if (board.chosenTile >= 6) {
            finished = true;
        }
        if (isSpecial(board)) {
            finished = true;
        }
        if (((Controller)GameLogic.appRef.current).requests[4]) {
            finished = true;
        }
        // Ending clears all five controller requests, so a pending requests[4] ends the game only
        // once.
        if (finished) {
            final Controller controller = (Controller)GameLogic.appRef.current;
            for (int i = 0; i < 5; ++i) {
                controller.requests[i] = false;
            }
        }
        return finished;
    }

    /**
     * Recursive word search along one line: text holds the letters so far, ended by a 32 byte, and
     * each branch writes its letter and restores 32 afterwards so siblings see the same prefix.
     */
    private static void appendMoveText(final byte[] text, final int node, final int position, final int line, final boolean record, final int placed, final boolean usedBlank, final Board dictionary, final Board player) {
        final Board grid = player.parent.owner;
        if (position != 15 && !GameLogic.isCellEmpty(position, line, grid)) {
            // follow the letter already lying on the board
            final byte cellByte = getCellByte(position, line, grid);
            final int childCount = readBits(dictionary.counts, node + 1, 5);
            int child = nextIndex(node, childCount);
            // Child entries are 5 + dictionary.flags apart; a scan that reaches the last child
            // without a match sets child to -1.
            for (int i = 0; i < childCount && child != -1; child += 5 + dictionary.flags, ++i) {
                // Only the low 6 bits are compared, so the blank flag 0x40 on the board letter
                // does not block a match.
                if ((byte)((byte)readBits(dictionary.counts, child, 5) & 0x3F) == (byte)(cellByte & 0x3F)) {
                    break;
                }
                if (i >= childCount - 1) {
                    child = -1;
                    break;
                }
            }
            if (-1 != child) {
                final int length = textLength(text);
                text[length] = cellByte;
                text[length + 1] = 32;
                // Board letters use no rack tile, so placed and usedBlank pass through unchanged.
                appendMoveText(text, GameLogic.resolveOffset(readCode(child, dictionary), dictionary), position + 1, line, record, placed, usedBlank, dictionary, player);
                text[length] = 32;
            }
            return;
        }
        final int length = textLength(text);
        if (record && readBits(dictionary.counts, node, 1) >= 1) {
            final int start = position - length;
            final Board owner = player.parent.owner;
            appendAltMoves(text, length, start, line, 0, false, player);
            final int span = computeSpan(owner);
            final int[] slotCounts = new int[7];
            countSlots(slotCounts, player);
            int total = 0;
            for (int i = 0; i < 7; ++i) {
                if (slotCounts[i] != 0) {
                    total += GameLogic.slotValue(i, slotCounts[i], player);
                }
            }
            // Integer half of the rack value, e.g. a total of 7 gives a bonus of 3.
            final int bonus = total / 2;
            // keep the best move found so far
            if (span + bonus > player.index + player.depth && span <= player.flags && countFilledRows(owner) <= player.chosenTile) {
                final byte[] best = player.buffer2;
                int i;
                // Copies at most 16 letters and then writes a 32 terminator, so buffer2 needs at
                // least 17 bytes.
                for (i = 0; i < 16 && 32 != text[i]; ++i) {
                    best[i] = text[i];
                }
                best[i] = 32;
                player.index = span;
                player.depth = bonus;
                if (player.parent.owner.active == 0) {
                    // The stored coordinate order follows the owner's active orientation, matching
                    // fillRowCells.
                    player.selected = 0;
                    player.bounds[0] = (short)start;
                    player.bounds[1] = (short)line;
                }
                else {
                    player.selected = 1;
                    player.bounds[0] = (short)line;
                    player.bounds[1] = (short)start;
                }
            }
        }
        if (position < 15) {
            final int childCount = readBits(dictionary.counts, node + 1, 5);
            int child = nextIndex(node, childCount);
            for (int i = 0; i < childCount && child != -1; child += 5 + dictionary.flags, ++i) {
                final byte tile = (byte)readBits(dictionary.counts, child, 5);
                byte placedTile = tile;
                final int slot = findPieceSlot(tile, true, player);
                if (isMaskSet(tile, position, line, grid) && -1 != slot && randomRange((short)1, (short)100) >= 0) {
                    final boolean blank = (player.cells[slot].letter & 0x40) != 0x0;
                    if (blank) {
                        placedTile = toggleTile(tile, true);
                    }
                    // At most one blank per word: a blank-marked slot is used only if no earlier
                    // step on this path used one.
                    if (!blank || !usedBlank && placed >= 0) {
                        discardTile(slot, player);
                        text[length] = placedTile;
                        text[length + 1] = 32;
                        appendMoveText(text, GameLogic.resolveOffset(readCode(child, dictionary), dictionary), position + 1, line, true, placed + 1, blank || usedBlank, dictionary, player);
                        text[length] = 32;
                        // Put the tile back in its slot once the branch is done, so the rack is
                        // whole for the next child.
                        player.cells[slot].letter = placedTile;
                    }
                }
                if (i >= childCount - 1) {
                    return;
                }
            }
        }
    }

    private static void appendPrefixText(final byte[] text, final int node, final int position, final int line, final int prefixLength, final int placed, final boolean usedBlank, final Board dictionary, final Board player) {
        final Board grid = player.parent.owner;
        final int start = position - prefixLength;
        if (GameLogic.matchesWord(text, prefixLength, start, line, player)) {
            // Case where the prefix stops one cell short of a letter already on the line.
            if (start + 1 < 15 && GameLogic.isCellEmpty(start, line, grid) && !GameLogic.isCellEmpty(start + 1, line, grid)) {
                appendMoveText(text, node, start + prefixLength + 1, line, false, placed, usedBlank, dictionary, player);
            }
            if (start == 0 || GameLogic.isCellEmpty(start - 1, line, grid)) {
                appendMoveText(text, node, position, line, false, placed, usedBlank, dictionary, player);
            }
        }
        // extend the prefix one cell further to the front
        if (start > 0 && GameLogic.isCellEmpty(start - 1, line, grid) && (start == 1 || GameLogic.isCellEmpty(start - 2, line, grid))) {
            final int childCount = readBits(dictionary.counts, node + 1, 5);
            int child = nextIndex(node, childCount);
            for (int i = 0; i < childCount && -1 != child; child += 5 + dictionary.flags, ++i) {
                final byte tile = (byte)readBits(dictionary.counts, child, 5);
                byte placedTile = tile;
                final int slot = findPieceSlot(tile, true, player);
                if (-1 != slot && randomRange((short)1, (short)100) >= 0) {
                    final boolean blank = (player.cells[slot].letter & 0x40) != 0x0;
                    if (blank) {
                        placedTile = toggleTile(tile, true);
                    }
                    if (!blank || !usedBlank && placed >= 0) {
                        text[prefixLength] = placedTile;
                        text[prefixLength + 1] = 32;
                        discardTile(slot, player);
                        final int next = GameLogic.resolveOffset(readCode(child, dictionary), dictionary);
                        appendPrefixText(text, next, position, line, prefixLength + 1, placed + 1, blank || usedBlank, dictionary, player);
                        player.cells[slot].letter = placedTile;
                        text[prefixLength] = 32;
                    }
                }
            }
        }
    }

    private static void fillRowCells(final int line, final int position, final int word, final int letterFactor, final int wordFactor, final int slot, final Board board) {
        int start = position;
        // walk back over the letters lying before the position
        for (int steps = 0; steps < 15 && start - 1 >= 0 && !GameLogic.isCellEmpty(line, start - 1, board); --start, ++steps) {}
        int cursor = start;
        if (board.active == 0) {
            writeCoords(GameLogic.packCoords((short)line, (short)start), board.coords[word]);
        }
        else {
            writeCoords(GameLogic.packCoords((short)start, (short)line), board.coords[word]);
        }
        int i;
        for (i = 0; i < 15 && cursor < 15; ++i, ++cursor) {
            if (!GameLogic.isCellEmpty(line, cursor, board)) {
                board.letters[word][i] = getCellByte(line, cursor, board);
                board.bounds[word] = (short)(board.bounds[word] + randomRangeValue(board.letters[word][i], board.parent.previous));
            }
            else {
                // The only empty cell filled is the one at position, from the given rack slot; any
                // other empty cell ends the word.
                if (board.cells[slot].letter == 32 || position != cursor) {
                    break;
                }
                board.letters[word][i] = board.cells[slot].letter;
                // Only the rack letter is multiplied by letterFactor; wordFactor applies to the
                // whole sum afterwards.
                board.bounds[word] = (short)(board.bounds[word] + randomRangeValue(board.cells[slot].letter, board.parent.previous) * letterFactor);
            }
        }
        if (board.active == 0) {
            writeCoords(GameLogic.packCoords((short)line, (short)(cursor - 1)), board.cells2[word]);
        }
        else {
            writeCoords(GameLogic.packCoords((short)(cursor - 1), (short)line), board.cells2[word]);
        }
        board.bounds[word] = (short)(board.bounds[word] * wordFactor);
        // A word spanning all 15 cells puts this terminator at index 15, so each letters row needs
        // 16 bytes.
        board.letters[word][i] = 32;
    }
    
	public final static boolean hasMode(Board board){
		// True for modes 1 to 8 and for negative values.
		if(board.mode == 0 || (board.mode >= 9) || (15 == board.mode))
			return false;
		return true;
	}

    public static final int countFilledRows(final Board board) {
        int n = 0;
        // Counts leading rows up to 8 and stops at the first row whose first byte is 32.
        while (n < 8 && board.letters[n][0] != 32) {
            ++n;
        }
        return n;
    }

    public int cumulativeOffset;
    public int playerCount;
    public int mode;
    public int selected;
    public int flags;
    public int active;
    public int extent;
    public int kind;
    public int count;
    public int index;
    public short[] bounds;
    public short[][] coords;
    public byte kind2;
    public Piece[] cells;
    public boolean dirty3;
    public Board[] children;
    public int chosenTile;
    public short[][] cells3;
    public byte[][] letters;
    public Board previous;
    public Board alternate;
    public boolean dirty2;
    public byte[] buffer;
    public int[] counts;
    public Board owner;
    public short[][] cells2;
    public int phase;
    public Board parent, parent2;
    public byte[] buffer2;
    public int depth;
}
