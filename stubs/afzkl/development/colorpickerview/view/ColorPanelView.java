package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small stand-in, written for this project, for the colour panel of the afzkl colour picker
 * library, which no registry serves: a framed box filled with the colour given to setColor.
 */
public class ColorPanelView extends View {
    private static final float BORDER_WIDTH = 2f;

    private final Paint borderPaint = new Paint();
    private final Paint colorPaint = new Paint();
    private int color = Color.BLACK;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setColor(0xff6e6e6e);
        colorPaint.setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        colorPaint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A grey border, then the colour inside it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        canvas.drawRect(BORDER_WIDTH, BORDER_WIDTH, getWidth() - BORDER_WIDTH, getHeight() - BORDER_WIDTH, colorPaint);
    }
}
