/*
 * Blurs a bitmap's RGB while keeping each pixel's original alpha. Both passes share one ring
 * buffer of div entries, an edge-clamped index table and a division table. They keep running
 * weighted sums, so each output pixel costs a fixed number of steps whatever the radius.
 */
package com.ixlalio.umc.utils.ui.bitmap;

import android.graphics.Bitmap;

public class FastBlur {
// Stack blur: a horizontal pass into separate channel arrays, then a vertical pass back into the pixels.
public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
    Bitmap bitmap;
    if (canReuseInBitmap) {
        bitmap = sentBitmap;
    } else {
        // The copy must be mutable because setPixels later writes into it; the caller's bitmap
        // stays untouched in this branch.
        bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
    }

    // Callers must handle null here rather than an unblurred bitmap.
    if (radius < 1) {
        return (null);
    }

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    int[] pix = new int[w * h];

    bitmap.getPixels(pix, 0, w, 0, 0, w, h);

    int widthRange = w - 1;
    int heightRange = h - 1;
    int div = radius + radius + 1;

    int[] redArray = new int[w * h];
    int[] greenArray = new int[w * h];
    int[] blueArray = new int[w * h];
    int maxOfWH = Math.max(w, h);
    int[] lookupTable = new int[maxOfWH];

    // divSum is the total of the triangular weights, (radius+1) squared: for radius 1 the weights
    // are 1,2,1, div is 3 and divSum is (4>>1)^2 = 4.
    int divSum = (div + 1) >> 1;
    divSum *= divSum;

    // A channel sum never exceeds 255 times divSum, so 256*divSum entries let dv turn any weighted
    // sum into its average by lookup.
    int[] dv = new int[256 * divSum];
    for (int position = 0; position < 256 * divSum; position++) {
        dv[position] = (position / divSum);
    }

    // Holds the RGB of the pixels now in the window; stackPointer marks the centre slot.
    int[][] stackArray = new int[div][3];
    int stackPointer;
    int stackStart;
    int[] stack;
    int rbs;
    int r1 = radius + 1;
    int redSum;
    int greenSum;
    int blueSum;
    int positionX;
    int positionY;
    int redIn;
    int greenIn;
    int blueIn;
    int redOut;
    int greenOut;
    int blueOut;
    int positionTwo = 0;

    int pixel = 0;

    for (int y = 0; y < h; y++) {
        redIn = greenIn = blueIn = redOut = greenOut = blueOut = 0;
        redSum = greenSum = blueSum = 0;

        // Primes the window for this row: offsets left of the edge reuse pixel 0 and those past
        // the right edge reuse the last pixel, each weighted r+1-|i|.
        for (int i = -radius; i <= radius; i++) {
            int p = pix[pixel + Math.min(widthRange, Math.max(i, 0))];

            int[] stackInArray = stackArray[i + radius];
            stackInArray[0] = (p & 0xff0000) >> 16;
            stackInArray[1] = (p & 0x00ff00) >> 8;
            stackInArray[2] = p & 0x0000ff;

            rbs = r1 - Math.abs(i);
            redSum += stackInArray[0] * rbs;
            greenSum += stackInArray[1] * rbs;
            blueSum += stackInArray[2] * rbs;

            // The in sums cover the right half, whose weights rise as the window moves; the out
            // sums cover the centre and left half, whose weights fall.
            if (i > 0) {
                redIn += stackInArray[0];
                greenIn += stackInArray[1];
                blueIn += stackInArray[2];
            } else {
                redOut += stackInArray[0];
                greenOut += stackInArray[1];
                blueOut += stackInArray[2];
            }
        }

        stackPointer = radius;

        for (int x = 0; x < w; x++) {
            redArray[pixel] = dv[redSum];
            greenArray[pixel] = dv[greenSum];
            blueArray[pixel] = dv[blueSum];

            // One step lowers the weight of every outgoing pixel by one, so out is subtracted from
            // the sum.
            redSum -= redOut;
            greenSum -= greenOut;
            blueSum -= blueOut;

            // Adding div keeps the index non-negative before the modulo; this slot holds the
            // leftmost pixel, which leaves the window and is overwritten.
            stackStart = stackPointer - radius + div;
            stack = stackArray[stackStart % div];

            redOut -= stack[0];
            greenOut -= stack[1];
            blueOut -= stack[2];

            // The entering column is the same for every row, so it is computed on the first row
            // only, clamped to the last column.
            if (y == 0) {
                lookupTable[x] = Math.min(x + radius + 1, widthRange);
            }

            int p = pix[positionTwo + lookupTable[x]];

            stack[0] = (p & 0xff0000) >> 16;
            stack[1] = (p & 0x00ff00) >> 8;
            stack[2] = p & 0x0000ff;

            redIn += stack[0];
            greenIn += stack[1];
            blueIn += stack[2];

            redSum += redIn;
            greenSum += greenIn;
            blueSum += blueIn;

            // After advancing, the new centre pixel moves from the in group to the out group.
            stackPointer = (stackPointer + 1) % div;
            stack = stackArray[(stackPointer) % div];

            redOut += stack[0];
            greenOut += stack[1];
            blueOut += stack[2];

            redIn -= stack[0];
            greenIn -= stack[1];
            blueIn -= stack[2];

            pixel++;
        }
        positionTwo += w;
    }

    // This pass reads the horizontally blurred channels; positionX starts radius rows above and
    // max clamps it to row 0.
    for (int x = 0; x < w; x++) {
        redIn = greenIn = blueIn = redOut = greenOut = blueOut = 0;
        redSum = greenSum = blueSum = 0;
        positionX = -radius * w;

        for (int i = -radius; i <= radius; i++) {
            positionY = Math.max(0, positionX) + x;

            int[] rs = stackArray[i + radius];

            rs[0] = redArray[positionY];
            rs[1] = greenArray[positionY];
            rs[2] = blueArray[positionY];

            rbs = r1 - Math.abs(i);

            redSum += redArray[positionY] * rbs;
            greenSum += greenArray[positionY] * rbs;
            blueSum += blueArray[positionY] * rbs;

            if (i > 0) {
                redIn += rs[0];
                greenIn += rs[1];
                blueIn += rs[2];
            } else {
                redOut += rs[0];
                greenOut += rs[1];
                blueOut += rs[2];
            }

            // Stepping stops at the last row, so windows reaching past the bottom repeat that row.
            if (i < heightRange) {
                positionX += w;
            }
        }
        positionY = x;
        stackPointer = radius;

        // Each position is written once, so pix still holds its original alpha when it is read.
        for (int y = 0; y < h; y++) {
            // Keep the alpha channel of the original pixel
            pix[positionY] = (0xff000000 & pix[positionY]) | (dv[redSum] << 16)
                    | (dv[greenSum] << 8) | dv[blueSum];

            redSum -= redOut;
            greenSum -= greenOut;
            blueSum -= blueOut;

            stackStart = stackPointer - radius + div;
            stack = stackArray[stackStart % div];

            redOut -= stack[0];
            greenOut -= stack[1];
            blueOut -= stack[2];

            if (x == 0) {
                // The table from the horizontal pass is reused, its length max(w,h) fitting either
                // pass; at column 0 it is rebuilt as offsets of the entering row, clamped to the
                // last row.
                lookupTable[y] = Math.min(y + r1, heightRange) * w;
            }

            int p = x + lookupTable[y];

            stack[0] = redArray[p];
            stack[1] = greenArray[p];
            stack[2] = blueArray[p];

            redIn += stack[0];
            greenIn += stack[1];
            blueIn += stack[2];

            redSum += redIn;
            greenSum += greenIn;
            blueSum += blueIn;

            stackPointer = (stackPointer + 1) % div;
            stack = stackArray[stackPointer];

            redOut += stack[0];
            greenOut += stack[1];
            blueOut += stack[2];

            redIn -= stack[0];
            greenIn -= stack[1];
            blueIn -= stack[2];

            positionY += w;
        }
    }

    // When canReuseInBitmap is true this writes into the caller's own bitmap.
    bitmap.setPixels(pix, 0, w, 0, 0, w, h);

    return (bitmap);
}
}
