/**
 * Plays a frame animation for one sprite: advanceFrame, called once per tick, counts down a
 * per-frame delay and steps frameIndex through the current sequence, reading frame counts from the
 * engine's animation set for sequenceGroup and layer. A sequence number packs group * 4 + index,
 * which setSequence and queueSequence build and getGroup, isGroup and getSequenceIndex split
 * apart. loopCount holds the passes left before a queued sequence takes over, with -1 meaning
 * endless.
 */
public class AnimatedSprite
{
  int originX;
  int originY;
  boolean visible;
  byte frameDelay = 4;
  private byte savedFrameDelay;
  byte frameDelayCounter;
  byte frameCounter;
  
  public int animationId = -1;
  public int animationFrame = 0;
  public boolean looping = true;
  GameContext engine;
  
  int frameIndex;
  
  int sequence;
  int queuedSequence = -1;
  private int queuedLoops = -1;
  byte sequenceGroup = -1;
  int groupX;
  int groupY;
  boolean paused = false;
  boolean finished = false;
  boolean active = true;
  int layer = -1;
  
  int loopCount = 1;
  
  boolean flipped = false;
  
  boolean mirrored = false;
  public int width;
  public int offsetX = 0;
  public int offsetY = 0;
  
  private int lastSequence = sequence;
  private int lastFrame = frameIndex;
  
  private boolean hasCollision;
  private boolean needsRefresh = true;
  
  boolean repeatLast = false;
  
  public AnimatedSprite() {}
  
  public AnimatedSprite(GameContext paramGameContext, byte groupIndex, int id, int x, int y, int unused, int initialSequence, byte unusedByte, int layerIndex, int width)
  {
    engine = paramGameContext;
    groupX = id;
    layer = layerIndex;
    this.width = width;
    sequenceGroup = groupIndex;
    originX = x;
    originY = y;
    sequence = initialSequence;
    frameIndex = 0;
    frameDelayCounter = frameDelay;
    paused = true;
  }
  
  public final void advanceFrame()
  {
    // The delay lookup reruns only after the sequence or frame changes, or on the first call; the
    // first matching entry wins, and with none frameDelay applies.
    if ((lastSequence != sequence) || (lastFrame != frameIndex) || (needsRefresh))
    {
      boolean bool = false;
      // entries are {id, sequence, frame, delay, layer}
      if (GameContext.customFrameDelays != null)
      {
        int i = GameContext.customFrameDelays.size();
        for (int j = 0; j < i; j++)
        {
          int[] arrayOfInt = (int[])GameContext.customFrameDelays.elementAt(j);
          if ((arrayOfInt[0] == groupX) && (arrayOfInt[1] == sequence) && (arrayOfInt[2] == frameIndex) && (arrayOfInt[4] == layer))
          {
            savedFrameDelay = ((byte)arrayOfInt[3]);
            frameCounter = savedFrameDelay;
            bool = true;
            break;
          }
        }
      }
      if (!bool) {
        frameCounter = frameDelay;
      }
      hasCollision = bool;
      
      lastSequence = sequence;
      lastFrame = frameIndex;
      
      needsRefresh = false;
    }
    // With frameDelay 4 each frame lasts four calls: the counter is set to 4 and this same call
    // brings it to 3, so the fourth call reaches 0 and steps.
    frameCounter = ((byte)(frameCounter - 1));
    if (frameCounter == 0)
    {
      visible = false;
      if (frameIndex < AnimSprite.frameCount(this.engine.animations.get(sequenceGroup, layer), sequence) - 1)
      {
        frameIndex += 1;
      }
      else if (repeatLast)
      {
        frameIndex = (AnimSprite.frameCount(this.engine.animations.get(sequenceGroup, layer), sequence) - 1);
      }
      else
      {
        // Trace of the fallback: loopCount 1 becomes 0, the sequence drops to its group-0 index,
        // and the next finished pass turns 0 into -1, which then repeats forever.
        if (loopCount != -1) {
          loopCount -= 1;
        }
        if (loopCount == 0)
        {
          if (queuedSequence == -1) {
            sequence %= 4;
            loopCount = 0;
          } else {
            sequence = queuedSequence;
            queuedSequence = -1;
            loopCount = queuedLoops;
          }
        }
        frameIndex = 0;
      }
      // This reload matters only when neither sequence nor frame changed, as in a one-frame
      // sequence; otherwise the lookup above resets the counter on the next call.
      if (hasCollision) {
        frameCounter = savedFrameDelay;
      } else {
        frameCounter = frameDelay;
      }
    }
  }
  
    public final boolean isAtLastFrame()
    {
      return isNearLastFrame(0);
    }
    
    /**
     * True when frameIndex + paramInt is the last frame and the counter is 1, so the next
     * advanceFrame steps; with 5 frames, paramInt 1 and frameIndex 3 it returns true.
     */
    public final boolean isNearLastFrame(int paramInt)
    {
      if ((frameIndex + paramInt == AnimSprite.frameCount(this.engine.animations.get(sequenceGroup, layer), sequence) - 1) && (frameCounter == 1)) {
        return true;
      }
      return false;
    }
    
    public final boolean isAtFirstFrame()
    {
      if (frameIndex == 0) {
        return true;
      }
      return false;
    }
    
    final void queueSequence(int paramInt1, int paramInt2, int paramInt3)
    {
      // An endless loop becomes one pass, so the queued sequence starts when the current pass
      // ends.
      if (loopCount == -1) {
        loopCount = 1;
      }
      queuedSequence = (paramInt1 + (paramInt2 << 2));
      queuedLoops = paramInt3;
    }
    
    final void setSequence(int paramInt1, int paramInt2, int paramInt3)
    {
      queuedLoops = -1;
      queuedSequence = -1;
      
      loopCount = paramInt3;
      // setSequence(2, 3, n) gives 2 + 12 = 14; a value outside the sequence count falls back to
      // paramInt1 alone, and frameIndex resets only if this differs from what advanceFrame last
      // saw.
      sequence = (paramInt1 + (paramInt2 << 2));
      if ((sequence >= AnimSprite.sequenceCount(this.engine.animations.get(sequenceGroup, layer))) || (sequence < 0)) {
        sequence = paramInt1;
      }
      if (lastSequence != sequence) {
        frameIndex = 0;
      }
    }
    
  public final void clampSequence()
  {
    // Queued sequences 20 to 27, groups 5 and 6, are left running; otherwise the sprite returns to
    // its group-0 sequence and loops endlessly.
    if ((queuedSequence >= 20) && (queuedSequence <= 27)) {
      return;
    }
    if (sequence >= 4)
    {
      sequence %= 4;
      loopCount = -1;
    }
  }
  
    public int chooseDirection(int paramInt1, int paramInt2, boolean paramBoolean)
    {
      int i = 0;
      int j = 2;
      Rect bounds = AnimSprite.frameBounds(this.engine.animations.get(sequenceGroup, layer), sequence, frameIndex);
      int k = originX;
      int m = originY;
      if (bounds != null)
      {
        k += bounds.x + bounds.width / 2;
        m += bounds.y + bounds.height / 2;
      }
      if (paramInt2 - m > 0) {
        i = 1;
      }
      if (paramInt1 - k > 0) {
        j = 3;
      }
      // With center (100, 100) and target (150, 110), dx 50 beats dy 10, so true returns 3 for the
      // dominant axis and false returns 1; ties take the branch below.
      if (Math.abs(paramInt1 - k) > Math.abs(paramInt2 - m))
      {
        if (paramBoolean) {
          return j;
        }
        return i;
      }
      if (paramBoolean) {
        return i;
      }
      return j;
    }
    
  public final int getGroup()
  {
    return sequence / 4;
  }
  
    public final boolean isGroup(int paramInt)
    {
      boolean bool = false;
      if (sequence / 4 == paramInt) {
        bool = true;
      }
      return bool;
    }
    
  final int getSequenceIndex()
  {
    return sequence % 4;
  }
}
