/*
 * Draws a button whose label is turned a quarter turn counterclockwise about the center of its
 * padded content area. Each constructor calls setWillNotDraw(false) so that onDraw runs, and
 * centers the gravity so the label sits on the pivot. onDraw rotates the canvas before the normal
 * button drawing.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class RotatedButton extends androidx.appcompat.widget.AppCompatButton {

    public RotatedButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setWillNotDraw(false);
        this.setGravity(Gravity.CENTER);
    }
    public RotatedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        this.setGravity(Gravity.CENTER);
    }
    public RotatedButton(@NonNull Context context) {
        super(context);
        this.setWillNotDraw(false);
        this.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int width = getWidth() - paddingLeft - paddingRight;
        int height = getHeight() - paddingTop - paddingBottom;
        final int saveCount = canvas.getSaveCount();
        // Translating to the content center, rotating, then translating back rotates about that
        // center; for example, 200x80 with 10px padding pivots at (100, 40).
        canvas.translate(paddingLeft + width/2, paddingTop + height/2);
        canvas.rotate(-90);
        canvas.translate(-paddingLeft - width/2, -paddingTop - height/2);
        // No save happens after saveCount is read, so this restore pops nothing and super.onDraw
        // draws under the rotation.
        canvas.restoreToCount(saveCount);
        super.onDraw(canvas);
    }
}
