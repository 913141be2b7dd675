/*
 * Saves and restores game progress through MIDP record stores, each holding a single record. An
 * index store named gameName + "GameStore" keeps a flag for SmsPurchase and, per slot, whether it
 * is filled and its play time in minutes; a store named gameName + "Game" + slot keeps the player
 * and world state. Slot 99 uses a shorter form without position, map and task data and never
 * touches the index. Every read and write goes through one byte buffer and the bufferPos cursor,
 * so saveSlot and loadSlot must visit the fields in exactly the same order.
 */
import javax.microedition.rms.RecordStore;

public final class SaveManager {
   private GameView game;
   private GameCanvas screen;
   /**
    * Loading replaces it with the stored record; saving allocates a fresh 10000-byte array.
    */
   private byte[] buffer = null;
   private int bufferPos = 0;

   public SaveManager(GameView game, GameCanvas screen) {
      this.game = game;
      this.screen = screen;
      this.bufferPos = 0;
   }

   public final void loadGame() {
      int slot = 0;

      RecordStore store;
      try {
         // Opening with create set makes the store if missing; an empty store means nothing was
         // saved yet, so the slot labels stay as they are.
         if((store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("GameStore").toString(), true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         this.bufferPos = 0;
         this.buffer = store.getRecord(1);
         SmsPurchase.unusedFlag = this.readBoolean();

         // Filled slots carry their minutes, empty ones only a false byte; a slot not marked
         // filled keeps its current label.
         while(slot < this.screen.slotTimes.length) {
            if(this.readBoolean()) {
               int minutes = this.readInt();
               this.screen.setSlotTime(slot, minutes);
            }

            ++slot;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Any failure, including a record shorter than the fields read, ends the load with
         // whatever was already applied.
         System.out.println("load game error");
      }

   }

   public final void saveSlot(int slot) {
      // Slot 99 skips the index store and the success message.
      if(slot != 99) {
         try {
            this.buffer = null;
            // Writing past 10000 bytes throws and lands in the catch before any record is stored.
            this.buffer = new byte[10000];
            this.bufferPos = 0;
            this.writeBoolean(SmsPurchase.unusedFlag);
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("GameStore").toString(), true);
            // Elapsed time is added in whole minutes plus one: 90 seconds since startTime adds 1 +
            // 1 = 2. Resetting startTime keeps the next save from counting the same time again.
            this.game.playMinutes += (System.currentTimeMillis() - this.game.startTime) / 1000L / 60L + 1L;
            this.game.startTime = System.currentTimeMillis();
            this.screen.setSlotTime(slot, this.game.playMinutes);

            for(int i = 0; i < this.screen.slotTimes.length; ++i) {
               if(this.screen.slotTimes[i].equals("空")) {
                  this.writeBoolean(false);
               } else {
                  this.writeBoolean(true);
                  // Labels are parsed back to minutes as hours * 60 + minutes, so "2:05" is
                  // written as 125.
                  int colon = this.screen.slotTimes[i].indexOf(":", 0);
                  this.writeInt(Integer.parseInt(this.screen.slotTimes[i].substring(0, colon)) * 60 + Integer.parseInt(this.screen.slotTimes[i].substring(colon + 1, this.screen.slotTimes[i].length())));
               }
            }

            // Each store holds record id 1 only: the first save adds it and later saves overwrite
            // it.
            if(store.getNumRecords() == 0) {
               store.addRecord(this.buffer, 0, this.bufferPos);
            } else {
               store.setRecord(1, this.buffer, 0, this.bufferPos);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            System.out.println("save game error");
         }
      }

      try {
         this.buffer = null;
         this.buffer = new byte[10000];
         this.bufferPos = 0;
         RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("Game").append(slot).toString(), true);
         this.writeInt(GameCanvas.tickCount);
         if(slot != 99) {
            this.writeInt(this.game.player.x);
            this.writeInt(this.game.player.y);
            // Only the direction part of animIndex, 0 to 3, is kept.
            this.writeInt(this.game.player.animIndex % 4);
            this.writeInt(GameView.currentMapId);
         }

         this.writeBoolean(this.game.debugFlag);
         this.writeBoolean(GameView.pendingStateFlag);
         this.writeBoolean(this.game.mapReloaded);
         this.writeInt(this.game.player.level);
         this.writeInt(this.game.player.power);
         this.writeInt(this.game.player.physical);
         this.writeInt(this.game.player.knowledge);
         this.writeInt(this.game.player.tec);
         this.writeInt(this.game.player.luck);
         this.writeInt(this.game.player.targetSlot);
         if(slot != 99) {
            // Per-slot data: the value and enabled flag of every task, then the completed pairs
            // preceded by their count.
            for(int i = 0; i < SpriteRegistry.tasks.length; ++i) {
               this.writeInt(SpriteRegistry.tasks[i].value);
               this.writeBoolean(SpriteRegistry.tasks[i].enabled);
            }

            int size = this.game.completedTasks.size();
            this.writeInt(size);

            for(int i = 0; i < size; ++i) {
               int[] task = (int[])this.game.completedTasks.elementAt(i);
               this.writeInt(task[0]);
               this.writeInt(task[1]);
            }
         }

         this.writeInt(this.game.player.xp);
         this.writeInt(this.game.player.hp);
         this.writeInt(this.game.player.mp);
         if(store.getNumRecords() == 0) {
            store.addRecord(this.buffer, 0, this.bufferPos);
         } else {
            store.setRecord(1, this.buffer, 0, this.bufferPos);
         }

         store.closeRecordStore();
         // Success shows only once the record is written.
         if(slot != 99) {
            this.game.showMessage("保存成功");
         }
      } catch (Exception e) {
         System.out.println("save game error");
      }

   }

   public final boolean loadSlot(int slot) {
      RecordStore store;
      if(slot != 99) {
         // Empty slots fail at once; otherwise playMinutes is rebuilt from the "h:mm" label and
         // startTime restarts the clock.
         if(this.screen.slotTimes[slot].endsWith("空")) {
            return false;
         }

         int colon = this.screen.slotTimes[slot].indexOf(":", 0);
         int hours = Integer.parseInt(this.screen.slotTimes[slot].substring(0, colon));
         int minutes = Integer.parseInt(this.screen.slotTimes[slot].substring(colon + 1, this.screen.slotTimes[slot].length()));
         this.game.playMinutes = hours * 60 + minutes;
         this.game.startTime = System.currentTimeMillis();
      }

      try {
         if((store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("Game").append(slot).toString(), true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         this.buffer = store.getRecord(1);
         this.bufferPos = 0;
         GameCanvas.tickCount = this.readInt();
         if(slot != 99) {
            this.game.player.x = this.readInt();
            this.game.player.y = this.readInt();
            this.game.player.animIndex = this.readInt();
            GameView.currentMapId = this.readInt();
         }

         this.game.debugFlag = this.readBoolean();
         GameView.pendingStateFlag = this.readBoolean();
         this.game.mapReloaded = this.readBoolean();
         this.game.player.level = this.readInt();
         this.game.player.power = this.readInt();
         this.game.player.physical = this.readInt();
         this.game.player.knowledge = this.readInt();
         this.game.player.tec = this.readInt();
         this.game.player.luck = this.readInt();
         this.game.player.targetSlot = this.readInt();
         if(slot != 99) {
            // SpriteRegistry.tasks must have the same length as when saved, or every later field
            // is read from the wrong offset.
            for(int i = 0; i < SpriteRegistry.tasks.length; ++i) {
               SpriteRegistry.tasks[i].value = this.readInt();
               SpriteRegistry.tasks[i].enabled = this.readBoolean();
            }

            int count = this.readInt();

            int[] task;
            for(int i = 0; i < count; ++i) {
               (task = new int[2])[0] = this.readInt();
               task[1] = this.readInt();
               // Pairs are added to completedTasks without clearing it first.
               this.game.completedTasks.addElement(task);
            }
         }

         this.game.player.xp = this.readInt();
         this.game.player.hp = this.readInt();
         this.game.player.mp = this.readInt();
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         // Fields read before the failure stay applied.
         System.out.println("load game error");
         return false;
      }
   }

   /**
    * Reverses writeInt: a sign byte, then four little-endian bytes of which only the low 4 bits of
    * the top one are kept, so magnitudes up to 268435455 survive; 300 is stored as 1, 44, 1, 0, 0.
    */
   private int readInt() {
      int sign = 1;
      if(!this.readBoolean()) {
         sign = -1;
      }

      int value = 0 | this.buffer[3 + this.bufferPos] & 15;
      value = value << 8 | this.buffer[2 + this.bufferPos] & 255;
      value = value << 8 | this.buffer[1 + this.bufferPos] & 255;
      value = value << 8 | this.buffer[0 + this.bufferPos] & 255;
      this.bufferPos += 4;
      return value * sign;
   }

   private void writeInt(int value) {
      if(value < 0) {
         value = -value;
         this.writeBoolean(false);
      } else {
         this.writeBoolean(true);
      }

      for(int index = this.bufferPos; index < this.bufferPos + 4; ++index) {
         // Byte k of the four holds bits 8k to 8k + 7 of the magnitude.
         this.buffer[index] = (byte)(value >> 8 * (index - this.bufferPos));
      }

      this.bufferPos += 4;
   }

   private void writeBoolean(boolean value) {
      if(value) {
         this.buffer[this.bufferPos] = 1;
      } else {
         // False is written as -1; readBoolean treats any byte other than 1 as false, the zeros of
         // an unwritten buffer included.
         this.buffer[this.bufferPos] = -1;
      }

      ++this.bufferPos;
   }

   private boolean readBoolean() {
      boolean value = false;
      if(this.buffer[this.bufferPos] == 1) {
         value = true;
      }

      ++this.bufferPos;
      return value;
   }
}
