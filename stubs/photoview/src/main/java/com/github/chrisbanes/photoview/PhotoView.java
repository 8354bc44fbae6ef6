/*
 * Stand-in for outside code (a zoomable image view that no registry serves), written for this
 * project from its callers: the app only places it in the full-screen photo layout and shows a
 * bitmap in it with setImageBitmap, which ImageView does; it scales the picture to fit the view.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
