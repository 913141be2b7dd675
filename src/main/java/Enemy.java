/**
 * Builds an enemy of the given type: it takes the first hitbox id listed for its type, wraps that
 * HitboxTable entry in a Hitbox registered with the engine, then sets phase 1, a fixed box and a
 * state timer set to that phase's duration. chooseDirection applies the same rule as
 * AnimatedSprite.chooseDirection to the current frame's center.
 */
public final class Enemy
  extends Sprite
{
  int phase = 1;
  private Hitbox enemyHitbox = null;
  private HitboxInfo target = null;
  
  public Enemy(GameContext paramGameContext, int paramInt)
  {
    super(paramGameContext, EnemyTypes.types[paramInt].animGroup, paramInt, -1, -1, 4, 1);
    this.target = HitboxTable.get(EnemyTypes.types[this.groupX].hitboxIds[0][0]);
    this.enemyHitbox = new Hitbox(this.engine, this.target.group, this.target.index, 1);
    this.engine.hitboxes.add(this.enemyHitbox);
    
    this.phase = 0;
    this.phase++;
    // Phase is 1 here, so each multiplier is 0 * 0 and the box comes out as x 64, y 33, width 44,
    // height 34.
    this.boxX = (this.phase + 14) / 2 * (0 * (this.phase - 1)) + 64;
    this.boxY = (this.phase + 14) / 2 * (0 * (this.phase - 1)) + 33;
    this.boxWidth = (this.phase + 14) * (0 * (this.phase - 1)) + 44;
    this.boxHeight = (this.phase + 14) / 4 * (0 * (this.phase - 1)) + 34;
    this.stateTimer = 0;
    this.stateDuration = EnemyTypes.durationFor(this.phase);
    this.stateTimer = 0;
    this.stateDuration = EnemyTypes.durationFor(this.phase);
  }
  
    public final int chooseDirection(int paramInt1, int paramInt2, boolean paramBoolean)
    {
      int i1 = 0;
      int i2 = 2;
      Rect bounds = AnimSprite.frameBounds(this.engine.animations.get(this.sequenceGroup, this.layer), this.sequence, this.frameIndex);
      int i3 = this.originX;
      int i4 = this.originY;
      if (bounds != null)
      {
        i3 += bounds.x + bounds.width / 2;
        i4 += bounds.y + bounds.height / 2;
      }
      if (paramInt2 - i4 > 0) {
        i1 = 1;
      }
      if (paramInt1 - i3 > 0) {
        i2 = 3;
      }
      if (Math.abs(paramInt1 - i3) > Math.abs(paramInt2 - i4))
      {
        if (paramBoolean) {
          return i2;
        }
        return i1;
      }
      if (paramBoolean) {
        return i1;
      }
      return i2;
    }

}
