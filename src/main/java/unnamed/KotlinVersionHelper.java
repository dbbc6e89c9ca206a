/*
 * Returns the Kotlin runtime version text, or null when Kotlin classes are absent at runtime.
 */
package unnamed;

import kotlin.KotlinVersion;

public final class KotlinVersionHelper {

    public static String getKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError error) {
            return null;
        }
    }
}
