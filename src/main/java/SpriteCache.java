import java.util.Hashtable;

/**
 * Keeps one Animation per (animId, variant), loaded from /ani/<animId>_<variant>.ani on first use.
 * Variant 4 borrows variant 0.
 */
public final class SpriteCache {
    private Hashtable animations = new Hashtable();

    public SpriteCache(GameView world) {
    }

    public final Animation animationFor(int animId, int variant) {
        if (variant == 4) {
            variant = 0;
        }
        String path = "/ani/" + animId + "_" + variant + ".ani";
        Animation animation = (Animation) this.animations.get(path);
        if (animation == null) {
            animation = new Animation(path);
            this.animations.put(path, animation);
        }
        return animation;
    }

    public final void clear() {
        this.animations.clear();
    }
}
