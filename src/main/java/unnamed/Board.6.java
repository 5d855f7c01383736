package unnamed;

/**
 * Board state read by the key handler. children is indexed by selected in phases 1 to 5, so
 * selected must stay within children whenever a soft key can arrive.
 */
public final class Board extends Node {
    public short[][] cells2;
    public boolean dirty2;
    public byte[] buffer;
    public int depth;
    public Board parent;
    public boolean dirty3;
    public int playerCount;
    public int kind;
    public int index;
    public Board backup;
    public Board[] children;
    public short[][] cells3;
    public int count;
    public byte[] buffer2;
    public int[] counts;
    public byte variant;
    public int flags;
    public int selected;
    public int phase;
    public short[] bounds;
    public short[] anchors;
    public Board owner;
    public int depth2;
    public int active;
    public Board parent2;
    public int mode;
    public int limit;
    public int extent;
    public Piece[] cells;
    public boolean dirty;

    /**
     * Dispatches a key code by scene.screenType and returns whether it was consumed. Some branches
     * call back into this method with key 18 or 19 on the same scene.
     */
    public static boolean handleKey(int keyCode, GameScene scene) {
        switch (scene.screenType) {
            case 0:
            case 1:
                return GameScene.handleMenuKey(keyCode, scene);

            case 3:
            case 4:
            case 5:
                return dispatchCommand(keyCode, scene);

            case 7: {
                boolean result = true;

                switch (keyCode) {
                    case 34: {
                        int choice = ((Bag) beginMove(1, scene.infoSprite)).selectedIndex;
                        scene.menu.infoChoice = choice;
                        break;
                    }

                    case 36: {
                        int choice = ((Bag) beginMove(1, scene.detailSprite)).selectedIndex;
                        scene.menu.detailChoice = choice;
                        break;
                    }

                    case 37: {
                        Board detailBoard = scene.menu.board;
                        detailBoard.dirty3 = true;
                        detailBoard.flags = scene.menu.infoChoice;
                        detailBoard.depth2 = scene.menu.detailChoice;
                        detailBoard.dirty = false;
                        // The menu choices are copied onto the board before advanceCursor runs.
                        // handleKey(19) then dispatches on whatever screen type is current at that
                        // point.
                        advanceCursor(0, -666, detailBoard);
                        handleKey(19, scene);
                        break;
                    }

                    default:
                        result = GameScene.handleAction(keyCode, scene);
                        break;
                }
                return result;
            }

            case 9: {
                boolean result = true;
                int helpIndex;
                boolean toggled;

                switch (keyCode) {
                    // Keys 29 to 33 select option indices 0 to 4, the key code minus 29. The first
                    // three also start or stop audio to match the new flag, and the last two only
                    // store it.
                    case 29:
                        helpIndex = 0;
                        toggled = GameScene.readFlag(helpIndex, scene);
                        scene.menu.firstSoundOn = toggled;
                        if (toggled) {
                            GameScene.playSound(helpIndex, scene.menu.player);
                        } else {
                            GameScene.stopSound(scene.menu.player.current);
                        }
                        break;

                    case 30:
                        helpIndex = 1;
                        toggled = GameScene.readFlag(helpIndex, scene);
                        scene.menu.secondSoundOn = toggled;
                        if (toggled) {
                            GameScene.playSound(helpIndex, scene.menu.player);
                        } else {
                            GameScene.stopSound(scene.menu.player.current);
                        }
                        break;

                    case 31:
                        helpIndex = 2;
                        toggled = GameScene.readFlag(helpIndex, scene);
                        scene.menu.effectsOn = toggled;
                        if (toggled) {
                            playEffect(250, scene.menu.player);
                        } else {
                            GameScene.reset();
                        }
                        break;

                    case 32:
                        helpIndex = 3;
                        scene.menu.fourthOptionOn = GameScene.readFlag(helpIndex, scene);
                        break;

                    case 33:
                        helpIndex = 4;
                        scene.menu.fifthOptionOn = GameScene.readFlag(helpIndex, scene);
                        break;

                    default:
                        result = GameScene.handleAction(keyCode, scene);
                        break;
                }
                return result;
            }

            case 11: {
                boolean result;
                boolean keyword;
                boolean gameplayHandled = true;
                final int ACTION_RIGHT_SOFT = 43;
                final int ACTION_LEFT_SOFT = 44;

                // While largeBoard is set, every key is swallowed here. Only key 18 sets it.
                if (scene.largeBoard) {
                    result = true;
                } else {
                    // keyword is true for the right soft key only. The left soft key takes the
                    // else arms below.
                    keyword = (keyCode == ACTION_RIGHT_SOFT);
                    if (keyword || (keyCode == ACTION_LEFT_SOFT)) {
                        switch (scene.gameState.phase) {

                            case 0: {
                                Board gameBoard = scene.gameState;
                                // The right soft key reports itself unhandled in phase 0, even
                                // when it acts on mode 14 or 6. Only the left soft key returns
                                // true here.
                                gameplayHandled = false;
                                if (keyword) {
                                    if (14 == gameBoard.mode) {
                                        refreshSlots(scene);
                                        GameScene.resetView(scene);
                                        advanceCursor(0, -666, gameBoard);
                                        refreshPanel(scene);
                                        invalidate((View) scene);
                                        gameBoard.dirty3 = true;
                                    } else if (6 == gameBoard.mode) {
                                        setActive(false, (View) scene.optionsView);
                                        if (!isPlaying(scene.animation)) {
                                            Item animation = scene.animation;
                                            animation.frame = 0;
                                            animation.running = true;
                                        }
                                        advanceCursor(10, -666, gameBoard);
                                    }
                                } else {
                                    // Key 18 is not a soft key, so this reaches the key 18 branch
                                    // below rather than this switch again. If largeBoard is
                                    // already set, it just returns true.
                                    handleKey(18, scene);
                                    gameplayHandled = true;
                                }
                            }
                            break;

                            case 1: {
                                Board gameBoard = scene.gameState;
                                Board hintBoard = gameBoard.children[gameBoard.selected];
                                gameplayHandled = true;
                                // boardSize is captured before depth and phase are cleared. Every
                                // branch below tests the captured value, not gameBoard.depth.
                                int boardSize = gameBoard.depth;
                                scene.gameState.depth = 0;
                                scene.gameState.phase = 0;
                                setActive(false, (View) scene.boardView);
                                refreshScore(scene);
                                if ((boardSize >= 4) && (boardSize <= 8)) {
                                    handleCommand(21, hintBoard);
                                    dispatchAction(21, -666, scene);
                                } else if ((boardSize == 21) || (boardSize == 33)) {
                                    GameScene.returnToGame(scene);
                                } else if ((boardSize == 12) || (boardSize == 14) || (boardSize == 13) || (boardSize == 16) || (boardSize == 15) || (boardSize == 31) || (boardSize == 32)) {
                                    if (keyword) {
                                        if ((gameBoard.flags != 0) || ((2 == gameBoard.playerCount) && anyPlayable(gameBoard))) {
                                            refreshSlots(scene);
                                            advanceCursor(14, -666, gameBoard);
                                        } else {
                                            // Two players enable only child 0. Any other count
                                            // enables children 0 and 1, so children needs at least
                                            // two entries then.
                                            for (int i = 0; i < ((2 == gameBoard.playerCount) ? 1 : 2); i++) {
                                                setActive(true, gameBoard.children[i]);
                                            }
                                            advanceCursor(12, -666, gameBoard);
                                        }
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if (boardSize == 17) {
                                    if (keyword) {
                                        advanceCursor(13, gameBoard.selected, gameBoard);
                                        scene.actionTimer = 400;
                                        refreshScore(scene);
                                        // Slot work runs only when the first empty slot differs
                                        // from the current selection.
                                        int targetSlot = findFirstEmpty(gameBoard);
                                        if (gameBoard.selected != targetSlot) {
                                            refreshSlots(scene);
                                            paintItems(targetSlot, scene);
                                            refreshAll(targetSlot, scene);
                                            collectTiles(gameBoard.children[targetSlot]);
                                        }
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if ((boardSize == 18) || (boardSize == 19) || (boardSize == 20)) {
                                    if (keyword) {
                                        advanceCursor(15, -666, gameBoard);
                                        refreshScore(scene);
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if ((boardSize == 2) || (boardSize == 3)) {
                                    if (keyword) {
                                        if (3 == boardSize) {
                                            GameScene.openSlot(gameBoard.selected, scene);
                                        } else {
                                            advanceCursor(8, -666, gameBoard);
                                        }
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if (22 == boardSize) {
                                    dispatchAction(20, -666, scene);
                                } else if (23 == boardSize) {
                                    if (keyword) {
                                        dispatchAction(20, -666, scene);
                                        handleCommand(8, hintBoard);
                                        dispatchAction(8, -666, scene);
                                    } else {
                                        GameScene.returnToGame(scene);
                                    }
                                } else if ((24 == boardSize) || (25 == boardSize) || (26 == boardSize)) {
                                    if (keyword) {
                                        if (25 == boardSize) {
                                            handleCommand(23, hintBoard);
                                            dispatchAction(23, -666, scene);
                                        } else {
                                            loadTables(hintBoard);
                                            handleCommand(24, hintBoard);
                                            dispatchAction(24, -666, scene);
                                        }
                                    } else {
                                        if (25 == boardSize) {
                                            handleCommand(20, hintBoard);
                                            dispatchAction(20, -666, scene);
                                            handleCommand(8, hintBoard);
                                            dispatchAction(8, -666, scene);
                                        } else {
                                            refreshTiles(hintBoard);
                                            GameScene.returnToGame(scene);
                                        }
                                    }
                                } else if (1 == boardSize) {
                                    if (keyword) {
                                        finishTurn(scene);
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if (29 == boardSize) {
                                    if (keyword) {
                                        GameScene.openSlot(0, scene);
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if (30 == boardSize) {
                                    if (keyword) {
                                        GameScene.restart(scene);
                                    } else {
                                        gameplayHandled = handleKey(18, scene);
                                    }
                                } else if (boardSize == 9) {
                                    // For 9, the right soft key is consumed with no effect. The
                                    // left one opens the menu and then closes the round.
                                    if (!keyword) {
                                        GameScene.openMenu(scene);
                                        closeRound(scene);
                                    }
                                } else if (boardSize == 10) {
                                    if (keyword) {
                                        handleCommand(22, hintBoard);
                                        dispatchAction(22, -666, scene);
                                    } else {
                                        handleCommand(21, hintBoard);
                                        dispatchAction(21, -666, scene);
                                    }
                                } else if (keyword) {
                                    gameBoard.phase = 0;
                                } else {
                                    gameplayHandled = handleKey(18, scene);
                                }
                            }
                            break;

                            case 2: {
                                Board gameBoard = scene.gameState;
                                Board board = gameBoard.children[gameBoard.selected];
                                if (keyword) {
                                    boolean hasOwnerType = (3 == board.kind);
                                    if (hasOwnerType) {
                                        int pieceCount = 0;
                                        // Only the first seven cells are counted, so cells must
                                        // hold at least seven pieces for kind 3.
                                        for (int i = 0; i < 7; i++) {
                                            if (board.cells[i].placed) {
                                                pieceCount++;
                                            }
                                        }
                                        if (pieceCount > 0) {
                                            beginMove(25, scene);
                                        } else {
                                            beginMove(22, scene);
                                            refreshFlag(scene);
                                        }
                                        collectTiles(board);
                                    } else {
                                        // The selected piece slot is read before command 21 runs,
                                        // then passed to the move and its dispatch.
                                        int prevSlot = findSelected(board);
                                        handleCommand(21, board);
                                        dispatchAction(21, -666, scene);
                                        collectTiles(board);
                                        GameScene.playSound(13, scene.menu.player);
                                        movePieceSlot(13, prevSlot, board);
                                        dispatchAction(13, prevSlot, scene);
                                        refreshScore(scene);
                                    }
                                } else {
                                    refreshTiles(board);
                                    handleCommand(21, board);
                                    dispatchAction(21, -666, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 3: {
                                Board gameBoard = scene.gameState;
                                Board root = gameBoard.owner;
                                Board display = gameBoard.children[gameBoard.selected];
                                GameScene.stopTimer(scene);
                                if (keyword) {
                                    if (!hasMatch(root)) {
                                        // Without a match, command 20 is sent only while moveTimer
                                        // is under 500. Both timers are cleared afterwards either
                                        // way.
                                        if (scene.moveTimer < 500) {
                                            handleCommand(20, display);
                                            dispatchAction(20, -666, scene);
                                        }
                                    } else {
                                        int targetSlot = findTargetSlot(display);
                                        movePieceSlot(14, targetSlot, display);
                                        dispatchAction(14, targetSlot, scene);
                                    }
                                    scene.moveTimer = 0;
                                    scene.keyRepeat = 0;
                                } else {
                                    handleKey(18, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 4: {
                                if (keyword) {
                                    Board gameBoard = scene.gameState;
                                    Board selectedSlot = gameBoard.children[gameBoard.selected];
                                    // The selector index is read before the selector is hidden. 0
                                    // and 1 move the piece and return to the game, 2 depends on
                                    // isComplete, and 3 on the player count. Any other index does
                                    // nothing but is still reported handled.
                                    int targetSlot = scene.selectorSprite.selectedIndex;
                                    GameScene.showSelector(false, scene);
                                    switch (targetSlot) {
                                        case 0:
                                        case 1:
                                            handleCommand(20, selectedSlot);
                                            movePieceSlot(7, targetSlot, selectedSlot);
                                            GameScene.returnToGame(scene);
                                            break;
                                        case 2:
                                            if (isComplete(gameBoard)) {
                                                loadTables(selectedSlot);
                                                handleCommand(20, selectedSlot);
                                                dispatchAction(20, -666, scene);
                                                beginMove(23, scene);
                                            } else {
                                                beginMove(21, scene);
                                            }
                                            break;
                                        case 3:
                                            if (2 == gameBoard.playerCount) {
                                                beginMove(26, scene);
                                            } else {
                                                beginMove(24, scene);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    GameScene.showSelector(true, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 5: {
                                Board gameBoard = scene.gameState;
                                Board slotBoard = gameBoard.children[gameBoard.selected];
                                GameScene.stopTimer(scene);
                                if (keyword) {
                                    handleCommand(17, slotBoard);
                                    alignCursor(scene);
                                    updateStatus(scene);
                                } else {
                                    int targetSlot = findTargetSlot(slotBoard);
                                    movePieceSlot(14, targetSlot, slotBoard);
                                    dispatchAction(14, targetSlot, scene);
                                }
                                // Both soft keys end with command 21 on the same slot board, after
                                // either the status update or the move to the target slot.
                                handleCommand(21, slotBoard);
                                dispatchAction(21, -666, scene);
                                gameplayHandled = true;
                            }
                            break;

                            default:
                                break;
                        }
                    } else if (18 == keyCode) {
                        scene.largeBoard = true;
                        scene.needsRepaint = true;
                        Board gameBoard = scene.gameState;
                        // Reached only for key 18 with largeBoard clear. The flag is set first, so
                        // a repeated 18 is swallowed by the check above.
                        GameScene.selectBoard(gameBoard.children[gameBoard.selected], GameScene.shared.config.value);
                    } else {
                        // Any other key is reported unhandled on this screen and is not passed to
                        // handleAction.
                        gameplayHandled = false;
                    }
                    result = gameplayHandled;
                }
                return result;
            }

            default:
                return GameScene.handleAction(keyCode, scene);
        }
    }

    // Reads one tagged value: 0 = inline value, 1 = null, otherwise a reference to an already read value.
    public static Object readValue(short expectedType, boolean hasTag, boolean isRoot, Reader reader) {
        // The leading short picks the form. 0 means contents follow, 1 means null, and 2 and above
        // are references numbered from 0 after subtracting 2.
        short refId = GameScene.readShort(reader);
        Object result;
        if (refId == 0) {
            short typeId = expectedType;
            // With hasTag, the stream carries its own type id. Otherwise expectedType is used,
            // which is how the nested reads below force a type.
            if (hasTag) {
                typeId = GameScene.readShort(reader);
            }

            // The cache slot is claimed before the contents are read. An object therefore takes
            // the number of its own tag, and any values nested inside it get later numbers. The
            // slot is filled only after reading finishes.
            int cacheIdx = reader.nextIndex;
            reader.nextIndex = cacheIdx + 1;
            Object[] cache = reader.objects;
            Object val;

            switch (typeId) {
                case -2:
                    val = new Boolean(readBoolean(reader));
                    break;

                case -3:
                    val = new Byte(readByte(reader));
                    break;

                case -4:
                    val = new Short(GameScene.readShort(reader));
                    break;

                case 1: {
                    IntArray arr = new IntArray();
                    val = arr;
                    arr.count = GameScene.readInt(reader);
                    // Four bytes per int. A negative count makes this array size throw.
                    byte[] bytes = new byte[arr.count * 4];
                    GameScene.readFully(bytes, 0, bytes.length, reader.input);
                    arr.values = new int[arr.count];
                    int j = 0;
                    for (int i = 0; i < bytes.length; ) {
                        // Ints are big-endian. The first byte is left signed because the shift by
                        // 24 drops its sign-extension bits. The others are masked so a negative
                        // byte cannot set higher bits. Bytes FF 00 00 01 give -16777215, and 00 00
                        // 01 02 give 258.
                        int val1 = bytes[i++] << 24;
                        int val2 = (bytes[i++] & 0xff) << 16;
                        int val3 = (bytes[i++] & 0xff) << 8;
                        int val4 = bytes[i++] & 0xff;
                        arr.values[j++] = val1 | val2 | val3 | val4;
                    }
                    break;
                }

                case 2: {
                    int len = GameScene.readInt(reader);
                    val = val = readBytes(len, reader);
                    break;
                }

                case 3: {
                    int len = GameScene.readInt(reader);
                    byte[] data = readBytes(len, reader);
                    CacheEntry snap = new CacheEntry(0);
                    snap.data = data;
                    val = snap;
                    break;
                }

                case 4: {
                    val = new Index(3);
                    readIndex(reader, (Index) val);
                    break;
                }

                case 5: {
                    short count = GameScene.readShort(reader);
                    // Reads count entries of 3 bytes plus 4 more bytes, so count 10 reads 34
                    // bytes.
                    int len = count * 3 + 4;
                    val = val = readBytes(len, reader);
                    break;
                }

                case 6: {
                    val = new Dict(2);
                    ((Dict) val).rows = (short[]) readValue((short) 0x07, false, false, reader);
                    int len = GameScene.readInt(reader);
                    ((Dict) val).ranges = new short[len];
                    ((Dict) val).ranges[0] = GameScene.readShort(reader);
                    break;
                }

                case 7: {
                    short count = GameScene.readShort(reader);
                    // Rows are 8 shorts each, so count 5 reads 40 shorts. Case 8 relies on this
                    // width.
                    int len = count * 8;
                    val = val = readShorts(len, reader);
                    break;
                }

                case 8: {
                    val = new Dict(0);
                    Dict dict = (Dict) val;
                    // The descriptor may come back as a reference to one already read, and its
                    // rows replace the index's own rows. Several dictionaries can therefore share
                    // one rows array and one ranges table.
                    dict.descriptor = (Dict) readValue((short) 0x06, false, false, reader);
                    dict.index = (Index) readValue((short) 0x09, true, false, reader);
                    dict.mode = readByte(reader);
                    Dict dictDesc = dict.descriptor;
                    Index dictIdx = dict.index;
                    dictIdx.rows = dictDesc.rows;

                    short data[] = dict.index.rows;
                    // Each row is 8 shorts, and the low byte of its last short is the key. There
                    // must be at least one row.
                    int rowCount = data.length >> 3;

                    Dict ld = dict.descriptor;
                    // The key table is built only once per descriptor, and ranges[2] stays nonzero
                    // after that. The minimum and maximum keys are taken from the first and last
                    // rows, so rows must be sorted by key. ranges must hold 3 entries plus the key
                    // span.
                    if (ld.ranges[2] == 0) {
                        int minKey = data[7] & 0xff;
                        int maxKey = data[(((rowCount - 1) << 3) + 7)] & 0xff;
                        short[] rowRange = ld.ranges;
                        // Every key in the span starts at -1, meaning no row. Each row then writes
                        // its own number, so with duplicate keys the last row wins. Keys 5, 6 and
                        // 9 in rows 0, 1 and 2 give ranges[1]=5, ranges[2]=5 and ranges[3..7] = 0,
                        // 1, -1, -1, 2.
                        int k = minKey;
                        while (k <= maxKey) {
                            rowRange[k - minKey + 3] = -1;
                            k++;
                        }
                        k = 0;
                        while (k < rowCount) {
                            int keyIdx = data[(k << 3) + 7] & 0xff;
                            rowRange[keyIdx - minKey + 3] = (short) k;
                            k++;
                        }
                        rowRange[1] = (short) minKey;
                        rowRange[2] = (short) (maxKey - minKey + 1);
                    }
                    break;
                }

                case 9:
                    val = new Index(0);
                    readIndex(reader, (Index) val);
                    break;

                case 10:
                    val = new Index(2);
                    readIndex(reader, (Index) val);
                    break;

                case 11:
                    val = new TextBlock(1);
                    GameScene.readTextBlock(reader, (TextBlock) val);
                    break;

                case 12:
                    val = new Bag(1);
                    GameScene.readBag(reader, (Bag) val);
                    break;

                case 13:
                    val = new TextBlock(2);
                    GameScene.readTextBlock(reader, (TextBlock) val);
                    break;

                case 14:
                    val = new Bag(2);
                    GameScene.readBag(reader, (Bag) val);
                    break;

                case 15:
                    val = new TextBlock(3);
                    GameScene.readTextBlock(reader, (TextBlock) val);
                    break;

                case 16: {
                    val = new Item(1);
                    Item anim = (Item) val;
                    // kind is whatever the constructor set, so it picks the reader before any
                    // bytes are consumed.
                    if (anim.kind != 0) {
                        GameScene.readItem(reader, anim);
                    } else {
                        readRecord(reader, anim);
                    }
                    break;
                }

                case 17: {
                    val = new Slot(1);
                    Slot widget = (Slot) val;
                    // Only the extended form carries a trailing array of shorts, read as type 18
                    // without a tag.
                    if (widget.extended != 0) {
                        refreshCache(reader, widget);
                        widget.data = (short[]) readValue((short) 0x12, false, false, reader);
                    } else {
                        refreshCache(reader, widget);
                    }
                    break;
                }

                case 18: {
                    // The length here is a count of shorts, itself stored as a short.
                    val = readShorts(GameScene.readShort(reader), reader);
                    break;
                }

                case 19: {
                    val = new Joint();
                    Joint bd = (Joint) val;
                    short byteLen = GameScene.readShort(reader);
                    bd.data = null;
                    bd.data = readBytes(byteLen, reader);
                    break;
                }

                case 20: {
                    val = new Integer(GameScene.readInt(reader));
                    break;
                }

                case 21: {
                    val = new TextBlock(0);
                    GameScene.readTextBlock(reader, (TextBlock) val);
                    break;
                }

                case 22: {
                    val = new Bag(3);
                    GameScene.readBag(reader, (Bag) val);
                    break;
                }

                case 23: {
                    val = new Bag(0);
                    GameScene.readBag(reader, (Bag) val);
                    break;
                }

                case 24: {
                    val = new Item(0);
                    Item anim = (Item) val;
                    if (anim.kind != 0) {
                        GameScene.readItem(reader, anim);
                    } else {
                        readRecord(reader, anim);
                    }
                    break;
                }

                default:
                    // An unknown type id reads no contents but still uses up a cache slot, so
                    // later reference numbers keep their places.
                    val = null;
                    break;
            }

            cache[cacheIdx] = val;
            result = val;
        } else if (refId == 1) {
            result = null;
        } else {
            // Cache reference: refId - 2
            refId = (short) (refId - 2);
            int parentCount = reader.parentCount;
            for (int i = 0; i < parentCount; i++) {
                Reader parent = reader.parents[i];
                if (parent != null) {
                    if (refId < parent.exportCount) {
                        result = parent.exports[refId];
                        return result;
                    }
                    refId -= parent.exportCount;
                }
            }
            // A number past the objects read so far yields null, the same as tag 1.
            if (refId < reader.objectCount) {
                result = reader.objects[refId];
            } else {
                result = null;
            }
        }
        return result;
    }

}
