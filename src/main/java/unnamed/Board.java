package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


public final class Board extends Updatable {
   public short[][] cells;
   public boolean finished;
   public byte[] scoreTable;
   public int base;
   public Board extraDictionary;
   public boolean active;
   public int playerMode;
   public int score;
   public int index;
   public Board owner;
   public Board[] players;
   public short[][] hintStarts;
   public int timer;
   public byte[] buffer2;
   public int chosenTile;
   public int[] bits;
   public byte role;
   public int extraBits;
   public int current;
   public int state;
   public short[] hintScores;
   public short[][] hintEnds;
   public int[] values;
   public short[] cursorPos;
   public Board grid;
   public int depth2;
   public int counter;
   public Board mainDictionary;
   public int phase;
   public int step;
   public int limit;
   public byte[] buffer;
   public int turnState;
   public Board tileBag;
   public Piece[] rack;
   public int lastAction;
   public int[][][] letterMasks;
   public byte[][] wordSlots;
   public int[] blockTable;
   public Board humanDictionary;
   public boolean newGame;
   public byte[] alphabet;

   public static final void advanceTimer(long timeNow, Writer task) {
      Cursor timer = GameScene.app.cursor;
      int now = (int)timeNow;
      int elapsed = (int)(timeNow - task.lastTime);
      byte key = timer.heldKey;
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
               Drawable head = timer.head;
               byte sendKey = key;
               // A non-zero letterMap entry replaces the raw key before posting. The held key
               // indexes letterMap, so it must be below that array's length, which is 26 after
               // initCursor.
               if (timer.letterMap[key] != 0) {
                  sendKey = timer.letterMap[key];
               }

               GameScene.dispatchEvent(head, -120, sendKey, l);
               tick = 0;
            }
         }
      }

      timer.tick = tick;
      timer.updater.tick(now, elapsed);
      task.lastTime = timeNow;
      GameScene.globalFlag = true;
   }

   private static void alignCursor(GameScene scene) {
      if (scene.boardView.expanded) {
         short[] offset = GameScene.clonePair(scrollOffset(scene.boardView));
         short curY = scene.boardHolder.scrollY;
         if (offset[0] != scene.boardHolder.scrollX || offset[1] != curY) {
            // The board is reset to (0,0) before the new scroll offset is applied.
            GameScene.setScroll((short)0, (short)0, scene.boardHolder);
            GameScene.setScroll(offset[0], offset[1], scene.boardHolder);
         }
      }
   }

   public static void initScreen(GameScene scene) {
      buildScene(scene);
      scene.menu = (Drawable)objectAt(3, scene.reader);
      Reader rd = loadNode(17, true, scene.cursor);
      scene.normalFont = (Dict)objectAt(5, rd);
      scene.selectedFont = (Dict)objectAt(6, rd);
   }

   public static final void placeRackCursor(Piece item, GameScene owner) {
      short[] pos2 = GameScene.clonePair(GameScene.pair(GameScene.absoluteX(item), absoluteY(item)));
      Drawable label = owner.rackCursor;
      short[] origin = GameScene.clonePair(GameScene.pair(label.x, label.y));
      // The label sits 6 to the right of and 16 below the piece's placed corner, and is moved only
      // when that position changes.
      short newY = (short)(pos2[1] + 16);
      short newX = (short)(pos2[0] + 6);
      if (newX != origin[0] || newY != origin[1]) {
         GameScene.setPosition(newX, newY, owner.rackCursor);
      }
   }

   public static final void finishTransition(GameScene scene) {
      Cursor cursor = GameScene.app.cursor;
      byte transition = cursor.transition;
      GameScene prevScene = null;
      if (transition == 1) {
         prevScene = cursor.currentScene;
      } else {
         prevScene = scene.previousScene;
      }

      if (prevScene != null) {
         Bag prevParent = null;
         // The old scene's parent pointer is captured before any relinking, because linkAfter
         // changes it.
         if (scene.parent == null) {
            prevParent = prevScene.parent;
         }

         if (transition == 1) {
            GameScene.dispatchEvent(prevScene, -117, -1, scene);
            cursor.currentScene = scene;
         } else if (transition == 2) {
            linkAfter(null, prevScene);
         }

         if (prevParent != null) {
            linkAfter(prevParent, scene);
         }
      }

      cursor.heldKey = 0;
      focus(scene, GameScene.app.cursor);
      cursor.transition = 0;
   }

   private static void handleTurnEnd(GameScene view) {
      Board gs = view.board;
      Board active = gs.players[gs.current];
      if (!hasNoTiles(gs.grid)) {
         GameScene.syncRack(view);
         // When six are finished and quick mode is on, openDialog(10) runs instead of command 22.
         if (chooseOutcome(gs.grid) == 6) {
            if (view.cursor.fastMode) {
               openDialog(10, view);
            } else {
               handleCommand(22, active);
               showReaction(22, -666, view);
            }
         } else {
            handleCommand(22, active);
            showReaction(22, -666, view);
         }
      }
   }

   public static final void seekStream(int pos, ResourceStream src) {
      int total = src.totalSize;
      int perBlock = src.chunkLength;
      int targetBlock;
      int offsetInBlock;
      // A position at or past the end is clamped to the end of the last block. Example: totalSize
      // 10 with chunkLength 4 gives block 2, offset 2, while pos 5 gives block 1, offset 1.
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
      if (targetBlock != src.chunkIndex || offsetInBlock < src.position) {
         src.chunkIndex = targetBlock;
         closeChunk(src);
         GameScene.openChunk(src.chunkIndex, src);
      } else {
         offsetInBlock -= src.position;
      }

      int skipped = 0;
      int s = -1;

      try {
         // The loop stops when skip returns 0. s starts at -1 so that the first skip always runs.
         while(skipped < offsetInBlock && s != 0) {
            s = (int)src.input.skip(offsetInBlock - skipped);
            skipped += s;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The offset advances only by the bytes actually skipped, so a short skip leaves it behind
      // the requested position.
      src.position += skipped;
   }

   public static final void setSelectable(boolean v, Bag view) {
      if (v != view.selectable) {
         view.selectable = v;
         GameScene.dispatchEvent(view, -126, v ? 1 : 0, view);
         // After hiding, the list is rebuilt only if this view is actually in the current cursor's
         // chain.
         if (!view.selectable) {
            Drawable head = GameScene.app.cursor.head;
            boolean found = false;

            while(head != null) {
               if (head == view) {
                  found = true;
                  break;
               }

               head = head.parent;
            }

            if (found) {
               focus(view, GameScene.app.cursor);
            }

         }
      }
   }

   public static void initCursor(Cursor cursor) {
      cursor.letterMap = new byte[26];
      cursor.heldKey = 0;
      cursor.enabled = true;
      cursor.transition = 0;
      cursor.updater = new Item(0);
      GameScene.app.cursor = cursor;
      // The cursor heads its own drawable list.
      cursor.head = cursor;
      short[] bounds = GameScene.canvas.bounds;
      GameScene.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], cursor);
   }

   private static byte readByte(ResourceStream src) {
      if (src.capacity != 0) {
         return src.buffer[src.totalSize++];
      } else {
         // Reaching the end of the block loads the next block before the read. A read returning 0
         // bytes is retried.
         if (src.position >= src.chunkSize) {
            closeChunk(src);
            ++src.chunkIndex;
            GameScene.openChunk(src.chunkIndex, src);
         }

         byte[] tmp = src.buffer;

         // read errors are ignored; the stale buffer byte is returned
         try {
            int r;
            do {
               r = src.input.read(tmp, 0, 1);
            } while (r == 0);

            if (r < 0) {
               throw new IOException();
            }
         } catch (IOException e) {
         }

         ++src.position;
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

   public static final void updatePiece(Piece source) {
      short[] dst = GameScene.clonePair(GameScene.cellPosition(source.column, source.row, ((GameScene.app.cursor).currentScene).boardView));
      GameScene.setTarget(dst, source);
      GameScene.snapPiece(source);
      setVisible(true, source);
      invalidate(source);
   }

   public static final void setPaused(boolean paused, Cursor profile) {
      if (profile.paused != paused) {
         profile.paused = paused;
         if (paused) {
            if (profile.heldKey != 0) {
               setActiveKey(profile.heldKey, true, profile);
            }

            if (profile.phaseId != 1) {
               GameScene.sharedPlayer();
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
      String val = (app).getAppProperty("MoreGames-Impl");
      if (val == null) {
         return 0;
      } else {
         val = val.toLowerCase();
         if (!val.equals("static") && !val.equals("wap") && !val.equals("wapstatic")) {
            return 0;
         } else if (val.equals("static")) {
            return 1;
         } else {
            String uri = (app).getAppProperty("MoreGames-WAP-URI");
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

   public static void addToList(Updatable listener, Item owner) {
      // The listener is not added while the owner is locked, and duplicates are ignored.
      if (owner.iterating == 0) {
         boolean contained = owner.entries.indexOf(listener) >= 0;
         if (!contained) {
            owner.entries.addElement(listener);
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

   public static final void setFrame(int newIdx, TextBlock comp) {
      Index sprite = comp.sprite;
      if (sprite != null) {
         // frames holds 8 shorts per row, and the index wraps modulo the row count. Example: 40
         // shorts give 5 rows, so index 7 selects row 2.
         int rowCount = sprite.frames.length >> 3;
         int logicalRow = newIdx % rowCount;
         comp.frame = logicalRow;
         short dstX = frameWidth(logicalRow, sprite);
         short dstY = frameHeight(logicalRow, sprite);
         if (comp.lockX) {
            dstX = comp.lockedX;
         }

         if (comp.lockY) {
            dstY = comp.lockedY;
         }

         resize(dstX, dstY, comp);
      }

   }

   public static final void updateLinks(Bag btn, GameScene view) {
      boolean highlighted = btn.highlighted;
      Drawable label = widgetAt(0, btn);
      if (label instanceof TextBlock && GameScene.isKindOf(((TextBlock)label).format, (byte)0)) {
         GameScene.setHighlighted((TextBlock)label, highlighted, view);
      }

      if (highlighted) {
         Drawable txt = view.drawableRef;
         GameScene.setPosition(view.drawableRef.x, (short)(-absoluteY(btn) - 0), txt);
         Bag img = view.bag5;
         GameScene.setPosition(view.bag5.x, absoluteY(btn), img);
      }
   }

   /**
    * This walks the old chain (oldNode) and the new chain (newNode) until they meet at a shared node. A
    * negative distance consumes only old nodes, a positive one only new nodes, and zero consumes
    * one of each.
    */
   private static void moveChain(Drawable oldNode, Drawable newNode, int distance) {
      if (oldNode != newNode) {
         int remaining = distance;
         Drawable head = null;
         Drawable x;
         if (distance <= 0) {
            x = oldNode;
            GameScene.dispatchEvent(oldNode, -128, 0, x);
            oldNode = oldNode.parent;
            remaining = distance + 1;
         }

         if (distance >= 0) {
            head = newNode;
            newNode = newNode.parent;
            --remaining;
         }

         x = head;
         moveChain(oldNode, newNode, remaining);
         // Nodes of the new chain are posted with 1 after the recursion returns, so the deepest
         // one is posted first. Old nodes get 0 on the way down.
         if (head != null) {
            GameScene.dispatchEvent(head, -128, 1, x);
         }

      }
   }

   public static final boolean isMoving(Piece piece) {
      return piece.x != piece.target[0] || piece.y != piece.target[1];
   }

   public static final void ensureTable(Reader src) {
      if (src.stream == null) {
         ResourceStream first = new ResourceStream(src.name, 0);
         src.stream = first;
         Reader tmp = new Reader();
         tmp.stream = first;
         GameScene.readIndex(tmp);
         GameScene.readIndex(tmp);
         short count = GameScene.readPackedShort(tmp);
         // The header starts with two ints that are skipped, then a short count, then count ints.
         // The extra last slot of offsets stays 0. The table is read only once, while table is
         // still null.
         src.offsets = new int[count + 1];

         for(int i = 0; i < count; ++i) {
            int base = GameScene.readIndex(tmp);
            src.offsets[i] = base;
         }

      }
   }

   public static void broadcastTo(int now, int elapsed, Item list) {
      int len = list.entries.size();

      // len is read before the loop, so listeners added during the broadcast are still called, but
      // with a delta of 0.
      for(int i = 0; i < list.entries.size(); ++i) {
         Updatable listener = (Updatable)list.entries.elementAt(i);
         if (listener != null) {
            int delta = elapsed;
            if (i >= len) {
               delta = 0;
            }

            listener.update(now, delta);
         }
      }

   }

   public static final void saveAll(Cursor view) {
      saveData(0, view);
      Board state = view.board;
      boolean hasModel = false;
      // Slot 0 is always saved. The extra slot (1 + playerMode) is saved only when the board is
      // active, its playerMode is not 3 and its phase is not 15.
      if (3 != state.playerMode && 15 != state.phase) {
         hasModel = true;
      }

      if (hasModel && view.board.active) {
         saveData(1 + (view.board.playerMode - 0), view);
      }

   }

   private static void playVibration(int duration, Player2 manager) {
      if (manager.owner.vibrationOn) {
         GameScene.stopSound(manager.channel);
         if (GameScene.sharedPlayer().canVibrate) {
            Display.getDisplay(GameScene.app.host).vibrate(duration);
            System.currentTimeMillis();
         }
      }

   }

   public static void measureLine(boolean remove, TextBlock label) {
      Dict tbl = label.font;
      Joint enc = label.text;
      if (enc != null && tbl != null && (!label.lockX || label.content != null)) {
         short[] result = new short[label.lineCapacity];
         result[0] = (short)stringWidth(enc, 0, GameScene.cStringLength(enc.bytes), remove, tbl);
         label.lineWidths = result;
      }

   }

   public static final void linkAfter(Bag first, Drawable a) {
      Bag oldFirst = a.parent;
      if (oldFirst != null) {
         // A visible node is deactivated before it is unlinked and reactivated only after it is
         // linked into the new group.
         if (GameScene.isOnStage(a)) {
            invalidate(a);
            a.setActive(false);
         }

         GameScene.removeChild(a, oldFirst);
      }

      a.parent = first;
      if (first != null) {
         GameScene.appendChild(a, first);
         if (GameScene.isOnStage(a)) {
            invalidate(a);
            a.setActive(true);
         }
      }

   }

   public static void startTransition(byte kind, GameScene target, int code) {
      Cursor view = GameScene.app.cursor;
      // Code -2 records the previous focus. finishTransition returns to that scene whenever transition is not
      // 1.
      if (code == -2) {
         target.previousScene = view.currentScene;
         view.currentScene = target;
      }

      view.transition = kind;
      focus((Drawable)view, GameScene.app.cursor);
      GameScene.dispatchEvent(view.currentScene, -118, code, target);
   }

   public static void addScore(int index, int offset, GameScene view) {
      int[] weights = view.board.values;
      int newScore = view.board.values[index] + offset;
      weights[index] = newScore;
      setCounter(index, newScore, view);
   }

   public static final void setScale(short x, short y, Slot slot) {
      // x and y are stored as 16.16 fixed point. Example: 3 becomes 196608.
      slot.matrix[4] = x << 16;
      slot.matrix[5] = y << 16;
   }

   public static void growBuffer(int textLength, Joint text) {
      if (textLength + 1 > text.bytes.length) {
         byte[] old = text.bytes;
         // Capacity is rounded up to the next multiple of 8 above textLength+1. Example: textLength
         // 10 gives 16, and textLength 15 gives 24.
         int blocks = textLength + 1 >> 3;
         text.bytes = new byte[(blocks + 1 << 3) + 0];
         byte[] result = text.bytes;

         // Copying stops at the first 0 byte. The new array is zero-filled, so it already holds
         // the terminator.
         for(int i = 0; old[i] != 0; ++i) {
            result[i] = old[i];
         }

      }
   }

   public static void setIconFrame(Bag item, int alternateFrame, int normalFrame, int disabledFrame) {
      TextBlock icon = (TextBlock)widgetAt(0, item);
      if (item.selectable) {
         int frame = normalFrame;
         if (item.useAlternate) {
            frame = alternateFrame;
         }

         setFrame(frame, icon);
      } else {
         setFrame(disabledFrame, icon);
      }

   }

   private static void readSlot(Reader src, Slot slot) {
      slot.node = (Updatable)readObject((short)-1, true, false, src);
      slot.size = GameScene.readIndex(src);
      boolean m = readBoolean(src);
      boolean idle = slot.state == 0;
      if (m != idle) {
         slot.state = 1;
         slot.offset = 0;
      }

   }

   private static void relinkAfter(Drawable anchor, Drawable entry) {
      Bag group = entry.parent;
      // Nothing moves when the group holds a single node or when entry is already the anchor, but
      // the layout is still redrawn.
      if (group.lastChild != group.firstChild && entry != anchor) {
         GameScene.removeChild(entry, group);
         Drawable next = anchor.next;
         if (next == null) {
            group.lastChild = entry;
         }

         entry.next = next;
         anchor.next = entry;
      }

      invalidate(entry);
   }

   public static final int lookupOffset(Index source, byte c, boolean atLineStart, boolean fullWidth, boolean jcm, Dict table) {
      int result = 0;
      short[] tokens = source.frames;
      int idx = GameScene.glyphWidth(c, table);
      // A byte of -1, a newline (10), or a lookup miss (255) gives offset 0. Each glyph takes 8
      // shorts in frames.
      if (c != -1 && c != 10 && idx != 255) {
         idx <<= 3;
         if (fullWidth && jcm) {
            result = tokens[idx + 2];
         } else {
            result = tokens[idx + 6];
         }

         if (!atLineStart) {
            result += tokens[idx + 4];
         }
      }

      return result;
   }

   public static final void exitApp(J2MEApp app) {
      app.exiting = true;
      Cursor cur = GameScene.rootCursor;
      if (cur.phaseId != 1) {
         saveAll(cur);
      }

      System.gc();
      Cursor incoming = createCursor();
      saveAll(incoming);
      // A failed platform request is ignored, so notifyDestroyed is always reached.
      if (app.useWap) {
         try {
            (app).platformRequest(app.moreGamesUrl);
         } catch (Exception e) {
         }
      }

      (app).notifyDestroyed();
   }

   public static void initModel(GameScene view) {
      initScreen(view);
      view.drawableRef = (Drawable)objectAt(4, view.reader);
      view.bag5 = (Bag)objectAt(5, view.reader);
   }

   private static int readChunk(Reader src, int length, byte[] into, int offset) {
      GameScene.readFully(into, offset, length, src.stream);
      return offset + length;
   }

   // linear congruential step on the shared seed, mapped into [min, max]
   public static short randomRange(short min, short max) {
      if (max == min) {
         return min;
      } else {
         AppContext app = GameScene.app;
         // The seed wraps on int overflow. Masking bits 16..30 keeps the value non-negative before
         // the %. Example: seed 0 becomes 2531011, and 2531011>>16 is 38, so randomRange(0,1)
         // returns 0.
         int newSeed = GameScene.app.seed * 214013 + 2531011;
         app.seed = newSeed;
         // The result lies in [min, max] only when min is below max.
         int range = max - min + 1;
         return (short)(min + (newSeed >> 16 & 32767) % range);
      }
   }

   /**
    * Both chains are counted with do-while loops, so target's focusTarget and cursor.head must not be null. The
    * length difference tells moveChain which chain holds the extra nodes.
    */
   public static final void focus(Drawable target, Cursor cursor) {
      Drawable copy = target.focusTarget();
      Drawable anchor = cursor.head;
      cursor.head = copy;
      int newLength = 0;

      Drawable node = copy;
      do {
         ++newLength;
         node = node.parent;
      } while (node != null);

      int oldLength = 0;

      node = anchor;
      do {
         ++oldLength;
         node = node.parent;
      } while (node != null);

      moveChain(anchor, copy, newLength - oldLength);
   }

   public static final boolean isReady(Item item) {
      if (item.finished) {
         return true;
      } else {
         return item.pending == 0;
      }
   }

   public static Joint makeKey(int slot) {
      byte[] key = new byte[2];
      // The trailing 0 terminates the key. An unknown slot leaves both bytes 0.
      key[1] = 0;
      switch(slot) {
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

      return (new Joint()).concat(new Joint(key));
   }

   public final void update(int now, int elapsed) {
      if (this.role != 4) {
         super.update(now, elapsed);
      } else {
         int incremental = elapsed;
         // A zero elapsed value still counts as 1, so step keeps growing and the 90000
         // limit is always reached eventually.
         if (elapsed == 0) {
            incremental = 1;
         }

         Board grid = this.owner.grid;
         int start = (int)System.currentTimeMillis();
         this.step += incremental;
         if (1 == this.timer) {
            GameScene.transposeBoard(grid);
         }

         // the scan is time-sliced: it resumes from the saved row, column and player indices
         while(true) {
            Board gs = this.owner.grid;

            while(true) {
               boolean exhausted;
               scan: {
                  if (this.timer < 2) {
                     while(this.phase < 15) {
                        // Rows are visited in the order 5*(i%3)+i%5, which maps 0..14 onto every
                        // row exactly once. For example, i=1 gives 6, i=2 gives 12, i=3 gives 3
                        // and i=5 gives 10. Early time slices therefore sample the whole board
                        // rather than only its top.
                        int row = 5 * (this.phase % 3) + this.phase % 5;

                        while(this.depth2 < 15) {
                           // Columns use the same idea with the roles of 3 and 5 swapped, so every
                           // column is visited once. For example, i=1 gives 4, i=2 gives 8 and i=5
                           // gives 2.
                           int col = 3 * (this.depth2 % 5) + this.depth2 % 3;
                           boolean anchor;
                           // A cell is an anchor when it is on row 0 or holds a tile, and the cell
                           // below it is empty. The bottom row can never be an anchor.
                           if (row + 1 >= 15) {
                              anchor = false;
                           } else if (row != 0 && !GameScene.isCellEmpty(row, col, gs) || GameScene.isCellEmpty(row + 1, col, gs)) {
                              anchor = false;
                           } else {
                              anchor = true;
                           }

                           candidate: {
                              if (!anchor) {
                                 boolean eligible;
                                 // A non-anchor cell is still tried if it holds a tile that has an
                                 // empty horizontal neighbour but no empty vertical neighbour. The
                                 // centre (7,7) is also tried when neither of its horizontal
                                 // neighbours is empty.
                                 if (!GameScene.isCellEmpty(row, col, gs)) {
                                    eligible = false;
                                 } else {
                                    eligible = false;
                                    if (col - 1 >= 0 && !GameScene.isCellEmpty(row, col - 1, gs)
                                          || col + 1 < 15 && !GameScene.isCellEmpty(row, col + 1, gs)) {
                                       if (row != 0 && !GameScene.isCellEmpty(row - 1, col, gs) || 14 != row && !GameScene.isCellEmpty(row + 1, col, gs)) {
                                          eligible = false;
                                       } else {
                                          eligible = true;
                                       }
                                    } else if (row == 7 && col == 7) {
                                       eligible = true;
                                    }
                                 }

                                 if (!eligible) {
                                    break candidate;
                                 }
                              }

                              int dictionaryCount;
                              // Two generators run per candidate cell only when the owner's
                              // depth2 is 2. Otherwise only mainDictionary runs.
                              if (2 == this.owner.depth2) {
                                 dictionaryCount = 2;
                              } else {
                                 dictionaryCount = 1;
                              }

                              // Each call to appendPrefixText ends the current pass with exhausted false.
                              // depth2 is not advanced here, so the same cell is revisited
                              // for the next player index before the scan moves on.
                              if (this.state < dictionaryCount) {
                                 Board dictionary;
                                 if (this.state == 0) {
                                    dictionary = this.owner.mainDictionary;
                                 } else {
                                    dictionary = this.owner.extraDictionary;
                                 }

                                 byte[] word = new byte[16];
                                 word[0] = 32;
                                 appendPrefixText(word, GameScene.findEntry(dictionary.timer, dictionary), row, col, 0, 0, false, dictionary, this);
                                 // state, phase, depth2 and timer live on the
                                 // object, so the next time slice resumes at this exact point.
                                 ++this.state;
                                 exhausted = false;
                                 break scan;
                              }

                              this.state = 0;
                           }

                           ++this.depth2;
                        }

                        this.depth2 = 0;
                        ++this.phase;
                     }

                     this.phase = 0;
                     GameScene.transposeBoard(gs);
                     // Each full 15x15 sweep advances timer, and scanning stops once timer reaches
                     // 2. A search that starts at timer 0 therefore makes two sweeps, with the
                     // grid refreshed between them.
                     ++this.timer;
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

               if (1 == grid.counter) {
                  GameScene.transposeBoard(grid);
               }

               GameScene.clearRack(false, this.owner.grid);
               // The search finishes once the scan is exhausted and at least 4000 time units have
               // passed, or after 90000 units whatever its state. Finishing early still waits for
               // the 4000 minimum.
               if (exhausted && this.step >= 4000 || this.step >= 90000) {
                  boolean noWord = (GameScene.app.cursor).requests[3];
                  int wordLength = nameLength(this.buffer2);
                  if (!noWord && wordLength > 0 && (this.index + this.base >= 4 || this.base >= 0)) {
                     byte[] word = this.buffer2;
                     short bestRow = this.hintScores[0];
                     short bestCol = this.hintScores[1];
                     int bestDirection = this.current;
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

                     fillRun(word, wordLength, bestRow, bestCol, bestDirection, manyMarked, this);
                  } else {
                     handleCommand(20, this);
                     if (canRefillRack(this.owner) && (!noWord || randomRange((short)0, (short)1) == 0)) {
                        handleCommand(8, this);
                        int[] slots = new int[7];
                        countSlots(slots, this);

                        for(int i = 0; i < 7; ++i) {
                           byte seek = this.rack[i].letter;

                           // Slots are walked from the highest count down. The walk stops early
                           // once j is 2 or less and the cell byte is non-negative.
                           for(int j = slots[i]; j > 0; --j) {
                              int score = GameScene.letterScore(i, j, this);
                              if (j <= 2 && score >= 0) {
                                 break;
                              }

                              // The rack is searched from the last piece backwards, and the first
                              // unplaced match is activated. Any two letters with bit 64 set count
                              // as a match, as do identical codes.
                              for(int m = 6; m >= 0; --m) {
                                 byte tcode = this.rack[m].letter;
                                 if (!this.rack[m].selected) {
                                    if (32 != tcode && (tcode & 64) != 0 && (seek & 64) != 0 || tcode == seek) {
                                       setPieceState(m, true, this);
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

                  GameScene.unschedule(this, GameScene.app.cursor.updater);
               }

               return;
            }
         }
      }
   }







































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

	public static final void writeInt(int value, ResourceStream buffer)
	{
		byte[] scratch = buffer.scratch;
		// Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4 via the shared scratch array.
		scratch[0] = (byte) (0xff & value >> 24);
		scratch[1] = (byte) (0xff & value >> 16);
		scratch[2] = (byte) (0xff & value >> 8);
		scratch[3] = (byte) (0xff & value);
		write(scratch, 4, buffer);
	}

	public static void readWidget(Reader res, Drawable widget)
	{
		widget.x = GameScene.readPackedShort(res);
		widget.y = GameScene.readPackedShort(res);
		widget.width = GameScene.readPackedShort(res);
		widget.height = GameScene.readPackedShort(res);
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

	public static final void setChars(byte[] source, int offset, int length, Joint text)
	{
		text.bytes = null;
		// One extra byte holds the terminator. copyString stops at an early zero, and the bytes
		// after it stay zero from allocation.
		text.bytes = new byte[length + 1];
		copyString(text.bytes, source, 0, offset, length);
		text.bytes[text.bytes.length - 1] = 0;
	}

	public static final void clearScores(Cursor data)
	{
		for (int i = 0; i < data.scores.length; i++)
		{
			data.scores[i] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			Joint entry = data.bestWords[i];
			copyText(new Joint(), entry);
		}
	}

	private static byte[] readBytes(int count, Reader res)
	{
		byte[] data = new byte[count];
		GameScene.readFully(data, 0, count, res.stream);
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

	public static short[] readShorts(int count, Reader res)
	{
		short[] result = new short[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = GameScene.readCount(res);
		}
		return result;
	}

	public static void refreshPanel(GameScene scene)
	{
		boolean visible;
		if (!hasNoTiles(scene.board.grid))
		{
			visible = true;
		}
		else
		{
			visible = false;
		}
		setVisible(visible, scene.bag21);
	}

	public static boolean isPlaying(Player2 audio)
	{
		GameScene.acquireLock();
		boolean playing;
		// 400 is Player.STARTED
		if (audio.current != null && GameScene.soundState(audio.current) == 400)
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		GameScene.releaseLock();
		return playing;
	}

	private static int write(byte[] data, int length, ResourceStream out)
	{
		System.arraycopy(data, 0, out.buffer, out.totalSize, length);
		out.totalSize += length;
		// size and chunkLength follow the highest totalSize reached. Writing after a seek back leaves
		// them unchanged.
		if (out.totalSize > out.size)
		{
			out.size = out.totalSize;
			out.chunkLength = out.totalSize;
		}
		return length;
	}

	private static void updateScore(int row, int column, int value, Cursor data)
	{
		if (value > getScore(row, column, data))
		{
			// Only a higher value replaces the stored one. Scores are stored three per row.
			data.scores[row * 3 + column] = value;
		}
	}

	public static boolean readBoolean(Reader res)
	{
		boolean result;
		if (readByte(res.stream) != 0)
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
		GameScene.acquireLock();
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
		GameScene.releaseLock();
	}

	public static void setCounter(int index, int value, GameScene scene)
	{
		// Capped so the label shows at most three digits.
		if (value >= 999)
		{
			value = 999;
		}
		TextBlock label = scene.playerTexts[index];
		GameScene.setText(new Joint(value), label);
	}

	public static final void moveToLast(Drawable widget, Bag container)
	{
		if (container.lastChild != container.firstChild)
		{
			GameScene.removeChild(widget, container);
			GameScene.appendChild(widget, container);
		}
	}

	public static final void setClipRelative(short x, short y, short width, short height, Canvas2 area)
	{
		// Converts coordinates relative to the area's origin into absolute ones.
		setClip((short) (x + area.originX), (short) (y + area.originY), width, height, area);
	}

	public static final void releaseSounds(Player2 audio)
	{
		GameScene.acquireLock();
		// Only channel 0 is stopped.
		for (int i = 0; i < 1; i++)
		{
			GameScene.stopSound(audio.channels[i]);
		}
		GameScene.releaseLock();
	}

	public static byte readByte(Reader res)
	{
		return readByte(res.stream);
	}

	public static final void scrollBy(short dx, short dy, Bag container)
	{
		container.scrollX += dx;
		container.scrollY += dy;
		invalidate(container);
	}

	public static final short absoluteY(Drawable widget)
	{
		Bag parent = widget.parent;
		if (parent != null)
		{
			// Each ancestor's y is added and its scroll offset subtracted, up to the root.
			return (short) (widget.y + absoluteY(parent) - parent.scrollY);
		}
		return widget.y;
	}

	public static final void drawFrame(Index sheet, short sourceX, short sourceY, short width, short height, short areaX, short areaY, short areaWidth, short areaHeight,
			Canvas2 area)
	{
		tileClipped(sheet, width, height, (short) 0, (short) 0, sourceX, sourceY, width, height, areaX, areaY, areaWidth, areaHeight, area);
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
		GameScene.acquireLock();
		GameScene.removeSound(sound, getAudioManager());
		// sound.player must be non-null here.
		sound.player.close();
		sound.player = null;
		GameScene.releaseLock();
	}

	private static int charWidth(byte letter, boolean atLineStart, boolean fullWidth, Dict font)
	{
		return GameScene.glyphIndex(letter, atLineStart, fullWidth, true, font);
	}

	public static final void setSelected(boolean value, Bag container)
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
			GameScene.dispatchEvent(container, -127, flag, container);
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

	public static final void setSetting(byte index, byte value, Cursor data)
	{
		data.modified = 0;
		data.settings[index] = value;
	}

	public static final int fontHeight(Dict font)
	{
		return font.descriptor.keyTable[0];
	}

	public static final void setClip(short x, short y, short width, short height, Canvas2 area)
	{
		area.clipX = x;
		area.clipY = y;
		area.clipWidth = width;
		area.clipHeight = height;
	}

	public static final Joint copyText(Joint source, Joint target)
	{
		setChars(source.bytes, 0, GameScene.cStringLength(source.bytes), target);
		return target;
	}

	public static Reader loadResource(int id, int importCount, int import1, int import2, int import3, int import4, int import5, Cursor data)
	{
		return createNode(id, importCount, import1, import2, import3, import4, import5, -1, data);
	}

	public static final Object objectAt(int index, Reader res)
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
		byte[] parents = GameScene.parentKinds;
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

	public static final Bag childAt(int index, Bag container)
	{
		return (Bag) container.items[index];
	}

	public static final void resize(short width, short height, Drawable widget)
	{
		// Invalidating before and after repaints both the old and the new bounds.
		invalidate(widget);
		widget.width = width;
		widget.height = height;
		widget.onResize();
		invalidate(widget);
	}

	public static Player2 getAudioManager()
	{
		Player2 audio = GameScene.app.player;
		// The fallback manager is not stored, so every call without a context manager gets a new
		// one.
		if (audio == null)
		{
			return new Player2(2);
		}
		return audio;
	}

	public static void closeChunk(ResourceStream src)
	{
		try
		{
			src.input.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		src.input = null;
	}

	public static final Drawable widgetAt(int index, Bag container)
	{
		Drawable widget = container.firstChild;
		// index must be below the child count, or this walks off the end of the list.
		for (int i = 0; i < index; i++)
		{
			widget = widget.next;
		}
		return widget;
	}

	public static final void setVisible(boolean visible, Drawable widget)
	{
		// Repaints and notifies only on an actual change.
		if (widget.visible != visible)
		{
			widget.visible = visible;
			widget.onVisibilityChanged();
			invalidate(widget);
		}
	}

	public static final int getScore(int row, int column, Cursor data)
	{
		return data.scores[row * 3 + column];
	}

	public static final short frameAdvance(int index, Index sheet)
	{
		// Each frame occupies 8 shorts. For example, frame 2's width is at 18.
		return sheet.frames[(index << 3) + 6];
	}

	public static final short frameHeight(int index, Index sheet)
	{
		return sheet.frames[(index << 3) + 3];
	}

	public static final short frameWidth(int index, Index sheet)
	{
		return sheet.frames[(index << 3) + 2];
	}

	public static final short frameX(int index, Index sheet)
	{
		return sheet.frames[(index << 3) + 0];
	}

	private static Reader openResource(int id, int importCount, int import1, int import2, Cursor data)
	{
		return GameScene.openReaderDefault(id, importCount, import1, import2, -1, data);
	}

	public static final Joint assignText(Joint source, Joint target)
	{
		return target.set(source.bytes);
	}

	public Board(int kind)
	{
		role = (byte) kind;
		switch (kind)
		{
		case 2:
			players = new Board[2];
			values = new int[2];
			mainDictionary = new Board(5);
			extraDictionary = new Board(5);
			humanDictionary = new Board(5);
			// The kind 1 board gets this game as its owner, so scoring can reach the game's
			// tileBag.
			grid = new Board(this, 1);
			tileBag = new Board(3);
			phase = 15;
			playerMode = 0;
			extraBits = 5;
			index = 3;
			current = 2;
			state = 0;
			base = 0;
			timer = -1;
			return;
		case 3:
			buffer2 = new byte[14];
			scoreTable = new byte[27];
			return;
		// Kind 5 starts every tracked field at -1.
		case 5:
			step = -1;
			state = -1;
			extraBits = -1;
			counter = -1;
			playerMode = -1;
			phase = -1;
			timer = -1;
			current = -1;
			base = -1;
			return;
		default:
			return;
		}
	}

	private static int firstChildOffset(int index, int flag)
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
		role = (byte) kind;
		if (kind != 4)
		{
			if (kind != 1)
			{
				initBoard(parentBoard, this);
				return;
			}
			// 32 marks an empty square. Every cell starts empty.
			cells = new short[15][15];
			rack = new Piece[7];
			wordSlots = new byte[8][16];
			hintScores = new short[8];
			hintStarts = newPairs(8);
			hintEnds = newPairs(8);
			letterMasks = new int[2][15][15];
			owner = parentBoard;
			counter = 0;
			// cursorPos starts at the centre square (7,7) of the 15x15 grid.
			cursorPos = GameScene.pair((short) 7, (short) 7);
			for (int i = 0; i < 7; i++)
			{
				rack[i] = new Piece(1);
				addToList(rack[i], GameScene.app.cursor.updater);
			}
			for (int i = 0; i < 15; i++)
			{
				for (int j = 0; j < 15; j++)
				{
					cells[i][j] = 32;
				}
			}
			GameScene.clearBoard(this);
			return;
		}
		initBoard(parentBoard, this);
		buffer2 = new byte[16];
		values = new int[8];
		scoreTable = new byte[54];
		hintScores = GameScene.pair((short) 0, (short) 0);
		current = -1;
		phase = -1;
		index = -1;
		state = 0;
		// A leading space marks an empty name.
		buffer2[0] = 32;
	}

	private static void setPiecesVisible(boolean visible, Board rack)
	{
		for (int i = 0; i < 7; i++)
		{
			if (rack.rack[i].letter != 32)
			{
				setVisible(visible, rack.rack[i]);
			}
		}
	}

	private static boolean canPlaceAt(int row, int column, int dRow, int dColumn, Board target)
	{
		int newRow = row + dRow;
		int newColumn = column + dColumn;
		// The square must be on the board, hold no letter (32) and be free.
		if (isOnBoard(newRow, newColumn) && GameScene.rackLetterAt(newRow, newColumn, target) == 32 && GameScene.isCellEmpty(newRow, newColumn, target))
		{
			return true;
		}
		return false;
	}

	private static int scoreMove(Board target)
	{
		clearTables(target);
		target.base = 0;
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
			GameScene.transposeBoard(target);
		}
		// With rack[0] on line row, the word runs along the first coordinate. The axis is
		// transposed first so this holds in either direction, and transposed back before returning
		// so the caller sees the grid unchanged.
		int start = 15;
		int firstLine = target.rack[0].row;
		// Rack cells are read as packed from index 0. The first empty cell (32) ends the scan, and
		// start becomes the smallest column among the placed tiles.
		for (int i = 0; i < 7; i++)
		{
			int hasLetter;
			if (target.rack[i].letter != 32)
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
			if (start > target.rack[i].column)
			{
				start = target.rack[i].column;
			}
		}
		// extend the word backwards over letters already on the board
		for (; start > 0 && !GameScene.isCellEmpty(start - 1, firstLine, target); start--)
		{
		}
		int pos = start;
		int line = target.rack[0].row;
		int crossIndex = 1;
		int wordMultiplier = 1;
		int tilesUsed = 0;
		int squareMultiplier = 1;
		int crossTotal = 0;
		if (target.counter == 0)
		{
			short[] startPair = target.hintStarts[0];
			copyPair(GameScene.pair((short) start, (short) line), startPair);
		}
		else
		{
			short[] startPair = target.hintStarts[0];
			copyPair(GameScene.pair((short) line, (short) start), startPair);
		}
		int letterIndex = 0;
		// Stops at the board edge, or at an empty square once no tile is left: seven tiles are
		// used or the next cell is empty. Occupied squares are always walked through.
		for (; pos < 15; pos++)
		{
			int occupied;
			if (!GameScene.isCellEmpty(pos, line, target))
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
				if (target.rack[tilesUsed].letter != 32)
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
				target.wordSlots[0][letterIndex] = getCellByte(pos, line, target);
				target.hintScores[0] = (short) (target.hintScores[0] + getTileValue(target.wordSlots[0][letterIndex], target.owner.tileBag));
			}
			else
			{
				int bonus = getCellBonus(pos, line, target);
				target.wordSlots[0][letterIndex] = target.rack[tilesUsed].letter;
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
				target.hintScores[0] = (short) (target.hintScores[0] + getTileValue(target.rack[tilesUsed].letter, target.owner.tileBag) * letterMultiplier);
				// A new tile with a neighbour across the line forms a cross word. It is scored
				// into slot crossIndex; seven tiles give at most slots 1 to 7 of the 8-slot
				// tables.
				if (line + 1 < 15 && !GameScene.isCellEmpty(pos, line + 1, target) || line - 1 >= 0 && !GameScene.isCellEmpty(pos, line - 1, target))
				{
					fillRowCells(pos, line, crossIndex, letterMultiplier, squareMultiplier, tilesUsed, target);
					crossTotal += target.hintScores[crossIndex];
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
		if (target.counter == 0)
		{
			short[] endPair = target.hintEnds[0];
			copyPair(GameScene.pair((short) (pos - 1), (short) line), endPair);
		}
		else
		{
			short[] endPair = target.hintEnds[0];
			copyPair(GameScene.pair((short) line, (short) (pos - 1)), endPair);
		}
		// The seven-tile bonus of 50 is added after the word multiplier, so it is never doubled.
		// Cross-word totals are not multiplied by this word's bonus.
		target.hintScores[0] = (short) (target.hintScores[0] * wordMultiplier);
		// bonus for using all seven tiles
		if (tilesUsed == 7)
		{
			target.hintScores[0] += 50;
		}
		target.base = tilesUsed;
		int total = crossTotal + target.hintScores[0];
		// The main word's letters end with a space (32) rather than zero.
		target.wordSlots[0][letterIndex] = 32;
		if (wasTransposed != 0)
		{
			GameScene.transposeBoard(target);
		}
		return total;
	}

	private static void initBoard(Board parentBoard, Board rack)
	{
		rack.rack = new Piece[7];
		rack.buffer = new byte[7];
		rack.owner = parentBoard;
		rack.score = 0;
		rack.lastAction = 0;
		rack.limit = 7;
		for (int i = 0; i < 7; i++)
		{
			rack.rack[i] = new Piece((byte) 32, i, 3);
			rack.buffer[i] = 32;
		}
	}

	public static int tailCount(Board rack)
	{
		int count;
		// Counts filled cells after cell 0, up to six, stopping at the first empty one.
		for (count = 0; count < 6; count++)
		{
			int hasLetter;
			if (rack.rack[count + 1].letter != 32)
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
		if (countTiles(game.tileBag) >= 7)
		{
			return true;
		}
		return false;
	}

	private static void resetPlayer(Board player)
	{
		player.buffer2[0] = 32;
		player.depth2 = 0;
		player.base = 0;
		player.step = 0;
		player.phase = 0;
		player.index = 0;
		player.state = 0;
		player.timer = 0;
		player.extraBits = randomRange((short) player.playerMode, (short) player.counter);
		short slot = randomRange((short) 0, (short) 7);
		// values needs an entry for every slot randomRange(0, 7) can return.
		player.chosenTile = player.values[slot];
	}

	private static void setPieceState(int index, boolean state, Board rack)
	{
		GameScene.setSelected(state, rack.rack[index]);
	}

	public static final int countPending(Board rack)
	{
		int count;
		// Counts leading letters. The first space ends the count.
		for (count = 0; count < 7 && 32 != rack.buffer[count]; count++)
		{
		}
		return count;
	}

	public static final boolean isEmpty(Board rack)
	{
		if (countTiles(rack) <= 0)
		{
			return true;
		}
		return false;
	}

/**
 * Board is used as grid, game, bag and rack alike; role selects which of these layouts writeState
 * writes (1 grid, 2 game, 3 bag, anything else rack).
 */

    /**
     * Runs one numbered rack command; grid is the grid board reached through board.owner. A letter
     * of 32 marks an empty slot, and bit 64 of a letter marks a blank tile.
     */
    private static void checkBoard(int command, int value, Board board) {
        Board grid = board.owner.grid;
        switch (command) {
            case 0:
            case 1:
                setPieceState(value, command == 0, board);
                return;
            case 2:
            case 3:
                int selected = findSelected(board);
                int direction = command == 2 ? -1 : 1;
                if (1 == board.turnState && board.rack[selected].selected) {
                    // Wraps over the 7 rack slots, so slot 0 stepping left gives 6 and slot 6
                    // stepping right gives 0.
                    int swapTarget = (selected + direction + 7) % 7;
                    if (board.rack[swapTarget].letter == 32 && (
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
                    GameScene.selectRackSlot(target, board);
                }
                return;
            case 4:
                GameScene.selectRackSlot(value, board);
                return;
            case 5:
                swapTiles(findSelected(board), value, board);
                return;
            case 6:
                movePieceSlot(findSelected(board), value, board);
                return;
            case 7:
                int open = GameScene.countRackPieces(board);
                boolean[] seen = new boolean[7];
                boolean changed = true;
                // Adjacent-swap passes, at most 7 of them, ending early once a pass swaps nothing.
                for (int p = 0; p < 7 && changed; p++) {
                    changed = false;
                    for (int i = 0; i < 6; i++) {
                        boolean swap = true;
                        int right = i + 1;
                        byte leftTile = board.rack[i].letter;
                        byte rightTile = board.rack[right].letter;
                        if (1 == value) {
                            if (leftTile == 32) {
                                swap = true;
                            } else if (rightTile == 32) {
                                swap = false;
                            } else {
                                // Orders letters by ascending index, puts blanks after plain
                                // letters, and moves empty slots to the right.
                                swap = ((byte)(rightTile & 64)) == 0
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
                        if (swap) {
                            swapTiles(i, right, board);
                            changed = true;
                        }
                    }
                }
                return;
            case 8:
                board.turnState = 3;
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                handleCommand(command, grid);
                return;
            case 13:
                byte letter = board.rack[value].letter;
                short[] anchor = GameScene.clonePair(grid.cursorPos);
                addPiece(letter, anchor[0], anchor[1], grid);
                // The cursor moves on after a plain letter but stays put after a blank.
                if (((byte)(letter & 64)) == 0) {
                    advanceCursor(grid);
                }
                return;
            case 14:
                // The letter is read before the grid piece is set to 32, so the rack slot gets the
                // letter back and not an empty marker.
                byte restoredLetter = findMatch(grid).letter;
                Piece piece = findMatch(grid);
                if (GameScene.hasLetter(piece)) {
                    updatePiece(piece);
                }
                piece.letter = 32;
                GameScene.compactRack(grid);
                board.rack[value].letter = restoredLetter;
                return;
            case 15:
            case 16:
                return;
            case 17:
                advanceCursor(grid);
                return;
            case 18:
                if (3 == board.lastAction) {
                    // The count is taken once, so writing 32 into the buffer inside the loop does
                    // not shorten it.
                    int pendingCount = countPending(board);
                    for (int tile = 0; tile < pendingCount; tile++) {
                        Board bag = board.owner.tileBag;
                        byte code = board.buffer[tile];
                        // Blanks return to bag count 26; other tiles return to their letter index.
                        byte value2 = (byte)(code & 63);
                        if ((code & 64) != 0) {
                            value2 = 26;
                        }
                        bag.scoreTable[value2] = (byte)(bag.scoreTable[value2] + 1);
                        board.buffer[tile] = 32;
                    }
                }
                board.turnState = 0;
                return;
            case 19:
                board.turnState = 2;
                return;
            case 20:
                board.turnState = 1;
                return;
            case 21:
                board.turnState = 2;
                return;
            case 22:
                Board scoreboard = board.owner.grid;
                // Only outcome 0 or 6 accepts the move; any other value leaves the rack in turnState 6.
                board.limit = chooseOutcome(scoreboard);
                if (board.limit == 0 || 6 == board.limit) {
                    if (isComputer(board)) {
                        Board dealer = board.owner.grid;
                        int placedCount = GameScene.activeSlotCount(dealer);
                        for (int tile = 0; tile < placedCount; tile++) {
                            byte placedLetter = dealer.rack[tile].letter;
                            for (int slot = 0; slot < 7; slot++) {
                                byte value2 = board.rack[slot].letter;
                                // One rack tile is removed per placed tile: any blank matches any
                                // blank, otherwise the letter must match exactly.
                                if ((value2 != 32 && (value2 & 64) != 0
                                        && (placedLetter & 64) != 0) || value2 == placedLetter) {
                                    discardTile(slot, board);
                                    break;
                                }
                            }
                        }
                    }
                    int pieceCount = GameScene.activeSlotCount(scoreboard);
                    for (int col = 0; col < pieceCount; col++) {
                        scoreboard.cells[scoreboard.rack[col].column][scoreboard.rack[col].row] =
                                GameScene.cellValue(scoreboard.rack[col].letter, (short) scoreboard.rack[col].column,
                                        (short) scoreboard.rack[col].row, scoreboard);
                    }
                    if (findAxis(scoreboard) == 1) {
                        GameScene.transposeBoard(scoreboard);
                    }
                    byte[] prefix = new byte[16];
                    byte[] suffix = new byte[16];
                    for (int i = 0; i < 7 && scoreboard.rack[i].letter != 32; i++) {
                        scanCrossWords(scoreboard.rack[i].column, scoreboard.rack[i].row, prefix, suffix, scoreboard);
                    }
                    GameScene.transposeBoard(scoreboard);
                    scanCrossWords(scoreboard.rack[0].column, scoreboard.rack[0].row, prefix, suffix, scoreboard);
                    if (scoreboard.counter == 1) {
                        GameScene.transposeBoard(scoreboard);
                    }
                    GameScene.clearRack(true, scoreboard);
                    board.lastAction = 1;
                    // Records the score before this move for the current player, then adds the sum
                    // of the grid's eight hintScores entries.
                    board.owner.values[board.owner.current] = board.score;
                    board.score = sumScores(board.owner.grid) + board.score;
                    if (!isComputer(board)) {
                        int sum = 0;
                        for (int i = 0; i < countFilledRows(scoreboard); i++) {
                            short score = scoreboard.hintScores[i];
                            Joint wrapper = new Joint(GameScene.wordString(i, scoreboard));
                            Cursor cursor = (Cursor) GameScene.app.cursor;
                            int playerMode = board.owner.playerMode;
                            // Keeps a per-player best word score under key 1; the total for the
                            // move goes under key 2.
                            if (score > getScore(1, playerMode, cursor)) {
                                updateScore(1, playerMode, score, cursor);
                                assignText(wrapper, cursor.bestWords[playerMode]);
                            }
                            sum += score;
                        }
                        updateScore(2, board.owner.playerMode, sum, GameScene.app.cursor);
                    }
                    board.owner.timer = -1;
                    board.turnState = 7;
                    return;
                }
                board.turnState = 6;
                return;
            case 23:
                board.turnState = 4;
                board.lastAction = 3;
                // Taken once before the loop. Each selected tile is appended to the pending buffer
                // before it is cleared, and lastAction 3 lets command 18 return those tiles to the bag.
                int size2 = GameScene.countRackPieces(board);
                for (int tile = 0; tile < size2; tile++) {
                    if (board.rack[tile].selected) {
                        board.buffer[countPending(board)] = board.rack[tile].letter;
                        discardTile(tile, board);
                    }
                }
                GameScene.compactRackSwap(board);
                return;
            case 24:
                board.turnState = 8;
                board.lastAction = 2;
                return;
        }
    }

    /**
     * Returns -1 when no slot is focused.
     */
    public static final int findSelected(Board board) {
        int selected = -1;

        for (int i = 0; i < 7; i++) {
            if (board.rack[i].pinned) {
                selected = i;
                break;
            }
        }

        return selected;
    }

    // Walks the packed letter trie; true if the word ends on a terminal node.
    private static boolean checkPath(byte[] word, Board dictionary) {
        // Node layout: bit 0 is the terminal flag, then a 5-bit child count, then per child a
        // 5-bit letter and a pointer of dictionary.extraBits bits. With extraBits = 16 each child entry
        // takes 21 bits.
        int node = dictionary.timer;
        int pos = 0;

        // The word must hold a 32 somewhere, since that is the only thing that ends this loop.
        while(word[pos] != 32) {
            byte letter = (byte)(word[pos] & 63);
            node = GameScene.findEntry(node, dictionary);
            int next = -1;
            int base = node + 1;
            int childCount = readBits(dictionary.bits, base, 5);
            int offset = 5;

            for(int child = 0; child < childCount; child += 1) {
                int childLetter = readBits(dictionary.bits, base + offset, 5);
                offset += 5;
                if (childLetter == letter) {
                    next = readBits(dictionary.bits, base + offset, dictionary.extraBits);
                    break;
                }

                offset += dictionary.extraBits;
            }

            node = next;
            ++pos;
            if (next == -1) {
                return false;
            }
        }

        node = GameScene.findEntry(node, dictionary);
        return readBits(dictionary.bits, node, 1) >= 1;
    }

    public static final int countTiles(Board board) {
        int total = 0;

        for(int i = 0; i < 27; ++i) {
            total += board.scoreTable[i];
        }

        return total;
    }

    /**
     * Phase 10 reads the stored count; other phases encode it directly, so phase 13 gives 2.
     */
    public static final int countdownPlayer(Board board) {
        int playerIndex = 0;
        if (10 == board.phase) {
            playerIndex = board.current;
        } else {
            playerIndex += board.phase - 11;
        }

        return playerIndex;
    }

    public static final void swapTiles(int first, int second, Board board) {
        Piece held = board.rack[first];
        board.rack[first] = board.rack[second];
        board.rack[second] = held;
        GameScene.moveToSlot(first, board.rack[first]);
        GameScene.moveToSlot(second, board.rack[second]);
    }

    static int sumTileValues(Board board) {
        int total = 0;

        for(int i = 0; i < 7; ++i) {
            if (32 != board.rack[i].letter) {
                total += getTileValue(board.rack[i].letter, board.owner.tileBag);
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
        return readBits(dictionary.bits, offset + 5, dictionary.extraBits);
    }

    public static final void fillFromBag(Board board) {
        Board bag = board.owner.tileBag;
        // Draws min(missing, available) tiles, so an empty bag leaves the rack short.
        int missing = 7 - GameScene.countRackPieces(board);
        int available = countTiles(bag);

        for(int i = 0; i < missing && i < available; ++i) {
            setLetter(nextLetter(bag), board);
        }

    }

    public static final void loadTables(Board board) {
        Board grid = board.grid;
        Reader tables = loadNode(3, false, GameScene.app.cursor);

        // each table lists packed row/column squares of one bonus type
        for(int type = 0; type < 4; ++type) {
            byte[] squares = (byte[])objectAt(5 + type, tables);

            for(int i = 0; i < (squares == null ? 0 : squares.length); ++i) {
                // Bytes are stored offset by 128. A stored -96 reads as 32, which is row 2 and
                // column 0.
                int packed = squares[i] + 128;
                int row = packed >> 4 & 15;
                int col = packed & 15;
                // Clears bits 7 to 9 (-897 is ~896) and writes 1 + type there, keeping the letter
                // bits, so type 3 stores 4 << 7 = 512.
                grid.cells[row][col] = (short)(1 + type << 7 | grid.cells[row][col] & -897);
            }
        }

        Board bag = board.tileBag;
        Reader values = loadNode(3, false, GameScene.app.cursor);
        byte[] data = (byte[])objectAt(1, values);

        // Fourteen bytes hold 28 nibbles, enough for the 27 letter values.
        for(int i = 0; i < 14; ++i) {
            bag.buffer2[i] = data[i];
        }

        data = (byte[])objectAt(0, values);

        for(int i = 0; i < 27; ++i) {
            // Two counts per byte with the same +128 offset: even indices take the high nibble,
            // odd ones the low nibble.
            int v = data[i / 2] + 128;
            if (i % 2 == 0) {
                v >>= 4;
            }

            bag.scoreTable[i] = (byte)(v & 15);
        }
    }

    private static void writeState(ResourceStream out, Board board) {
        switch (board.role) {
            case 1:
                // Tiles are sorted and shifted before writing, so the stored order is the
                // normalised one.
                GameScene.compactRack(board);
                if (board.counter == 1) {
                    GameScene.transposeBoard(board);
                }

                for(int slot = 0; slot < 7; ++slot) {
                    out.scratch[0] = board.rack[slot].letter;
                    write(out.scratch, 1, out);
                    out.scratch[0] = (byte)board.rack[slot].column;
                    write(out.scratch, 1, out);
                    out.scratch[0] = (byte)board.rack[slot].row;
                    write(out.scratch, 1, out);
                }

                // Only the low 7 letter bits of each of the 225 cells are written; bonus bits are
                // not.
                for(int row = 0; row < 15; ++row) {
                    for(int col = 0; col < 15; ++col) {
                        byte cell = getCellByte(row, col, board);
                        out.scratch[0] = cell;
                        write(out.scratch, 1, out);
                    }
                }
                return;
            case 2:
                // Each field is written as one byte, so values outside the byte range are
                // truncated.
                out.scratch[0] = (byte)board.extraBits;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.depth2;
                write(out.scratch, 1, out);
                byte flagByte = (byte)(board.active ? 1 : 0);
                out.scratch[0] = flagByte;
                write(out.scratch, 1, out);
                flagByte = (byte)(board.finished ? 1 : 0);
                out.scratch[0] = flagByte;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.phase;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.current;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.counter;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.chosenTile;
                write(out.scratch, 1, out);
                writeState(out, board.grid);
                writeState(out, board.tileBag);

                // Only one child exists when playerMode is 2, matching resetGame.
                for(int child = 0; child < (2 == board.playerMode ? 1 : 2); ++child) {
                    writeState(out, board.players[child]);
                }
                return;
            case 3:
                for(int i = 0; i < 27; ++i) {
                    out.scratch[0] = board.scoreTable[i];
                    write(out.scratch, 1, out);
                }
                return;
            default:
                writeInt(board.score, out);
                out.scratch[0] = (byte)board.turnState;
                write(out.scratch, 1, out);

                for(int slot = 0; slot < 7; ++slot) {
                    Piece piece = board.rack[slot];
                    byte tileByte = piece.letter;
                    out.scratch[0] = tileByte;
                    write(out.scratch, 1, out);
                    tileByte = (byte)piece.column;
                    out.scratch[0] = tileByte;
                    write(out.scratch, 1, out);
                    out.scratch[0] = board.buffer[slot];
                    write(out.scratch, 1, out);
                }

                out.scratch[0] = (byte)board.lastAction;
                write(out.scratch, 1, out);
                out.scratch[0] = (byte)board.limit;
                write(out.scratch, 1, out);
        }
    }

    public static final void refreshTiles(Board board) {
        for(int i = 0; i < 7; ++i) {
            if (board.rack[i].letter != 32) {
                setPieceState(i, false, board);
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

    private static int sumScores(Board board) {
        int total = 0;

        for(int i = 0; i < 8; ++i) {
            total += board.hintScores[i];
        }

        return total;
    }

    // The low 7 bits of a grid cell hold its letter.
    public static final byte getCellByte(int r, int c, Board board) {
        return (byte)(board.cells[r][c] & 127);
    }

    public static final boolean isMaskSet(byte letter, int row, int col, Board board) {
        // One bit per letter index for each cell, kept separately for each value of counter.
        return (1 << ((byte)(letter & 63)) & board.letterMasks[board.counter][row][col]) >= 1;
    }

    private static void advanceCursor(Board board) {
        int pieceCount = GameScene.activeSlotCount(board);
        int axis = findAxis(board);
        short[] cursor = GameScene.clonePair(board.cursorPos);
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
            if (canPlaceAt(x, y, dx, dy, board)) {
                // Tries forward along the axis, then down for a single piece, then backward, then
                // up; if none fits the cursor stays where it is.
                nextX = x + dx;
                nextY = y + dy;
            } else if (pieceCount == 1 && canPlaceAt(x, y, 0, 1, board)) {
                nextY = y + 1;
            } else if (canPlaceAt(x, y, -dx, -dy, board)) {
                nextX = x - dx;
                nextY = y - dy;
            } else if (pieceCount == 1 && canPlaceAt(x, y, 0, -1, board)) {
                nextY = y - 1;
            }
        }

        GameScene.setCursor(nextX, nextY, board);
    }

    // The bits above the letter hold the square's bonus type.
    public static final int getCellBonus(int r, int c, Board board) {
        // With type 3 stored as 4 << 7, a cell of 512 plus a letter returns 4.
        return (short)(board.cells[r][c] >>> 7);
    }

    public static final boolean isOccupied(int slot, Board board) {
        return board.rack[slot].letter != 32;
    }

    private static void resetGame(Board game) {
        loadTables(game);
        GameScene.clearBoard(game.grid);
        game.finished = false;
        game.phase = 0;
        game.players[0] = new Board(game, 0);
        if (2 != game.playerMode) {
            // A second child is created only when playerMode is not 2.
            game.players[1] = new Board(game, 1 == game.playerMode ? 0 : 4);
        }

        game.counter = 0;
        game.chosenTile = 0;

        for(int i = 0; i < (2 == game.playerMode ? 1 : 2); ++i) {
            game.values[i] = 0;
            if (isComputer(game.players[i])) {
                Board player = game.players[i];
                Board parent = player.owner;
                Reader setup = loadNode(3, false, GameScene.app.cursor);
                byte[] data = (byte[])objectAt(3, setup);
                // Two bytes per level at the start of block 3 (bytes 0 to 5 for levels 0 to 2),
                // then rows of 8 weights from byte 6.
                int level = parent.depth2;
                player.playerMode = data[level * 2];
                player.counter = data[level * 2 + 1];
                int start = 6 + level * 8;

                for(int k = 0; k < 8; ++k) {
                    player.values[k] = data[start + k];
                }

                byte[] counts = (byte[])objectAt(2, setup);

                // Copies 54 entries, so a player's scoreTable must hold at least 54.
                for(int k = 0; k < 54; ++k) {
                    player.scoreTable[k] = counts[k];
                }
            }
        }

    }

    private static boolean hasNeighbor(int row, int col, Board board) {
        if (row + 1 < 15 && !GameScene.isCellEmpty(row + 1, col, board) || row - 1 >= 0 && !GameScene.isCellEmpty(row - 1, col, board)
                || col + 1 < 15 && !GameScene.isCellEmpty(row, col + 1, board) || col - 1 >= 0 && !GameScene.isCellEmpty(row, col - 1, board)) {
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
        board.rack[slot].letter = 32;
        setPieceState(slot, false, board);
    }

    public static final void collectTiles(Board board) {
        for(int i = 0; i < 7; ++i) {
            if (isMoving(board.rack[i])) {
                GameScene.snapPiece(board.rack[i]);
            }
        }

    }

    private static void setMaskBit(int bit, boolean set, int row, int col, Board board) {
        // Clearing before setting leaves the bit exactly equal to set.
        int mask = ~(1 << bit);
        board.letterMasks[board.counter][row][col] &= mask;
        if (set) {
            mask = 1 << bit;
            board.letterMasks[board.counter][row][col] |= mask;
        }

    }

// Game board state: tile placement, word and axis checks, turn flow and loading of saved state.

    // Looks for the free cells just before and just after the run of letters through the
    // given cell and tries every letter there.
    private static void scanCrossWords(int row, int col, byte[] prefix, byte[] suffix, Board board) {
        int start = col;
        short[] before = new short[2];
        // 32 in both coordinates marks no cell. It stays in place when the run reaches column 0
        // and lies outside the 15 by 15 grid.
        before[0] = 32;
        before[1] = 32;
        // Walks left to the first letter of the run through the given cell.
        for (; isOnBoard(row, start - 1) && start > 0 && getCellByte(row, start - 1, board) != 32; start--) {}
        if (start != 0) {
            before[0] = (short) row;
            before[1] = (short) (start - 1);
        }
        short[] mappedBefore = GameScene.clonePair(before);
        short beforeRow = mappedBefore[0];
        short beforeCol = mappedBefore[1];
        if (isOnBoard(beforeRow, beforeCol)) {
            fillWord(beforeRow, beforeCol, suffix, board);
            GameScene.readWord(beforeRow, beforeCol, prefix, board);
            tryLetters(prefix, suffix, beforeRow, beforeCol, board);
        }
        short[] after = new short[2];
        after[0] = 32;
        after[1] = 32;
        for (; isOnBoard(row, col + 1) && getCellByte(row, col + 1, board) != 32; col++) {}
        // col now points at the last letter of the run, so a free cell after it exists only below
        // column 14.
        if (col < 14) {
            after[0] = (short) row;
            after[1] = (short) (col + 1);
        }
        short[] mappedAfter = GameScene.clonePair(after);
        short afterRow = mappedAfter[0];
        short afterCol = mappedAfter[1];
        if (isOnBoard(afterRow, afterCol)) {
            fillWord(afterRow, afterCol, suffix, board);
            GameScene.readWord(afterRow, afterCol, prefix, board);
            tryLetters(prefix, suffix, afterRow, afterCol, board);
        }
    }

    // Moves the game to the next step of the turn flow for the given event.
    public static final void setPhase(int event, int arg, Board board) {
        switch (event) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    board.players[i] = null;
                }
                board.phase = 15;
                resetGame(board);
                break;
            case 1:
                board.phase = 1;
                // The seat count used throughout is 1 when playerMode is 2 and 2 otherwise. The
                // first player is drawn from 0 up to seats - 1.
                board.current = randomRange((short) 0, (short) ((2 == board.playerMode ? 1 : 2) - 1));
                break;
            case 2:
                Board cursor2 = board.players[arg];
                if (isComputer(cursor2)) {
                    fillFromBag(cursor2);
                } else {
                    byte nextLetter = nextLetter(board.tileBag);
                    setLetter(nextLetter, cursor2);
                }
                break;
            case 3:
                board.finished = true;
                board.phase = 8;
                for (int i2 = 0; i2 < (2 == board.playerMode ? 1 : 2); i2++) {
                    handleCommand(18, board.players[i2]);
                }
                break;
            case 4:
                board.step = -1;
                board.timer = 0;
                handleCommand(18, board.players[board.current]);
                board.counter++;
                // chosenTile counts successive turns in which sumScores of the grid board was 0.
                // Any positive sum sets it back to 0.
                if (sumScores(board.grid) > 0) {
                    board.chosenTile = 0;
                } else {
                    board.chosenTile++;
                }
                break;
            case 5:
                if (checkCriticalPosition(board)) {
                    // -666 is ignored by cases 11 and 14.
                    setPhase(11, -666, board);
                } else {
                    board.current = GameScene.nextPlayer(board.current, board);
                    board.phase = 8;
                }
                break;
            case 6:
                board.phase = 4;
                clearTables(board.grid);
                handleCommand(19, board.players[board.current]);
                break;
            case 7:
                // Phase 2 or 3 according to the player index; case 13 likewise gives 11 or 12.
                board.phase = 2 + (arg - 0);
                Board cursor = board.players[arg];
                GameScene.compactRack(cursor);
                refreshTiles(cursor);
                collectTiles(cursor);
                break;
            case 8:
                board.phase = 5;
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:
                board.phase = 9;
                for (int i3 = 0; i3 < (2 == board.playerMode ? 1 : 2); i3++) {
                    int score = 0;
                    Board cursorI = board.players[i3];
                    if (board.extraBits == 0) {
                        // Final scoring, only when extraBits is 0: each player loses the value left on
                        // the rack. A player whose rack is empty gains the sum of the others' rack
                        // values, so racks worth 0 and 7 give +7 and -7.
                        score = 0 - sumTileValues(cursorI);
                        if (GameScene.countRackPieces(cursorI) == 0 && (2 == board.playerMode ? 1 : 2) > 1) {
                            int sum = 0;
                            for (int o = 0; o < (2 == board.playerMode ? 1 : 2); o++) {
                                if (i3 != o) {
                                    sum += sumTileValues(board.players[o]);
                                }
                            }
                            score += sum;
                        }
                    }
                    // values keeps each total from before this adjustment.
                    board.values[i3] = cursorI.score;
                    cursorI.score += score;
                }
                for (int i4 = 0; i4 < (2 == board.playerMode ? 1 : 2); i4++) {
                    Board cursorI2 = board.players[i4];
                    if (!isComputer(cursorI2)) {
                        updateScore(0, board.playerMode, cursorI2.score, GameScene.app.cursor);
                    }
                }
                break;
            case 12:
                board.phase = 10;
                break;
            case 13:
                board.phase = 11 + (arg - 0);
                // A player with an empty rack is passed over. Once the turn would come back to the
                // current player, the game goes to the result step. The recursion stops at the
                // first player still holding tiles.
                if (isRackEmpty(board.players[arg])) {
                    int player = GameScene.nextPlayer(arg, board);
                    if (board.current == player) {
                        setPhase(14, -666, board);
                    } else {
                        setPhase(13, player, board);
                    }
                }
                break;
            case 14:
                board.phase = 13;
                if (board.playerMode != 2) {
                    boolean tie = board.players[0].score == board.players[1].score;
                    if (!tie) {
                        int target = 0;
                        if (isComputer(board.players[GameScene.leadingPlayer(board)])) {
                            target = 9;
                        }
                        GameScene.playEffect(target, (GameScene.app.cursor).soundPlayer);
                        break;
                    }
                }
                break;
            case 15:
                board.phase = 14;
                break;
            default:
                break;
        }
    }

    private static byte nextLetter(Board bag) {
        byte letter = 0;
        // The draw is in 1..countTiles, so the bag must hold at least one tile.
        int remaining = randomRange((short) 1, (short) countTiles(bag));
        // Walks the cumulative letter counts. With counts 2, 0, 3 and a draw of 4, the remainder
        // goes 2, 2, -1 and letter 2 is taken. Index 26 is the blank.
        while (letter < 26 + 1 && remaining > 0) {
            remaining -= bag.scoreTable[letter];
            if (remaining > 0) {
                letter += (byte) 1;
            }
        }
        bag.scoreTable[letter] = (byte) (bag.scoreTable[letter] - (byte) 1);
        if (letter == 26) {
            letter = withFlag((byte) 26, true);
        }
        return letter;
    }

    public static final boolean hasNoTiles(Board cursor) {
        if (!(cursor.rack[0].letter != 32)) {
            return true;
        }
        return false;
    }

    private static void readSetup(Reader reader, Board cursor) {
        Segment one = (Segment) objectAt(0, reader);
        Segment segment = (Segment) objectAt(1, reader);
        Segment segment2 = (Segment) objectAt(2, reader);
        cursor.bits = one.values;
        cursor.blockTable = segment.values;
        cursor.values = segment2.values;
        int offset = 20;
        // Layout of bits: a 20-bit width, two fields of that width, a 5-bit width extraBits, then
        // state and timer each extraBits bits wide.
        int countBits = readBits(cursor.bits, 0, 20);
        offset += countBits;
        offset += countBits;
        cursor.extraBits = readBits(cursor.bits, offset, 5);
        offset += 5;
        cursor.state = readBits(cursor.bits, offset, cursor.extraBits);
        offset += cursor.extraBits;
        cursor.timer = readBits(cursor.bits, offset, cursor.extraBits);
        cursor.counter = readBits(cursor.blockTable, 0, 5);
        cursor.playerMode = readBits(cursor.blockTable, 5, 10);
        cursor.phase = 15;
        cursor.step = readBits(cursor.values, 0, 5);
        cursor.current = readBits(cursor.values, 5, cursor.step);
        // base is the first bit after current. With step 3, current takes bits 5 to 7 and
        // base is 8.
        cursor.base = 5 + cursor.step;
    }

    // Returns 0 when the placed tiles lie in one column, 1 when in one row, -1 otherwise.
    private static int findAxis(Board cursor) {
        int position = -1;
        int pieceRow = cursor.rack[0].column;
        int pieceCol = cursor.rack[0].row;
        if (-1 == pieceRow || -1 == pieceCol) {
            return -1;
        } else {
            if (cursor.rack[1].letter != 32) {
                if (pieceRow == cursor.rack[1].column) {
                    position = 1;
                } else if (pieceCol == cursor.rack[1].row) {
                    position = 0;
                }
                if (position != -1) {
                    // The placed list ends at the first cell holding 32, after at most 7 entries.
                    for (int i = 2; i < 7 && cursor.rack[i].letter != 32; i++) {
                        if (position == 0) {
                            if (pieceCol != cursor.rack[i].row) {
                                return -1;
                            }
                        } else if (position == 1 && pieceRow != cursor.rack[i].column) {
                            return -1;
                        }
                    }
                }
            } else if (pieceRow > 0 && !GameScene.isCellEmpty(pieceRow - 1, pieceCol, cursor) || pieceRow < 14 && !GameScene.isCellEmpty(pieceRow + 1, pieceCol, cursor)) {
                position = 0;
            } else if (pieceCol > 0 && !GameScene.isCellEmpty(pieceRow, pieceCol - 1, cursor) || pieceCol < 14 && !GameScene.isCellEmpty(pieceRow, pieceCol + 1, cursor)) {
                position = 1;
            } else {
                position = 0;
            }
        }
        return position;
    }

    public static final void recallTiles(Board cursor) {
        int i;
        Board ownerBoard = cursor.owner.grid;
        int tileCount = GameScene.activeSlotCount(ownerBoard);
        // Sprites of the placed tiles are appended before their letters are cleared below.
        for (i = 0; i < tileCount; i++) {
            invalidate(ownerBoard.rack[i]);
        }
        int offset = GameScene.countRackPieces(cursor);
        Board board2 = cursor.owner.grid;
        // The rack is compacted first so the returned letters land directly after the kept ones.
        // The rack needs room for every placed tile.
        GameScene.compactRack(cursor);
        int sourceOffset = GameScene.countRackPieces(cursor);
        int count_target = GameScene.activeSlotCount(board2);
        for (i = 0; i < count_target; i++) {
            Piece piece = board2.rack[i];
            byte piece_k = piece.letter;
            // Bit 64 marks a blank that was given a letter; it goes back to the rack as a bare
            // blank.
            if ((piece_k & 64) != 0) {
                piece_k = withFlag((byte) 26, true);
            }
            cursor.rack[sourceOffset].letter = piece_k;
            piece.letter = 32;
            sourceOffset++;
        }
        int count_target2 = GameScene.countRackPieces(cursor);
        // Only the rack cells filled here get new sprites.
        for (int j = offset; j < count_target2; j++) {
            invalidate(cursor.rack[j]);
        }
    }

    public static void clearTables(Board cursor) {
        for (int i = 0; i < 8; i++) {
            cursor.hintScores[i] = 0;
            cursor.wordSlots[i][0] = 32;
            copyPair(GameScene.pair((short) -1, (short) -1), cursor.hintStarts[0]);
            copyPair(GameScene.pair((short) -1, (short) -1), cursor.hintEnds[0]);
        }
    }

    public static final boolean isFull(Board cursor) {
        return GameScene.countRackPieces(cursor) == 7;
    }

    private static void dispatch(int event, int arg, Board owner) {
        if (owner.role != 4) {
            checkBoard(event, arg, owner);
        } else {
            checkBoard(event, arg, owner);
            // On event 19 a role 4 side also starts its turn: reset, timer, then command 21.
            if (19 == event) {
                resetPlayer(owner);
                addToList(owner, GameScene.app.cursor.updater);
                handleCommand(21, owner);
            }
        }
    }

    private static void tryLetters(byte[] prefix, byte[] suffix, int row, int col, Board grid) {
        byte[] word = new byte[16];
        byte[] setSub = new byte[16];
        for (int i = 0; i < 16; i++) {
            word[i] = 32;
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
            concatNames(prefix, target, setSub);
            concatNames(setSub, suffix, word);
            boolean placementValid = checkPath(word, grid.owner.mainDictionary);
            // The first check sets or clears the bit. The second check, made when depth2 is 2, can
            // only add a letter that extraDictionary accepts.
            setMaskBit(letter, placementValid, row, col, grid);
            if (grid.owner.depth2 == 2) {
                placementValid = checkPath(word, grid.owner.extraDictionary);
                if (placementValid) {
                    setMaskBit(letter, placementValid, row, col, grid);
                }
            }
        }
    }

    private static Piece findMatch(Board cursor) {
        short[] anchor = GameScene.clonePair(cursor.cursorPos);
        int count = GameScene.activeSlotCount(cursor);
        for (int i = 0; i < count; i++) {
            if (cursor.rack[i].column == anchor[0] && cursor.rack[i].row == anchor[1]) {
                return cursor.rack[i];
            }
        }
        return null;
    }

    private static boolean anyRackEmpty(Board game) {
        for (int i = 0; i < (2 == game.playerMode ? 1 : 2); i++) {
            if (isRackEmpty(game.players[i])) {
                return true;
            }
        }
        return false;
    }

    // Checks the placed tiles; returns 0 for a valid move, otherwise the kind of problem found.
    private static int chooseOutcome(Board grid) {
        int outcome = 0;
        int axis = findAxis(grid);
        if (axis != -1) {
            int count = GameScene.activeSlotCount(grid) - 1;
            axis = findAxis(grid);
            for (int j = count; j >= 0; j--) {
                for (int i = 1; i <= j; i++) {
                    // Bubble sort puts the placed tiles in board order: by row when they share a
                    // column (axis 0), by column when they share a row (axis 1).
                    if (grid.rack[i - 1].column > grid.rack[i].column && axis == 0 || grid.rack[i - 1].row > grid.rack[i].row && axis == 1) {
                        Piece held = grid.rack[i - 1];
                        grid.rack[i - 1] = grid.rack[i];
                        grid.rack[i] = held;
                    }
                }
            }
        } else {
            outcome = 3;
        }
        if (outcome == 0 && axis == 1) {
            // For a row placement the board is transposed, so the gap check below only has to walk
            // down a column.
            GameScene.transposeBoard(grid);
        }
        if (outcome == 0) {
            boolean connected = false;
            for (int i = 0; i < 7 && grid.rack[i].letter != 32; i++) {
                int row = grid.rack[i].column;
                int col = grid.rack[i].row;
                if (row == 7 && col == 7) {
                    connected = true;
                } else if (connected == true) {
                    continue;
                } else if (hasNeighbor(row, col, grid)) {
                    connected = true;
                }
            }
            // 2 when the centre is already taken but no tile connects to it, 1 when the centre is
            // still empty and not covered.
            if (!connected) {
                if (!GameScene.isCellEmpty(7, 7, grid)) {
                    outcome = 2;
                } else {
                    outcome = 1;
                }
            }
        }
        if (outcome == 0) {
            boolean hasGapTile = false;
            int tiles_count = GameScene.activeSlotCount(grid);
            for (int gi = 0; gi < tiles_count && !hasGapTile; gi++) {
                int row = grid.rack[gi].column;
                int col = grid.rack[gi].row;
                int next = gi + 1;
                if (next < 7 && grid.rack[next].letter != 32) {
                    int nrow = grid.rack[next].column;
                    // Every cell strictly between two consecutive tiles must already hold a
                    // letter. Tiles at rows 3 and 6 of one column need rows 4 and 5 filled.
                    for (int i = row + 1; i < nrow; i++) {
                        if (GameScene.isCellEmpty(i, col, grid)) {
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
        if (outcome == 0 && GameScene.isCellEmpty(7, 7, grid) && 1 == GameScene.activeSlotCount(grid) && !hasNeighbor(grid.rack[0].column, grid.rack[0].row, grid)) {
            outcome = 4;
        }
        if (outcome == 0) {
            scoreMove(grid);
            grid.owner.step = 0;
            Board player = null;
            Board game = grid.owner;
            player = game.players[game.current];
            int level = grid.owner.depth2;
            if (!(GameScene.app.cursor).requests[2]) {
                for (int li = 0; li < 8 && grid.wordSlots[li][0] != 32; li++) {
                    boolean inExtraDictionary = false;
                    boolean inHumanDictionary = false;
                    // A side that is not role 4 may have a word accepted by extraDictionary or humanDictionary
                    // as well as by mainDictionary. A role 4 side also tries extraDictionary, but only when depth2
                    // is 2.
                    if (!isComputer(player)) {
                        inExtraDictionary = checkPath(grid.wordSlots[li], grid.owner.extraDictionary);
                        inHumanDictionary = checkPath(grid.wordSlots[li], grid.owner.humanDictionary);
                    } else if (level == 2) {
                        inExtraDictionary = checkPath(grid.wordSlots[li], grid.owner.extraDictionary);
                    }
                    if (!checkPath(grid.wordSlots[li], grid.owner.mainDictionary) && !inExtraDictionary && !inHumanDictionary) {
                        // An unknown word gives 5 and stops the scan when the side is role 4 or
                        // the word has at most 6 letters. A longer one gives 6 and the scan goes
                        // on, so a later short unknown word still turns the result into 5.
                        if (isComputer(player) || nameLength(grid.wordSlots[li]) <= 6) {
                            grid.owner.step = li;
                            outcome = 5;
                            break;
                        } else {
                            outcome = 6;
                        }
                    }
                }
            }
        }
        if (grid.counter == 1) {
            GameScene.transposeBoard(grid);
        }
        return outcome;
    }

    public static final void commitLast(Board player) {
        int i = findSelected(player);
        if (i != -1) {
            GameScene.setPinned(false, player.rack[i]);
        }
    }

    private static void countSlots(int[] counts, Board player) {
        for (int i = 0; i < 7; i++) {
            if (player.rack[i].letter != 32) {
                byte tile_i = player.rack[i].letter;
                int tile_i_flag = tile_i;
                int j = 0;
                while (j < i) {
                    byte tile_j = player.rack[j].letter;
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
                        byte tile_j2 = player.rack[j2].letter;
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

    public static final boolean isRackEmpty(Board player) {
        return GameScene.countRackPieces(player) == 0;
    }

    public static boolean isComputer(Board cursor) {
        return cursor.role == 4;
    }

    private static boolean hasMatch(Board cursor) {
        boolean match = findMatch(cursor) != null;
        return match;
    }

    private static void setLetter(byte letter, Board cursor) {
        int empty = findFirstEmpty(cursor);
        cursor.rack[empty].letter = letter;
    }

    private static void readState(ResourceStream input, Board owner) {
        // The layout depends on role: 1 is the board, 2 the game header, 3 the letter bag (27
        // counts, blank last), any other value a player. Fields must be read in the order they
        // were written.
        switch (owner.role) {
            case 1:
                for (int i = 0; i < 7; i++) {
                    owner.rack[i].letter = readByte(input);
                    // An empty slot still takes two bytes, which keeps the read aligned with the
                    // stored record.
                    if (owner.rack[i].letter != 32) {
                        owner.rack[i].column = readByte(input);
                        owner.rack[i].row = readByte(input);
                    } else {
                        readByte(input);
                        readByte(input);
                    }
                }
                for (int i2 = 0; i2 < 15; i2++) {
                    for (int j = 0; j < 15; j++) {
                        owner.cells[i2][j] = GameScene.cellValue(readByte(input), i2, j, owner);
                    }
                }
                break;
            case 2:
                owner.extraBits = readByte(input);
                owner.depth2 = readByte(input);
                owner.active = readByte(input) != 0;
                // resetGame runs before the remaining fields are read, so those fields take their
                // values from the stream and not from the reset.
                resetGame(owner);
                owner.finished = readByte(input) != 0;
                owner.phase = readByte(input);
                owner.current = readByte(input);
                owner.counter = readByte(input);
                owner.chosenTile = readByte(input);
                readState(input, owner.grid);
                readState(input, owner.tileBag);
                for (int i = 0; i < (2 == owner.playerMode ? 1 : 2); i++) {
                    Board child = owner.players[i];
                    readState(input, child);
                    owner.values[i] = child.score;
                }
                // A game saved in phase 4 restarts the pending action for the current player.
                if (4 == owner.phase) {
                    Board selectedPlayer = owner.players[owner.current];
                    int type = selectedPlayer.turnState;
                    if (7 == type) {
                        setPhase(7, owner.current, owner);
                    } else if ((6 == type || 2 == type || 3 == type) && !isComputer(selectedPlayer)) {
                        handleCommand(20, selectedPlayer);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 26 + 1; i++) {
                    owner.scoreTable[i] = readByte(input);
                }
                break;
            default:
                owner.score = readInt(input);
                owner.turnState = readByte(input);
                for (int i2 = 0; i2 < 7; i2++) {
                    Piece piece = owner.rack[i2];
                    piece.letter = readByte(input);
                    piece.column = readByte(input);
                    owner.buffer[i2] = readByte(input);
                }
                owner.lastAction = readByte(input);
                owner.limit = readByte(input);
                break;
        }
    }

    private static void fillRun(byte[] letters, int count, int row, int col, int direction, boolean blankCheapest, Board player) {
        Board grid = player.owner.grid;
        GameScene.clearRack(false, grid);
        int dRow = 0;
        int dCol = 0;
        // Direction 0 steps down the rows, any other value across the columns.
        if (direction == 0) {
            dRow = 1;
        } else {
            dCol = 1;
        }
        int bestPos = -1;
        int bestVal = 10000;
        for (int j = 0; j < count; j++) {
            // Occupied cells still use up a letter of the run; only empty cells get a piece.
            if (GameScene.isCellEmpty(row, col, grid)) {
                byte letter = letters[j];
                // With blankCheapest, the cheapest placed letter becomes a blank, unless a blank is
                // already among the placed letters.
                if (blankCheapest) {
                    if ((letter & 64) != 0) {
                        blankCheapest = false;
                    } else {
                        int val = getTileValue(letter, player.owner.tileBag);
                        // Strict less keeps the first of equal-valued letters, so with values 3,
                        // 1, 1 the first 1 is marked.
                        if (val < bestVal) {
                            // bestPos is read before addPiece, so it is the index the new piece
                            // takes.
                            bestPos = GameScene.activeSlotCount(grid);
                            bestVal = val;
                        }
                    }
                }
                addPiece(letter, row, col, grid);
            }
            row += dRow;
            col += dCol;
        }
        if (blankCheapest) {
            Piece cheapest = grid.rack[bestPos];
            cheapest.letter = withFlag(cheapest.letter, true);
        }
    }

    public static void handleCommand(final int command, final Board board) {
        // Role 1 takes only the cursor commands 9 to 12 and ignores others; role 4 dispatches
        // with 0 and every other kind with -666.
        switch (board.role) {
            case 1: {
                // cursor movement commands
                switch (command) {
                    case 9: {
                        GameScene.moveCursor(0, -1, board);
                        break;
                    }
                    case 10: {
                        GameScene.moveCursor(0, 1, board);
                        break;
                    }
                    case 11: {
                        GameScene.moveCursor(-1, 0, board);
                        break;
                    }
                    case 12: {
                        GameScene.moveCursor(1, 0, board);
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
            final byte letter = board.rack[i].letter;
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
            if (board.rack[slot].letter == 32) {
                break;
            }
        }
        board.rack[slot].letter = letter;
        final Piece piece = board.rack[slot];
        piece.row = column;
        piece.column = row;
    }

    /**
     * Shifts the slots between from and to by one and puts the moved piece at to, e.g. from 1 to 4
     * moves slots 2..4 down to 1..3; every touched slot is placed again.
     */
    private static void movePieceSlot(final int from, final int to, final Board board) {
        final Piece piece = board.rack[from];
        if (from < to) {
            for (int i = from; i < to; ++i) {
                board.rack[i] = board.rack[i + 1];
                GameScene.moveToSlot(i, board.rack[i]);
            }
        }
        else if (from > to) {
            for (int j = from; j > to; --j) {
                board.rack[j] = board.rack[j - 1];
                GameScene.moveToSlot(j, board.rack[j]);
            }
        }
        board.rack[to] = piece;
        GameScene.moveToSlot(to, board.rack[to]);
    }

    private static boolean checkCriticalPosition(final Board board) {
        boolean finished = false;
        boolean goalReached = false;
        switch (board.extraBits) {
            case 1:
            case 2: {
                if (GameScene.isEvenTurn(board)) {
                    // extraBits 1 uses a threshold of 75, extraBits 2 uses 150.
                    int threshold = 75;
                    if (2 == board.extraBits) {
                        threshold = 150;
                    }
                    goalReached = (board.players[0].score >= threshold);
                    // With playerMode 2 only the first child's total counts; otherwise either of
                    // the first two may reach it.
                    if (2 == board.playerMode) {
                        break;
                    }
                    if (goalReached || board.players[1].score >= threshold) {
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
                // Needs 8 when playerMode is 2, otherwise 16; case 4 below uses 12 or 24.
                goalReached = board.counter >= 8 * ((2 == board.playerMode) ? 1 : 2);
                break;
            }
            case 4: {
                goalReached = board.counter >= 12 * ((2 == board.playerMode) ? 1 : 2);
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
        if (2 == board.playerMode && board.players[0].lastAction == 2) {
            finished = true;
        }
        if (board.chosenTile >= 6) {
            finished = true;
        }
        if (anyRackEmpty(board)) {
            finished = true;
        }
        if ((GameScene.app.cursor).requests[4]) {
            finished = true;
        }
        // Ending clears all five cursor request flags, so a pending requests[4] ends the game only
        // once.
        if (finished) {
            final Cursor cursor = GameScene.app.cursor;
            for (int i = 0; i < 5; ++i) {
                cursor.requests[i] = false;
            }
        }
        return finished;
    }

    /**
     * Recursive word search along one line: text holds the letters so far, ended by a 32 byte, and
     * each branch writes its letter and restores 32 afterwards so siblings see the same prefix.
     */
    private static void appendMoveText(final byte[] text, final int node, final int position, final int line, final boolean record, final int placed, final boolean usedBlank, final Board dictionary, final Board player) {
        final Board grid = player.owner.grid;
        if (position != 15 && !GameScene.isCellEmpty(position, line, grid)) {
            // follow the letter already lying on the board
            final byte cellByte = getCellByte(position, line, grid);
            final int childCount = readBits(dictionary.bits, node + 1, 5);
            int child = firstChildOffset(node, childCount);
            // Child entries are 5 + dictionary.extraBits apart; a scan that reaches the last child
            // without a match sets child to -1.
            for (int i = 0; i < childCount && child != -1; child += 5 + dictionary.extraBits, ++i) {
                // Only the low 6 bits are compared, so the blank flag 0x40 on the board letter
                // does not block a match.
                if ((byte)((byte)readBits(dictionary.bits, child, 5) & 0x3F) == (byte)(cellByte & 0x3F)) {
                    break;
                }
                if (i >= childCount - 1) {
                    child = -1;
                    break;
                }
            }
            if (-1 != child) {
                final int length = nameLength(text);
                text[length] = cellByte;
                text[length + 1] = 32;
                // Board letters use no rack tile, so placed and usedBlank pass through unchanged.
                appendMoveText(text, GameScene.findEntry(readCode(child, dictionary), dictionary), position + 1, line, record, placed, usedBlank, dictionary, player);
                text[length] = 32;
            }
            return;
        }
        final int length = nameLength(text);
        if (record && readBits(dictionary.bits, node, 1) >= 1) {
            final int start = position - length;
            final Board owner = player.owner.grid;
            fillRun(text, length, start, line, 0, false, player);
            final int score = scoreMove(owner);
            final int[] slotCounts = new int[7];
            countSlots(slotCounts, player);
            int total = 0;
            for (int i = 0; i < 7; ++i) {
                if (slotCounts[i] != 0) {
                    total += GameScene.letterScore(i, slotCounts[i], player);
                }
            }
            // Integer half of the rack value, e.g. a total of 7 gives a bonus of 3.
            final int bonus = total / 2;
            // keep the best move found so far
            if (score + bonus > player.index + player.base && score <= player.extraBits && countFilledRows(owner) <= player.chosenTile) {
                final byte[] best = player.buffer2;
                int i;
                // Copies at most 16 letters and then writes a 32 terminator, so buffer2 needs at
                // least 17 bytes.
                for (i = 0; i < 16 && 32 != text[i]; ++i) {
                    best[i] = text[i];
                }
                best[i] = 32;
                player.index = score;
                player.base = bonus;
                if (player.owner.grid.counter == 0) {
                    // The stored coordinate order follows the grid's counter orientation, matching
                    // fillRowCells.
                    player.current = 0;
                    player.hintScores[0] = (short)start;
                    player.hintScores[1] = (short)line;
                }
                else {
                    player.current = 1;
                    player.hintScores[0] = (short)line;
                    player.hintScores[1] = (short)start;
                }
            }
        }
        if (position < 15) {
            final int childCount = readBits(dictionary.bits, node + 1, 5);
            int child = firstChildOffset(node, childCount);
            for (int i = 0; i < childCount && child != -1; child += 5 + dictionary.extraBits, ++i) {
                final byte tile = (byte)readBits(dictionary.bits, child, 5);
                byte placedTile = tile;
                final int slot = findPieceSlot(tile, true, player);
                if (isMaskSet(tile, position, line, grid) && -1 != slot && randomRange((short)1, (short)100) >= 0) {
                    final boolean blank = (player.rack[slot].letter & 0x40) != 0x0;
                    if (blank) {
                        placedTile = withFlag(tile, true);
                    }
                    // At most one blank per word: a blank-marked slot is used only if no earlier
                    // step on this path used one.
                    if (!blank || !usedBlank && placed >= 0) {
                        discardTile(slot, player);
                        text[length] = placedTile;
                        text[length + 1] = 32;
                        appendMoveText(text, GameScene.findEntry(readCode(child, dictionary), dictionary), position + 1, line, true, placed + 1, blank || usedBlank, dictionary, player);
                        text[length] = 32;
                        // Put the tile back in its slot once the branch is done, so the rack is
                        // whole for the next child.
                        player.rack[slot].letter = placedTile;
                    }
                }
                if (i >= childCount - 1) {
                    return;
                }
            }
        }
    }

    private static void appendPrefixText(final byte[] text, final int node, final int position, final int line, final int prefixLength, final int placed, final boolean usedBlank, final Board dictionary, final Board player) {
        final Board grid = player.owner.grid;
        final int start = position - prefixLength;
        if (GameScene.canPlaceWord(text, prefixLength, start, line, player)) {
            // Case where the prefix stops one cell short of a letter already on the line.
            if (start + 1 < 15 && GameScene.isCellEmpty(start, line, grid) && !GameScene.isCellEmpty(start + 1, line, grid)) {
                appendMoveText(text, node, start + prefixLength + 1, line, false, placed, usedBlank, dictionary, player);
            }
            if (start == 0 || GameScene.isCellEmpty(start - 1, line, grid)) {
                appendMoveText(text, node, position, line, false, placed, usedBlank, dictionary, player);
            }
        }
        // extend the prefix one cell further to the front
        if (start > 0 && GameScene.isCellEmpty(start - 1, line, grid) && (start == 1 || GameScene.isCellEmpty(start - 2, line, grid))) {
            final int childCount = readBits(dictionary.bits, node + 1, 5);
            int child = firstChildOffset(node, childCount);
            for (int i = 0; i < childCount && -1 != child; child += 5 + dictionary.extraBits, ++i) {
                final byte tile = (byte)readBits(dictionary.bits, child, 5);
                byte placedTile = tile;
                final int slot = findPieceSlot(tile, true, player);
                if (-1 != slot && randomRange((short)1, (short)100) >= 0) {
                    final boolean blank = (player.rack[slot].letter & 0x40) != 0x0;
                    if (blank) {
                        placedTile = withFlag(tile, true);
                    }
                    if (!blank || !usedBlank && placed >= 0) {
                        text[prefixLength] = placedTile;
                        text[prefixLength + 1] = 32;
                        discardTile(slot, player);
                        final int next = GameScene.findEntry(readCode(child, dictionary), dictionary);
                        appendPrefixText(text, next, position, line, prefixLength + 1, placed + 1, blank || usedBlank, dictionary, player);
                        player.rack[slot].letter = placedTile;
                        text[prefixLength] = 32;
                    }
                }
            }
        }
    }

    private static void fillRowCells(final int line, final int position, final int word, final int letterFactor, final int wordFactor, final int slot, final Board board) {
        int start = position;
        // walk back over the letters lying before the position
        for (int steps = 0; steps < 15 && start - 1 >= 0 && !GameScene.isCellEmpty(line, start - 1, board); --start, ++steps) {}
        int cursor = start;
        if (board.counter == 0) {
            copyPair(GameScene.pair((short)line, (short)start), board.hintStarts[word]);
        }
        else {
            copyPair(GameScene.pair((short)start, (short)line), board.hintStarts[word]);
        }
        int i;
        for (i = 0; i < 15 && cursor < 15; ++i, ++cursor) {
            if (!GameScene.isCellEmpty(line, cursor, board)) {
                board.wordSlots[word][i] = getCellByte(line, cursor, board);
                board.hintScores[word] = (short)(board.hintScores[word] + getTileValue(board.wordSlots[word][i], board.owner.tileBag));
            }
            else {
                // The only empty cell filled is the one at position, from the given rack slot; any
                // other empty cell ends the word.
                if (board.rack[slot].letter == 32 || position != cursor) {
                    break;
                }
                board.wordSlots[word][i] = board.rack[slot].letter;
                // Only the rack letter is multiplied by letterFactor; wordFactor applies to the
                // whole sum afterwards.
                board.hintScores[word] = (short)(board.hintScores[word] + getTileValue(board.rack[slot].letter, board.owner.tileBag) * letterFactor);
            }
        }
        if (board.counter == 0) {
            copyPair(GameScene.pair((short)line, (short)(cursor - 1)), board.hintEnds[word]);
        }
        else {
            copyPair(GameScene.pair((short)(cursor - 1), (short)line), board.hintEnds[word]);
        }
        board.hintScores[word] = (short)(board.hintScores[word] * wordFactor);
        // A word spanning all 15 cells puts this terminator at index 15, so each wordSlots row needs
        // 16 bytes.
        board.wordSlots[word][i] = 32;
    }
    
	public final static boolean isInProgress(Board board){
		// True for phases 1 to 8 and for negative values.
		if(board.phase == 0 || (board.phase >= 9) || (15 == board.phase))
			return false;
		return true;
	}

    public static final int countFilledRows(final Board board) {
        int n = 0;
        // Counts leading rows up to 8 and stops at the first row whose first byte is 32.
        while (n < 8 && board.wordSlots[n][0] != 32) {
            ++n;
        }
        return n;
    }


/**
 * Board state read by the key handler. players is indexed by current in states 1 to 5, so
 * current must stay within players whenever a soft key can arrive.
 */

    /**
     * Dispatches a key code by scene.screenType and returns whether it was consumed. Some branches
     * call back into this method with key 18 or 19 on the same scene.
     */
    public static boolean changeScene(int keyCode, GameScene scene) {
        switch (scene.screenType) {
            case 0:
            case 1:
                return GameScene.handleSplashKey(keyCode, scene);

            case 3:
            case 4:
            case 5:
                return dispatchCommand(keyCode, scene);

            case 7: {
                boolean result = true;

                switch (keyCode) {
                    case 34: {
                        int choice = ((Bag) widgetAt(1, scene.primaryOptions)).selectedIndex;
                        scene.cursor.selectedOption = choice;
                        break;
                    }

                    case 36: {
                        int choice = ((Bag) widgetAt(1, scene.secondaryOptions)).selectedIndex;
                        scene.cursor.secondOption = choice;
                        break;
                    }

                    case 37: {
                        Board detailBoard = scene.cursor.board;
                        detailBoard.newGame = true;
                        detailBoard.extraBits = scene.cursor.selectedOption;
                        detailBoard.depth2 = scene.cursor.secondOption;
                        detailBoard.active = false;
                        // The menu choices are copied onto the board before setPhase runs.
                        // changeScene(19) then dispatches on whatever screen type is current at that
                        // point. startGame also clears the UI state a left game kept (an open
                        // dialog would be reopened by startBoard and hold the first turn).
                        startGame(detailBoard);
                        changeScene(19, scene);
                        break;
                    }

                    default:
                        result = GameScene.handleMenuCommand(keyCode, scene);
                        break;
                }
                return result;
            }

            case 9: {
                boolean result = true;
                int helpIndex;
                boolean toggled;

                // Activating an option flips its On/Off list; the cases below read the new flag.
                if (keyCode >= 29 && keyCode <= 33) {
                    GameScene.setOption(keyCode - 29, !GameScene.isOptionOn(keyCode - 29, scene), scene);
                }
                switch (keyCode) {
                    // Keys 29 to 33 select option indices 0 to 4, the key code minus 29. The first
                    // three also start or stop audio to match the new flag, and the last two only
                    // store it.
                    case 29:
                        helpIndex = 0;
                        toggled = GameScene.isOptionOn(helpIndex, scene);
                        scene.cursor.soundOn = toggled;
                        if (toggled) {
                            GameScene.playEffect(helpIndex, scene.cursor.soundPlayer);
                        } else {
                            GameScene.stopSound(scene.cursor.soundPlayer.channel);
                        }
                        break;

                    case 30:
                        helpIndex = 1;
                        toggled = GameScene.isOptionOn(helpIndex, scene);
                        scene.cursor.musicOn = toggled;
                        if (toggled) {
                            GameScene.playEffect(helpIndex, scene.cursor.soundPlayer);
                        } else {
                            GameScene.stopSound(scene.cursor.soundPlayer.channel);
                        }
                        break;

                    case 31:
                        helpIndex = 2;
                        toggled = GameScene.isOptionOn(helpIndex, scene);
                        scene.cursor.vibrationOn = toggled;
                        if (toggled) {
                            playVibration(250, scene.cursor.soundPlayer);
                        } else {
                            GameScene.stopVibration();
                        }
                        break;

                    case 32:
                        helpIndex = 3;
                        scene.cursor.tipsOn = GameScene.isOptionOn(helpIndex, scene);
                        break;

                    case 33:
                        helpIndex = 4;
                        scene.cursor.fifthSetting = GameScene.isOptionOn(helpIndex, scene);
                        break;

                    default:
                        result = GameScene.handleMenuCommand(keyCode, scene);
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

                // While expanded is set, every key is swallowed here. Only key 18 sets it.
                if (scene.expanded) {
                    result = true;
                } else {
                    // keyword is true for the right soft key only. The left soft key takes the
                    // else arms below.
                    keyword = (keyCode == ACTION_RIGHT_SOFT);
                    if (keyword || (keyCode == ACTION_LEFT_SOFT)) {
                        switch (scene.board.state) {

                            case 0: {
                                Board gameBoard = scene.board;
                                // The right soft key reports itself unhandled in phase 0, even
                                // when it acts on phase 14 or 6. Only the left soft key returns
                                // true here.
                                gameplayHandled = false;
                                if (keyword) {
                                    if (14 == gameBoard.phase) {
                                        hideRacks(scene);
                                        GameScene.resetView(scene);
                                        setPhase(0, -666, gameBoard);
                                        startBoard(scene);
                                        refreshPanel(scene);
                                        invalidate(scene);
                                        gameBoard.newGame = true;
                                    } else if (6 == gameBoard.phase) {
                                        setVisible(false, scene.bag9);
                                        if (!isRunning(scene.boardAnimation)) {
                                            Item animation = scene.boardAnimation;
                                            animation.time = 0;
                                            animation.running = true;
                                        }
                                        setPhase(10, -666, gameBoard);
                                    }
                                } else {
                                    // Key 18 is not a soft key, so this reaches the key 18 branch
                                    // below rather than this switch again. If expanded is
                                    // already set, it just returns true.
                                    changeScene(18, scene);
                                    gameplayHandled = true;
                                }
                            }
                            break;

                            case 1: {
                                Board gameBoard = scene.board;
                                Board hintBoard = gameBoard.players[gameBoard.current];
                                gameplayHandled = true;
                                // boardSize is captured before base and state are cleared. Every
                                // branch below tests the captured value, not gameBoard.base.
                                int boardSize = gameBoard.base;
                                scene.board.base = 0;
                                scene.board.state = 0;
                                setVisible(false, scene.messageBox);
                                updateHud(scene);
                                if ((boardSize >= 4) && (boardSize <= 8)) {
                                    handleCommand(21, hintBoard);
                                    showReaction(21, -666, scene);
                                } else if ((boardSize == 21) || (boardSize == 33)) {
                                    GameScene.announceResult(scene);
                                } else if ((boardSize == 12) || (boardSize == 14) || (boardSize == 13) || (boardSize == 16) || (boardSize == 15) || (boardSize == 31) || (boardSize == 32)) {
                                    if (keyword) {
                                        if ((gameBoard.extraBits != 0) || ((2 == gameBoard.playerMode) && anyRackEmpty(gameBoard))) {
                                            hideRacks(scene);
                                            setPhase(14, -666, gameBoard);
                                        } else {
                                            // Two players enable only players[0]. Any other count
                                            // enables players 0 and 1, so players needs at least
                                            // two entries then.
                                            for (int i = 0; i < ((2 == gameBoard.playerMode) ? 1 : 2); i++) {
                                                setPiecesVisible(true, gameBoard.players[i]);
                                            }
                                            setPhase(12, -666, gameBoard);
                                        }
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if (boardSize == 17) {
                                    if (keyword) {
                                        setPhase(13, gameBoard.current, gameBoard);
                                        scene.deductionTimer = 400;
                                        updateHud(scene);
                                        // Slot work runs only when the first empty slot differs
                                        // from the current selection.
                                        int targetSlot = countdownPlayer(gameBoard);
                                        if (gameBoard.current != targetSlot) {
                                            hideRacks(scene);
                                            refreshPlayer(targetSlot, scene);
                                            highlightPlayer(targetSlot, scene);
                                            collectTiles(gameBoard.players[targetSlot]);
                                        }
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if ((boardSize == 18) || (boardSize == 19) || (boardSize == 20)) {
                                    if (keyword) {
                                        setPhase(15, -666, gameBoard);
                                        updateHud(scene);
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if ((boardSize == 2) || (boardSize == 3)) {
                                    if (keyword) {
                                        if (3 == boardSize) {
                                            GameScene.passTurn(gameBoard.current, scene);
                                        } else {
                                            setPhase(8, -666, gameBoard);
                                        }
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if (22 == boardSize) {
                                    showReaction(20, -666, scene);
                                } else if (23 == boardSize) {
                                    if (keyword) {
                                        showReaction(20, -666, scene);
                                        handleCommand(8, hintBoard);
                                        showReaction(8, -666, scene);
                                    } else {
                                        GameScene.announceResult(scene);
                                    }
                                } else if ((24 == boardSize) || (25 == boardSize) || (26 == boardSize)) {
                                    if (keyword) {
                                        if (25 == boardSize) {
                                            handleCommand(23, hintBoard);
                                            showReaction(23, -666, scene);
                                        } else {
                                            recallTiles(hintBoard);
                                            handleCommand(24, hintBoard);
                                            showReaction(24, -666, scene);
                                        }
                                    } else {
                                        if (25 == boardSize) {
                                            handleCommand(20, hintBoard);
                                            showReaction(20, -666, scene);
                                            handleCommand(8, hintBoard);
                                            showReaction(8, -666, scene);
                                        } else {
                                            refreshTiles(hintBoard);
                                            GameScene.announceResult(scene);
                                        }
                                    }
                                } else if (1 == boardSize) {
                                    if (keyword) {
                                        finishTurn(scene);
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if (29 == boardSize) {
                                    if (keyword) {
                                        GameScene.passTurn(0, scene);
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
                                    }
                                } else if (30 == boardSize) {
                                    if (keyword) {
                                        GameScene.restart(scene);
                                    } else {
                                        gameplayHandled = changeScene(18, scene);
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
                                        showReaction(22, -666, scene);
                                    } else {
                                        handleCommand(21, hintBoard);
                                        showReaction(21, -666, scene);
                                    }
                                } else if (keyword) {
                                    gameBoard.state = 0;
                                } else {
                                    gameplayHandled = changeScene(18, scene);
                                }
                            }
                            break;

                            case 2: {
                                Board gameBoard = scene.board;
                                Board board = gameBoard.players[gameBoard.current];
                                if (keyword) {
                                    boolean hasOwnerType = (3 == board.turnState);
                                    if (hasOwnerType) {
                                        int pieceCount = 0;
                                        // Only the first seven rack slots are counted, so rack must
                                        // hold at least seven pieces for turnState 3.
                                        for (int i = 0; i < 7; i++) {
                                            if (board.rack[i].selected) {
                                                pieceCount++;
                                            }
                                        }
                                        if (pieceCount > 0) {
                                            openDialog(25, scene);
                                        } else {
                                            openDialog(22, scene);
                                            returnToRack(scene);
                                        }
                                        collectTiles(board);
                                    } else {
                                        // The selected piece slot is read before command 21 runs,
                                        // then passed to the move and its dispatch.
                                        int prevSlot = findSelected(board);
                                        handleCommand(21, board);
                                        showReaction(21, -666, scene);
                                        collectTiles(board);
                                        GameScene.playEffect(13, scene.cursor.soundPlayer);
                                        dispatch(13, prevSlot, board);
                                        showReaction(13, prevSlot, scene);
                                        updateHud(scene);
                                    }
                                } else {
                                    refreshTiles(board);
                                    handleCommand(21, board);
                                    showReaction(21, -666, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 3: {
                                Board gameBoard = scene.board;
                                Board root = gameBoard.grid;
                                Board display = gameBoard.players[gameBoard.current];
                                GameScene.stopKeyRepeat(scene);
                                if (keyword) {
                                    if (!hasMatch(root)) {
                                        // Without a match, command 20 is sent only while heldTime
                                        // is under 500. Both timers are cleared afterwards either
                                        // way.
                                        if (scene.heldTime < 500) {
                                            handleCommand(20, display);
                                            showReaction(20, -666, scene);
                                        }
                                    } else {
                                        int targetSlot = findFirstEmpty(display);
                                        dispatch(14, targetSlot, display);
                                        showReaction(14, targetSlot, scene);
                                    }
                                    scene.heldTime = 0;
                                    scene.heldKey = 0;
                                } else {
                                    changeScene(18, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 4: {
                                if (keyword) {
                                    Board gameBoard = scene.board;
                                    Board selectedSlot = gameBoard.players[gameBoard.current];
                                    // The selector index is read before the selector is hidden. 0
                                    // and 1 move the piece and return to the game, 2 depends on
                                    // canRefillRack, and 3 on the player count. Any other index does
                                    // nothing but is still reported handled.
                                    int targetSlot = scene.rackMenu.selectedIndex;
                                    GameScene.hideDirectionPicker(false, scene);
                                    switch (targetSlot) {
                                        case 0:
                                        case 1:
                                            handleCommand(20, selectedSlot);
                                            dispatch(7, targetSlot, selectedSlot);
                                            GameScene.announceResult(scene);
                                            break;
                                        case 2:
                                            if (canRefillRack(gameBoard)) {
                                                recallTiles(selectedSlot);
                                                handleCommand(20, selectedSlot);
                                                showReaction(20, -666, scene);
                                                openDialog(23, scene);
                                            } else {
                                                openDialog(21, scene);
                                            }
                                            break;
                                        case 3:
                                            if (2 == gameBoard.playerMode) {
                                                openDialog(26, scene);
                                            } else {
                                                openDialog(24, scene);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    GameScene.hideDirectionPicker(true, scene);
                                }
                                gameplayHandled = true;
                            }
                            break;

                            case 5: {
                                Board gameBoard = scene.board;
                                Board slotBoard = gameBoard.players[gameBoard.current];
                                GameScene.stopKeyRepeat(scene);
                                if (keyword) {
                                    handleCommand(17, slotBoard);
                                    alignCursor(scene);
                                    layoutMenu(scene);
                                } else {
                                    int targetSlot = findFirstEmpty(slotBoard);
                                    dispatch(14, targetSlot, slotBoard);
                                    showReaction(14, targetSlot, scene);
                                }
                                // Both soft keys end with command 21 on the same slot board, after
                                // either the status update or the move to the target slot.
                                handleCommand(21, slotBoard);
                                showReaction(21, -666, scene);
                                gameplayHandled = true;
                            }
                            break;

                            default:
                                break;
                        }
                    } else if (18 == keyCode) {
                        scene.expanded = true;
                        scene.closing = true;
                        Board gameBoard = scene.board;
                        // Reached only for key 18 with expanded clear. The flag is set first, so
                        // a repeated 18 is swallowed by the check above.
                        GameScene.unschedule(gameBoard.players[gameBoard.current], GameScene.app.cursor.updater);
                    } else {
                        // Any other key is reported unhandled on this screen and is not passed to
                        // handleMenuCommand.
                        gameplayHandled = false;
                    }
                    result = gameplayHandled;
                }
                return result;
            }

            default:
                return GameScene.handleMenuCommand(keyCode, scene);
        }
    }

    // Reads one tagged value: 0 = inline value, 1 = null, otherwise a reference to an already read value.
    public static Object readObject(short expectedType, boolean hasTag, boolean isRoot, Reader reader) {
        // The leading short picks the form. 0 means contents follow, 1 means null, and 2 and above
        // are references numbered from 0 after subtracting 2.
        short refId = GameScene.readCount(reader);
        Object result;
        if (refId == 0) {
            short typeId = expectedType;
            // With hasTag, the stream carries its own type id. Otherwise expectedType is used,
            // which is how the nested reads below force a type.
            if (hasTag) {
                typeId = GameScene.readCount(reader);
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
                    val = new Short(GameScene.readCount(reader));
                    break;

                case 1: {
                    Segment arr = new Segment();
                    val = arr;
                    arr.count = GameScene.readIndex(reader);
                    // Four bytes per int. A negative count makes this array size throw.
                    byte[] bytes = new byte[arr.count * 4];
                    GameScene.readFully(bytes, 0, bytes.length, reader.stream);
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
                    int len = GameScene.readIndex(reader);
                    val = val = readBytes(len, reader);
                    break;
                }

                case 3: {
                    int len = GameScene.readIndex(reader);
                    byte[] data = readBytes(len, reader);
                    Sound sound = new Sound(0);
                    sound.data = data;
                    val = sound;
                    break;
                }

                case 4: {
                    val = new Index(3);
                    readIndex(reader, (Index) val);
                    break;
                }

                case 5: {
                    short count = GameScene.readCount(reader);
                    // Reads count entries of 3 bytes plus 4 more bytes, so count 10 reads 34
                    // bytes.
                    int len = count * 3 + 4;
                    val = val = readBytes(len, reader);
                    break;
                }

                case 6: {
                    val = new Dict(2);
                    ((Dict) val).rows = (short[]) readObject((short) 0x07, false, false, reader);
                    int len = GameScene.readIndex(reader);
                    ((Dict) val).keyTable = new short[len];
                    ((Dict) val).keyTable[0] = GameScene.readCount(reader);
                    break;
                }

                case 7: {
                    short count = GameScene.readCount(reader);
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
                    // rows replace the index's own frames. Several dictionaries can therefore share
                    // one rows array and one key table.
                    dict.descriptor = (Dict) readObject((short) 0x06, false, false, reader);
                    dict.glyphTable = (Index) readObject((short) 0x09, true, false, reader);
                    dict.lineSpacing = readByte(reader);
                    Dict dictDesc = dict.descriptor;
                    Index dictIdx = dict.glyphTable;
                    dictIdx.frames = dictDesc.rows;

                    short data[] = dict.glyphTable.frames;
                    // Each row is 8 shorts, and the low byte of its last short is the key. There
                    // must be at least one row.
                    int rowCount = data.length >> 3;

                    Dict ld = dict.descriptor;
                    // The key table is built only once per descriptor, and keyTable[2] stays nonzero
                    // after that. The minimum and maximum keys are taken from the first and last
                    // rows, so rows must be sorted by key. keyTable must hold 3 entries plus the key
                    // span.
                    if (ld.keyTable[2] == 0) {
                        int minKey = data[7] & 0xff;
                        int maxKey = data[(((rowCount - 1) << 3) + 7)] & 0xff;
                        short[] rowRange = ld.keyTable;
                        // Every key in the span starts at -1, meaning no row. Each row then writes
                        // its own number, so with duplicate keys the last row wins. Keys 5, 6 and
                        // 9 in rows 0, 1 and 2 give keyTable[1]=5, keyTable[2]=5 and keyTable[3..7] = 0,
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
                    GameScene.loadTextBlock(reader, (TextBlock) val);
                    break;

                case 12:
                    val = new Bag(1);
                    GameScene.loadBag(reader, (Bag) val);
                    break;

                case 13:
                    val = new TextBlock(2);
                    GameScene.loadTextBlock(reader, (TextBlock) val);
                    break;

                case 14:
                    val = new Bag(2);
                    GameScene.loadBag(reader, (Bag) val);
                    break;

                case 15:
                    val = new TextBlock(3);
                    GameScene.loadTextBlock(reader, (TextBlock) val);
                    break;

                case 16: {
                    val = new Item(1);
                    Item anim = (Item) val;
                    // kind is whatever the constructor set, so it picks the reader before any
                    // bytes are consumed.
                    if (anim.kind != 0) {
                        GameScene.loadItem(reader, anim);
                    } else {
                        readItem(reader, anim);
                    }
                    break;
                }

                case 17: {
                    val = new Slot(1);
                    Slot tracker = (Slot) val;
                    // Only the extended form carries a trailing array of shorts, read as type 18
                    // without a tag.
                    if (tracker.extended != 0) {
                        readSlot(reader, tracker);
                        tracker.data = (short[]) readObject((short) 0x12, false, false, reader);
                    } else {
                        readSlot(reader, tracker);
                    }
                    break;
                }

                case 18: {
                    // The length here is a count of shorts, itself stored as a short.
                    val = readShorts(GameScene.readCount(reader), reader);
                    break;
                }

                case 19: {
                    val = new Joint();
                    Joint text = (Joint) val;
                    short byteLen = GameScene.readCount(reader);
                    text.bytes = null;
                    text.bytes = readBytes(byteLen, reader);
                    break;
                }

                case 20: {
                    val = new Integer(GameScene.readIndex(reader));
                    break;
                }

                case 21: {
                    val = new TextBlock(0);
                    GameScene.loadTextBlock(reader, (TextBlock) val);
                    break;
                }

                case 22: {
                    val = new Bag(3);
                    GameScene.loadBag(reader, (Bag) val);
                    break;
                }

                case 23: {
                    val = new Bag(0);
                    GameScene.loadBag(reader, (Bag) val);
                    break;
                }

                case 24: {
                    val = new Item(0);
                    Item anim = (Item) val;
                    if (anim.kind != 0) {
                        GameScene.loadItem(reader, anim);
                    } else {
                        readItem(reader, anim);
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
            int parentCount = reader.importCount;
            for (int i = 0; i < parentCount; i++) {
                Reader parent = reader.imports[i];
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



    public static boolean dispatchCommand(final int cmd, final GameScene shell) {
        final Cursor cursor = shell.cursor;
        final Board runState = cursor.board;
        switch (cmd) {
            case 22:
                clearScores(cursor);
                dispatchCommand(2, shell);
                return true;
            case 2:
                focus(GameScene.app.cursor, GameScene.app.cursor);
                shell.closing = true;
                shell.transitionStep = 0;
                return true;
            case 23:
                openPage(12, cursor);
                return true;
            case 19:
                if (cursor.tipsOn) {
                    openPage(21, cursor);
                    return true;
                }
                dispatchCommand(17, shell);
                return true;
            case 13: {
                boolean done = false;
                final J2MEApp midlet = GameScene.midlet;
                if (readMoreGamesMode(midlet) == 2 ||
                        readMoreGamesMode(midlet) == 3) {
                    final String uri = (midlet).getAppProperty("MoreGames-WAP-URI");
                    final String enabled = (midlet).getAppProperty("Browser-Launch-Enabled");
                    // Launches only when Browser-Launch-Enabled is exactly "1" and a URI is set.
                    if (enabled != null && enabled.equals("1") && uri != null) {
                        try {
                            midlet.useWap = true;
                            midlet.moreGamesUrl = uri;
                            exitApp(midlet);
                            done = true;
                        } catch (final Throwable t) {}
                    }
                }
                // A failed exit leaves done false, so mode 3 falls back to scene 8, and mode 2
                // does nothing further.
                if (!done) {
                    if (readMoreGamesMode(GameScene.midlet) == 3) {
                        openPage(8, cursor);
                    }
                }
                return true;
            }
            case 12:
                // Mode 1 shows scene 8 instead of scene 13.
                if (readMoreGamesMode(GameScene.midlet) == 1) {
                    openPage(8, cursor);
                    return true;
                }
                openPage(13, cursor);
                return true;
            case 16:
                shell.closing = true;
                shell.transitionStep = 1;
                return true;
            case 24:
                return dispatchCommand(19, shell);
            case 17:
                openPage(22, cursor);
                return true;
            case 4:
                openPage(5, cursor);
                return true;
            case 15:
                openPage(10, cursor);
                return true;
            case 5:
            case 6:
            case 7: {
                // Clears the first two children before a new run.
                for (int i = 0; i < 2; i++) {
                    runState.players[i] = null;
                }
                runState.phase = 15;
                // Commands 5, 6 and 7 set playerCount to 0, 1 and 2.
                runState.playerMode = 0 + (cmd - 5);
                shell.closing = true;
                shell.transitionStep = 2;
                return true;
            }
            case 25: {
                runState.phase = 0;
                runState.active = true;
                // Picks scene 18, 19 or 20 from playerCount.
                openPage(18 + (runState.playerMode - 0), cursor);
                return true;
            }
            case 10:
                openPage(7, cursor);
                return true;
            case 11:
                openPage(6, cursor);
                return true;
            case 8:
                openPage(15, cursor);
                return true;
            case 21:
                openPage(14, cursor);
                return true;
            case 14:
                openPage(9, cursor);
                return true;
            case 9:
                openPage(17, cursor);
                return true;
            case 18:
                openPage(16, cursor);
                return true;
            case 20:
                openPage(11, cursor);
                return true;
            case 3:
                openPage(4, cursor);
                return true;
            default:
                break;
        }
        // Commands not handled here go to GameScene.dispatchAction.
        return GameScene.runCommand(cmd, shell);
    }

    public final static void saveData(int slot, Cursor cursor) {
        // With skipSave set, nothing is written, not even an empty record.
        if (cursor.skipSave)
            return;
        ResourceStream record = new ResourceStream(makeKey(slot),
                (byte) 1, 3072, 1);
        writeInt(6, record);
        int i;
        // Slot 0 is read back in this order: five flag bytes (sound, music, vibrate, hints,
        // auto-save), level, fast mode, speed, nine 2-byte scores, then three 15-byte words. That
        // makes 71 bytes.
        if (slot == 0) {
            if (cursor.soundOn)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            if (cursor.musicOn)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            if (cursor.vibrationOn)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            if (cursor.tipsOn)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            if (cursor.fifthSetting)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            record.scratch[0] = cursor.level;
            write(record.scratch, 1, record);
            if (cursor.fastMode)
                i = 1;
            else
                i = 0;
            record.scratch[0] = (byte) i;
            write(record.scratch, 1, record);
            record.scratch[0] = cursor.speed;
            write(record.scratch, 1, record);
            int score;
            for (i = 0; i < 9; i++) {
                byte[] bytes = record.scratch;
                // Scores are cut to 16 bits and written high byte first. For example, 300 becomes
                // 0x01, 0x2C.
                score = (short) cursor.scores[i];
                record.scratch[0] = (byte) (0xFF & score >> 8);
                bytes[1] = (byte) (score & 0xFF);
                write(record.scratch, 2, record);
            }
            for (int j = 0; j < 3; j++)
                for (i = 0; i < 15; i++)
                    if (i < GameScene.cStringLength(cursor.bestWords[j].bytes)) {
                        record.scratch[0] = cursor.bestWords[j].bytes[i];
                        write(record.scratch, 1, record);
                    } else {
                        record.scratch[0] = 0;
                        write(record.scratch, 1, record);
                    }
        } else {
            writeState(record, cursor.board);
            // dirty is cleared only after the board has been written.
            cursor.board.active = false;
        }
        GameScene.closeStream(record);
    }

    public static void layoutMenu(final GameScene shell) {
        final Board runState = shell.board;
        final Board chosen = runState.players[runState.current];
        final Board cell = runState.grid;
        final int state = shell.board.state;
        switch (state) {
            case 1:
            case 0:
                commitLast(chosen);
                break;
            case 3:
                placeCellCursor(0, shell);
                break;

            case 4: {
                final Bag grid = childAt(shell.rackMenu.selectedIndex, shell.rackMenu);
                short[] ss = GameScene.clonePair(GameScene.pair(GameScene.absoluteX(grid), absoluteY(grid)));
                GameScene.setPosition((short) (ss[0] - 11), (short) (ss[1] + 5), shell.rackMenuCursor);
                relinkAfter(shell.rackMenu, shell.rackMenuCursor);
                break;
            }
            case 5: {
                final short[] popupSize = GameScene.clonePair(GameScene.cellSize(shell.boardView));
                final short[] anchor = GameScene.clonePair(cell.cursorPos);
                final short[] labels = GameScene.clonePair(GameScene.cellToScreen(anchor[0], anchor[1],
                        true, shell));
                // Large boards use a border of 2 instead of 1.
                int n = 1;
                if (shell.boardView.expanded) {
                    n = 2;
                }
                final int pad = n + n;
                // Width is the popup width plus 18 plus twice the border. A 100-wide popup on a
                // large board gives 122.
                resize((short) (popupSize[0] + 18 + pad), (short) 8, shell.blankPopup);
                final int tx = labels[0] - 9 - n;
                // Centres the 8-high swatch vertically on the popup. A popup height of 20 gives an
                // offset of 28 / 2 - 8 = 6.
                final int ty = labels[1] + (8 + popupSize[1]) / 2 - 8;
                final TextBlock yesLabel = (TextBlock) widgetAt(1, shell.blankPopup);
                GameScene.setPosition((short) (popupSize[0] + 9 + pad), (short) 0, yesLabel);
                final Bag background = shell.blankPopup;
                final short[] pos = GameScene.pair((short) tx, (short) ty);
                GameScene.setPosition(pos[0], pos[1], background);
                break;
            }
            case 2: {
                Piece src = null;
                final int selectedPiece = findSelected(chosen);
                src = chosen.rack[selectedPiece];
                placeRackCursor(src, shell);
                relinkAfter(shell.boardHolder, shell.rackCursor);
                // Kind 3 uses button 0, and all other kinds use button 1.
                if (3 == chosen.turnState) {
                    placeCellCursor(0, shell);
                } else {
                    placeCellCursor(1, shell);
                }
                break;
            }
            default:
                break;
        }
        final TextBlock labelA = shell.cellCursor;
        boolean mask;
        // These visibility rules follow the phases laid out above. labelA shows in phase 3, and in
        // phase 2 unless the piece kind is 3, matching the button chosen there.
        if (state == 3 || (state == 2 && 3 != chosen.turnState)) {
            mask = true;
        }
        else {
            mask = false;
        }
        setVisible(mask, labelA);
        final TextBlock rightLabel = shell.rackCursor;
        boolean mask2;
        if (state == 2) {
            mask2 = true;
        }
        else {
            mask2 = false;
        }
        setVisible(mask2, rightLabel);
        final TextBlock labelC = shell.rackMenuCursor;
        boolean mask3;
        if (state == 4) {
            mask3 = true;
        }
        else {
            mask3 = false;
        }
        setVisible(mask3, labelC);
        final Bag background = shell.blankPopup;
        boolean mask4;
        if (state == 5) {
            mask4 = true;
        }
        else {
            mask4 = false;
        }
        setVisible(mask4, background);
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
        final int newArea = nw * nh;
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
            if (merged - (pool.areas[i] + newArea) <= pool.tolerance) {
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
            areas[n] = newArea; pool.count++;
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
            areas[bj] = newArea;
        }
    }

	public static final void startSound(final int soundId, final boolean force, final Player2 player) {
		// An id of -1 requests no sound.
		if (soundId == -1) {
			return;
		}
		boolean enabled = false;
		// Ids 2, 0 and 9 follow the sound setting, and all others follow the music setting. force
		// plays regardless of both.
		final boolean primary = (soundId == 2 || soundId == 0 || soundId == 9);
		if (primary) {
			enabled = player.owner.soundOn;
		} else {
			enabled = player.owner.musicOn;
		}
		if (force || enabled) {
			player.playingIndex = soundId;
			GameScene.sharedPlayer();
			// Rebinds the channel only when the id differs from the one bound last.
			if (soundId != player.playingId) {
				bindSound(player.sounds[soundId], player.channel);
				player.playingId = soundId;
			}
			final Player2 channel = player.channel;
			// 200 is the MMAPI REALIZED state: the player exists but is not prefetched, so it
			// needs a cache slot before it can start.
			if (GameScene.soundState(channel.current) == 200) {
				final Sound sound = channel.current;
				if (sound.player == null) {
					createPlayer(sound);
				}
				final Player2 shared = getAudioManager();
				boolean mayEvict = true;
				boolean done = false;
				while (!done) {
					// This lock is released at the end of each pass of the retry loop.
					GameScene.acquireLock();
					attempt: {
						try {
							// 300 is the MMAPI PREFETCHED state; an already prefetched player
							// skips slot allocation.
							if (sound.player.getState() != 300) {
								final String contentType = GameScene.contentType(sound);
								final boolean evict = mayEvict;
								int best = Integer.MAX_VALUE;
								int slot = -1;
								final Sound[] entries = shared.sounds;
								GameScene.acquireLock();
								int i = 0;
								// pick a free slot, or else the oldest entry, preferring one with the same content type
								while (true) {
									int target;
									pick: {
										if (i < 4) {
											if (entries[i] != null) {
												// Cost is the slot's stamp plus a large penalty when
												// its content type is a different String object. So an
												// entry with the same content type is replaced first, and
												// otherwise the lowest stamp wins.
												final int cost = shared.stamps[i]
														+ ((GameScene.contentType(entries[i]) == contentType) ? 0 : 1879048192);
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
											GameScene.releaseLock();
											target = i;
										} else if (slot != -1) {
											final Sound old = entries[slot];
											for (int c = 0; c < 1; c++) {
												// An entry still bound to the channel is rebound and
												// deallocated rather than released. The second
												// unlock balances the extra lock taken just above.
												if (shared.channels[c].current == old) {
													GameScene.acquireLock();
													try {
														GameScene.stopSound(old, getAudioManager());
														old.player.deallocate();
													}
													catch (final Throwable t) {}
													GameScene.releaseLock();
													GameScene.releaseLock();
													target = slot;
													break pick;
												}
											}
											closePlayer(old);
											GameScene.releaseLock();
											target = slot;
										} else {
											GameScene.releaseLock();
											target = slot;
										}
									}
									// With no usable slot, the prefetch is skipped and the loop
									// ends.
									if (target == -1) {
										break;
									}
									sound.player.prefetch();
									GameScene.acquireLock();
									shared.sounds[target] = sound;
									// Stamps grow with shared.playingId, so a lower stamp marks an
									// older slot.
									shared.stamps[target] = shared.playingId++;
									GameScene.releaseLock();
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
					GameScene.releaseLock();
				}
			}
			GameScene.acquireLock();
			try {
				// Starts only a prefetched player, and only when neither the channel nor the
				// shared player state is muted.
				if (GameScene.soundState(channel.current) == 300 && !channel.muted && !getAudioManager().muted) {
					channel.current.player.start();
				}
			}
			catch (final Throwable t) {}
			GameScene.releaseLock();
		}
	}

    private static Reader createNode(final int kind, final int nchildren, final int child1, final int child2,
                          final int child3, final int child4, final int child5, final int child6,
                          final Cursor cursor) {
        final Reader parent = cursor.root;
        final Reader action = new Reader();
        action.parent = parent;
        action.id = (short) kind;
        // children is allocated only when nchildren is positive.
        if (nchildren > 0) {
            action.importCount = nchildren;
            action.imports = new Reader[action.importCount];
        }
        // The first -1 child id ends the list, and any later ids are ignored. Children are always
        // loaded queued.
        if (child1 != -1) {
            action.imports[0] = loadNode(child1, true, cursor);
            if (child2 != -1) {
                action.imports[1] = loadNode(child2, true, cursor);
                if (child3 != -1) {
                    action.imports[2] = loadNode(child3, true, cursor);
                    if (child4 != -1) {
                        action.imports[3] = loadNode(child4, true, cursor);
                        if (child5 != -1) {
                            action.imports[4] = loadNode(child5, true, cursor);
                            if (child6 != -1) {
                                action.imports[5] = loadNode(child6, true, cursor);
                            }
                        }
                    }
                }
            }
        }
        return action;
    }

    public final static Reader loadNode(final int n, final boolean queued, final Cursor cursor) {
        // Packages are cached in cursor.packages and built only on first request.
        Reader action = cursor.packages[n];
        if (action == null) {
            switch(n) {
                case 10:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 12:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 13:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 9:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 7:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 5:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 6:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 2:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 0:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 1:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 4:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 3:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 11:
                    action = openResource(n, 0, -1, -1, cursor);
                    break;
                case 22:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 14:
                    action = openResource(n, 1, 4, -1, cursor);
                    break;
                case 17:
                    action = openResource(n, 1, 8, -1, cursor);
                    break;
                case 28:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 23:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 27:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 26:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 29:
                    action = createNode(n, 6, 8, 16, 0, 1, 2, 6, cursor);
                    break;
                case 18:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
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
                    action = openResource(type, 0, -1, -1, cursor);
                    break;
                case 21:
                    action = GameScene.openReader(n, 4, 8, 17, 15, 10, cursor);
                    break;
                case 8:
                    action = openResource(n, 2, 7, 5, cursor);
                    break;
                case 20:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 19:
                    action = GameScene.openReader(n, 4, 8, 17, 15, 3, cursor);
                    break;
                case 24:
                    action = GameScene.openReaderDefault(n, 3, 8, 17, 15, cursor);
                    break;
                case 25:
                    action = GameScene.openReader(n, 4, 8, 17, 15, 3, cursor);
                    break;
                default:
                    break;
            }
        }
        final Reader[] nodes = cursor.packages;
        int busy;
        // Only states 0 and 6 count as idle. A state-0 node is marked 1 and then queued or loaded
        // at once, while a state-6 node is left as it is.
        if (action.status != 6 && action.status != 0) {
            busy = 1;
        } else {
            busy = 0;
        }
        if (busy == 0 && action.status != 6) {
            if (queued) {
                final Vector queue = GameScene.app.loadQueue;
                action.status = 1;
                queue.addElement(action);
            }
            else {
                action.status = 1;
                loadNow(action);
            }
        }
        // Every request resets the stamp, whether or not the node was cached.
        action.stamp = 0;
        nodes[n] = action;
        return cursor.packages[n];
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
            int capacity = (GameScene.cStringLength(text.bytes) >> 3) + 8;
            short[] starts = new short[capacity];
            short[] widths = new short[capacity];
            short lines = 1;
            starts[0] = 0;
            while (true) {
                // The text is zero-terminated.
                byte ch = text.bytes[pos];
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
                        last = text.bytes[breakPos];
                    } else if (breakPos > 0) {
                        last = text.bytes[breakPos - 1];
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
                byte ch = text.bytes[pos - 1];
                lineWidth += charWidth(ch, lineWidth == 0, true, font)
                        - charWidth(ch, lineWidth == 0, false, font);
            }
            lineStarts[lines] = pos;
            lineWidths[lines - 1] = (short) lineWidth;
            block.lineStarts = lineStarts;
            block.lineWidths = lineWidths;
            block.lineCount = lines;
            block.layoutWidth = width;
            // Spacing is counted only between lines. For example, 3 lines with font height 10 and
            // spacing 2 give 2*12 + 10 = 34.
            resize(width,
                    (short) ((lines - 1) * (fontHeight(font) + font.lineSpacing) + fontHeight(font)), block);
        }
    }

    private static void placeCellCursor(final int buttonIndex, final GameScene shell) {
        final Board cell = shell.board.grid;
        final TextBlock label = shell.cellCursor;
        Index image;
        if (shell.boardView.expanded) {
            image = shell.largeCursorSprite;
        }
        else {
            image = shell.smallCursorSprite;
        }
        label.sprite = image;
        GameScene.setText(label.content, label);
        setFrame(buttonIndex, shell.cellCursor);
        final short xPos = cell.cursorPos[0];
        final short yPos = cell.cursorPos[1];
        final GameScene board = shell.boardView;
        // The offset is 1, or 2 on a large board, the same border used by the popup.
        final short[] ss = GameScene.pair((short) 1, (short) 1);
        if (board.expanded) {
            ss[0] = 2;
            ss[1] = 2;
        }
        final short[] ss2 = GameScene.clonePair(GameScene.cellPosition(xPos, yPos, board));
        final short[] ss3 = GameScene.clonePair(GameScene.pair((short) (ss2[0] - ss[0]), (short) (ss2[1] - ss[1])));
        final short[] ss4 = GameScene.clonePair(scrollOffset(shell.boardView));
        final short tileWidth = GameScene.absoluteX(shell.boardHolder);
        // Places the label at the cell's bottom-right corner, relative to the board scene's
        // origin.
        final short x = (short) (ss3[0] + tileWidth - ss4[0]);
        final short tileHeight = absoluteY(shell.boardHolder);
        final short[] ss5 = GameScene.clonePair(GameScene.pair(x, (short) (ss3[1] + tileHeight - ss4[1])));
        GameScene.setPosition(ss5[0], ss5[1], shell.cellCursor);
        relinkAfter(shell.boardHolder, shell.cellCursor);
    }








	public static void updateHud(GameScene gameScene) {
		Board gameState = gameScene.board;
		Board activePlayer = gameState.players[gameState.current];
		int leftImage = 13;
		int rightImage = 13;

		switch (gameState.state) {
			case 0:
				rightImage = 11;
				if (14 == gameScene.board.phase) {
					leftImage = 4;
					rightImage = 10;
				}
				break;
			case 1:
				leftImage = 1;
				rightImage = 11;
				int depthKey = gameScene.board.base;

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

				if (3 == activePlayer.turnState) {
					leftImage = 8;
					rightImage = 12;
				}
				else {
					leftImage = 16;
					rightImage = 9;
				}
				break;
			case 3:
				Board owner = gameScene.board.grid;
				rightImage = 11;
				short[] touchAnchor = GameScene.clonePair(owner.cursorPos);
				boolean blankTile0 = hasMatch(owner);
				if (blankTile0 == false && GameScene.isCellEmpty(touchAnchor[0], touchAnchor[1],
						owner) && isRackEmpty(activePlayer) == false) {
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

		GameScene.setButtonLabel(false, gameScene.buttonLabels[leftImage], gameScene);
		GameScene.setButtonVisible(false, 13 != leftImage, gameScene);

		GameScene.setButtonLabel(true, gameScene.buttonLabels[rightImage], gameScene);
		GameScene.setButtonVisible(true, 13 != rightImage, gameScene);
	}

	public static void stepBag(int delta, boolean stay, Bag set) {
		if (set.kind != 3) {


			int start = set.selectedIndex;
			int select = start;

			int size = set.itemCount;

			boolean move = set.looping;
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
					if (hide && !((Bag)set.items[select]).selectable) {
						select = set.selectedIndex;
					}
					break;
				}
			} while (hide && !((Bag)set.items[select]).selectable);
			if (stay) {
				if (set.lastSelected != set.selectedIndex) {
					set.selectedIndex = set.lastSelected;
				}

				GameScene.selectChild(select, true, set);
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
				computeAlignment(tileBounds, tiles[i], true, set.alignTarget);
				if (tileBounds[1] > 0) {
					curr = i;
					break;
				}
			}
		}
		else {
			for (int i = set.itemCount - 1; i >= 0; i--) {
				computeAlignment(tileBounds, tiles[i], false, set.alignTarget);
				if (tileBounds[1] < 0) {
					curr = i;
					break;
				}
			}
		}

		if (curr >= 0) {
			Drawable item = tiles[curr];
			if (item instanceof TextBlock && GameScene.isKindOf(((TextBlock)item).format, (byte)0)) {
				Dict dict = ((TextBlock)tiles[curr]).font;
				Bag container = set.alignTarget;
				int size = fontHeight(dict);

				scrollBy((short)0, (short)(delta * (dict.lineSpacing + size)), container);
			}
			else {
				Bag container = set.alignTarget;
				Drawable target = tiles[curr];

				boolean stepStop = (delta == 1) ? true : false;
				GameScene.alignTo(target, stepStop, container);
			}
			if (set.kind == 3) {
				refreshBag(set);
				return;
			}
			layoutBag(set);
		}
	}

	public static void movePiece(int now, int elapsed, Piece piece) {
		if (elapsed == 0) {
			elapsed = 1;
		}

		if (!isMoving(piece)) {
			return;
		}
		piece.duration -= elapsed;
		int prevX = piece.posX;
		int prevY = piece.posY;

		int deltaX = (piece.speedX * elapsed + piece.accelX / 2 * (elapsed * elapsed)) / 1000;
		int deltaY = (piece.speedY * elapsed + piece.accelY / 2 * (elapsed * elapsed)) / 1000;

		piece.speedX += piece.accelX * elapsed;
		piece.speedY += piece.accelY * elapsed;
		piece.posX += deltaX;
		piece.posY += deltaY;

		int targetX = piece.target[0] * 1000;
		int targetY = piece.target[1] * 1000;

		if ((prevX <= targetX && targetX <= piece.posX) || (prevX >= targetX && targetX >= piece.posX) || piece.duration <= 0) {
			piece.posX = piece.target[0] * 1000;
			piece.speedX = 0;
			piece.accelX = 0;
		}

		if ((prevY <= targetY && targetY <= piece.posY) || (prevY >= targetY && targetY >= piece.posY) || piece.duration <= 0) {
			piece.posY = piece.target[1] * 1000;
			piece.speedY = 0;
			piece.accelY = 0;
		}

		GameScene.setPosition((short)(piece.posX / 1000), (short)(piece.posY / 1000), piece);
	}


	private static void readIndex(Reader reader, Index index) {
		byte type = index.type;
		if (type != 3) {
			if (type != 0) {
				Index source = (Index)readObject((short)-21, true, false, reader);
				index.width = source.width;
				index.height = source.height;
				byte[] array = (byte[])readObject((short)5, false, false, reader);
				GameScene.createPalettedImage(source.data, array, index);
				index.data = null;
				return;
			}
			index.frames = (short[])readObject((short)7, false, false, reader);
			index.source = (Index)readObject((short)-21, true, false, reader);
			return;
		}

		// Type 3 data is stored in pieces and reassembled into one buffer before decoding
		int size = GameScene.readIndex(reader);
		short paletteSize = GameScene.readCount(reader);
		short alphaSize = GameScene.readCount(reader);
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

		int offset = readChunk(reader, 17, array, GameScene.writeChars("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", array, 0)) + paletteBytes;

		if (alphaSize > 0) {
			array[offset++] = 0;
			array[offset++] = 0;
			array[offset++] = (byte)(alphaSize >>> 8);
			array[offset++] = (byte)(alphaSize & 0xff);

			offset = readChunk(reader, alphaSize + 4, array, GameScene.writeChars("\u7452\u4e53", array, offset));
		}

		GameScene.writeChars("\u0000\u0000\u4945\u4e44\uae42\u6082", array, readChunk(reader, size - 21, array,
				GameScene.writeChars("", array, readChunk(reader, 4, array, offset))));

		GameScene.createPalettedImage(array, (byte[])readObject((short)5,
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

					drawImage(index, (short)(clipStartX + drawOffsetX),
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
		Board game = gameScene.board;
		Board activePlayer = game.players[game.current];

		boolean hudChanged = false;
		int sound = -1;
		boolean isIdle = true;

		for (int i = 0; i < 7; i++) {
			if (isMoving(activePlayer.rack[i])) {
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
				if (!gameScene.boardView.expanded) {
					largeBoard = true;
				}
				else {
					largeBoard = false;
				}

				setLargeBoard(largeBoard, gameScene);

				GameScene.updateTilesLeft(gameScene);
				break;

			case 10:
				dispatch(7, 1, activePlayer);
				break;

			case 11:
				if (1 == activePlayer.turnState) {
					GameScene.showDirectionPicker(gameScene);
				}
				break;

			case 12:
				handleTurnEnd(gameScene);
				break;

			case 13:
				handleCommand(2, activePlayer);
				showReaction(2, -666, gameScene);
				break;

			case 14:
				handleCommand(3, activePlayer);
				showReaction(3, -666, gameScene);
				break;

			case 15:
				int focus = findSelected(activePlayer);
				if (!activePlayer.rack[focus].selected) {
					sound = 11;
				}
				dispatch(0, findSelected(activePlayer), activePlayer);
				hudChanged = true;
				break;
			case 16:
				focus = findSelected(activePlayer);
				if (activePlayer.rack[focus].selected) {
					sound = 12;
				}
				dispatch(1, findSelected(activePlayer), activePlayer);
				hudChanged = true;
				break;
			default:
				break;
		}
		if (sound != -1) {
			GameScene.playEffect(sound, gameScene.cursor.soundPlayer);
		}
		if (hudChanged) {
			updateHud(gameScene);
		}
	}

	public static final void alignBag(Bag bag) {
		if (bag.itemCount > 0) {
			Drawable first = bag.items[0];
			Drawable last = bag.items[bag.itemCount - 1];
			Bag container = bag.alignTarget;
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
			GameScene.setScroll(scrollX, scrollY, container);
		}
		refreshBagFlag(bag);
		if (bag.kind != 3) {
			layoutBag(bag);
			return;
		}
		refreshBag(bag);
	}

	public static final void openPage(int page, Cursor cursor) {
		if (cursor.pageDepth != -1) {
			GameScene.closeScene(0);
		}
		// Page 23 reopens the page below the current one on the stack
		if (page == 23) {
			if (cursor.pageStack[cursor.pageDepth - 1] == 12) {
				cursor.pageDepth--;
			}
			page = cursor.pageStack[cursor.pageDepth - 1];
			cursor.pageDepth -= 2;
		}
		int packageId = -1;
		if (page >= 8 && page <= 8) {
			packageId = 22;
		}
		else if (page >= 9 && page <= 14) {
			packageId = 26;
		}
		else {
			switch (page) {
				case 0:
					packageId = 11;
					break;
				case 1:
					packageId = 12;
					break;
				case 2:
					packageId = 13;
					break;
				case 3:
					packageId = 14;
					break;
				case 4:
					cursor.pageDepth = -1;
					packageId = 21;
					break;
				case 5:
					packageId = 19;
					break;
				case 6:
					packageId = 18;
					break;
				case 7:
					packageId = 20;
					break;
				case 15:
					packageId = 23;
					break;
				case 16:
					packageId = 24;
					break;
				case 17:
					packageId = 27;
					break;
				case 18:
				case 19:
				case 20:
					packageId = 25;
					break;
				case 21:
					packageId = 28;
					break;
				case 22:
					cursor.pageDepth = -1;
					packageId = 29;
					break;
				default:
					break;
			}
		}
		GameScene scene = null;
		if (page >= 0 && page <= 3) {
			scene = new GameScene(cursor, page, packageId, 1);
		}
		else if (page >= 4 && page <= 21) {
			if (page >= 8 && page <= 8) {
				scene = new GameScene(cursor, page, packageId, page - 8, 3);
			}
			else if (page >= 9 && page <= 14) {
				scene = new GameScene(cursor, page, packageId, page - 9, 8);
			}
			else {
				switch (page) {
					case 4:
					case 5:
					case 7:
					case 16:
					case 21:
						scene = new GameScene(cursor, page, packageId, 12);
						break;
					case 6:
						scene = new GameScene(cursor, page, packageId, 4);
						break;
					case 15:
						scene = new GameScene(cursor, page, packageId, 9);
						break;
					case 17:
						scene = new GameScene(cursor, page, packageId, 2);
						break;
					case 18:
					case 19:
					case 20:
						scene = new GameScene(cursor, page, packageId, 7);
						break;
					default:
						break;
				}
			}
		}
		else if (page == 22) {
			scene = new GameScene(cursor, page, packageId, 11);
		}
		cursor.pageDepth++;
		cursor.pageStack[cursor.pageDepth] = page;
		linkAfter(cursor, scene);
		startTransition((byte)2, scene, -2);
	}

	public static void setLargeBoard(boolean largeBoard, GameScene gameScene) {
		GameScene boardScene = gameScene.boardView;
		boardScene.expanded = largeBoard;
		short[] boardSize = GameScene.pair((short)151, (short)151);
		if (boardScene.expanded) {
			boardSize[0] = 305;
			boardSize[1] = 305;
		}
		resize(boardSize[0], boardSize[1], boardScene);

		layoutMenu(gameScene);

		Board grid = gameScene.board.grid;
		short[] tileBounds = GameScene.clonePair(GameScene.cellInnerSize(gameScene.boardView));
		for (int i = 0; i < 7; i++) {
			Piece tile = grid.rack[i];
			resize(tileBounds[0], tileBounds[1], tile);
			if (GameScene.hasLetter(tile)) {
				updatePiece(tile);
			}
		}

		if (largeBoard) {
			short[] scroll = GameScene.clonePair(scrollOffset(gameScene.boardView));
			GameScene.setScroll(scroll[0], scroll[1], gameScene.boardHolder);
			return;
		}
		GameScene.setScroll((short)0, (short)0, gameScene.boardHolder);
	}

	public static final void readSettings(int set, Cursor cursor) {
		Joint keyName = new Joint(makeKey(set));

		if (!GameScene.recordStoreExists(keyName)) {
			return;
		}

		ResourceStream cell = new ResourceStream(keyName, (byte)0, 1);

		if (cell.valid && readInt(cell) == 6) {
			if (set == 0) {
				boolean soundOn;
				if (readByte(cell) != 0) {
					soundOn = true;
				}
				else {
					soundOn = false;
				}
				cursor.soundOn = soundOn;

				boolean musicOn;
				if (readByte(cell) != 0) {
					musicOn = true;
				}
				else {
					musicOn = false;
				}
				cursor.musicOn = musicOn;

				boolean vibrationOn;
				if (readByte(cell) != 0) {
					vibrationOn = true;
				}
				else {
					vibrationOn = false;
				}
				cursor.vibrationOn = vibrationOn;

				boolean tipsOn;
				if (readByte(cell) != 0) {
					tipsOn = true;
				}
				else {
					tipsOn = false;
				}
				cursor.tipsOn = tipsOn;

				boolean fifthSetting;
				if (readByte(cell) != 0) {
					fifthSetting = true;
				}
				else {
					fifthSetting = false;
				}
				cursor.fifthSetting = fifthSetting;

				cursor.level = readByte(cell);
				boolean fastMode;
				if (readByte(cell) != 0) {
					fastMode = true;
				}
				else {
					fastMode = false;
				}
				cursor.fastMode = fastMode;

				cursor.speed = readByte(cell);

				// Big-endian 16-bit values
				for (int i = 0; i < 9; i++) {
					int[] values = cursor.scores;
					short value = (short)(((cell.buffer[cell.totalSize] & 255) << 8) + (cell.buffer[cell.totalSize + 1] & 255));
					cell.totalSize += 2;
					values[i] = value;
				}

				for (int y1 = 0; y1 < 3; y1++) {
					for (int x1 = 0; x1 < 15; x1++) {
						cursor.bestWords[y1].set(x1, readByte(cell));

					}
				}

			}
			else {
				readState(cell, cursor.board);
			}
		}

		GameScene.closeStream(cell);
	}

	public static void refreshView(GameScene gameScene) {
		GameScene.showLoading(false, gameScene.cursor);
		linkAfter(gameScene, gameScene.contentBag);
		Bag bag = (Bag)gameScene.menu;


		Drawable item = (Bag)widgetAt(0, bag);
		short offset = (short)((absoluteY(item) - absoluteY(bag)) / 16 * 16);
		GameScene.setPosition(item.x, offset, item);
		GameScene.selectChild(0, false, bag);




		if (gameScene.page == 4 && readMoreGamesMode(GameScene.midlet) == 0) {
			Bag board = (Bag)gameScene.menu;
			Bag bar = (Bag)board.items[5];
			Drawable option = (Bag)board.items[6];
			setVisible(false, bar);
			setSelectable(false, bar);
			GameScene.setPosition(option.x, bar.y, option);
			refreshBagFlag(board);
			if (board.kind != 3) {
				layoutBag(board);
			}
			else {
				refreshBag(board);
			}
		}
		focus(gameScene.menu, GameScene.app.cursor);
	}

	public static void openStream(Joint name, byte mode, int size, boolean flag, ResourceStream cell) {
		cell.scratch = new byte[4];
		cell.mode = mode;
		cell.size = -1;
		cell.name = new Joint(name);
		switch (cell.mode) {
			case 0: {
				if (cell.size < 0) {
					Joint storeKey = cell.name;
					int recordSize = 0;
					try {
						RecordStore store = RecordStore.openRecordStore(GameScene.toJavaString(storeKey), true);
						try {
							recordSize = store.getRecordSize(store.getNextRecordID() - 1);
						}
						finally {
							store.closeRecordStore();
						}
					}
					catch (RecordStoreException e) {
					}
					cell.size = recordSize;
				}
				cell.capacity = cell.size;
				cell.buffer = new byte[cell.capacity];
				cell.buffer = GameScene.accessRecordStore(cell.name, null, 0, false);
				int length;
				if (cell.buffer == null) {
					length = -1;
				}
				else {
					cell.capacity = cell.buffer.length;
					cell.size = cell.capacity;
					length = cell.capacity;
					cell.chunkLength = length;
					cell.totalSize = 4;
				}
				if (length == -1) {
					cell.valid = false;
					return;
				}
				// The record is valid when the value stored at its start matches the checksum of the rest
				int sum = (int)crc32(cell.buffer, 4, cell.chunkLength - 4);
				cell.totalSize = 0;
				int stored = readInt(cell);
				cell.totalSize = 4;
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
				cell.size = 4;
				cell.totalSize = 4;
				cell.chunkLength = 4;
				cell.valid = true;
				break;
			default:
				break;
		}
	}

	private static void refreshBagFlag(Bag bag) {
		if (bag.beforeMark != null) {
			boolean scrollable = false;
			if (bag.itemCount > 0) {
				short[] itemBounds = new short[2];
				computeAlignment(itemBounds, bag.items[0], false, bag.alignTarget);
				boolean firstX = itemBounds[0] == 0;
				boolean firstY = itemBounds[1] == 0;
				computeAlignment(itemBounds, bag.items[bag.itemCount - 1], false, bag.alignTarget);
				boolean lastX = itemBounds[0] == 0;
				boolean lastY = itemBounds[1] == 0;
				if (firstX && firstY && lastX && lastY) {
					scrollable = false;
				}
				else {
					scrollable = true;
				}
			}
			setVisible(scrollable, bag.beforeMark);
			setVisible(scrollable, bag.afterMark);
		}
	}


    /**
     * Starts a game of the chosen playerMode before its saved game, if any, is read: the game is
     * reset (event 0) and no dialog or rack interaction of the last game is left in the UI state.
     */
    public static void startGame(Board game) {
        setPhase(0, -666, game);
        game.state = 0;
    }

    /**
     * Last step of building the board screen: reads the dictionaries, starts a game that was just
     * reset, resumes an interrupted turn and puts the model on screen.
     */
    public static void startBoard(GameScene scene) {
        Board game = scene.board;
        Cursor cursor = scene.cursor;
        // The board package imports packages 0, 1 and 2, so the dictionaries are loaded by now.
        readSetup(loadNode(0, false, cursor), game.mainDictionary);
        readSetup(loadNode(1, false, cursor), game.extraDictionary);
        readSetup(loadNode(2, false, cursor), game.humanDictionary);
        // The letter masks are not saved: both tables are built again from the letters,
        // the second with the board transposed, as the word check builds them.
        byte[] prefix = new byte[16];
        byte[] suffix = new byte[16];
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 15; col++) {
                    if (getCellByte(row, col, game.grid) != 32) {
                        scanCrossWords(row, col, prefix, suffix, game.grid);
                    }
                }
            }
            GameScene.transposeBoard(game.grid);
        }
        int seats = 2 == game.playerMode ? 1 : 2;
        if (0 == game.phase) {
            // setPhase(0) leaves a new game at phase 0 with empty racks. The first player is
            // drawn and the other seat's rack is filled at once; phase 7 then deals player 0's
            // rack with flying tiles. Every seat needs tiles before the first turn ends, or
            // anyRackEmpty ends the game.
            setPhase(1, -666, game);
            for (int i = 1; i < seats; i++) {
                fillFromBag(game.players[i]);
            }
            game.phase = 7;
        }
        // The flying tile is drawn like a rack tile.
        resize(scene.tileSprite.width, scene.tileSprite.height, scene.flyingPiece);
        // Sizes the placed tiles to the board view's cells and lays out the overlays.
        setLargeBoard(scene.boardView.expanded, scene);
        GameScene.syncRack(scene);
        hideRacks(scene);
        // Only two humans take turns at the rack; otherwise it shows player 0's.
        refreshPlayer(1 == game.playerMode ? game.current : 0, scene);
        highlightPlayer(game.current, scene);
        for (int i = 0; i < seats; i++) {
            setCounter(i, game.players[i].score, scene);
        }
        GameScene.updateTilesLeft(scene);
        Board player = game.players[game.current];
        if (4 == game.phase && 0 == game.state) {
            // readState put a human back to the rack UI (command 20), whose screen side follows
            // here. A computer that had not placed its word yet searches again: the teardown took
            // it off the timeline.
            if (!isComputer(player) && 1 == player.turnState) {
                showReaction(20, -666, scene);
            } else if (isComputer(player) && 2 == player.turnState && hasNoTiles(game.grid)) {
                handleCommand(19, player);
            }
        }
        // A dialog that was open when the board was left is shown again.
        if (1 == game.state) {
            openDialog(game.base, scene);
        }
        updateHud(scene);
    }

    /**
     * The flying tile has landed: the rack tile it carried, the last tile of the rack being
     * refilled (player phase - 2), which the refill hid, is shown, and the flying tile is emptied.
     */
    public static void dropPiece(GameScene scene) {
        Board game = scene.board;
        Board player = game.players[game.phase - 2];
        Piece piece = player.rack[GameScene.countRackPieces(player) - 1];
        setPieceActive(true, piece);
        invalidate(piece);
        Piece flying = scene.flyingPiece;
        flying.letter = 32;
        invalidate(flying);
    }

    /**
     * Before the rack menu takes over the rack UI: the focused tile, if it was raised to be carried
     * along the rack, is put down in its slot.
     */
    public static void lowerFocused(Board player) {
        setPieceState(findSelected(player), false, player);
    }

    /** Takes every player's rack off the rack area and off the timeline. */
    public static void hideRacks(GameScene scene) {
        Board game = scene.board;
        for (int i = 0; i < (2 == game.playerMode ? 1 : 2); i++) {
            Piece[] rack = game.players[i].rack;
            for (int k = 0; k < 7; k++) {
                linkAfter(null, rack[k]);
                GameScene.unschedule(rack[k], GameScene.app.cursor.updater);
            }
        }
    }

    /**
     * Marks the panel of the player whose turn it is; 2 marks nobody. The marks are the
     * decorations the board build puts over the player panels, pieces[12] and pieces[13].
     */
    public static void highlightPlayer(int player, GameScene scene) {
        for (int i = 0; i < 2; i++) {
            setVisible(i == player, scene.pieces[12 + i]);
        }
    }

    /**
     * Shows player index's rack in the rack area: each tile at the place of its slot, raised when
     * selected, and on the timeline so it can move.
     */
    public static void refreshPlayer(int index, GameScene scene) {
        Piece[] rack = scene.board.players[index].rack;
        for (int i = 0; i < 7; i++) {
            Piece piece = rack[i];
            // Rack tiles have the size of the board scene's tile image, which drawTile draws.
            resize(scene.tileSprite.width, scene.tileSprite.height, piece);
            linkAfter(scene.rackHolder, piece);
            addToList(piece, GameScene.app.cursor.updater);
            GameScene.moveToSlot(piece.column, piece);
            GameScene.setSelected(piece.selected, piece);
        }
    }

    /**
     * Shows the score of a word in the message box, centred under the word that runs from cell
     * (startX, startY) to cell (endX, endY). The board screen hides the box when its time is up.
     */
    public static void showHint(short startX, short startY, short endX, short endY, short score, GameScene scene) {
        Bag box = scene.messageBox;
        GameScene.setText(new Joint(score), scene.messageText);
        short[] start = GameScene.clonePair(GameScene.cellToScreen(startX, startY, true, scene));
        short[] end = GameScene.clonePair(GameScene.cellToScreen(endX, endY, true, scene));
        short[] size = GameScene.clonePair(GameScene.cellSize(scene.boardView));
        GameScene.setPosition((short) ((start[0] + end[0] + size[0] - box.width) / 2), (short) (end[1] + size[1]),
                box);
        setVisible(true, box);
    }

    /**
     * Dialog 22 (no tile marked for exchange) ends the marking: the current player goes back to
     * the rack UI, whose screen side the dialog's close shows (reaction 20 alone).
     */
    public static void returnToRack(GameScene scene) {
        Board game = scene.board;
        handleCommand(20, game.players[game.current]);
    }


    /**
     * The screen's side of player command cmd, run after handleCommand/dispatch: sets the UI state
     * (2 rack, 3 board cursor, 5 blank letter, 0 none) and lays out the overlays and soft keys. arg
     * is the rack slot for 13 and 14, otherwise -666.
     */
    public static void showReaction(int cmd, int arg, GameScene scene) {
        Board game = scene.board;
        Board player = game.players[game.current];
        switch (cmd) {
            case 8:
            case 20: {
                // The rack UI needs a focused tile; a focus left on an empty slot moves to the
                // first tile.
                int slot = findSelected(player);
                if (slot == -1 || !isOccupied(slot, player)) {
                    for (slot = 0; slot < 6 && !isOccupied(slot, player); slot++) {
                    }
                    dispatch(4, slot, player);
                }
                game.state = 2;
                break;
            }
            case 13: {
                // The placed tile flies from its rack slot to the cursor cell inside the first
                // content child; the tick moves it into the board view once it has landed. The
                // rack slot is emptied here, as take-back (14) and recall refill empty slots.
                Piece tile = game.grid.rack[tailCount(game.grid)];
                Piece from = player.rack[arg];
                Bag layer = (Bag) widgetAt(0, scene.contentBag);
                short dx = (short) (layer.scrollX - GameScene.absoluteX(layer));
                short dy = (short) (layer.scrollY - absoluteY(layer));
                short[] cell = GameScene.clonePair(GameScene.cellToScreen(tile.column, tile.row, true, scene));
                addPiece(layer, tile);
                GameScene.placePiece(GameScene.pair((short) (GameScene.absoluteX(from) + dx), (short) (absoluteY(from) + dy)), tile);
                GameScene.launchPiece(GameScene.pair((short) (cell[0] + dx), (short) (cell[1] + dy)), 0, 0, 300, tile);
                discardTile(arg, player);
                commitLast(player);
                // A blank keeps the cursor on its cell and asks for its letter.
                if ((tile.letter & 64) != 0) {
                    game.state = 5;
                }
                alignCursor(scene);
                break;
            }
            case 14:
                invalidate(player.rack[arg]);
                break;
            case 21:
                // A rejected move stopped the board animation; it runs again on the board.
                if (!isRunning(scene.boardAnimation)) {
                    Item animation = scene.boardAnimation;
                    animation.time = 0;
                    animation.running = true;
                }
                game.state = 3;
                alignCursor(scene);
                break;
            case 22:
                // Rejected (turn state 6): dialog 4 to 8 gives reason 1 to 5 and the stopped
                // animation lets the tick return to the board after 2 s, unless a key does first.
                if (6 == player.turnState) {
                    scene.boardAnimation.running = false;
                    scene.waitTimer = 0;
                    openDialog(3 + player.limit, scene);
                    return;
                }
                game.state = 0;
                break;
            case 23:
            case 24:
                game.state = 0;
                break;
            default:
                break;
        }
        layoutMenu(scene);
        updateHud(scene);
    }

    /**
     * Opens in-game dialog id (UI state 1): its text is object 15 + id of package 16, shown in the
     * message box. The state-1 branch of changeScene answers and closes it.
     */
    public static void openDialog(int id, GameScene scene) {
        Board game = scene.board;
        Bag box = scene.messageBox;
        game.base = id;
        game.state = 1;
        GameScene.setText((Joint) objectAt(15 + id, loadNode(16, true, scene.cursor)), scene.messageText);
        GameScene.setPosition(GameScene.alignOffset((byte) 1, scene.contentBag.width, box.width),
                GameScene.alignOffset((byte) 1, scene.contentBag.height, box.height), box);
        setVisible(true, box);
        layoutMenu(scene);
        updateHud(scene);
    }

    /**
     * Key press (-122) or release (-121) that reached the scene. Soft keys 17 and 18 run the
     * command of the left or right button. Returns whether the key was used.
     */
    public static boolean onKey(byte key, boolean pressed, GameScene scene) {
        switch (scene.screenType) {
            case 0:
            case 1:
                // Any key skips a splash screen.
                return pressed && changeScene(key, scene);

            case 11: {
                Board game = scene.board;
                if (!pressed) {
                    // FIRE in the board cursor UI acts on release, so changeScene can tell a short
                    // press (heldTime < 500) from the 2 s hold that recalls every tile.
                    if (key == scene.heldKey) {
                        if (17 == key && scene.leftButton.visible) {
                            changeScene(scene.leftButton.action, scene);
                        }
                        scene.heldKey = 0;
                    }
                    return true;
                }
                if (18 == key || (17 == key && 3 != game.state)) {
                    return changeScene(17 == key ? scene.leftButton.action : scene.rightButton.action, scene);
                }
                // The held key is kept for the tick, which repeats it in states 2, 3 and 5.
                scene.heldKey = key;
                scene.heldTime = 0;
                switch (game.state) {
                    case 2:
                        handleCommandKey(key, scene);
                        break;
                    case 3:
                        applyBoardAction(key, scene);
                        break;
                    case 4:
                        if (15 == key || 16 == key) {
                            GameScene.rotateDirection(15 == key, scene);
                            layoutMenu(scene);
                        }
                        break;
                    case 5:
                        GameScene.applyAction(key, scene);
                        break;
                    default:
                        break;
                }
                return true;
            }

            default:
                if (!pressed) {
                    return false;
                }
                if (17 == key) {
                    return changeScene(scene.leftButton.action, scene);
                }
                if (18 == key) {
                    return changeScene(scene.rightButton.action, scene);
                }
                if (7 == scene.screenType) {
                    // Setup page: the goal and the level list take the arrow keys of their
                    // direction, and a step runs the chosen item's command (34, 36) to store it.
                    for (int i = 0; i < 2; i++) {
                        Bag group = 0 == i ? scene.primaryOptions : scene.secondaryOptions;
                        Bag choices = (Bag) widgetAt(1, group);
                        if (group.selectable && choices.handleEvent(scene, -122, key)) {
                            return changeScene(childAt(choices.selectedIndex, choices).action, scene);
                        }
                    }
                }
                // The menu's items are not children of the menu, so the keys never pass through
                // it on their way up; the menu list is stepped from here.
                return scene.menu.handleEvent(scene, -122, key);
        }
    }

    /** Key action in the board cursor UI (state 3); the tick repeats it while the key is held. */
    public static void applyBoardAction(byte key, GameScene scene) {
        switch (key) {
            case 13:
            case 14:
            case 15:
            case 16:
                // LEFT, RIGHT, UP and DOWN move the grid cursor: commands 11, 12, 9 and 10.
                handleCommand(key < 15 ? key - 2 : key - 6, scene.board.grid);
                alignCursor(scene);
                layoutMenu(scene);
                updateHud(scene);
                break;
            case 8:
            case 12:
                // Zoom and submit work as in the rack UI.
                handleCommandKey(key, scene);
                break;
            default:
                break;
        }
    }

    /** Dialog 1, positive: the current player ends the turn without a move, as a pass. */
    public static void finishTurn(GameScene scene) {
        Board game = scene.board;
        Board player = game.players[game.current];
        recallTiles(player);
        handleCommand(24, player);
        showReaction(24, -666, scene);
    }

    /** Dialog 9, after the menu opens: the game ends now (event 11, final scores, phase 9). */
    public static void closeRound(GameScene scene) {
        setPhase(11, -666, scene.board);
    }

    /**
     * After recall-all (recallTiles, FIRE held 2 s): recallTiles compacted the rack, so every
     * rack tile is moved to the place of its slot; then the soft keys follow the emptied cell.
     */
    public static void cancelMove(GameScene scene) {
        Board game = scene.board;
        Board player = game.players[game.current];
        for (int i = 0; i < 7; i++) {
            GameScene.moveToSlot(i, player.rack[i]);
        }
        collectTiles(player);
        updateHud(scene);
    }

    /**
     * Game over (phase 9): opens the dialog of the end reason, found again from the tests of
     * checkCriticalPosition as no field keeps it. 12 a rack is empty, 13 six scoreless turns,
     * goals 1 to 4 give 14, 15, 31, 32, and 16 any other end (the solo game's pass, a forced end).
     */
    public static void finishScene(GameScene scene) {
        Board game = scene.board;
        int dialog = 16;
        if (anyRackEmpty(game)) {
            dialog = 12;
        } else if (game.chosenTile >= 6) {
            dialog = 13;
        } else if (game.extraBits != 0 && !(2 == game.playerMode && game.players[0].lastAction == 2)) {
            dialog = game.extraBits < 3 ? 13 + game.extraBits : 28 + game.extraBits;
        }
        openDialog(dialog, scene);
    }

   /**
    * Reads package reader whole: its imports first (an import the load queue still holds is taken
    * out of it and read now), then the header and every root value in slot order. The package
    * counts as loaded (6) only once all of this is done.
    */
   public static void loadNow(Reader reader) {
      for (int i = 0; i < reader.importCount; i++) {
         Reader imported = reader.imports[i];
         if (imported.status != 6) {
            GameScene.app.loadQueue.removeElement(imported);
            loadNow(imported);
         }
      }

      // Package n is the resource "/n_" followed by its chunk number.
      reader.name = GameScene.toJoint("/" + reader.id + "_");
      ensureTable(reader);
      int count = reader.offsets.length - 1;
      reader.objects = new Object[count];
      reader.objectCount = count;
      reader.nextIndex = 0;
      // Root values carry their type ids; an inline value takes its slot before its contents.
      while (reader.nextIndex < count) {
         readObject((short)-1, true, true, reader);
      }

      reader.exports = reader.objects;
      reader.exportCount = reader.objectCount;
      // The table is dropped with the stream, so a later reload reads the header again.
      closeChunk(reader.stream);
      reader.stream = null;
      reader.status = 6;
   }

   /** Drops package id's objects; the node stays cached, idle, and its imports stay loaded. */
   public static void unloadPackage(int id, Cursor cursor) {
      Reader reader = cursor.packages[id];
      reader.status = 0;
      reader.objects = null;
      reader.objectCount = 0;
      reader.exports = null;
      reader.exportCount = 0;
      reader.nextIndex = 0;
   }

   /** Reads a big-endian int, the inverse of writeInt. */
   public static int readInt(ResourceStream stream) {
      int value = 0;
      for (int i = 0; i < 4; i++) {
         value = value << 8 | readByte(stream) & 0xff;
      }
      return value;
   }

   /** The part both kinds of timeline share: the 16.16 speed and whether it runs. */
   public static void readItem(Reader reader, Item item) {
      item.speed = GameScene.readIndex(reader);
      item.running = readBoolean(reader);
   }

   /**
    * Takes the parts every screen package holds in its first slots: the content root (0) and the
    * left (1) and right (2) soft-key buttons, each with its label as child 0.
    */
   public static void buildScene(GameScene scene) {
      Reader reader = scene.reader;
      scene.contentBag = (Bag)objectAt(0, reader);
      scene.leftButton = (Bag)objectAt(1, reader);
      scene.rightButton = (Bag)objectAt(2, reader);
      scene.leftLabel = (TextBlock)widgetAt(0, scene.leftButton);
      scene.rightLabel = (TextBlock)widgetAt(0, scene.rightButton);
   }

   /** Makes sound the channel's current sound; null unbinds it. */
   public static void bindSound(Sound sound, Player2 channel) {
      GameScene.acquireLock();
      channel.current = sound;
      GameScene.releaseLock();
   }

   /** The application's cursor, created on first use, then shared. */
   public static Cursor createCursor() {
      if (GameScene.app.cursor == null) {
         initCursor(new Cursor());
      }

      return GameScene.app.cursor;
   }

   /** Wakes the app thread from its wait for the rest of the frame. */
   public static void wakeUp(J2MEApp app) {
      synchronized (app.eventQueue) {
         app.eventQueue.notify();
      }
   }

   /**
    * A key pressed or released on the host. A press becomes the held key, which advanceTimer
    * repeats, and a release of the held key ends it. The focused drawable gets -122 for a press
    * and -121 for a release, after the same letterMap replacement as the repeats.
    */
   public static final void setActiveKey(byte key, boolean released, Cursor cursor) {
      byte sendKey = key;
      if (cursor.letterMap[key] != 0) {
         sendKey = cursor.letterMap[key];
      }

      if (released) {
         if (cursor.heldKey == key) {
            cursor.heldKey = 0;
         }

         GameScene.dispatchEvent(cursor.head, -121, sendKey, cursor.head);
      } else {
         cursor.heldKey = key;
         // Integer.MAX_VALUE marks a fresh press for advanceTimer.
         cursor.tick = Integer.MAX_VALUE;
         GameScene.dispatchEvent(cursor.head, -122, sendKey, cursor.head);
      }
   }


    /** Queues a repaint of the drawable's screen rectangle, if it is on stage, in the dirty pool. */
    public static final void invalidate(Drawable drawable) {
        // A hidden drawable is queued too: setVisible(false) needs the area it left repainted.
        if (GameScene.isOnStage(drawable)) {
            placeRect(GameScene.absoluteX(drawable), absoluteY(drawable), drawable.width, drawable.height,
                    GameScene.canvas);
        }
    }

    /** Puts a tile on holder as its last child, sized to the cells of the current board view. */
    public static final void addPiece(Bag holder, Piece piece) {
        short[] size = GameScene.clonePair(GameScene.cellInnerSize(GameScene.app.cursor.currentScene.boardView));
        resize(size[0], size[1], piece);
        linkAfter(holder, piece);
    }

    /** Brings the selected item of a list into view, then updates its scroll marks. */
    public static void layoutBag(Bag bag) {
        if (bag.selectedIndex >= 0) {
            GameScene.alignTo(bag.items[bag.selectedIndex], false, bag.alignTarget);
        }
        refreshBag(bag);
    }

    /**
     * Shows each scroll mark of a list only while content lies beyond its edge: beforeMark (read
     * first) for content before the view, afterMark for content after it. The bag is repainted.
     */
    public static void refreshBag(Bag bag) {
        if (bag.beforeMark != null) {
            boolean before = false;
            boolean after = false;
            if (bag.itemCount > 0) {
                short[] offset = new short[2];
                computeAlignment(offset, bag.items[0], false, bag.alignTarget);
                before = offset[0] < 0 || offset[1] < 0;
                computeAlignment(offset, bag.items[bag.itemCount - 1], true, bag.alignTarget);
                after = offset[0] > 0 || offset[1] > 0;
            }
            setVisible(before, bag.beforeMark);
            setVisible(after, bag.afterMark);
        }
        invalidate(bag);
    }

    /**
     * Writes into offset the scroll (dx, dy) of viewport that brings item into it; positive when
     * the item lies below or right, 0 on an axis where it is wholly visible. An item that crosses
     * both edges aligns its end edge when alignEnd is set, else its start edge.
     */
    public static final void computeAlignment(short[] offset, Drawable item, boolean alignEnd, Bag viewport) {
        offset[0] = edgeOffset(GameScene.absoluteX(item), item.width, GameScene.absoluteX(viewport),
                viewport.width, alignEnd);
        offset[1] = edgeOffset(absoluteY(item), item.height, absoluteY(viewport), viewport.height,
                alignEnd);
    }

    private static short edgeOffset(int start, int size, int viewStart, int viewSize, boolean alignEnd) {
        int before = start - viewStart;
        int after = start + size - (viewStart + viewSize);
        if (alignEnd && after > 0) {
            return (short) after;
        }
        if (before < 0) {
            return (short) before;
        }
        if (after > 0) {
            return (short) after;
        }
        return 0;
    }

    /**
     * The scroll of the enlarged board view inside its holder: the grid cursor's cell centred in
     * the holder as far as the board's edges allow. (0, 0) while the view is not enlarged.
     */
    public static short[] scrollOffset(GameScene view) {
        short[] offset = GameScene.pair((short) 0, (short) 0);
        if (view.expanded) {
            Board grid = view.cursor.board.grid;
            short[] cell = GameScene.clonePair(GameScene.cellPosition(grid.cursorPos[0], grid.cursorPos[1], view));
            short[] size = GameScene.clonePair(GameScene.cellSize(view));
            Bag holder = view.parent;
            offset[0] = centredScroll(cell[0] + size[0] / 2, holder.width, view.width);
            offset[1] = centredScroll(cell[1] + size[1] / 2, holder.height, view.height);
        }
        return offset;
    }

    private static short centredScroll(int centre, int window, int extent) {
        int scroll = centre - window / 2;
        if (scroll > extent - window) {
            scroll = extent - window;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        return (short) scroll;
    }

    /** The cell (column, row) under the point x, y of the board view, clamped to the grid. */
    public static short[] screenToCell(int x, int y, GameScene view) {
        short[] size = GameScene.clonePair(GameScene.cellSize(view));
        short[] origin = GameScene.clonePair(GameScene.boardOrigin(view));
        int last = view.cursor.board.grid.cells.length - 1;
        return GameScene.pair(cellIndex((x - origin[0]) / size[0], last), cellIndex((y - origin[1]) / size[1], last));
    }

    private static short cellIndex(int cell, int last) {
        if (cell < 0) {
            return 0;
        }
        if (cell > last) {
            return (short) last;
        }
        return (short) cell;
    }

    /** Shows the loading overlay above everything else on root. */
    public static final void showOverlay(Cursor root, TextBlock overlay) {
        // linkAfter appends it as the last child, painted last, and queues its repaint.
        linkAfter(root, overlay);
    }

    /**
     * Pixel width of length characters of text from start, measured as layoutText measures a
     * line; with full set the last character counts its whole width rather than its advance.
     */
    public static int stringWidth(Joint text, int start, int length, boolean full, Dict font) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += charWidth(text.bytes[i], width == 0, false, font);
        }
        if (full && length > 0) {
            byte last = text.bytes[start + length - 1];
            width += charWidth(last, width == 0, true, font) - charWidth(last, width == 0, false, font);
        }
        return width;
    }

    /** Appends suffix to target in place. */
    public static void appendText(Joint suffix, Joint target) {
        int length = GameScene.cStringLength(target.bytes);
        int suffixLength = GameScene.cStringLength(suffix.bytes);
        growBuffer(length + suffixLength, target);
        // The count includes the suffix's terminator.
        copyString(target.bytes, suffix.bytes, length, 0, suffixLength + 1);
    }

    /**
     * Draws the width x height region of image at sourceX, sourceY to x, y past the canvas origin,
     * cut to the canvas clip.
     */
    public static final void drawImage(Index image, short x, short y, short sourceX, short sourceY, short width,
            short height, Canvas2 canvas) {
        javax.microedition.lcdui.Graphics graphics = ((GraphicsCanvas) canvas).graphics;
        // fillClippedRect leaves a smaller clip on the Graphics, so the canvas clip is set each time.
        graphics.setClip(canvas.clipX, canvas.clipY, canvas.clipWidth, canvas.clipHeight);
        graphics.drawRegion(image.image, sourceX, sourceY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                canvas.originX + x, canvas.originY + y,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Draws frame of a sprite sheet at x + dx, y + dy, moved by the frame's own offset. A frame row
     * is srcX, srcY, width, height, offset x, offset y, advance, key. The two flags are unused: the
     * only call (GameScene.drawFrame) passes false for both.
     */
    public static final void drawSprite(int frame, Canvas2 canvas, short x, short y, short dx, short dy, boolean flag1,
            boolean flag2, Index sheet) {
        short[] rows = sheet.frames;
        int row = frame << 3;
        drawImage(sheet.source, (short) (x + dx + rows[row + 4]), (short) (y + dy + rows[row + 5]), rows[row],
                rows[row + 1], rows[row + 2], rows[row + 3], canvas);
    }

    /**
     * Draws a letter tile at x, y: the board scene's large tile or the board view's small one, with
     * the letter's mark centred on it. Bit 0x40 (a blank) is not part of the mark's frame.
     */
    public static final void drawTile(Canvas2 canvas, byte letter, short x, short y, boolean large) {
        GameScene scene = GameScene.app.cursor.currentScene;
        Index tile = large ? scene.tileSprite : scene.boardView.tileSprite;
        Index marks = scene.letterSprite;
        int frame = letter & 0x3f;
        drawImage(tile, x, y, (short) 0, (short) 0, tile.width, tile.height, canvas);
        GameScene.drawFrame(frame, canvas, (short) (x + (tile.width - frameWidth(frame, marks)) / 2),
                (short) (y + (tile.height - frameHeight(frame, marks)) / 2), marks);
    }

    /**
     * The colour of board row row, running from first at the top row to last at the bottom row
     * (row 14 of 15).
     */
    public static short[] blendColor(short[] first, short[] last, int row) {
        short[] color = new short[3];
        for (int i = 0; i < 3; i++) {
            color[i] = (short) (first[i] + (last[i] - first[i]) * row / 14);
        }
        return color;
    }

    /** True while the animation runs. */
    public static final boolean isRunning(Item animation) {
        return animation.running;
    }

    /** Shows or hides a rack tile, as while its flying copy is on the way. */
    public static final void setPieceActive(boolean active, Piece piece) {
        setVisible(active, piece);
    }
}
