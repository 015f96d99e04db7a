/*
 * Maps positions and sizes from a fixed 1080×1920 design grid onto the real root view, using one
 * scale factor taken from the screen width and a vertical offset that centres the scaled grid.
 * Build it only after the root has been laid out, because the constructor reads the root's size
 * once.
 */
package com.next.cyberlight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ComponentAligner {
    public Integer dy;
    public Float psdToScreenDensity;
    public Integer screenWidth;
    public Integer screenHeight;

    public ComponentAligner(View rootView) {
        this.screenWidth = rootView.getWidth();
        this.screenHeight = rootView.getHeight();

        // This is half the height left over once the grid is scaled to full width. For a 1080×2160
        // screen it is (2160 - 1920) / 2 = 120, and it turns negative on screens shorter than
        // 16:9.
        this.dy = (this.screenHeight - (int) (this.screenWidth * PSD_RATIO)) / 2;
        this.psdToScreenDensity = (float) this.screenWidth / PSD_WIDTH;
    }

    public void positionView(View view, int leftPsd, int topPsd, int widthPsd, int heightPsd) {
        // The cast requires the view to sit in a FrameLayout, and throws ClassCastException
        // otherwise.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = psdToScreenDimension(leftPsd);
        params.topMargin = psdToScreenTop(topPsd);
        view.setLayoutParams(params);
        resizeView(view, widthPsd, heightPsd);
    }

    public int psdToScreenDimension(int psdDimension) {
        return (int) (psdToScreenDensity * psdDimension);
    }

    public int psdToScreenTop(int psdTop) {
        return dy + psdToScreenDimension(psdTop);
    }

    public void resizeView(View view, int widthPsd, int heightPsd) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = psdToScreenDimension(widthPsd);
        params.height = psdToScreenDimension(heightPsd);
        view.setLayoutParams(params);
    }


    static final int PSD_WIDTH = 1080;
    public static final int PSD_HEIGHT = 1920;
    final static float PSD_RATIO  = (float) PSD_HEIGHT / PSD_WIDTH;

}
