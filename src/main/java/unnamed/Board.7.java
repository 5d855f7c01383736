package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class Board extends Node {
    public short[][] grid;
    public boolean changed;
    public byte[] buffer;
    public int count;
    public boolean dirty;
    public int playerCount;
    public int kind;
    public int index;
    public Board parent;
    public Board[] children;
    public short[][] layers;
    public int extent;
    public byte subKind;
    public int selected;
    public int phase;
    public short[] bounds;
    public short[] anchors;
    public Board owner;
    public int depth;
    public int mode;
    public int span;
    public Piece[] cells;
    public int tileId;

    public static boolean dispatchCommand(final int cmd, final GameScene shell) {
        final Cursor cursor = shell.viewport;
        final Board runState = cursor.board;
        switch (cmd) {
            case 22:
                resetCursor(cursor);
                dispatchAction(2, shell);
                return true;
            case 2:
                onSceneEnter((Drawable) GameScene.appRef.screen, GameScene.appRef.screen);
                shell.isActive = true;
                shell.mode = 0;
                return true;
            case 23:
                setScene(12, cursor);
                return true;
            case 19:
                if (cursor.hintsOn) {
                    setScene(21, cursor);
                    return true;
                }
                dispatchAction(17, shell);
                return true;
            case 13: {
                boolean done = false;
                final J2MEApp midlet = GameScene.midlet;
                if (readMoreGamesMode(midlet) == 2 ||
                        readMoreGamesMode(midlet) == 3) {
                    final String uri = ((MIDlet) midlet).getAppProperty("MoreGames-WAP-URI");
                    final String enabled = ((MIDlet) midlet).getAppProperty("Browser-Launch-Enabled");
                    // Launches only when Browser-Launch-Enabled is exactly "1" and a URI is set.
                    if (enabled != null && enabled.equals("1") && uri != null) {
                        try {
                            midlet.launchPending = true;
                            midlet.launchUri = uri;
                            exitApp(midlet);
                            done = true;
                        } catch (final Throwable t) {}
                    }
                }
                // A failed exit leaves done false, so mode 3 falls back to scene 8, and mode 2
                // does nothing further.
                if (!done) {
                    if (readMoreGamesMode(GameScene.midlet) == 3) {
                        setScene(8, cursor);
                    }
                }
                return true;
            }
            case 12:
                // Mode 1 shows scene 8 instead of scene 13.
                if (readMoreGamesMode(GameScene.midlet) == 1) {
                    setScene(8, cursor);
                    return true;
                }
                setScene(13, cursor);
                return true;
            case 16:
                shell.isActive = true;
                shell.mode = 1;
                return true;
            case 24:
                return dispatchAction(19, shell);
            case 17:
                setScene(22, cursor);
                return true;
            case 4:
                setScene(5, cursor);
                return true;
            case 15:
                setScene(10, cursor);
                return true;
            case 5:
            case 6:
            case 7: {
                // Clears the first two children before a new run.
                for (int i = 0; i < 2; i++) {
                    runState.children[i] = null;
                }
                runState.mode = 15;
                // Commands 5, 6 and 7 set playerCount to 0, 1 and 2.
                runState.playerCount = 0 + (cmd - 5);
                shell.isActive = true;
                shell.mode = 2;
                return true;
            }
            case 25: {
                runState.mode = 0;
                runState.dirty = true;
                // Picks scene 18, 19 or 20 from playerCount.
                setScene(18 + (runState.playerCount - 0), cursor);
                return true;
            }
            case 10:
                setScene(7, cursor);
                return true;
            case 11:
                setScene(6, cursor);
                return true;
            case 8:
                setScene(15, cursor);
                return true;
            case 21:
                setScene(14, cursor);
                return true;
            case 14:
                setScene(9, cursor);
                return true;
            case 9:
                setScene(17, cursor);
                return true;
            case 18:
                setScene(16, cursor);
                return true;
            case 20:
                setScene(11, cursor);
                return true;
            case 3:
                setScene(4, cursor);
                return true;
            default:
                break;
        }
        // Commands not handled here go to GameScene.dispatchAction.
        return GameScene.dispatchAction(cmd, shell);
    }

    public final static void saveData(int slot, Cursor cursor) {
        // With skipSave set, nothing is written, not even an empty record.
        if (cursor.skipSave)
            return;
        Component record = new Component(recordKey(slot),
                (byte) 1, 3072, 1);
        beginRecord(6, record);
        int i;
        // Slot 0 is read back in this order: five flag bytes (sound, music, vibrate, hints,
        // auto-save), level, fast mode, speed, nine 2-byte scores, then three 15-byte words. That
        // makes 71 bytes.
        if (slot == 0) {
            if (cursor.soundOn)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            if (cursor.musicOn)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            if (cursor.vibrate)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            if (cursor.hintsOn)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            if (cursor.autoSave)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            record.buffer[0] = (byte) cursor.level;
            writeBytes(record.buffer, 1, record);
            if (cursor.fastMode)
                i = 1;
            else
                i = 0;
            record.buffer[0] = (byte) i;
            writeBytes(record.buffer, 1, record);
            record.buffer[0] = (byte) cursor.speed;
            writeBytes(record.buffer, 1, record);
            int score;
            for (i = 0; i < 9; i++) {
                byte[] bytes = record.buffer;
                // Scores are cut to 16 bits and written high byte first. For example, 300 becomes
                // 0x01, 0x2C.
                score = (short) cursor.scores[i];
                record.buffer[0] = (byte) (0xFF & score >> 8);
                bytes[1] = (byte) (score & 0xFF);
                writeBytes(record.buffer, 2, record);
            }
            for (int j = 0; j < 3; j++)
                for (i = 0; i < 15; i++)
                    if (i < GameScene.textLength(cursor.words[j].chars)) {
                        record.buffer[0] = cursor.words[j].chars[i];
                        writeBytes(record.buffer, 1, record);
                    } else {
                        record.buffer[0] = 0;
                        writeBytes(record.buffer, 1, record);
                    }
        } else {
            writeBoard(record, cursor.board);
            // dirty is cleared only after the board has been written.
            cursor.board.dirty = false;
        }
        GameScene.closeRecord(record);
    }

    public static void layoutMenu(final GameScene shell) {
        final Board runState = shell.gameState;
        final Board chosen = runState.children[runState.selected];
        final Board cell = runState.owner;
        final int state = shell.gameState.phase;
        switch (state) {
            case 1:
            case 0:
                refreshBoard(chosen);
                break;
            case 3:
                layoutButton(0, shell);
                break;

            case 4: {
                final ColorSwatch grid = chooseBag(shell.selectorSprite.selection, shell.selectorSprite);
                short[] ss = GameScene.copyPoint(GameScene.makePoint(GameScene.widthOf(grid), heightOf((Drawable) grid)));
                GameScene.placeAt((short) (ss[0] - 11), (short) (ss[1] + 5), shell.labelC);
                onSceneEnter((Drawable) shell.selectorSprite, (Drawable) shell.labelC);
                break;
            }
            case 5: {
                final short[] popupSize = GameScene.copyPoint(GameScene.sizeOf(shell.boardScene));
                final short[] anchor = GameScene.copyPoint(cell.anchors);
                final short[] labels = GameScene.copyPoint(GameScene.toScreen(anchor[0], anchor[1],
                        true, shell));
                // Large boards use a border of 2 instead of 1.
                int n = 1;
                if (shell.boardScene.largeBoard) {
                    n = 2;
                }
                final int pad = n + n;
                // Width is the popup width plus 18 plus twice the border. A 100-wide popup on a
                // large board gives 122.
                setSwatchSize((short) (popupSize[0] + 18 + pad), (short) 8, shell.backgroundSprite);
                final int tx = labels[0] - 9 - n;
                // Centres the 8-high swatch vertically on the popup. A popup height of 20 gives an
                // offset of 28 / 2 - 8 = 6.
                final int ty = labels[1] + (8 + popupSize[1]) / 2 - 8;
                final TextBlock yesLabel = (TextBlock) makeLabel(1, shell.backgroundSprite);
                GameScene.placeAt((short) (popupSize[0] + 9 + pad), (short) 0, yesLabel);
                final ColorSwatch background = shell.backgroundSprite;
                final short[] pos = GameScene.makePoint((short) tx, (short) ty);
                GameScene.moveTo(pos[0], pos[1], (Drawable) background);
                break;
            }
            case 2: {
                Piece src = null;
                final int selectedPiece = findSelected(chosen);
                src = chosen.cells[selectedPiece];
                showPiece(src, shell);
                onSceneEnter((Drawable) shell.listSprite, (Drawable) shell.rightLabel);
                // Kind 3 uses button 0, and all other kinds use button 1.
                if (3 == chosen.kind) {
                    layoutButton(0, shell);
                } else {
                    layoutButton(1, shell);
                }
                break;
            }
            default:
                break;
        }
        final TextBlock labelA = shell.labelA;
        boolean mask;
        // These visibility rules follow the phases laid out above. labelA shows in phase 3, and in
        // phase 2 unless the piece kind is 3, matching the button chosen there.
        if (state == 3 || (state == 2 && 3 != chosen.kind)) {
            mask = true;
        }
        else {
            mask = false;
        }
        setShown(mask, (Drawable) labelA);
        final TextBlock rightLabel = shell.rightLabel;
        boolean mask2;
        if (state == 2) {
            mask2 = true;
        }
        else {
            mask2 = false;
        }
        setShown(mask2, (Drawable) rightLabel);
        final TextBlock labelC = shell.labelC;
        boolean mask3;
        if (state == 4) {
            mask3 = true;
        }
        else {
            mask3 = false;
        }
        setShown(mask3, (Drawable) labelC);
        final ColorSwatch background = shell.backgroundSprite;
        boolean mask4;
        if (state == 5) {
            mask4 = true;
        }
        else {
            mask4 = false;
        }
        setShown(mask4, (Drawable) background);
    }

    /** Adds a dirty rectangle to the pool, merging it with a stored one or merging two stored ones when full. */
    public static final void placeRect(final short nx, final short ny,
                          final short nw, final short nh, final Canvas2 pool) {
        // Empty or negative-sized rectangles add nothing to the pool.
        if (nw <= 0 || nh <= 0) return;
        boolean mergePair = false;
        short bX = 0, bY = 0, bW = 0, bH = 0;
        int bestArea = 2000000;
        int bi = 0, bj = 1;
        final int natural = nw * nh;
        final int[] areas = pool.areas;
        final int n = pool.count;
        for (int i = 0; i < n; i++) {
            final short mx = pool.xs[i];
            final short my = pool.ys[i];
            final short mw = pool.ws[i];
            final short mh = pool.hs[i];
            final short L = mx < nx ? mx : nx;
            final short T = my < ny ? my : ny;
            final short mRight = (short) (mx + mw), nRight = (short) (nx + nw);
            final short R = mRight > nRight ? mRight : nRight;
            final short mBottom = (short) (my + mh), nBottom = (short) (ny + nh);
            final short B = mBottom > nBottom ? mBottom : nBottom;
            final short W = (short) (R - L), H = (short) (B - T);
            final int merged = W * H;
            // The new rectangle joins stored rectangle i when their union wastes at most
            // pool.tolerance pixels beyond the two areas. Example: stored 10x10 at (0,0) and new
            // 10x10 at (10,0) give a 20x10 union of 200, so the waste is 200 - (100 + 100) = 0.
            if (merged - (pool.areas[i] + natural) <= pool.tolerance) {
                pool.xs[i] = L; pool.ys[i] = T; pool.ws[i] = W;
                pool.hs[i] = H; areas[i] = merged;
                return;
            }
            // Tracks the stored rectangle whose union with the new one is smallest. It is used
            // when the pool is full and no stored pair merges more cheaply.
            if (merged < bestArea) { bestArea = merged; bX = L; bY = T; bW = W; bH = H; bi = i; }
        }
        // The pool holds at most three rectangles. Below that, the new one is stored unmerged.
        if (n < 3) {
            pool.xs[n] = nx; pool.ys[n] = ny; pool.ws[n] = nw; pool.hs[n] = nh;
            areas[n] = natural; pool.count++;
            return;
        }
        // When the pool is full, each of the three stored pairs is tried. A pair whose union is
        // smaller than the best new-with-stored union is merged into slot bi, which frees slot bj
        // for the new rectangle.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                final short iX = pool.xs[i], iY = pool.ys[i], iW = pool.ws[i], iH = pool.hs[i];
                final short jX = pool.xs[j], jY = pool.ys[j], jW = pool.ws[j], jH = pool.hs[j];
                final short L = iX < jX ? iX : jX, T = iY < jY ? iY : jY;
                final short iRight = (short) (iX + iW), jRight = (short) (jX + jW);
                final short R = iRight > jRight ? iRight : jRight;
                final short iBottom = (short) (iY + iH), jBottom = (short) (jY + jH);
                final short B = iBottom > jBottom ? iBottom : jBottom;
                final short W = (short) (R - L), H = (short) (B - T);
                final int merged = W * H;
                if (merged < bestArea) {
                    mergePair = true;
                    bestArea = merged; bi = i; bj = j;
                    bX = L; bY = T; bW = W; bH = H;
                }
            }
        }
        // Without a winning pair, slot bi takes the union of the new rectangle and stored
        // rectangle bi, so count stays at three.
        pool.xs[bi] = bX; pool.ys[bi] = bY; pool.ws[bi] = bW; pool.hs[bi] = bH; areas[bi] = bestArea;
        if (mergePair) {
            pool.xs[bj] = nx; pool.ys[bj] = ny; pool.ws[bj] = nw; pool.hs[bj] = nh;
            areas[bj] = natural;
        }
    }

	public static final void requestResource(final int soundId, final boolean force, final Player2 player) {
		// An id of -1 requests no sound.
		if (soundId == -1) {
			return;
		}
		boolean enabled = false;
		// Ids 2, 0 and 9 follow the sound setting, and all others follow the music setting. force
		// plays regardless of both.
		final boolean primary = (soundId == 2 || soundId == 0 || soundId == 9);
		if (primary) {
			enabled = player.settings.soundOn;
		} else {
			enabled = player.settings.musicOn;
		}
		if (force || enabled) {
			player.requested = soundId;
			GameScene.prepareAudio();
			// Rebinds the channel only when the id differs from the one bound last.
			if (soundId != player.serial) {
				bindEntry(player.entries[soundId], player.channel);
				player.serial = soundId;
			}
			final Player2 bucket = player.channel;
			// 200 is the MMAPI REALIZED state: the player exists but is not prefetched, so it
			// needs a cache slot before it can start.
			if (GameScene.stateOf(bucket.entry) == 200) {
				final CacheEntry fetchEntry = bucket.entry;
				if (fetchEntry.player == null) {
					createPlayer(fetchEntry);
				}
				final Player2 queue = getPlayerState();
				boolean mayEvict = true;
				boolean done = false;
				while (!done) {
					// This lock is released at the end of each pass of the retry loop.
					GameScene.lockAudio();
					attempt: {
						try {
							// 300 is the MMAPI PREFETCHED state; an already prefetched player
							// skips slot allocation.
							if (fetchEntry.player.getState() != 300) {
								final String locator = getUrlOf(fetchEntry);
								final boolean evict = mayEvict;
								int best = Integer.MAX_VALUE;
								int slot = -1;
								final CacheEntry[] entries = queue.entries;
								GameScene.lockAudio();
								int i = 0;
								// pick a free slot, or else the oldest entry, preferring one with the same locator
								while (true) {
									int target;
									pick: {
										if (i < 4) {
											if (entries[i] != null) {
												// Cost is the slot's stamp plus a large penalty when
												// its locator is a different String object. So an
												// entry with the same locator is replaced first, and
												// otherwise the lowest stamp wins.
												final int cost = queue.stamps[i]
														+ ((GameScene.getUrlOf(entries[i]) == locator) ? 0 : 1879048192);
												if (cost < best) {
													best = cost;
													slot = i;
												}
												i++;
												continue;
											}
											// After a failed attempt, free slots are passed over
											// and an occupied slot is reused instead.
											if (!evict) {
												i++;
												continue;
											}
											GameScene.unlockAudio();
											target = i;
										} else if (slot != -1) {
											final CacheEntry old = entries[slot];
											for (int c = 0; c < 1; c++) {
												// An entry still bound to the channel is rebound and
												// deallocated rather than released. The second
												// unlock balances the extra lock taken just above.
												if (queue.channels[c].entry == old) {
													GameScene.lockAudio();
													try {
														GameScene.rebindEntry(old, getPlayerState());
														old.player.deallocate();
													}
													catch (final Throwable t) {}
													GameScene.unlockAudio();
													GameScene.unlockAudio();
													target = slot;
													break pick;
												}
											}
											releaseEntry(old);
											GameScene.unlockAudio();
											target = slot;
										} else {
											GameScene.unlockAudio();
											target = slot;
										}
									}
									// With no usable slot, the prefetch is skipped and the loop
									// ends.
									if (target == -1) {
										break;
									}
									fetchEntry.player.prefetch();
									GameScene.lockAudio();
									queue.entries[target] = fetchEntry;
									// Stamps grow with queue.serial, so a lower stamp marks an
									// older slot.
									queue.stamps[target] = queue.serial++;
									GameScene.unlockAudio();
									break attempt;
								}
							}
							done = true;
						}
						catch (final Throwable t) {
							// Any failure, including prefetch throwing, repeats the attempt with
							// mayEvict false.
							mayEvict = false;
						}
					}
					GameScene.unlockAudio();
				}
			}
			GameScene.lockAudio();
			try {
				// Starts only a prefetched player, and only when neither the channel nor the
				// shared player state is muted.
				if (GameScene.stateOf(bucket.entry) == 300 && !bucket.muted && !getPlayerState().muted) {
					bucket.entry.player.start();
				}
			}
			catch (final Throwable t) {}
			GameScene.unlockAudio();
		}
	}

    private static Reader createNode(final int kind, final int nchildren, final int child1, final int child2,
                          final int child3, final int child4, final int child5, final int child6,
                          final Cursor cursor) {
        final Reader parent = cursor.root;
        final Reader action = new Reader();
        action.parent = parent;
        action.kind = (short) kind;
        // children is allocated only when nchildren is positive.
        if (nchildren > 0) {
            action.childCount = nchildren;
            action.children = new Reader[action.childCount];
        }
        // The first -1 child id ends the list, and any later ids are ignored. Children are always
        // loaded queued.
        if (child1 != -1) {
            action.children[0] = loadNode(child1, true, cursor);
            if (child2 != -1) {
                action.children[1] = loadNode(child2, true, cursor);
                if (child3 != -1) {
                    action.children[2] = loadNode(child3, true, cursor);
                    if (child4 != -1) {
                        action.children[3] = loadNode(child4, true, cursor);
                        if (child5 != -1) {
                            action.children[4] = loadNode(child5, true, cursor);
                            if (child6 != -1) {
                                action.children[5] = loadNode(child6, true, cursor);
                            }
                        }
                    }
                }
            }
        }
        return action;
    }

    public final static Reader loadNode(final int n, final boolean queued, final Cursor cursor) {
        // Nodes are cached in cursor.nodes and built only on first request.
        Reader action = cursor.nodes[n];
        if (action == null) {
            switch(n) {
                case 10:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 12:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 13:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 9:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 7:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 5:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 6:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 2:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 0:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 1:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 4:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 3:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 11:
                    action = newNode2(n, 0, -1, -1, cursor);
                    break;
                case 22:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 14:
                    action = newNode2(n, 1, 4, -1, cursor);
                    break;
                case 17:
                    action = newNode2(n, 1, 8, -1, cursor);
                    break;
                case 28:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 23:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 27:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 26:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 29:
                    action = createNode(n, 6, 8, 16, 0, 1, 2, 6, cursor);
                    break;
                case 18:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 16:
                case 15:
                    int type;
                    // Ids 15 and 16 map to themselves.
                    if (n == 15) {
                        type = 15;
                    } else if (n == 16) {
                        type = 16;
                    } else {
                        type = -1;
                    }
                    action = newNode2(type, 0, -1, -1, cursor);
                    break;
                case 21:
                    action = GameScene.newNode4(n, 4, 8, 17, 15, 10, cursor);
                    break;
                case 8:
                    action = newNode2(n, 2, 7, 5, cursor);
                    break;
                case 20:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 19:
                    action = GameScene.newNode4(n, 4, 8, 17, 15, 3, cursor);
                    break;
                case 24:
                    action = GameScene.newNode3(n, 3, 8, 17, 15, cursor);
                    break;
                case 25:
                    action = GameScene.newNode4(n, 4, 8, 17, 15, 3, cursor);
                    break;
                default:
                    break;
            }
        }
        final Reader[] nodes = cursor.nodes;
        int busy;
        // Only states 0 and 6 count as idle. A state-0 node is marked 1 and then queued or loaded
        // at once, while a state-6 node is left as it is.
        if (action.state != 6 && action.state != 0) {
            busy = 1;
        } else {
            busy = 0;
        }
        if (busy == 0 && action.state != 6) {
            if (queued) {
                final Vector queue = GameScene.appRef.loadQueue;
                action.state = 1;
                queue.addElement(action);
            }
            else {
                action.state = 1;
                loadNow(action);
            }
        }
        // Every request resets the stamp, whether or not the node was cached.
        action.stamp = 0;
        nodes[n] = action;
        return cursor.nodes[n];
    }

    /** Splits the block's text into lines that fit its wrap width and sizes the block to them. */
    public static void layoutText(TextBlock block) {
        short width = block.wrapWidth;
        Dict font = block.font;
        // A zero wrap width or a missing font leaves the block's layout untouched.
        if (width != 0 && font != null) {
            if (!block.wrapEnabled) {
                // With wrapping off, only lineCount is set, and the line tables keep their
                // previous values.
                block.lineCount = 1;
                return;
            }
            Joint text = block.text;
            short pos = 0;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            // The line tables hold one entry per eight characters plus eight. For example, 40
            // characters give 13 entries.
            int capacity = (GameScene.textLength(text.chars) >> 3) + 8;
            short[] starts = new short[capacity];
            short[] widths = new short[capacity];
            short lines = 1;
            starts[0] = 0;
            while (true) {
                // The text is zero-terminated.
                byte ch = text.chars[pos];
                if (ch == 0) {
                    break;
                }
                // Carriage return (13) and space (32) are break points. A carriage return always
                // ends the line.
                if (ch == 13 || ch == 32) {
                    breakPos = pos;
                    breakWidth = lineWidth;
                }
                fits: {
                    if (ch != 13) {
                        // The fit test passes true as the third argument, while the advance passes
                        // false. The difference between the two is added back when a line ends.
                        if (lineWidth + charWidth(ch, lineWidth == 0, true, font) <= width) {
                            lineWidth += charWidth(ch, lineWidth == 0, false, block.font);
                            break fits;
                        }
                    }
                    // end the line at the last break point, or before the current character
                    byte last = 0;
                    // With no break point on the line, the line ends just before the current
                    // character.
                    if (breakPos == -1) {
                        breakPos = (short) (pos - 1);
                        breakWidth = lineWidth;
                        last = text.chars[breakPos];
                    } else if (breakPos > 0) {
                        last = text.chars[breakPos - 1];
                    }
                    // Swaps the last character's advance width for its width under the true flag.
                    breakWidth += charWidth(last, breakWidth == 0, true, font)
                            - charWidth(last, breakWidth == 0, false, font);
                    widths[lines - 1] = (short) breakWidth;
                    starts[lines++] = (short) (breakPos + 1);
                    // Scanning resumes right after the break character, so the next line does not
                    // include it.
                    pos = breakPos;
                    breakPos = -1;
                    lineWidth = 0;
                }
                pos++;
            }
            // lineStarts has one extra entry holding the end position, so line i spans
            // lineStarts[i] to lineStarts[i+1].
            short[] lineStarts = new short[lines + 1];
            short[] lineWidths = new short[lines];
            for (int i = 0; i < lines; i++) {
                lineStarts[i] = starts[i];
                lineWidths[i] = widths[i];
            }
            if (pos > 0) {
                byte ch = text.chars[pos - 1];
                lineWidth += charWidth(ch, lineWidth == 0, true, font)
                        - charWidth(ch, lineWidth == 0, false, font);
            }
            lineStarts[lines] = pos;
            lineWidths[lines - 1] = (short) lineWidth;
            block.lineStarts = lineStarts;
            block.lineWidths = lineWidths;
            block.lineCount = lines;
            block.layoutWidth = (short) width;
            // Spacing is counted only between lines. For example, 3 lines with font height 10 and
            // spacing 2 give 2*12 + 10 = 34.
            setBlockSize((short) width,
                    (short) ((lines - 1) * (fontHeight(font) + font.lineSpacing) + fontHeight(font)), block);
        }
    }

    private static void layoutButton(final int buttonIndex, final GameScene shell) {
        final Board cell = shell.gameState.owner;
        final TextBlock label = shell.labelA;
        Index image;
        if (shell.boardScene.largeBoard) {
            image = shell.frameImage;
        }
        else {
            image = shell.bgImage;
        }
        label.image = image;
        refreshText(label.source, label);
        dispatch(buttonIndex, shell.labelA);
        final short xPos = cell.anchors[0];
        final short yPos = cell.anchors[1];
        final GameScene board = shell.boardScene;
        // The offset is 1, or 2 on a large board, the same border used by the popup.
        final short[] ss = GameScene.makePoint((short) 1, (short) 1);
        if (board.largeBoard) {
            ss[0] = 2;
            ss[1] = 2;
        }
        final short[] ss2 = GameScene.copyPoint(GameScene.gridToScreen((int) xPos, (int) yPos, board));
        final short[] ss3 = GameScene.copyPoint(GameScene.makePoint((short) (ss2[0] - ss[0]), (short) (ss2[1] - ss[1])));
        final short[] ss4 = GameScene.copyPoint(originOf(shell.boardScene));
        final short tileWidth = GameScene.widthOf(shell.chosenTile);
        // Places the label at the cell's bottom-right corner, relative to the board scene's
        // origin.
        final short x = (short) (ss3[0] + tileWidth - ss4[0]);
        final short tileHeight = heightOf((Drawable) shell.chosenTile);
        final short[] ss5 = GameScene.copyPoint(GameScene.makePoint(x, (short) (ss3[1] + tileHeight - ss4[1])));
        GameScene.placeAt(ss5[0], ss5[1], shell.labelA);
        onSceneEnter((Drawable) shell.statSprite, (Drawable) shell.labelA);
    }
}
