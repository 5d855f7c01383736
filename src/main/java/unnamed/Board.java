package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Board extends Node {
   public short[][] tileTable;
   public boolean finished;
   public byte[] letters;
   public int bonus;
   public Board secondPlayer;
   public boolean dirty;
   public int kind;
   public int score;
   public int moveCount;
   public Board parent;
   public Board[] children;
   public short[][] rowScores;
   public int phase;
   public byte[] word;
   public int total;
   public int[] scores;
   public byte mode;
   public int turn;
   public int selected;
   public int playerIndex;
   public short[] position;
   public short[][] colScores;
   public int[] weights;
   public short[] bestMove;
   public Board owner;
   public int columnIndex;
   public int pendingRefresh;
   public Board firstPlayer;
   public int rowIndex;
   public int elapsedTime;
   public int limit;
   public byte[] flags;
   public int level;
   public Board next;
   public Piece[] rack;
   public int count;
   public int[][][] cache;
   public byte[][] rows;
   public int[] totals;
   public Board previous;
   public boolean locked;

   public static final void advanceTimer(long timeNow, Writer task) {
      Cursor timer = GameScene.appRef.currentCursor;
      int delta = (int)timeNow;
      int elapsed = (int)(timeNow - task.lastTime);
      byte key = timer.state;
      int tick = timer.tick;
      if (key != 0) {
         // Integer.MAX_VALUE marks a freshly pressed key. Resetting tick to -350 delays the first
         // repeat until 500 ms have passed. After that a repeat fires each time tick exceeds 150.
         if (tick == Integer.MAX_VALUE) {
            tick = -350;
         } else {
            tick += elapsed;
            if (tick > 150) {
               Drawable l = timer.head;
               Drawable tail = timer.head;
               byte sendKey = key;
               // A non-zero letterMap entry replaces the raw key before posting. The state value
               // indexes letterMap, so it must be below that array's length, which is 26 after
               // startGame.
               if (timer.letterMap[key] != 0) {
                  sendKey = timer.letterMap[key];
               }

               GameScene.post(tail, -120, sendKey, l);
               tick = 0;
            }
         }
      }

      timer.tick = tick;
      timer.timer.tick(delta, elapsed);
      task.lastTime = timeNow;
      GameScene.debugFlag = true;
   }

   private static void alignCursor(GameScene scene) {
      if (scene.boardScene.largeBoard) {
         short[] rect = GameScene.toRect(getScrollOffset(scene.boardScene));
         short curY = scene.board.scrollY;
         if (rect[0] != scene.board.scrollX || rect[1] != curY) {
            // The board is reset to (0,0) before the new scroll offset is applied.
            GameScene.placeAt((short)0, (short)0, scene.board);
            placeAt(rect[0], rect[1], scene.board);
         }
      }
   }

   public static void initScreen(GameScene scene) {
      loadAssets(scene);
      scene.headerLink = (Drawable)readObject(3, scene.recordData);
      Reader rd = requestResource(17, true, scene.viewport);
      scene.fontSet = (Dict)readObject(5, rd);
      scene.activeColor = (Dict)readObject(6, rd);
   }

   public static final void placePiece(Piece item, GameScene owner) {
      short[] pos2 = GameScene.toRect(GameScene.place(GameScene.measure((Drawable)item), sizeOf((Drawable)item)));
      Drawable label = owner.rightLabel;
      short[] origin = GameScene.toRect(GameScene.place(label.posX, label.posY));
      // The label sits 6 to the right of and 16 below the piece's placed corner, and is moved only
      // when that position changes.
      short newY = (short)(pos2[1] + 16);
      short newX = (short)(pos2[0] + 6);
      if (newX != origin[0] || newY != origin[1]) {
         GameScene.placeAt(newX, newY, owner.rightLabel);
      }
   }

   public static final void resetTurn(GameScene timer) {
      Cursor x = GameScene.appRef.currentCursor;
      byte cnt = x.stage;
      GameScene prevScene = null;
      if (cnt == 1) {
         prevScene = (GameScene)x.focus;
      } else {
         prevScene = (GameScene)timer.previousScene;
      }

      if (prevScene != null) {
         Bag sub = null;
         // The old scene's next pointer is captured before any relinking, because linkAfter
         // changes it.
         if (timer.next == null) {
            sub = prevScene.next;
         }

         if (cnt == 1) {
            GameScene.post(prevScene, -117, -1, timer);
            x.focus = timer;
         } else if (cnt == 2) {
            linkAfter((Bag)null, (Drawable)prevScene);
         }

         if (sub != null) {
            linkAfter(sub, (Drawable)timer);
         }
      }

      x.state = 0;
      rebuildList((Drawable)timer, GameScene.appRef.currentCursor);
      x.stage = 0;
   }

   private static void handleTurnEnd(GameScene view) {
      Board gs = view.gameState;
      Board active = gs.children[gs.selected];
      if (!hasNoTiles(gs.owner)) {
         GameScene.updateDisplay(view);
         // When six are finished and quick mode is on, beginMove(10) runs instead of command 22.
         if (countFinished(gs.owner) == 6) {
            if (view.viewport.quickMode) {
               beginMove(10, view);
            } else {
               handleCommand(22, active);
               handleAction(22, -666, view);
            }
         } else {
            handleCommand(22, active);
            handleAction(22, -666, view);
         }
      }
   }

   public static final void seekStream(int pos, Cell src) {
      int total = src.count;
      int perBlock = src.blockSize;
      int targetBlock;
      int offsetInBlock;
      // A position at or past the end is clamped to the end of the last block. Example: count 10
      // with blockSize 4 gives block 2, offset 2, while pos 5 gives block 1, offset 1.
      if (pos >= total) {
         targetBlock = (total - 1) / perBlock;
         offsetInBlock = total - targetBlock * perBlock;
      } else {
         targetBlock = pos / perBlock;
         offsetInBlock = pos % perBlock;
      }

      // The stream can only move forward. A different block, or an offset behind the current one,
      // reopens the block and skips from its start. Otherwise only the forward distance is
      // skipped.
      if (targetBlock != src.blockIndex || offsetInBlock < src.offset) {
         src.blockIndex = targetBlock;
         flushCell(src);
         GameScene.writeCell(src.blockIndex, src);
      } else {
         offsetInBlock -= src.offset;
      }

      int skipped = 0;
      int s = -1;

      try {
         // The loop stops when skip returns 0. s starts at -1 so that the first skip always runs.
         while(skipped < offsetInBlock && s != 0) {
            s = (int)src.stream.skip(offsetInBlock - skipped);
            skipped += s;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The offset advances only by the bytes actually skipped, so a short skip leaves it behind
      // the requested position.
      src.offset += skipped;
   }

   public static final void setVisible(boolean v, Bag view) {
      if (v != view.visible) {
         view.visible = v;
         GameScene.post(view, -126, v ? 1 : 0, view);
         // After hiding, the list is rebuilt only if this view is actually in the current cursor's
         // chain.
         if (!view.visible) {
            Drawable head = GameScene.appRef.currentCursor.head;
            boolean found = false;

            while(head != null) {
               if (head == view) {
                  found = true;
                  break;
               }

               head = head.next;
            }

            if (found) {
               rebuildList((Drawable)view, GameScene.appRef.currentCursor);
            }

         }
      }
   }

   public static void startGame(Cursor game) {
      game.letterMap = new byte[26];
      game.state = 0;
      game.enabled = true;
      game.stage = 0;
      game.timer = new Item(0);
      GameScene.appRef.currentCursor = game;
      // The cursor heads its own drawable list.
      game.head = game;
      short[] bounds = GameScene.threadLock.bounds;
      GameScene.computeBox(bounds[0], bounds[1], bounds[2], bounds[3], game);
   }

   private static byte readByte(Cell c) {
      if (c.mode != 0) {
         return c.buffer[c.count++];
      } else {
         // Reaching the end of the block loads the next block before the read. A read returning 0
         // bytes is retried.
         if (c.offset >= c.blockLength) {
            flushCell(c);
            ++c.blockIndex;
            GameScene.writeCell(c.blockIndex, c);
         }

         byte[] tmp = c.buffer;

         // read errors are ignored; the stale buffer byte is returned
         try {
            int r;
            do {
               r = c.stream.read(tmp, 0, 1);
            } while (r == 0);

            if (r < 0) {
               throw new IOException();
            }
         } catch (IOException e) {
         }

         ++c.offset;
         return tmp[0];
      }
   }

   // binary search over the sorted entries from index 6; falls back to the table linked at [5]
   public static int findIndex(int target, short[] table) {
      // table[0] holds the entry count, and the sorted entries start at table[6]. The search
      // returns the exact match or the index of the largest entry below the target. Example:
      // entries 10,20,30,40 with target 25 returns 1 (the 20).
      int i = table[0] >> 1;
      int end = table[0] - 1;
      int start = 0;

      while (end != start) {
         short value = table[6 + i];
         if (value < target) {
            start = i;
            int step = end - i >> 1;
            if (step <= 0) {
               step = 1;
            }

            i += step;
            continue;
         }

         if (value <= target) {
            return i;
         }

         end = i - 1;
         i = end - (end - start >> 1);
      }

      // Only a target below the first entry reaches here. The search then recurses on the same
      // table, using table[5] as the new target, or gives -1 when table[5] is 0.
      if (start == 0 && table[6] > target) {
         if (table[5] != 0) {
            return findIndex(table[5], table);
         }

         return -1;
      }

      return start;
   }

   public static final void dropPiece(Piece source) {
      short[] dst = GameScene.toRect(GameScene.cellToScreen(source.cellX, source.cellY, ((GameScene)((Cursor)GameScene.appRef.currentCursor).focus).boardScene));
      GameScene.moveTo(dst, source);
      GameScene.dropAt(source);
      setVisible(true, source);
      drawLayout((Drawable)source);
   }

   public static final void setPaused(boolean paused, Cursor profile) {
      if (profile.paused != paused) {
         profile.paused = paused;
         if (paused) {
            if (profile.state != 0) {
               setActiveKey(profile.state, true, profile);
            }

            if (profile.phaseId != 1) {
               GameScene.getSharedCache();
            }

         }
      }
   }

   /**
    * Returns 0 when the property is absent or unknown, or when it is wap with a blank URI. Returns
    * 1 for static, or for wapstatic without a URI. Returns 2 for wap with a URI, and 3 for
    * wapstatic with one.
    */
   private static int readMoreGamesMode(J2MEApp app) {
      String val = ((MIDlet)app).getAppProperty("MoreGames-Impl");
      if (val == null) {
         return 0;
      } else {
         val = val.toLowerCase();
         if (!val.equals("static") && !val.equals("wap") && !val.equals("wapstatic")) {
            return 0;
         } else if (val.equals("static")) {
            return 1;
         } else {
            String uri = ((MIDlet)app).getAppProperty("MoreGames-WAP-URI");
            if (val.equals("wap") && (uri == null || uri.trim().equals(""))) {
               return 0;
            } else if (val.equals("wapstatic")) {
               return uri != null && !uri.trim().equals("") ? 3 : 1;
            } else {
               return 2;
            }
         }
      }
   }

   public static void addToList(Node listener, Item owner) {
      // The listener is not added while the owner is locked, and duplicates are ignored.
      if (owner.locked == 0) {
         boolean contained = owner.listeners.indexOf(listener) >= 0;
         if (!contained) {
            owner.listeners.addElement(listener);
         }

      }
   }

   /**
    * This is the reflected CRC-32 with polynomial 0xEDB88320, an all-ones start value and a final
    * inversion. The well-known check is "123456789" giving 0xCBF43926, and a zero length gives 0.
    * The 256-entry table is rebuilt on every call.
    */
   public static long crc32(byte[] input, int offset, int length) {
      long[] crc_table = new long[256];

      int l;
      int i;
      for(l = 0; l < 256; ++l) {
         long s = l;

         for(i = 0; i < 8; ++i) {
            boolean b = (s & 1L) != 0L;
            s >>= 1;
            if (b) {
               s ^= 0xedb88320L;
            }
         }

         crc_table[l] = s;
      }

      long crc = 4294967295L;

      for(l = offset; l < length + offset; ++l) {
         // The mask keeps only the low 8 bits, so the sign extension of negative bytes has no
         // effect.
         i = (int)(crc ^ input[l]) & 255;
         crc = crc >> 8 ^ crc_table[i];
      }

      return crc ^ 4294967295L;
   }

   public static final void updateCursor(int newIdx, TextBlock comp) {
      Index edits = comp.layout;
      if (edits != null) {
         // metrics holds 8 shorts per row, and the index wraps modulo the row count. Example: 40
         // shorts give 5 rows, so index 7 selects row 2.
         int rowCount = edits.metrics.length >> 3;
         int logicalRow = newIdx % rowCount;
         comp.frame = logicalRow;
         short dstX = getOffsetX(logicalRow, edits);
         short dstY = GameScene.getOffset(logicalRow, edits);
         if (comp.lockX) {
            dstX = comp.lockedX;
         }

         if (comp.lockY) {
            dstY = comp.lockedY;
         }

         placeRect(dstX, dstY, comp);
      }

   }

   public static final void updateLinks(Bag btn, GameScene view) {
      boolean hasLabel = btn.hasLabel;
      Drawable link = getChild(0, btn);
      if (link instanceof TextBlock && GameScene.isReady(((TextBlock)link).flags, (byte)0)) {
         GameScene.updateText((TextBlock)link, hasLabel, view);
      }

      if (hasLabel) {
         Drawable txt = view.pageLink;
         GameScene.placeAt(view.pageLink.posX, (short)(-sizeOf((Drawable)btn) - 0), txt);
         Bag img = view.nameSprite;
         GameScene.placeAt(view.nameSprite.posX, sizeOf((Drawable)btn), (Drawable)img);
      }
   }

   /**
    * This walks the old chain (pos) and the new chain (curr) until they meet at a shared node. A
    * negative distance consumes only old nodes, a positive one only new nodes, and zero consumes
    * one of each.
    */
   private static void moveChain(Drawable pos, Drawable curr, int distance) {
      if (pos != curr) {
         int remaining = distance;
         Drawable head = null;
         Drawable x;
         if (distance <= 0) {
            x = pos;
            GameScene.post(pos, -128, 0, x);
            pos = pos.next;
            remaining = distance + 1;
         }

         if (distance >= 0) {
            head = curr;
            curr = curr.next;
            --remaining;
         }

         x = head;
         moveChain(pos, curr, remaining);
         // Nodes of the new chain are posted with 1 after the recursion returns, so the deepest
         // one is posted first. Old nodes get 0 on the way down.
         if (head != null) {
            GameScene.post(head, -128, 1, x);
         }

      }
   }

   public static final boolean isMoved(Piece goal) {
      return goal.posX != goal.home[0] || goal.posY != goal.home[1];
   }

   public static final void ensureTable(Reader src) {
      if (src.cell == null) {
         Cell first = new Cell(src.source, 0);
         src.cell = first;
         Reader tmp = new Reader();
         tmp.cell = first;
         GameScene.readInt(tmp);
         GameScene.readInt(tmp);
         short count = GameScene.readShort(tmp);
         // The header starts with two ints that are skipped, then a short count, then count ints.
         // The extra last slot of offsets stays 0. The table is read only once, while cell is
         // still null.
         src.offsets = new int[count + 1];

         for(int i = 0; i < count; ++i) {
            int base = GameScene.readInt(tmp);
            src.offsets[i] = base;
         }

      }
   }

   public static void broadcastTo(int b, int amount, Item list) {
      int len = list.listeners.size();

      // len is read before the loop, so listeners added during the broadcast are still called, but
      // with a delta of 0.
      for(int i = 0; i < list.listeners.size(); ++i) {
         Node item = (Node)list.listeners.elementAt(i);
         if (item != null) {
            int delta = amount;
            if (i >= len) {
               delta = 0;
            }

            item.update(b, delta);
         }
      }

   }

   public static final void advanceFrame(Cursor view) {
      saveState(0, view);
      Board state = view.currentBoard;
      boolean hasModel = false;
      // Slot 0 is always saved. The extra slot (1 + kind) is saved only when the board is dirty,
      // its kind is not 3 and its rowIndex is not 15.
      if (3 != state.kind && 15 != state.rowIndex) {
         hasModel = true;
      }

      if (hasModel && view.currentBoard.dirty) {
         saveState(1 + (view.currentBoard.kind - 0), view);
      }

   }

   private static void playVibration(int mode, Player2 manager) {
      if (manager.options.vibration) {
         GameScene.stop(manager.player);
         if (GameScene.getSharedCache().vibrateOn) {
            Display.getDisplay(GameScene.appRef.context).vibrate(mode);
            System.currentTimeMillis();
         }
      }

   }

   public static void computeMask(boolean remove, TextBlock label) {
      Dict tbl = label.charTable;
      Joint enc = label.text;
      if (enc != null && tbl != null && (!label.lockX || label.source != null)) {
         short[] result = new short[label.lineCapacity];
         result[0] = (short)measureText(enc, 0, GameScene.textLength(enc.chars), remove, tbl);
         label.lines = result;
      }

   }

   public static final void linkAfter(Bag first, Drawable a) {
      Bag oldFirst = a.next;
      if (oldFirst != null) {
         // A visible node is deactivated before it is unlinked and reactivated only after it is
         // linked into the new group.
         if (GameScene.isVisible(a)) {
            drawLayout(a);
            a.setActive(false);
         }

         GameScene.unlink(a, oldFirst);
      }

      a.next = first;
      if (first != null) {
         GameScene.link(a, first);
         if (GameScene.isVisible(a)) {
            drawLayout(a);
            a.setActive(true);
         }
      }

   }

   public static void sendCommand(byte kind, GameScene target, int code) {
      Cursor view = GameScene.appRef.currentCursor;
      // Code -2 records the previous focus. resetTurn returns to that scene whenever stage is not
      // 1.
      if (code == -2) {
         target.previousScene = view.focus;
         view.focus = target;
      }

      view.stage = kind;
      rebuildList((Drawable)view, GameScene.appRef.currentCursor);
      GameScene.post(view.focus, -118, code, target);
   }

   public static void adjustWeight(int index, int offset, GameScene view) {
      int[] weights = view.gameState.weights;
      int newWeight = view.gameState.weights[index] + offset;
      weights[index] = newWeight;
      handleKey(index, newWeight, view);
   }

   public static final void setScale(short x, short y, Transform m) {
      // x and y are stored as 16.16 fixed point. Example: 3 becomes 196608.
      m.matrix[4] = x << 16;
      m.matrix[5] = y << 16;
   }

   public static void growBuffer(int insertLen, Joint text) {
      if (insertLen + 1 > text.chars.length) {
         byte[] old = text.chars;
         // Capacity is rounded up to the next multiple of 8 above insertLen+1. Example: insertLen
         // 10 gives 16, and insertLen 15 gives 24.
         int newLength = insertLen + 1 >> 3;
         text.chars = new byte[(newLength + 1 << 3) + 0];
         byte[] result = text.chars;

         // Copying stops at the first 0 byte. The new array is zero-filled, so it already holds
         // the terminator.
         for(int i = 0; old[i] != 0; ++i) {
            result[i] = old[i];
         }

      }
   }

   public static void chooseRate(Bag item, int rate, int diff, int forced) {
      TextBlock s = (TextBlock)getChild(0, item);
      if (item.visible) {
         int useDiff = diff;
         if (item.useAlternate) {
            useDiff = rate;
         }

         updateCursor(useDiff, s);
      } else {
         updateCursor(forced, s);
      }

   }

   private static void refreshCache(Reader src, Transform tracker) {
      tracker.node = (Node)loadNode((short)-1, true, false, src);
      tracker.size = GameScene.readInt(src);
      boolean m = readBoolean(src);
      boolean idle = tracker.state == 0;
      if (m != idle) {
         tracker.state = 1;
         tracker.offset = 0;
      }

   }

   private static void relinkBefore(Drawable anchor, Drawable entry) {
      Bag group = entry.next;
      // Nothing moves when the group holds a single node or when entry is already the anchor, but
      // the layout is still redrawn.
      if (group.tailRef != group.headRef && entry != anchor) {
         GameScene.unlink(entry, group);
         Drawable prev = anchor.prev;
         if (prev == null) {
            group.tailRef = entry;
         }

         entry.prev = prev;
         anchor.prev = entry;
      }

      drawLayout(entry);
   }

   public static final int lookupOffset(Index source, byte c, boolean isRight, boolean all, boolean jcm, Dict table) {
      int result = 0;
      short[] tokens = source.metrics;
      int idx = GameScene.lookupByte(c, table);
      // A byte of -1, a newline (10), or a lookup miss (255) gives offset 0. Each glyph takes 8
      // shorts in metrics.
      if (c != -1 && c != 10 && idx != 255) {
         idx <<= 3;
         if (all && jcm) {
            result = tokens[idx + 2];
         } else {
            result = tokens[idx + 6];
         }

         if (!isRight) {
            result += tokens[idx + 4];
         }
      }

      return result;
   }

   public static final void exitApp(J2MEApp app) {
      app.exiting = true;
      Cursor cur = GameScene.drawer;
      if (cur.phaseId != 1) {
         advanceFrame(cur);
      }

      System.gc();
      Cursor incoming = createCursor();
      advanceFrame(incoming);
      // A failed platform request is ignored, so notifyDestroyed is always reached.
      if (app.useWap) {
         try {
            ((MIDlet)app).platformRequest(app.moreGamesUrl);
         } catch (Exception e) {
         }
      }

      ((MIDlet)app).notifyDestroyed();
   }

   public static void initModel(GameScene view) {
      initScreen(view);
      view.pageLink = (Drawable)readObject(4, view.recordData);
      view.nameSprite = (Bag)readObject(5, view.recordData);
   }

   private static int readChunk(Reader key, int length, byte[] into, int offset) {
      GameScene.copyBytes(into, offset, length, key.cell);
      return offset + length;
   }

   // linear congruential step on the shared seed, mapped into [min, max]
   public static short randomRange(short min, short max) {
      if (max == min) {
         return min;
      } else {
         Randomizer player = GameScene.appRef;
         // The seed wraps on int overflow. Masking bits 16..30 keeps the value non-negative before
         // the %. Example: seed 0 becomes 2531011, and 2531011>>16 is 38, so randomRange(0,1)
         // returns 0.
         int newSeed = GameScene.appRef.seed * 214013 + 2531011;
         player.seed = newSeed;
         // The result lies in [min, max] only when min is below max.
         int range = max - min + 1;
         return (short)(min + (newSeed >> 16 & 32767) % range);
      }
   }

   /**
    * Both chains are counted with do-while loops, so id's copy and user.head must not be null. The
    * length difference tells moveChain which chain holds the extra nodes.
    */
   public static final void rebuildList(Drawable id, Cursor user) {
      Drawable copy = id.copy();
      Drawable anchor = user.head;
      user.head = copy;
      int newLength = 0;

      Drawable cursor = copy;
      do {
         ++newLength;
         cursor = cursor.next;
      } while (cursor != null);

      int oldLength = 0;

      cursor = anchor;
      do {
         ++oldLength;
         cursor = cursor.next;
      } while (cursor != null);

      moveChain(anchor, copy, newLength - oldLength);
   }

   public static final boolean isReady(Item item) {
      if (item.finished) {
         return true;
      } else {
         return item.pending == 0;
      }
   }

   public static Joint makeKey(int type) {
      byte[] key = new byte[2];
      // The trailing 0 terminates the key. An unknown type leaves both bytes 0.
      key[1] = 0;
      switch(type) {
      case 0:
         key[0] = 122;
         break;
      case 1:
         key[0] = 120;
         break;
      case 2:
         key[0] = 121;
         break;
      case 3:
         key[0] = 119;
      }

      return (new Joint()).load(new Joint(key));
   }

   public final void update(int evt, int elapsed) {
      if (this.mode != 4) {
         super.update(evt, elapsed);
      } else {
         int incremental = elapsed;
         // A zero elapsed value still counts as 1, so elapsedTime keeps growing and the 90000
         // limit is always reached eventually.
         if (elapsed == 0) {
            incremental = 1;
         }

         Board ms = this.parent.owner;
         int start = (int)System.currentTimeMillis();
         this.elapsedTime += incremental;
         if (1 == this.phase) {
            GameScene.refreshGrid(ms);
         }

         // the scan is time-sliced: it resumes from the saved row, column and player indices
         while(true) {
            Board gs = this.parent.owner;

            while(true) {
               boolean exhausted;
               scan: {
                  if (this.phase < 2) {
                     while(this.rowIndex < 15) {
                        // Rows are visited in the order 5*(i%3)+i%5, which maps 0..14 onto every
                        // row exactly once. For example, i=1 gives 6, i=2 gives 12, i=3 gives 3
                        // and i=5 gives 10. Early time slices therefore sample the whole board
                        // rather than only its top.
                        int row = 5 * (this.rowIndex % 3) + this.rowIndex % 5;

                        while(this.columnIndex < 15) {
                           // Columns use the same idea with the roles of 3 and 5 swapped, so every
                           // column is visited once. For example, i=1 gives 4, i=2 gives 8 and i=5
                           // gives 2.
                           int col = 3 * (this.columnIndex % 5) + this.columnIndex % 3;
                           boolean anchor;
                           // A cell is an anchor when it is on row 0 or holds a tile, and the cell
                           // below it is empty. The bottom row can never be an anchor.
                           if (row + 1 >= 15) {
                              anchor = false;
                           } else if (row != 0 && !GameScene.hasTile(row, col, gs) || GameScene.hasTile(row + 1, col, gs)) {
                              anchor = false;
                           } else {
                              anchor = true;
                           }

                           candidate: {
                              if (!anchor) {
                                 boolean isolated;
                                 // A non-anchor cell is still tried if it holds a tile that has an
                                 // empty horizontal neighbour but no empty vertical neighbour. The
                                 // centre (7,7) is also tried when neither of its horizontal
                                 // neighbours is empty.
                                 if (!GameScene.hasTile(row, col, gs)) {
                                    isolated = false;
                                 } else {
                                    isolated = false;
                                    if (col - 1 >= 0 && !GameScene.hasTile(row, col - 1, gs)
                                          || col + 1 < 15 && !GameScene.hasTile(row, col + 1, gs)) {
                                       if (row != 0 && !GameScene.hasTile(row - 1, col, gs) || 14 != row && !GameScene.hasTile(row + 1, col, gs)) {
                                          isolated = false;
                                       } else {
                                          isolated = true;
                                       }
                                    } else if (row == 7 && col == 7) {
                                       isolated = true;
                                    }
                                 }

                                 if (!isolated) {
                                    break candidate;
                                 }
                              }

                              int players;
                              // Two generators run per candidate cell only when the parent's
                              // columnIndex is 2. Otherwise only firstPlayer runs.
                              if (2 == this.parent.columnIndex) {
                                 players = 2;
                              } else {
                                 players = 1;
                              }

                              // Each call to fillRun ends the current pass with exhausted false.
                              // columnIndex is not advanced here, so the same cell is revisited
                              // for the next player index before the scan moves on.
                              if (this.playerIndex < players) {
                                 Board tb;
                                 if (this.playerIndex == 0) {
                                    tb = this.parent.firstPlayer;
                                 } else {
                                    tb = this.parent.secondPlayer;
                                 }

                                 byte[] wv = new byte[16];
                                 wv[0] = 32;
                                 fillRun(wv, GameScene.sizeOf(tb.phase, tb), row, col, 0, 0, false, tb, this);
                                 // playerIndex, rowIndex, columnIndex and phase live on the
                                 // object, so the next time slice resumes at this exact point.
                                 ++this.playerIndex;
                                 exhausted = false;
                                 break scan;
                              }

                              this.playerIndex = 0;
                           }

                           ++this.columnIndex;
                        }

                        this.columnIndex = 0;
                        ++this.rowIndex;
                     }

                     this.rowIndex = 0;
                     GameScene.refreshGrid(gs);
                     // Each full 15x15 sweep advances phase, and scanning stops once phase reaches
                     // 2. A search that starts at phase 0 therefore makes two sweeps, with the
                     // grid refreshed between them.
                     ++this.phase;
                     continue;
                  }

                  exhausted = true;
               }

               // Work continues in this call while it has taken under 200 ms. Past that limit,
               // control falls through to the checks below and then returns, leaving the rest for
               // later update calls.
               if (!exhausted && (int)System.currentTimeMillis() - start < 200) {
                  break;
               }

               if (1 == ms.pendingRefresh) {
                  GameScene.refreshGrid(ms);
               }

               GameScene.setSoundOn(false, this.parent.owner);
               // The search finishes once the scan is exhausted and at least 4000 time units have
               // passed, or after 90000 units whatever its state. Finishing early still waits for
               // the 4000 minimum.
               if (exhausted && this.elapsedTime >= 4000 || this.elapsedTime >= 90000) {
                  boolean hasPackedInfo = ((Cursor)GameScene.appRef.currentCursor).joints[3];
                  int wordCount = measurePath(this.word);
                  if (!hasPackedInfo && wordCount > 0 && (this.moveCount + this.bonus >= 4 || this.bonus >= 0)) {
                     byte[] wv = this.word;
                     short bestIndex = this.position[0];
                     short bestIndexB = this.position[1];
                     int bestMinScore = this.selected;
                     int marked = 0;

                     // This counts the rack letters that are not a space (32) and have bit 64 set.
                     // When two or more are present, manyMarked is passed on.
                     for(int k = 0; k < 7; ++k) {
                        boolean filled = this.rack[k].letter != 32;
                        if (filled) {
                           boolean flagged = (this.rack[k].letter & 64) != 0;
                           if (flagged) {
                              ++marked;
                           }
                        }
                     }

                     boolean manyMarked = false;
                     if (marked >= 2) {
                        manyMarked = true;
                     }

                     appendAltMoves(wv, wordCount, bestIndex, bestIndexB, bestMinScore, manyMarked, this);
                  } else {
                     handleCommand(20, this);
                     if (isComplete(this.parent) && (!hasPackedInfo || randomRange((short)0, (short)1) == 0)) {
                        handleCommand(8, this);
                        int[] slots = new int[7];
                        countSlots(slots, this);

                        for(int i = 0; i < 7; ++i) {
                           byte seek = this.rack[i].letter;

                           // Slots are walked from the highest count down. The walk stops early
                           // once j is 2 or less and the cell byte is non-negative.
                           for(int j = slots[i]; j > 0; --j) {
                              int idx = GameScene.getCellByte(i, j, this);
                              if (j <= 2 && idx >= 0) {
                                 break;
                              }

                              // The rack is searched from the last piece backwards, and the first
                              // unplaced match is activated. Any two letters with bit 64 set count
                              // as a match, as do identical codes.
                              for(int m = 6; m >= 0; --m) {
                                 byte tcode = this.rack[m].letter;
                                 if (!this.rack[m].placed) {
                                    if (32 != tcode && (tcode & 64) != 0 && (seek & 64) != 0 || tcode == seek) {
                                       activatePiece(m, true, this);
                                       break;
                                    }
                                 }
                              }
                           }
                        }

                        handleCommand(23, this);
                     } else {
                        handleCommand(24, this);
                     }
                  }

                  GameScene.removeFromList(this, GameScene.appRef.currentCursor.timer);
               }

               return;
            }
         }
      }
   }
}
