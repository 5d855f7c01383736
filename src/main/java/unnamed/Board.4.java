package unnamed;

// Game board state: tile placement, word and axis checks, turn flow and loading of saved state.
public final class Board extends Node {
    public byte[] buffer;
    public int mode;
    public byte[][] letters;
    public int selected;
    public int phase;
    public int count;
    public int active;
    public byte[] letterCounts;
    public Board[] children;
    public Board alternate;
    public Board backup;
    public Board previous;
    public Board parent;
    public Board owner;
    public Piece[] cells;
    public short[] anchors;
    public int limit;
    public int depth;
    public int depth2;
    public byte kind2;
    public int extent;
    public byte[] buffer2;
    public int playerCount;
    public int kind;
    public int cumulativeOffset;
    public boolean dirty3;
    public int[] weights;
    public int[] counts;
    public int index;
    public int chosenTile;
    public int flags;
    public short[] bounds;
    public boolean dirty2;
    public short[][] cells2;
    public short[][] coords;
    public Board parent2;
    public boolean dirty;
    public int bestDepth;
    public int[] sizes;
    public short[][] cells3;

    // Looks for the free cells just before and just after the run of letters through the
    // given cell and tries every letter there.
    private static void scanCrossWords(int row, int col, byte[] letterSet, byte[] indices, Board board) {
        int start = col;
        short[] before = new short[2];
        // 32 in both coordinates marks no cell. It stays in place when the run reaches column 0
        // and lies outside the 15 by 15 grid.
        before[0] = 32;
        before[1] = 32;
        // Walks left to the first letter of the run through the given cell.
        for (; inBounds(row, start - 1) && start > 0 && letterAt(row, start - 1, board) != 32; start--) {}
        if (start != 0) {
            before[0] = (short) row;
            before[1] = (short) (start - 1);
        }
        short[] mappedBefore = Rules.mapCoords(before);
        short beforeRow = mappedBefore[0];
        short beforeCol = mappedBefore[1];
        if (inBounds(beforeRow, beforeCol)) {
            fillIndices(beforeRow, beforeCol, indices, board);
            Rules.fillLetters(beforeRow, beforeCol, letterSet, board);
            tryLetters(letterSet, indices, beforeRow, beforeCol, board);
        }
        short[] after = new short[2];
        after[0] = 32;
        after[1] = 32;
        for (; inBounds(row, col + 1) && letterAt(row, col + 1, board) != 32; col++) {}
        // col now points at the last letter of the run, so a free cell after it exists only below
        // column 14.
        if (col < 14) {
            after[0] = (short) row;
            after[1] = (short) (col + 1);
        }
        short[] mappedAfter = Rules.mapCoords(after);
        short afterRow = mappedAfter[0];
        short afterCol = mappedAfter[1];
        if (inBounds(afterRow, afterCol)) {
            fillIndices(afterRow, afterCol, indices, board);
            Rules.fillLetters(afterRow, afterCol, letterSet, board);
            tryLetters(letterSet, indices, afterRow, afterCol, board);
        }
    }

    // Moves the game to the next step of the turn flow for the given event.
    public static final void update(int event, int arg, Board board) {
        switch (event) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    board.children[i] = null;
                }
                board.mode = 15;
                resetGame(board);
                break;
            case 1:
                board.mode = 1;
                // The seat count used throughout is 1 when playerCount is 2 and 2 otherwise. The
                // first player is drawn from 0 up to seats - 1.
                board.selected = randomRange((short) 0, (short) ((2 == board.playerCount ? 1 : 2) - 1));
                break;
            case 2:
                Board cursor2 = board.children[arg];
                if (isFull2(cursor2)) {
                    fillFromBag(cursor2);
                } else {
                    byte nextLetter = nextLetter(board.previous);
                    setLetter(nextLetter, cursor2);
                }
                break;
            case 3:
                board.dirty2 = true;
                board.mode = 8;
                for (int i2 = 0; i2 < (2 == board.playerCount ? 1 : 2); i2++) {
                    handleCommand(18, board.children[i2]);
                }
                break;
            case 4:
                board.bestDepth = -1;
                board.count = 0;
                handleCommand(18, board.children[board.selected]);
                board.active++;
                // chosenTile counts successive turns in which sumCounts of the owner board was 0.
                // Any positive sum sets it back to 0.
                if (sumCounts(board.owner) > 0) {
                    board.chosenTile = 0;
                } else {
                    board.chosenTile++;
                }
                break;
            case 5:
                if (checkCriticalPosition(board)) {
                    // -666 is ignored by cases 11 and 14.
                    update(11, -666, board);
                } else {
                    board.selected = Rules.nextPlayer(board.selected, board);
                    board.mode = 8;
                }
                break;
            case 6:
                board.mode = 4;
                clearTables(board.owner);
                handleCommand(19, board.children[board.selected]);
                break;
            case 7:
                // Mode 2 or 3 according to the player index; case 13 likewise gives 11 or 12.
                board.mode = 2 + (arg - 0);
                Board cursor = board.children[arg];
                Rules.compactRack(cursor);
                refreshTiles(cursor);
                collectTiles(cursor);
                break;
            case 8:
                board.mode = 5;
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                board.mode = 9;
                for (int i3 = 0; i3 < (2 == board.playerCount ? 1 : 2); i3++) {
                    int score = 0;
                    Board cursorI = board.children[i3];
                    if (board.flags == 0) {
                        // Final scoring, only when flags is 0: each player loses the value left on
                        // the rack. A player whose rack is empty gains the sum of the others' rack
                        // values, so racks worth 0 and 7 give +7 and -7.
                        score = 0 - sumTileValues(cursorI);
                        if (Rules.rackCount(cursorI) == 0 && (2 == board.playerCount ? 1 : 2) > 1) {
                            int sum = 0;
                            for (int o = 0; o < (2 == board.playerCount ? 1 : 2); o++) {
                                if (i3 != o) {
                                    sum += sumTileValues(board.children[o]);
                                }
                            }
                            score += sum;
                        }
                    }
                    // weights keeps each total from before this adjustment.
                    board.weights[i3] = cursorI.cumulativeOffset;
                    cursorI.cumulativeOffset += score;
                }
                for (int i4 = 0; i4 < (2 == board.playerCount ? 1 : 2); i4++) {
                    Board cursorI2 = board.children[i4];
                    if (!isFull2(cursorI2)) {
                        setCount(0, board.playerCount, cursorI2.cumulativeOffset, (Cursor) Rules.appRef.view);
                    }
                }
                break;
            case 12:
                board.mode = 10;
                break;
            case 13:
                board.mode = 11 + (arg - 0);
                // A player with an empty rack is passed over. Once the turn would come back to the
                // selected player, the game goes to the result step. The recursion stops at the
                // first player still holding tiles.
                if (isBlank(board.children[arg])) {
                    int player = Rules.nextPlayer(arg, board);
                    if (board.selected == player) {
                        update(14, -666, board);
                    } else {
                        update(13, player, board);
                    }
                }
                break;
            case 14:
                board.mode = 13;
                if (board.playerCount != 2) {
                    boolean tie = board.children[0].cumulativeOffset == board.children[1].cumulativeOffset;
                    if (!tie) {
                        int target = 0;
                        if (isFull2(board.children[Rules.leaderIndex(board)])) {
                            target = 9;
                        }
                        Rules.showResult(target, ((Cursor) Rules.appRef.view).textIndex);
                        break;
                    }
                }
                break;
            case 15:
                board.mode = 14;
                break;
            default:
                break;
        }
    }

    private static byte nextLetter(Board owner) {
        byte letter = 0;
        // The draw is in 1..countTiles, so the bag must hold at least one tile.
        int remaining = randomRange((short) 1, (short) countTiles(owner));
        // Walks the cumulative letter counts. With counts 2, 0, 3 and a draw of 4, the remainder
        // goes 2, 2, -1 and letter 2 is taken. Index 26 is the blank.
        while (letter < 26 + 1 && remaining > 0) {
            remaining -= owner.letterCounts[letter];
            if (remaining > 0) {
                letter += (byte) 1;
            }
        }
        owner.letterCounts[letter] = (byte) (owner.letterCounts[letter] - (byte) 1);
        if (letter == 26) {
            letter = markBlank((byte) 26, true);
        }
        return letter;
    }

    public static final boolean hasNoTiles(Board cursor) {
        if (!(cursor.cells[0].letter != 32)) {
            return true;
        }
        return false;
    }

    private static void readSetup(Reader reader, Board cursor) {
        Segment one = (Segment) getSection(0, reader);
        Segment segment = (Segment) getSection(1, reader);
        Segment segment2 = (Segment) getSection(2, reader);
        cursor.counts = one.values;
        cursor.sizes = segment.values;
        cursor.weights = segment2.values;
        int offset = 20;
        // Layout of counts: a 20-bit width, two fields of that width, a 5-bit width flags, then
        // phase and count each flags bits wide.
        int countBits = readBits(cursor.counts, 0, 20);
        offset += countBits;
        offset += countBits;
        cursor.flags = readBits(cursor.counts, offset, 5);
        offset += 5;
        cursor.phase = readBits(cursor.counts, offset, cursor.flags);
        offset += cursor.flags;
        cursor.count = readBits(cursor.counts, offset, cursor.flags);
        cursor.active = readBits(cursor.sizes, 0, 5);
        cursor.playerCount = readBits(cursor.sizes, 5, 10);
        cursor.mode = 15;
        cursor.bestDepth = readBits(cursor.weights, 0, 5);
        cursor.selected = readBits(cursor.weights, 5, cursor.bestDepth);
        // depth is the first bit after selected. With bestDepth 3, selected takes bits 5 to 7 and
        // depth is 8.
        cursor.depth = 5 + cursor.bestDepth;
    }

    // Returns 0 when the placed tiles lie in one column, 1 when in one row, -1 otherwise.
    private static int findAxis(Board cursor) {
        int position = -1;
        int pieceRow = cursor.cells[0].row;
        int pieceCol = cursor.cells[0].col;
        if (-1 == pieceRow || -1 == pieceCol) {
            return -1;
        } else {
            if (cursor.cells[1].letter != 32) {
                if (pieceRow == cursor.cells[1].row) {
                    position = 1;
                } else if (pieceCol == cursor.cells[1].col) {
                    position = 0;
                }
                if (position != -1) {
                    // The placed list ends at the first cell holding 32, after at most 7 entries.
                    for (int i = 2; i < 7 && cursor.cells[i].letter != 32; i++) {
                        if (position == 0) {
                            if (pieceCol != cursor.cells[i].col) {
                                return -1;
                            }
                        } else if (position == 1 && pieceRow != cursor.cells[i].row) {
                            return -1;
                        }
                    }
                }
            } else if (pieceRow > 0 && !Rules.isEmptyCell(pieceRow - 1, pieceCol, cursor) || pieceRow < 14 && !Rules.isEmptyCell(pieceRow + 1, pieceCol, cursor)) {
                position = 0;
            } else if (pieceCol > 0 && !Rules.isEmptyCell(pieceRow, pieceCol - 1, cursor) || pieceCol < 14 && !Rules.isEmptyCell(pieceRow, pieceCol + 1, cursor)) {
                position = 1;
            } else {
                position = 0;
            }
        }
        return position;
    }

    public static final void expandGroup(Board cursor) {
        int i;
        Board ownerBoard = cursor.parent2.owner;
        int tileCount = Rules.placedCount(ownerBoard);
        // Sprites of the placed tiles are appended before their letters are cleared below.
        for (i = 0; i < tileCount; i++) {
            appendTile((TileSprite) ownerBoard.cells[i]);
        }
        int offset = Rules.rackCount(cursor);
        Board board2 = cursor.parent2.owner;
        // The rack is compacted first so the returned letters land directly after the kept ones.
        // The rack needs room for every placed tile.
        Rules.compactRack(cursor);
        int sourceOffset = Rules.rackCount(cursor);
        int count_target = Rules.placedCount(board2);
        for (i = 0; i < count_target; i++) {
            Piece piece = board2.cells[i];
            byte piece_k = piece.letter;
            // Bit 64 marks a blank that was given a letter; it goes back to the rack as a bare
            // blank.
            if ((piece_k & 64) != 0) {
                piece_k = markBlank((byte) 26, true);
            }
            cursor.cells[sourceOffset].letter = piece_k;
            piece.letter = 32;
            sourceOffset++;
        }
        int count_target2 = Rules.rackCount(cursor);
        // Only the rack cells filled here get new sprites.
        for (int j = offset; j < count_target2; j++) {
            appendTile((TileSprite) cursor.cells[j]);
        }
    }

    public static void clearTables(Board cursor) {
        for (int i = 0; i < 8; i++) {
            cursor.bounds[i] = 0;
            cursor.letters[i][0] = 32;
            copyPoint(Rules.makePoint((short) -1, (short) -1), cursor.coords[0]);
            copyPoint(Rules.makePoint((short) -1, (short) -1), cursor.cells3[0]);
        }
    }

    public static final boolean isFull(Board cursor) {
        return Rules.rackCount(cursor) == 7;
    }

    private static void dispatch(int event, int arg, Board owner) {
        if (owner.kind2 != 4) {
            checkBoard(event, arg, owner);
        } else {
            checkBoard(event, arg, owner);
            // On event 19 a kind2 4 side also starts its turn: reset, timer, then command 21.
            if (19 == event) {
                resetTurn(owner);
                startTimer(owner, Rules.appRef.view.waitTimer);
                handleCommand(21, owner);
            }
        }
    }

    private static void tryLetters(byte[] letterSet, byte[] indices, int position, int direction, Board owner) {
        byte[] sub = new byte[16];
        byte[] setSub = new byte[16];
        for (int i = 0; i < 16; i++) {
            sub[i] = 32;
        }
        for (int i1 = 0; i1 < 16; i1++) {
            setSub[i1] = 32;
        }
        for (byte letter = 0; letter < 26; letter += 1) {
            byte[] target = new byte[16];
            target[0] = 32;
            for (int i4 = 15; i4 > 0; i4--) {
                target[i4] = target[i4 - 1];
            }
            target[0] = letter;
            merge(letterSet, target, setSub);
            merge(setSub, indices, sub);
            boolean placementValid = checkPath(sub, owner.parent2.backup);
            // The first check sets or clears the bit. The second check, made when depth2 is 2, can
            // only add a letter that parent accepts.
            setMaskBit(letter, placementValid, position, direction, owner);
            if (owner.parent2.depth2 == 2) {
                placementValid = checkPath(sub, owner.parent2.parent);
                if (placementValid) {
                    setMaskBit(letter, placementValid, position, direction, owner);
                }
            }
        }
    }

    private static Piece findMatch(Board cursor) {
        short[] anchor = Rules.mapCoords(cursor.anchors);
        int count = Rules.placedCount(cursor);
        for (int i = 0; i < count; i++) {
            if (cursor.cells[i].row == anchor[0] && cursor.cells[i].col == anchor[1]) {
                return cursor.cells[i];
            }
        }
        return null;
    }

    private static boolean anyPlayable(Board owner) {
        for (int i = 0; i < (2 == owner.playerCount ? 1 : 2); i++) {
            if (isBlank(owner.children[i])) {
                return true;
            }
        }
        return false;
    }

    // Checks the placed tiles; returns 0 for a valid move, otherwise the kind of problem found.
    private static int chooseOutcome(Board owner) {
        int outcome = 0;
        int axis = findAxis(owner);
        if (axis != -1) {
            int count = Rules.placedCount(owner) - 1;
            axis = findAxis(owner);
            for (int j = count; j >= 0; j--) {
                for (int i = 1; i <= j; i++) {
                    // Bubble sort puts the placed tiles in board order: by row when they share a
                    // column (axis 0), by column when they share a row (axis 1).
                    if (owner.cells[i - 1].row > owner.cells[i].row && axis == 0 || owner.cells[i - 1].col > owner.cells[i].col && axis == 1) {
                        Piece tiles = owner.cells[i - 1];
                        owner.cells[i - 1] = owner.cells[i];
                        owner.cells[i] = tiles;
                    }
                }
            }
        } else {
            outcome = 3;
        }
        if (outcome == 0 && axis == 1) {
            // For a row placement the board is transposed, so the gap check below only has to walk
            // down a column.
            Rules.transpose(owner);
        }
        if (outcome == 0) {
            boolean tilesOnStart = false;
            for (int i = 0; i < 7 && owner.cells[i].letter != 32; i++) {
                int row = owner.cells[i].row;
                int col = owner.cells[i].col;
                if (row == 7 && col == 7) {
                    tilesOnStart = true;
                } else if (tilesOnStart == true) {
                    continue;
                } else if (hasOpenNeighbor(row, col, owner)) {
                    tilesOnStart = true;
                }
            }
            // 2 when the centre is already taken but no tile connects to it, 1 when the centre is
            // still empty and not covered.
            if (!tilesOnStart) {
                if (!Rules.isEmptyCell(7, 7, owner)) {
                    outcome = 2;
                } else {
                    outcome = 1;
                }
            }
        }
        if (outcome == 0) {
            boolean hasGapTile = false;
            int tiles_count = Rules.placedCount(owner);
            for (int gi = 0; gi < tiles_count && !hasGapTile; gi++) {
                int row = owner.cells[gi].row;
                int col = owner.cells[gi].col;
                int next = gi + 1;
                if (next < 7 && owner.cells[next].letter != 32) {
                    int nrow = owner.cells[next].row;
                    // Every cell strictly between two consecutive tiles must already hold a
                    // letter. Tiles at rows 3 and 6 of one column need rows 4 and 5 filled.
                    for (int i = row + 1; i < nrow; i++) {
                        if (Rules.isEmptyCell(i, col, owner)) {
                            hasGapTile = true;
                            break;
                        }
                    }
                }
            }
            if (hasGapTile) {
                outcome = 3;
            }
        }
        // Reaching here with one tile, an empty centre and no neighbour means the tile passed the
        // connection check only by lying on 7,7. That is a lone tile on the centre.
        if (outcome == 0 && Rules.isEmptyCell(7, 7, owner) && 1 == Rules.placedCount(owner) && !hasOpenNeighbor(owner.cells[0].row, owner.cells[0].col, owner)) {
            outcome = 4;
        }
        if (outcome == 0) {
            scoreMove(owner);
            owner.parent2.bestDepth = 0;
            Board tile_node = null;
            Board turn = owner.parent2;
            tile_node = turn.children[turn.selected];
            int depth_2 = owner.parent2.depth2;
            if (!((Cursor) Rules.appRef.view).options[2]) {
                for (int li = 0; li < 8 && owner.letters[li][0] != 32; li++) {
                    boolean foundD = false;
                    boolean foundW = false;
                    // A side that is not kind2 4 may have a word accepted by parent or alternate
                    // as well as by backup. A kind2 4 side also tries parent, but only when depth2
                    // is 2.
                    if (!isFull2(tile_node)) {
                        foundD = checkPath(owner.letters[li], owner.parent2.parent);
                        foundW = checkPath(owner.letters[li], owner.parent2.alternate);
                    } else if (depth_2 == 2) {
                        foundD = checkPath(owner.letters[li], owner.parent2.parent);
                    }
                    if (!checkPath(owner.letters[li], owner.parent2.backup) && !foundD && !foundW) {
                        // An unknown word gives 5 and stops the scan when the side is kind2 4 or
                        // the word has at most 6 letters. A longer one gives 6 and the scan goes
                        // on, so a later short unknown word still turns the result into 5.
                        if (isFull2(tile_node) || wordLength(owner.letters[li]) <= 6) {
                            owner.parent2.bestDepth = li;
                            outcome = 5;
                            break;
                        } else {
                            outcome = 6;
                        }
                    }
                }
            }
        }
        if (owner.active == 1) {
            Rules.transpose(owner);
        }
        return outcome;
    }

    public static final void commitLast(Board owner) {
        int i = findSelected(owner);
        if (i != -1) {
            Rules.markPiece(false, owner.cells[i]);
        }
    }

    private static void countSlots(int[] counts, Board owner) {
        for (int i = 0; i < 7; i++) {
            if (owner.cells[i].letter != 32) {
                byte tile_i = owner.cells[i].letter;
                int tile_i_flag = tile_i;
                int j = 0;
                while (j < i) {
                    byte tile_j = owner.cells[j].letter;
                    int tile_j_flag = tile_j;
                    // All blanks count as one kind, whatever letter they carry. counts[i] is set
                    // only at the first cell of each kind and holds how many cells share it: rack
                    // A, B, A gives 2, 1, 0. Values are added, so counts must be zero on entry.
                    if (32 != tile_j_flag && (tile_j_flag & 64) != 0 && (tile_i_flag & 64) != 0) {
                        break;
                    }
                    if (tile_j_flag == tile_i_flag) {
                        break;
                    }
                    j++;
                }
                if (j >= i) {
                    for (int j2 = i; j2 < 7; j2++) {
                        byte tile_j2 = owner.cells[j2].letter;
                        int tile_j2_flag = tile_j2;
                        if (!(32 != tile_j2_flag && (tile_j2_flag & 64) != 0 && (tile_i_flag & 64) != 0) && tile_j2_flag != tile_i_flag) {
                            continue;
                        }
                        counts[i]++;
                    }
                }
            }
        }
    }

    public static final boolean isBlank(Board retv) {
        return Rules.rackCount(retv) == 0;
    }

    public static boolean isFull2(Board cursor) {
        return cursor.kind2 == 4;
    }

    private static boolean hasMatch(Board cursor) {
        boolean match = findMatch(cursor) != null;
        return match;
    }

    private static void setLetter(byte letter, Board cursor) {
        int empty = findFirstEmpty(cursor);
        cursor.cells[empty].letter = letter;
    }

    private static void readState(Cell input, Board owner) {
        // The layout depends on kind2: 1 is the board, 2 the game header, 3 the letter bag (27
        // counts, blank last), any other value a player. Fields must be read in the order they
        // were written.
        switch (owner.kind2) {
            case 1:
                for (int i = 0; i < 7; i++) {
                    owner.cells[i].letter = readByte(input);
                    // An empty slot still takes two bytes, which keeps the read aligned with the
                    // stored record.
                    if (owner.cells[i].letter != 32) {
                        owner.cells[i].row = readByte(input);
                        owner.cells[i].col = readByte(input);
                    } else {
                        readByte(input);
                        readByte(input);
                    }
                }
                for (int i2 = 0; i2 < 15; i2++) {
                    for (int j = 0; j < 15; j++) {
                        owner.cells2[i2][j] = Rules.encodeCell(readByte(input), i2, j, owner);
                    }
                }
                break;
            case 2:
                owner.flags = readByte(input);
                owner.depth2 = readByte(input);
                owner.dirty = readByte(input) != 0;
                // resetGame runs before the remaining fields are read, so those fields take their
                // values from the stream and not from the reset.
                resetGame(owner);
                owner.dirty2 = readByte(input) != 0;
                owner.mode = readByte(input);
                owner.selected = readByte(input);
                owner.active = readByte(input);
                owner.chosenTile = readByte(input);
                readState(input, owner.owner);
                readState(input, owner.previous);
                for (int i = 0; i < (2 == owner.playerCount ? 1 : 2); i++) {
                    Board child = owner.children[i];
                    readState(input, child);
                    owner.weights[i] = child.cumulativeOffset;
                }
                // A game saved in mode 4 restarts the pending action for the selected player.
                if (4 == owner.mode) {
                    Board selectedPlayer = owner.children[owner.selected];
                    int type = selectedPlayer.kind;
                    if (7 == type) {
                        update(7, owner.selected, owner);
                    } else if ((6 == type || 2 == type || 3 == type) && !isFull2(selectedPlayer)) {
                        handleCommand(20, selectedPlayer);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 26 + 1; i++) {
                    owner.letterCounts[i] = readByte(input);
                }
                break;
            default:
                owner.cumulativeOffset = readInt(input);
                owner.kind = readByte(input);
                for (int i2 = 0; i2 < 7; i2++) {
                    Piece piece = owner.cells[i2];
                    piece.letter = readByte(input);
                    piece.row = readByte(input);
                    owner.buffer[i2] = readByte(input);
                }
                owner.extent = readByte(input);
                owner.limit = readByte(input);
                break;
        }
    }

    private static void fillRun(byte[] letters, int count, int row, int col, int direction, boolean scored, Board owner) {
        Board board2 = owner.parent2.owner;
        Rules.resetPieces(false, board2);
        int i1 = 0;
        int j1 = 0;
        // Direction 0 steps down the rows, any other value across the columns.
        if (direction == 0) {
            i1 = 1;
        } else {
            j1 = 1;
        }
        int bestPos = -1;
        int bestVal = 10000;
        for (int j = 0; j < count; j++) {
            // Occupied cells still use up a letter of the run; only empty cells get a piece.
            if (Rules.isEmptyCell(row, col, board2)) {
                byte letter = letters[j];
                // When scored, the cheapest placed letter becomes a blank, unless a blank is
                // already among the placed letters.
                if (scored) {
                    if ((letter & 64) != 0) {
                        scored = false;
                    } else {
                        int val = getTileValue(letter, owner.parent2.previous);
                        // Strict less keeps the first of equal-valued letters, so with values 3,
                        // 1, 1 the first 1 is marked.
                        if (val < bestVal) {
                            // bestPos is read before addPiece, so it is the index the new piece
                            // takes.
                            bestPos = Rules.placedCount(board2);
                            bestVal = val;
                        }
                    }
                }
                addPiece(letter, row, col, board2);
            }
            row += i1;
            col += j1;
        }
        if (scored) {
            Piece inner = board2.cells[bestPos];
            inner.letter = markBlank(inner.letter, true);
        }
    }
}
