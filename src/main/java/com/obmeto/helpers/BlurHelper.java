package com.obmeto.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * Screen capture and a plain Java blur for the shop backdrop, and scaled bitmap loading.
 */
public class BlurHelper
{
    public static Bitmap captureView(ViewGroup view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Box blur of the given radius in pixels, one horizontal and one vertical pass, on a copy.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] passed = new int[pixels.length];
        boxBlur(pixels, passed, width, height, radius, 1, width);
        boxBlur(passed, pixels, height, width, radius, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours within radius along lines of the given length;
     * step moves along a line, lineStep from one line to the next. A running sum slides along
     * each line, so the cost does not grow with the radius.
     */
    static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep)
    {
        for (int line = 0; line < lines; line++)
        {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            for (int k = -radius; k < length; k++)
            {
                int enter = k + radius;
                if (enter < length)
                {
                    int pixel = in[start + enter * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                if (k < 0)
                {
                    continue;
                }
                out[start + k * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
                int leave = k - radius;
                if (leave >= 0)
                {
                    int pixel = in[start + leave * step];
                    a -= pixel >>> 24;
                    r -= (pixel >> 16) & 0xFF;
                    g -= (pixel >> 8) & 0xFF;
                    b -= pixel & 0xFF;
                    count--;
                }
            }
        }
    }

    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height)
    {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resId), width, height, true);
    }
}
