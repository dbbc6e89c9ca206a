/*
 * Animation TypeEvaluator for ARGB colour ints that is shared through one static instance. Alpha
 * is blended linearly. Each RGB channel is raised to the power 2.2, blended, then raised to the
 * power 1/2.2 and scaled back to 0–255.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class GammaColorEvaluator implements TypeEvaluator {
    private static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();

    public static GammaColorEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer)startValue;
        float startA = (float)(startInt >> 24 & 255) / 255.0F;
        int endInt = (Integer)endValue;
        float endA = (float)(endInt >> 24 & 255) / 255.0F;
        // Midway from black to white, the linear values 0 and 1 average to 0.5. Then 0.5^(1/2.2) ≈
        // 0.73 × 255 ≈ 186, where a plain blend would give 128.
        float startR = (float)Math.pow((double)((float)(startInt >> 16 & 255) / 255.0F), 2.2D);
        float startG = (float)Math.pow((double)((float)(startInt >> 8 & 255) / 255.0F), 2.2D);
        float startB = (float)Math.pow((double)((float)(startInt & 255) / 255.0F), 2.2D);
        float endR = (float)Math.pow((double)((float)(endInt >> 16 & 255) / 255.0F), 2.2D);
        float endG = (float)Math.pow((double)((float)(endInt >> 8 & 255) / 255.0F), 2.2D);
        float endB = (float)Math.pow((double)((float)(endInt & 255) / 255.0F), 2.2D);
        float a = startA + fraction * (endA - startA);
        float r = (float)Math.pow((double)(startR + fraction * (endR - startR)), 0.45454545454545453D) * 255.0F;
        float g = (float)Math.pow((double)(startG + fraction * (endG - startG)), 0.45454545454545453D) * 255.0F;
        float b = (float)Math.pow((double)(startB + fraction * (endB - startB)), 0.45454545454545453D) * 255.0F;
        // The channels are rounded separately and packed back as alpha, red, green, blue from the
        // high byte down.
        return Integer.valueOf(Math.round(a * 255.0F) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b));
    }
}
