/*
 * Declares how a font family, given by numeric id or by name, plus weight, italic flag and
 * Typeface, is resolved into a FontInstance.
 */
package androidx.compose.remote.player.core.platform;

import android.graphics.Typeface;

/**
 * Interface for resolving FontInstance from Typefaces and system fonts.
 */
public interface TypefaceResolver {

    /**
     * Looks the family up by numeric id.
     */
    FontInstance resolve(int familyId, int weight, boolean italic,
                         Typeface font, int ttcIndex, boolean getFallback);

    /**
     * Same as the id-based overload, but the family is given as a name string.
     */
    FontInstance resolve(String fontFamily, int weight, boolean italic, Typeface font,
                         int ttcIndex, boolean getFallback);
}
