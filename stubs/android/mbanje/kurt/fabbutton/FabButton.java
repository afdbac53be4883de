/*
 * Replacement, in this project, of FabButton from the mbanje fabbutton library, which no registry here serves.
 * Only what the app calls (ChatDifusionFragment, ChatFragment through ChatActivity.sendFab): inflation from a
 * layout with (Context, AttributeSet), setColor(int) and showProgress(boolean). The round send button of the
 * chats: a filled circle with the word "Enviar", darker while pressed, grey while disabled, and a progress ring
 * over it while a message is being sent.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FabButton extends FrameLayout {

    private static final int DEFAULT_COLOR = 0xFF1E88E5;
    private static final int DISABLED_COLOR = 0xFFBDBDBD;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ProgressBar progress;
    private int color = DEFAULT_COLOR;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        // The attributes only reach FrameLayout. This stub reads none of its own, unlike the
        // library's FabButton, which takes its colour and icon from layout attributes.
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);

        TextView label = new TextView(context);
        label.setText("Enviar");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int fill = color;
        if (!isEnabled()) {
            fill = DISABLED_COLOR;
        } else if (isPressed()) {
            fill = Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
                    Color.blue(color) * 3 / 4);
        }
        circlePaint.setColor(fill);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        super.onDraw(canvas);
    }
}
