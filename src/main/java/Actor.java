/**
 * Moves a sprite on pixel positions snapped to a 4-pixel grid and walks it along a tile path from
 * Context.findPath. followPath is called once per tick: the first call plans and stores the path,
 * later calls step toward the current waypoint through step, and the last call clears the path and
 * returns true. Waypoint tile (tx, ty) sits at pixel (tx*16+8, ty*16+16), the same offset taken
 * off the target before planning.
 */
public class Actor extends Sprite {
    public boolean moving = false;
    public boolean flipped = false;
    public boolean blocked = false;
    public int homeX;
    public int homeY;
    public int stepX;
    public int stepY;
    public int endFacing;
    /**
     * Waypoints as {tileX, tileY}, walked from the last entry toward index 0; null means no walk
     * is in progress.
     */
    private int[][] path;
    private int pathIndex;
    public int targetTile = -1;
    public int speed = 1;
    public int lastDirection = -1;
    public int distanceTravelled;
    int pauseTicks = 0;
    public int hp = 1;
    public int mp = 1;
    public int xp = 1;
    public int xpNeeded = 1;
    public int maxHp = 1;
    public int maxMp = 1;
    public int baseXpNeeded = 100;
    public int attack;
    public int armor;
    public int techAttack;
    public int techArmor;
    int idleTicks = 0;

    public Actor(GameView view, byte type, int id, int startX, int startY, int animSet, int animFrame) {
        // Sprite position and home point are both rounded toward zero to a multiple of 4: 13
        // becomes 12 and -13 becomes -12.
        super(view, type, id, startX / 4 << 2, startY / 4 << 2, 0, 0, (byte) 4, animSet, animFrame);
        this.homeX = startX - startX % 4;
        homeY = startY - startY % 4;
    }

    public final boolean followPath(int targetX, int targetY, boolean flag) {
        if (path == null) {
            targetX -= 8;
            targetY -= 16;
            // Pixels become tiles by dividing by 16 and rounding up when the remainder is over 8,
            // so a target x of 100 becomes 92 and then tile 6. The start tile is rounded toward
            // the side the target lies on.
            int[][] result = new Context(world, this).findPath(targetX > this.x ? this.x % 16 > 8 ? this.x / 16 + 1 : this.x / 16 : (this.x % 16 > 8 ? this.x / 16 : this.x / 16 - 1), targetY > y && y % 16 != 0 ? y / 16 : y / 16 - 1, targetX % 16 > 8 ? targetX / 16 + 1 : targetX / 16, targetY % 16 > 8 ? targetY / 16 + 1 : targetY / 16);
            if (result == null) {
                // A failed search returns true, like arriving, and leaves path null so the next
                // call searches again.
                return true;
            } else {
                path = result;
                pathIndex = this.path.length - 1;
                // An empty result would give -1; index 0 makes the next call finish.
                if (this.pathIndex < 0) {
                    this.pathIndex = 0;
                }
            }
        } else if (this.pathIndex > 0) {
            // Standing exactly on the waypoint advances the index; nothing moves on this call.
            if (this.x == (this.path[this.pathIndex][0] << 4) + 8 && this.y == (this.path[this.pathIndex][1] << 4) + 16) {
                pathIndex--;
            } else {
                int nextX = (path[pathIndex][0] << 4) + 8;
                int nextY = (path[pathIndex][1] << 4) + 16;
                // horizontal movement takes priority; vertical only when already aligned on x
                int dir = -1;
                if (nextX - this.x > 0) {
                    dir = 3;
                } else if (nextX - this.x < 0) {
                    dir = 2;
                }
                // Direction 0 is reached only when nextY is above y, since equal x and y would
                // have matched the arrival check.
                if (dir == -1) {
                    if (nextY - this.y > 0) {
                        dir = 1;
                    } else {
                        dir = 0;
                    }
                }

                this.setAnimation(dir, 1, -1);
                // The move is frameTicks, cut to the remaining gap so the actor lands on the
                // waypoint: frameTicks 4 with 3 pixels left moves 3.
                int distance = this.frameTicks;
                switch (dir) {
                    case 0:
                        if (this.y - ((this.path[this.pathIndex][1] << 4) + 16) < this.frameTicks) {
                            distance = this.y - ((this.path[this.pathIndex][1] << 4) + 16);
                        }
                        break;
                    case 1:
                        if ((path[pathIndex][1] << 4) + 16 - this.y < this.frameTicks) {
                            distance = (this.path[this.pathIndex][1] << 4) + 16 - this.y;
                        }
                        break;
                    case 2:
                        if (this.x - ((this.path[this.pathIndex][0] << 4) + 8) < this.frameTicks) {
                            distance = this.x - ((this.path[this.pathIndex][0] << 4) + 8);
                        }
                        break;
                    case 3:
                        if ((path[pathIndex][0] << 4) + 8 - this.x < this.frameTicks) {
                            distance = (this.path[this.pathIndex][0] << 4) + 8 - this.x;
                        }
                }

                this.step(distance, false);
            }
        } else if (this.pathIndex == 0) {
            stopLoop();
            path = null;
            return true;
        }

        return false;
    }

    /**
     * Moves only when animIndex / 4 is 1, else returns false. animIndex % 4 picks the axis: 0
     * subtracts from y, 1 adds to y, 2 subtracts from x, 3 adds to x, the codes followPath
     * chooses.
     */
    final boolean step(int distance, boolean checkCollision) {
        if (animIndex / 4 != 1) {
            return false;
        } else {
            // The animation advances before the collision check, so a blocked actor still
            // animates.
            this.advance();
            if (checkCollision) {
                // Any nonzero result blocks the move; followPath passes false and skips this.
                if (this.world.tryMoveActor(this, animIndex % 4) != 0) {
                    return false;
                }
            }

            switch (animIndex % 4) {
                case 0:
                    y -= distance;
                    return true;
                case 1:
                    y += distance;
                    return true;
                case 2:
                    x -= distance;
                    return true;
                case 3:
                    x += distance;
            }

            return true;
        }
    }
}
