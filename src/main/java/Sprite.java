/**
 * Animates a sprite from GameView's sprite cache: animIndex packs a direction in its low two bits
 * and a row above them (direction + row * 4), and advance, called once per tick, counts
 * ticksRemaining down, steps frameIndex through the sequence and counts finished loops. When
 * loopsLeft reaches zero the sprite switches to the animation set by queueAnimation, or else drops
 * to row 0 of its current direction; setAnimation switches at once and stopLoop returns to row 0
 * with endless looping. directionTowards yields 0 or 1 for vertical and 2 or 3 for horizontal
 * moves, matching the direction part.
 */
public class Sprite {
   int x;
   int y;
   byte defaultFrameTicks = 4;
   private byte cachedTicks;
   byte frameTicks;
   byte ticksRemaining;
   GameView world;
   int frameIndex;
   int animIndex;
   private int queuedAnim = -1;
   private int queuedLoops = -1;
   byte animId = -1;
   int typeId;
   boolean active = false;
   boolean visible = true;
   int variant = -1;
   private int loopsLeft = 1;
   boolean paused = false;
   public int offsetX = 0;
   public int offsetY = 0;
   /**
    * Initialisers run before the constructor body, so these start at 0; needsRecache still forces
    * the lookup on the first advance.
    */
   private int lastAnimIndex = this.animIndex;
   private int lastFrameIndex = this.frameIndex;
   private boolean hasCachedTicks;
   private boolean needsRecache = true;
   boolean holdLastFrame = false;

   public Sprite() {
   }

   public Sprite(GameView world, byte animId, int typeId, int x, int y, int unusedX, int unusedY, byte unusedFlag, int variant, int unusedValue) {
      this.world = world;
      this.typeId = typeId;
      this.variant = variant;
      this.animId = animId;
      this.x = x;
      this.y = y;
      this.animIndex = 0;
      this.frameIndex = 0;
      this.frameTicks = 4;
      this.active = true;
   }

   public final void advance() {
      // The tick count per frame is looked up only on the first call or when the animation or
      // frame changed. Entries in frameTickRecords hold typeId, animIndex, frameIndex, ticks and
      // variant; with no match, defaultFrameTicks applies.
      if(this.lastAnimIndex != this.animIndex || this.lastFrameIndex != this.frameIndex || this.needsRecache) {
         boolean found = false;
         if(GameView.frameTickRecords != null) {
            int count = GameView.frameTickRecords.size();
            for(int i = 0; i < count; ++i) {
               int[] record;
               if((record = (int[])GameView.frameTickRecords.elementAt(i))[0] == this.typeId && record[1] == this.animIndex && record[2] == this.frameIndex && record[4] == this.variant) {
                  this.cachedTicks = (byte)record[3];
                  this.ticksRemaining = this.cachedTicks;
                  found = true;
                  break;
               }
            }
         }

         if(!found) {
            this.ticksRemaining = this.defaultFrameTicks;
         }

         this.hasCachedTicks = found;
         this.lastAnimIndex = this.animIndex;
         this.lastFrameIndex = this.frameIndex;
         this.needsRecache = false;
      }

      --this.ticksRemaining;
      // On the last tick of a frame: step forward, stay on the last frame if holdLastFrame is set,
      // or end a loop and restart at frame 0.
      if(this.ticksRemaining == 0) {
         if(this.frameIndex < Animation.frameCount(this.world.spriteCache.animationFor(this.animId, this.variant), this.animIndex) - 1) {
            ++this.frameIndex;
         } else if(this.holdLastFrame) {
            this.frameIndex = Animation.frameCount(this.world.spriteCache.animationFor(this.animId, this.variant), this.animIndex) - 1;
         } else {
            // -1 means endless. After the fallback below sets 0, the next loop end makes it -1, so
            // the row-0 animation then loops forever; with loops 2 and a queued animation, the
            // switch comes after the second pass.
            if(this.loopsLeft != -1) {
               --this.loopsLeft;
            }

            if(this.loopsLeft == 0) {
               if(this.queuedAnim == -1) {
                  this.animIndex %= 4;
                  this.loopsLeft = 0;
               } else {
                  this.animIndex = this.queuedAnim;
                  this.queuedAnim = -1;
                  this.loopsLeft = this.queuedLoops;
               }
            }

            this.frameIndex = 0;
         }

         // After a frame change this reload is replaced on the next advance, whose lookup sees the
         // new frameIndex.
         if(!this.hasCachedTicks) {
            this.ticksRemaining = this.defaultFrameTicks;
         } else {
            this.ticksRemaining = this.cachedTicks;
         }

      }
   }

   public final boolean isAtLastFrame() {
      boolean atLast = false;
      // ticksRemaining 1 means the next advance ends this frame, so this holds only on the final
      // tick of the last frame.
      if(this.frameIndex == Animation.frameCount(this.world.spriteCache.animationFor(this.animId, this.variant), this.animIndex) - 1 && this.ticksRemaining == 1) {
         atLast = true;
      }

      return atLast;
   }

   /**
    * True while the first frame shows, where a new animation may be chosen.
    */
   public final boolean canSee() {
      return this.frameIndex == 0;
   }

   final void queueAnimation(int direction, int row, int loops) {
      // The queued animation always gets one loop, whatever loops holds.
      this.queuedAnim = direction + (row << 2);
      this.queuedLoops = 1;
   }

   final void setAnimation(int direction, int row, int loops) {
      this.queuedLoops = -1;
      this.queuedAnim = -1;
      this.loopsLeft = loops;
      this.animIndex = direction + (row << 2);
      Animation animation;
      // An index outside the loaded sequences, or no animation at all, falls back to row 0:
      // direction 2 with row 3 gives 14, which becomes 2 when only 12 sequences exist.
      if(this.animIndex >= ((animation = this.world.spriteCache.animationFor(this.animId, this.variant)) == null?0:animation.sequences.length) || this.animIndex < 0) {
         this.animIndex = direction;
      }

      // Compares with the index advance last saw, so setting the animation already playing keeps
      // its frame.
      if(this.lastAnimIndex != this.animIndex) {
         this.frameIndex = 0;
      }

   }

   public final void stopLoop() {
      this.animIndex %= 4;
      this.loopsLeft = -1;
   }

   /**
    * Equal distances take the second branch: with dx = 5 and dy = 5, majorAxis true returns
    * vertical 1. For dx = 10 and dy = -3 it returns 3, or 0 when majorAxis is false.
    */
   public final int directionTowards(int targetX, int targetY, boolean majorAxis) {
      byte vertical;
      if(targetY - this.y > 0) {
         vertical = 1;
      } else {
         vertical = 0;
      }

      byte horizontal;
      if(targetX - this.x > 0) {
         horizontal = 3;
      } else {
         horizontal = 2;
      }

      if(Math.abs(targetX - this.x) > Math.abs(targetY - this.y)) {
         if(majorAxis) {
            return horizontal;
         }

         return vertical;
      } else {
         if(majorAxis) {
            return vertical;
         }

         return horizontal;
      }
   }

   public final boolean isFacing(int row) {
      boolean facing = false;
      if(this.animIndex / 4 == row) {
         facing = true;
      }

      return facing;
   }
}
