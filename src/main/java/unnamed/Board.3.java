package unnamed;

/**
 * Board is used as grid, game, bag and rack alike; kind2 selects which of these layouts writeState
 * writes (1 grid, 2 game, 3 bag, anything else rack).
 */
public final class Board extends GA {
    public short[][] cells2;
    public boolean dirty2;
    public byte[] buffer;
    public int counter;
    public Board linked;
    public boolean enabled;
    public int playerCount;
    public int mode;
    public int position;
    public Board anchor;
    public Board[] children;
    public int count;
    public byte[] buffer2;
    public int cumulativeOffset;
    public int[] counts;
    public byte kind2;
    public int flags;
    public int selected;
    public short[] bounds;
    public int[] weights;
    public short[] anchors;
    public Board owner;
    public int depth2;
    public int active;
    public Board related;
    public int option;
    public int amount;
    public int value;
    public byte[] letterCounts;
    public int bestDepth;
    public Piece[] cells;
    public int chosenTile;
    public int[][][] cache;
    public Board bag;
    public boolean dirty;

    /**
     * Runs one numbered rack command; owner is the grid board reached through the anchor. A letter
     * of 32 marks an empty slot, and bit 64 of a letter marks a blank tile.
     */
    private static void checkBoard(int command, int value, Board board) {
        Board owner = board.anchor.owner;
        switch (command) {
            case 0:
            case 1:
                setTileFlag(value, command == 0, board);
                return;
            case 2:
            case 3:
                int selected = findSelected(board);
                int direction = command == 2 ? -1 : 1;
                if (1 == board.mode && board.cells[selected].anchored) {
                    // Wraps over the 7 rack slots, so slot 0 stepping left gives 6 and slot 6
                    // stepping right gives 0.
                    int swapTarget = (selected + direction + 7) % 7;
                    if (board.cells[swapTarget].letter == 32 && (
                            (selected == 0 && swapTarget == 6) || (selected == 6 && swapTarget == 0))) {
                        swapTiles(selected, swapTarget, board);
                    } else {
                        movePieceSlot(selected, swapTarget, board);
                    }
                } else {
                    // step to the next occupied slot in that direction
                    boolean backward = 2 == command;
                    int start = findSelected(board);
                    int step = backward ? -1 : 1;
                    int target = (7 + start + step) % 7;
                    // Stops after 7 tries so a rack with no occupied slot still ends; the target
                    // is then back at start + step. When no slot is focused, start is -1 and the
                    // first slot checked is 0 going forward or 5 going backward.
                    for (int tries = 1; tries <= 7 && !isOccupied(target, board); target = (7 + target + step) % 7, tries++) {
                    }
                    GameScene.markSlot(target, board);
                }
                return;
            case 4:
                GameScene.markSlot(value, board);
                return;
            case 5:
                swapTiles(findSelected(board), value, board);
                return;
            case 6:
                movePieceSlot(findSelected(board), value, board);
                return;
            case 7:
                int open = GameScene.countOpen(board);
                boolean[] seen = new boolean[7];
                boolean changed = true;
                // Adjacent-swap passes, at most 7 of them, ending early once a pass swaps nothing.
                for (int p = 0; p < 7 && changed; p++) {
                    changed = false;
                    for (int i = 0; i < 6; i++) {
                        boolean remove = true;
                        int right = i + 1;
                        byte leftTile = board.cells[i].letter;
                        byte rightTile = board.cells[right].letter;
                        if (1 == value) {
                            if (leftTile == 32) {
                                remove = true;
                            } else if (rightTile == 32) {
                                remove = false;
                            } else {
                                // Orders letters by ascending index, puts blanks after plain
                                // letters, and moves empty slots to the right.
                                remove = ((byte)(rightTile & 64)) == 0
                                        && (((byte)(leftTile & 64)) != 0 || ((byte)(leftTile & 63)) > ((byte)(rightTile & 63)));
                            }
                        } else if (value == 0 && leftTile != 32) {
                            // Shuffle mode swaps slot i with a random slot below the open count;
                            // seen steers repeats to the first unused slot.
                            right = randomRange((short) 0, (short) (open - 1));
                            if (seen[right]) {
                                for (int k = 0; k < open - 1; k++) {
                                    if (!seen[k]) {
                                        right = k;
                                        seen[k] = true;
                                        break;
                                    }
                                }
                            } else {
                                seen[right] = true;
                            }
                        }
                        if (remove) {
                            swapTiles(i, right, board);
                            changed = true;
                        }
                    }
                }
                return;
            case 8:
                board.mode = 3;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                handleCommand(command, owner);
                return;
            case 13:
                byte letter = board.cells[value].letter;
                short[] anchor = GameScene.cloneShorts(owner.anchors);
                addPiece(letter, anchor[0], anchor[1], owner);
                // The cursor moves on after a plain letter but stays put after a blank.
                if (((byte)(letter & 64)) == 0) {
                    advanceCursor(owner);
                }
                return;
            case 14:
                // The letter is read before the grid piece is set to 32, so the rack slot gets the
                // letter back and not an empty marker.
                byte restoredMode = findMatch(owner).letter;
                Piece board2 = findMatch(owner);
                if (GameScene.canRemove(board2)) {
                    dropPiece(board2);
                }
                board2.letter = 32;
                GameScene.sortPieces(owner);
                board.cells[value].letter = restoredMode;
                return;
            case 15:
            case 16:
                return;
            case 17:
                advanceCursor(owner);
                return;
            case 18:
                if (3 == board.value) {
                    // The count is taken once, so writing 32 into the buffer inside the loop does
                    // not shorten it.
                    int pendingCount = countPending(board);
                    for (int tile = 0; tile < pendingCount; tile++) {
                        Board pending = board.anchor.bag;
                        byte code = board.buffer[tile];
                        // Blanks return to bag count 26; other tiles return to their letter index.
                        byte value2 = (byte)(code & 63);
                        if ((code & 64) != 0) {
                            value2 = 26;
                        }
                        pending.letterCounts[value2] = (byte)(pending.letterCounts[value2] + 1);
                        board.buffer[tile] = 32;
                    }
                }
                board.mode = 0;
                return;
            case 19:
                board.mode = 2;
                return;
            case 20:
                board.mode = 1;
                return;
            case 21:
                board.mode = 2;
                return;
            case 22:
                Board scoreboard = board.anchor.owner;
                // Only outcome 0 or 6 accepts the move; any other value leaves the rack in mode 6.
                board.bestDepth = chooseOutcome(scoreboard);
                if (board.bestDepth == 0 || 6 == board.bestDepth) {
                    if (isFull2(board)) {
                        Board dealer = board.anchor.owner;
                        int dealerCount = GameScene.countPieces(dealer);
                        for (int tile = 0; tile < dealerCount; tile++) {
                            byte tileValue = dealer.cells[tile].letter;
                            for (int slot = 0; slot < 7; slot++) {
                                byte value2 = board.cells[slot].letter;
                                // One rack tile is removed per placed tile: any blank matches any
                                // blank, otherwise the letter must match exactly.
                                if ((value2 != 32 && (value2 & 64) != 0
                                        && (tileValue & 64) != 0) || value2 == tileValue) {
                                    discardTile(slot, board);
                                    break;
                                }
                            }
                        }
                    }
                    int pieceCount = GameScene.countPieces(scoreboard);
                    for (int col = 0; col < pieceCount; col++) {
                        scoreboard.cells2[scoreboard.cells[col].index][scoreboard.cells[col].column] =
                                GameScene.computeCell(scoreboard.cells[col].letter, (short) scoreboard.cells[col].index,
                                        (short) scoreboard.cells[col].column, scoreboard);
                    }
                    if (findAxis(scoreboard) == 1) {
                        GameScene.shiftTiles(scoreboard);
                    }
                    byte[] vertical = new byte[16];
                    byte[] horizontal = new byte[16];
                    for (int i = 0; i < 7 && scoreboard.cells[i].letter != 32; i++) {
                        placeWords(scoreboard.cells[i].index, scoreboard.cells[i].column, vertical, horizontal, scoreboard);
                    }
                    GameScene.shiftTiles(scoreboard);
                    placeWords(scoreboard.cells[0].index, scoreboard.cells[0].column, vertical, horizontal, scoreboard);
                    if (scoreboard.active == 1) {
                        GameScene.shiftTiles(scoreboard);
                    }
                    GameScene.lockBoard(true, scoreboard);
                    board.value = 1;
                    // Records the score before this move for the current player, then adds the sum
                    // of the grid's eight bounds entries.
                    board.anchor.weights[board.anchor.selected] = board.cumulativeOffset;
                    board.cumulativeOffset = sumCounts(board.anchor.owner) + board.cumulativeOffset;
                    if (!isFull2(board)) {
                        int sum = 0;
                        for (int i = 0; i < countFilledRows(scoreboard); i++) {
                            short score = scoreboard.bounds[i];
                            Joint wrapper = new Joint(GameScene.buildSegment(i, scoreboard));
                            Cursor states = (Cursor) GameScene.appRef.cursor;
                            int round = board.anchor.playerCount;
                            // Keeps a per-player best word score under key 1; the total for the
                            // move goes under key 2.
                            if (score > getCount(1, round, states)) {
                                setCount(1, round, score, states);
                                addJoint(wrapper, states.weights[round]);
                            }
                            sum += score;
                        }
                        setCount(2, board.anchor.playerCount, sum, (Cursor) GameScene.appRef.cursor);
                    }
                    board.anchor.count = -1;
                    board.mode = 7;
                    return;
                }
                board.mode = 6;
                return;
            case 23:
                board.mode = 4;
                board.value = 3;
                // Taken once before the loop. Each anchored tile is appended to the pending buffer
                // before it is cleared, and value 3 lets command 18 return those tiles to the bag.
                int size2 = GameScene.countOpen(board);
                for (int tile = 0; tile < size2; tile++) {
                    if (board.cells[tile].anchored) {
                        board.buffer[countPending(board)] = board.cells[tile].letter;
                        discardTile(tile, board);
                    }
                }
                GameScene.finishRound(board);
                return;
            case 24:
                board.mode = 8;
                board.value = 2;
                return;
        }
    }

    /**
     * Returns -1 when no slot is focused.
     */
    public static final int findSelected(Board board) {
        int selected = -1;

        for (int i = 0; i < 7; i++) {
            if (board.cells[i].focused) {
                selected = i;
                break;
            }
        }

        return selected;
    }

    // Walks the packed letter trie; true if the word ends on a terminal node.
    private static boolean checkPath(byte[] word, Board dictionary) {
        // Node layout: bit 0 is the terminal flag, then a 5-bit child count, then per child a
        // 5-bit letter and a pointer of dictionary.flags bits. With flags = 16 each child entry
        // takes 21 bits.
        int node = dictionary.count;
        int pos = 0;

        // The word must hold a 32 somewhere, since that is the only thing that ends this loop.
        while(word[pos] != 32) {
            byte letter = (byte)((byte)word[pos] & 63);
            node = GameScene.nodeAt(node, dictionary);
            int next = -1;
            int base = node + 1;
            int childCount = readBits(dictionary.counts, base, 5);
            int offset = 5;

            for(int child = 0; child < childCount; child += 1) {
                int childLetter = readBits(dictionary.counts, base + offset, 5);
                offset += 5;
                if (childLetter == letter) {
                    next = readBits(dictionary.counts, base + offset, dictionary.flags);
                    break;
                }

                offset += dictionary.flags;
            }

            node = next;
            ++pos;
            if (next == -1) {
                return false;
            }
        }

        node = GameScene.nodeAt(node, dictionary);
        return readBits(dictionary.counts, node, 1) >= 1;
    }

    public static final int countTiles(Board board) {
        int total = 0;

        for(int i = 0; i < 27; ++i) {
            total += board.letterCounts[i];
        }

        return total;
    }

    /**
     * Option 10 reads the stored count; other options encode it directly, so option 13 gives 2.
     */
    public static final int getRemaining(Board board) {
        int remaining = 0;
        if (10 == board.option) {
            remaining = board.selected;
        } else {
            remaining += board.option - 11;
        }

        return remaining;
    }

    public static final void swapTiles(int first, int second, Board board) {
        Piece held = board.cells[first];
        board.cells[first] = board.cells[second];
        board.cells[second] = held;
        GameScene.updateSlot(first, board.cells[first]);
        GameScene.updateSlot(second, board.cells[second]);
    }

    private static int sumTileValues(Board board) {
        int total = 0;

        for(int i = 0; i < 7; ++i) {
            if (32 != board.cells[i].letter) {
                total += getTileValue(board.cells[i].letter, board.anchor.bag);
            }
        }

        return total;
    }

    private static int findFirstEmpty(Board board) {
        int found = -1;

        for(int i = 0; i < 7; ++i) {
            if (!isOccupied(i, board)) {
                found = i;
                break;
            }
        }

        return found;
    }

    private static int readCode(int offset, Board dictionary) {
        // Skips the 5-bit letter field to reach the child pointer.
        return readBits(dictionary.counts, offset + 5, dictionary.flags);
    }

    public static final void fillFromBag(Board board) {
        Board bag = board.anchor.bag;
        // Draws min(missing, available) tiles, so an empty bag leaves the rack short.
        int missing = 7 - GameScene.countOpen(board);
        int available = countTiles(bag);

        for(int i = 0; i < missing && i < available; ++i) {
            addTile(nextLetter(bag), board);
        }

    }

    public static final void loadTables(Board board) {
        Board owner = board.owner;
        Reader tables = getNode(3, false, (Cursor) GameScene.appRef.cursor);

        // each table lists packed row/column squares of one bonus type
        for(int type = 0; type < 4; ++type) {
            byte[] squares = (byte[])readBlock(5 + type, tables);

            for(int i = 0; i < (squares == null ? 0 : squares.length); ++i) {
                // Bytes are stored offset by 128. A stored -96 reads as 32, which is row 2 and
                // column 0.
                int packed = squares[i] + 128;
                int row = packed >> 4 & 15;
                int col = packed & 15;
                // Clears bits 7 to 9 (-897 is ~896) and writes 1 + type there, keeping the letter
                // bits, so type 3 stores 4 << 7 = 512.
                owner.cells2[row][col] = (short)(1 + type << 7 | owner.cells2[row][col] & -897);
            }
        }

        Board bag = board.bag;
        Reader values = getNode(3, false, (Cursor) GameScene.appRef.cursor);
        byte[] data = (byte[])readBlock(1, values);

        // Fourteen bytes hold 28 nibbles, enough for the 27 letter values.
        for(int i = 0; i < 14; ++i) {
            bag.buffer2[i] = data[i];
        }

        data = (byte[])readBlock(0, values);

        for(int i = 0; i < 27; ++i) {
            // Two counts per byte with the same +128 offset: even indices take the high nibble,
            // odd ones the low nibble.
            int v = data[i / 2] + 128;
            if (i % 2 == 0) {
                v >>= 4;
            }

            bag.letterCounts[i] = (byte)(v & 15);
        }
    }

    private static void writeState(Cell out, Board board) {
        switch (board.kind2) {
            case 1:
                // Tiles are sorted and shifted before writing, so the stored order is the
                // normalised one.
                GameScene.sortPieces(board);
                if (board.active == 1) {
                    GameScene.shiftTiles(board);
                }

                for(int slot = 0; slot < 7; ++slot) {
                    out.bytes[0] = board.cells[slot].letter;
                    writeBytes(out.bytes, 1, out);
                    out.bytes[0] = (byte)board.cells[slot].index;
                    writeBytes(out.bytes, 1, out);
                    out.bytes[0] = (byte)board.cells[slot].column;
                    writeBytes(out.bytes, 1, out);
                }

                // Only the low 7 letter bits of each of the 225 cells are written; bonus bits are
                // not.
                for(int row = 0; row < 15; ++row) {
                    for(int col = 0; col < 15; ++col) {
                        byte cell = getCellByte(row, col, board);
                        out.bytes[0] = cell;
                        writeBytes(out.bytes, 1, out);
                    }
                }
                return;
            case 2:
                // Each field is written as one byte, so values outside the byte range are
                // truncated.
                out.bytes[0] = (byte)board.flags;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.depth2;
                writeBytes(out.bytes, 1, out);
                byte flagByte = (byte)(board.dirty ? 1 : 0);
                out.bytes[0] = flagByte;
                writeBytes(out.bytes, 1, out);
                flagByte = (byte)(board.dirty2 ? 1 : 0);
                out.bytes[0] = flagByte;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.option;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.selected;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.active;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.chosenTile;
                writeBytes(out.bytes, 1, out);
                writeState(out, board.owner);
                writeState(out, board.bag);

                // Only one child exists when playerCount is 2, matching resetGame.
                for(int child = 0; child < (2 == board.playerCount ? 1 : 2); ++child) {
                    writeState(out, board.children[child]);
                }
                return;
            case 3:
                for(int i = 0; i < 27; ++i) {
                    out.bytes[0] = board.letterCounts[i];
                    writeBytes(out.bytes, 1, out);
                }
                return;
            default:
                writeInt(board.cumulativeOffset, out);
                out.bytes[0] = (byte)board.mode;
                writeBytes(out.bytes, 1, out);

                for(int slot = 0; slot < 7; ++slot) {
                    Piece piece = board.cells[slot];
                    byte tileByte = piece.letter;
                    out.bytes[0] = tileByte;
                    writeBytes(out.bytes, 1, out);
                    tileByte = (byte)piece.index;
                    out.bytes[0] = tileByte;
                    writeBytes(out.bytes, 1, out);
                    out.bytes[0] = board.buffer[slot];
                    writeBytes(out.bytes, 1, out);
                }

                out.bytes[0] = (byte)board.value;
                writeBytes(out.bytes, 1, out);
                out.bytes[0] = (byte)board.bestDepth;
                writeBytes(out.bytes, 1, out);
        }
    }

    public static final void refreshTiles(Board board) {
        for(int i = 0; i < 7; ++i) {
            if (board.cells[i].letter != 32) {
                setTileFlag(i, false, board);
            }
        }
    }

    // Letter values are stored as two 4-bit entries per byte; blanks use index 26.
    public static final int getTileValue(byte letter, Board values) {
        // Index 26 is even, so a blank reads the high nibble of buffer2[13]; index 5 reads the low
        // nibble of buffer2[2].
        int index = (byte)(letter & 63);
        if ((letter & 64) != 0) {
            index = 26;
        }

        int v;
        if (index % 2 == 0) {
            v = (values.buffer2[index >> 1] + 128) >> 4 & 15;
        } else {
            v = (values.buffer2[index - 1 >> 1] + 128) & 15;
        }

        return v;
    }

    private static int sumCounts(Board board) {
        int total = 0;

        for(int i = 0; i < 8; ++i) {
            total += board.bounds[i];
        }

        return total;
    }

    // The low 7 bits of a grid cell hold its letter.
    public static final byte getCellByte(int r, int c, Board board) {
        return (byte)(board.cells2[r][c] & 127);
    }

    public static final boolean isMaskSet(byte letter, int row, int col, Board board) {
        // One bit per letter index for each cell, kept separately for each value of active.
        return (1 << ((byte)(letter & 63)) & board.cache[board.active][row][col]) >= 1;
    }

    private static void advanceCursor(Board board) {
        int pieceCount = GameScene.countPieces(board);
        int axis = findAxis(board);
        short[] cursor = GameScene.cloneShorts(board.anchors);
        short x = cursor[0];
        int nextX = x;
        short y = cursor[1];
        int nextY = y;
        if (axis != -1) {
            int dx = 1;
            int dy = 0;
            if (axis == 1 && pieceCount > 1) {
                dx = 0;
                dy = 1;
            }
            if (isPlaceable(x, y, dx, dy, board)) {
                // Tries forward along the axis, then down for a single piece, then backward, then
                // up; if none fits the cursor stays where it is.
                nextX = x + dx;
                nextY = y + dy;
            } else if (pieceCount == 1 && isPlaceable(x, y, 0, 1, board)) {
                nextY = y + 1;
            } else if (isPlaceable(x, y, -dx, -dy, board)) {
                nextX = x - dx;
                nextY = y - dy;
            } else if (pieceCount == 1 && isPlaceable(x, y, 0, -1, board)) {
                nextY = y - 1;
            }
        }

        GameScene.moveCursor(nextX, nextY, board);
    }

    // The bits above the letter hold the square's bonus type.
    public static final int getCellOwner(int r, int c, Board board) {
        // With type 3 stored as 4 << 7, a cell of 512 plus a letter returns 4.
        return (short)(board.cells2[r][c] >>> 7);
    }

    public static final boolean isOccupied(int slot, Board board) {
        return board.cells[slot].letter != 32;
    }

    private static void resetGame(Board game) {
        loadTables(game);
        GameScene.clearBoard(game.owner);
        game.dirty2 = false;
        game.option = 0;
        game.children[0] = new Board(game, 0);
        if (2 != game.playerCount) {
            // A second child is created only when playerCount is not 2.
            game.children[1] = new Board(game, 1 == game.playerCount ? 0 : 4);
        }

        game.active = 0;
        game.chosenTile = 0;

        for(int i = 0; i < (2 == game.playerCount ? 1 : 2); ++i) {
            game.weights[i] = 0;
            if (isFull2(game.children[i])) {
                Board player = game.children[i];
                Board parent = player.anchor;
                Reader setup = getNode(3, false, (Cursor) GameScene.appRef.cursor);
                byte[] data = (byte[])readBlock(3, setup);
                // Two bytes per level at the start of block 3 (bytes 0 to 5 for levels 0 to 2),
                // then rows of 8 weights from byte 6.
                int level = parent.depth2;
                player.playerCount = data[level * 2];
                player.active = data[level * 2 + 1];
                int start = 6 + level * 8;

                for(int k = 0; k < 8; ++k) {
                    player.weights[k] = data[start + k];
                }

                byte[] counts = (byte[])readBlock(2, setup);

                // Copies 54 entries, so a player's letterCounts must hold at least 54.
                for(int k = 0; k < 54; ++k) {
                    player.letterCounts[k] = counts[k];
                }
            }
        }

    }

    private static boolean hasNeighbor(int row, int col, Board board) {
        if (row + 1 < 15 && !GameScene.isEmptyCell(row + 1, col, board) || row - 1 >= 0 && !GameScene.isEmptyCell(row - 1, col, board)
                || col + 1 < 15 && !GameScene.isEmptyCell(row, col + 1, board) || col - 1 >= 0 && !GameScene.isEmptyCell(row, col - 1, board)) {
            return true;
        }
        return false;
    }

    private static void fillWord(int row, int col, byte[] word, Board board) {
        for(int i = 0; i < 16; ++i) {
            word[i] = 32;
        }

        int length = 0;

        // Collects the letters to the right of col, not col itself, stopping at the first empty
        // cell or at the grid edge.
        while(col + 1 < 15) {
            byte letter = getCellByte(row, col + 1, board);
            if (letter == 32) {
                break;
            }

            word[length] = letter;
            ++col;
            ++length;
        }

        // At most 14 letters fit, so the terminator index stays within the 16 bytes and checkPath
        // always finds an end.
        word[length + 1] = 32;
    }

    public static final void discardTile(int slot, Board board) {
        board.cells[slot].letter = 32;
        setTileFlag(slot, false, board);
    }

    public static final void collectTiles(Board board) {
        for(int i = 0; i < 7; ++i) {
            if (isMoved(board.cells[i])) {
                GameScene.removePiece(board.cells[i]);
            }
        }

    }

    private static void setMaskBit(int bit, boolean set, int row, int col, Board board) {
        // Clearing before setting leaves the bit exactly equal to set.
        int mask = ~(1 << bit);
        board.cache[board.active][row][col] &= mask;
        if (set) {
            mask = 1 << bit;
            board.cache[board.active][row][col] |= mask;
        }

    }
}
