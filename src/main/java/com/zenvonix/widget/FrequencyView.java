/*
 * Draws five white bars that jump to random heights while running and sit at fixed rest heights
 * when stopped. onMeasure turns the measured size into bar width, the range for random tops and
 * the rest tops, and onDraw places and paints the bars from those fields. While running, each draw
 * schedules a one-shot task on a background Timer that writes new tops and messages the handler,
 * whose invalidate brings the next draw. start and stop flip the flag and redraw, and detaching
 * from the window ends the loop and drops the timer.
 */
package com.zenvonix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FrequencyView extends View {

    private Random random;
    private Paint barPaint;

    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Only used to split the width into slots: five bars plus the gaps around them give 2 * 5 + 1
     * = 11 slots.
     */
    private int barCount = 5;
    private int viewWidth;
    private int viewHeight;

    private double barWidth;
    /**
     * Starts true, so the first draw after layout begins the animation without a call to start().
     */
    private boolean running = true;

    /**
     * The tops below are written on the timer thread and read in onDraw on the UI thread.
     */
    private int randomHeightRange;
    private int firstBarTop;
    private int secondBarTop;
    private int thirdBarTop;
    private int fourthBarTop;
    private int fifthBarTop;

    /**
     * Rest tops as fractions of the height, used only while stopped.
     */
    private double restTopFirst;
    private double restTopSecond;
    private double restTopThird;
    private double restTopFourth;
    private double restTopFifth;

    private RectF firstBar;
    private RectF secondBar;
    private RectF thirdBar;
    private RectF fourthBar;
    private RectF fifthBar;

    public FrequencyView(Context context) {
        this(context, null);
    }

    public FrequencyView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FrequencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    private void initialize() {
        random = new Random();

        barPaint = new Paint();
        barPaint.setColor(Color.WHITE);
        barPaint.setStyle(Paint.Style.FILL);

        firstBar = new RectF();
        secondBar = new RectF();
        thirdBar = new RectF();
        fourthBar = new RectF();
        fifthBar = new RectF();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Integer division happens before the result becomes a double: a width of 560 gives 560 /
        // 11 = 50, so bars span 50–100, 150–200 … 450–500 and the spare 10 pixels stay empty at
        // the right.
        barWidth = viewWidth / (2 * barCount + 1);

        // Random tops fall in [0, 80%) of the height while bottoms stay at 90%, so each bar keeps
        // at least a tenth of the height. nextInt needs this bound above zero, so a view too low
        // for that gets 1 and its tops stay at 0.
        randomHeightRange = Math.max(1, viewHeight * 8 / 10);

        // For a height of 200 the rest tops are 80, 30, 60, 20 and 70, and with bottoms at 180 the
        // bars stand 100, 150, 120, 160 and 110 tall.
        restTopFirst = viewHeight * 0.4;
        restTopSecond = viewHeight * 0.15;
        restTopThird = viewHeight * 0.3;
        restTopFourth = viewHeight * 0.1;
        restTopFifth = viewHeight * 0.35;
    }

    /**
     * Invalidating is enough to resume, because a running draw schedules the next task.
     */
    public void start() {
        running = true;

        invalidate();
    }

    /**
     * The next draw cancels the pending task and shows the rest heights.
     */
    public void stop() {
        running = false;

        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    // Redraws on the UI thread when the timer has picked new bar heights
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the value the timer task sends triggers a redraw.
            if (msg.what == 0x1234) {
                invalidate();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag keeps a late draw from scheduling again.
        running = false;

        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // A cancelled Timer cannot schedule more tasks, so it is dropped and a draw after
            // reattaching builds a new one.
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            // Created lazily on the first running draw, or again after detaching cleared it.
            if (timer == null) {
                timer = new Timer();
            }
            // A TimerTask runs only once, so each draw makes a new one. Its message invalidates,
            // which draws again, so the loop lasts while running. The task still pending from an
            // earlier draw is cancelled first, so extra draws do not start further loops.
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    firstBarTop = random.nextInt(randomHeightRange);
                    secondBarTop = random.nextInt(randomHeightRange);
                    thirdBarTop = random.nextInt(randomHeightRange);
                    fourthBarTop = random.nextInt(randomHeightRange);
                    fifthBarTop = random.nextInt(randomHeightRange);

                    handler.sendEmptyMessage(0x1234);
                }
            };
            // This 400 ms delay sets the pace of the animation.
            timer.schedule(timerTask, 400);

            // Before the first task has run, every top is still 0, so the first frame shows all
            // bars from the top edge down to 90% of the height.
            firstBar.set((float) barWidth, firstBarTop, (float) (2 * barWidth), (float) (viewHeight * 0.9));
            secondBar.set((float) (3 * barWidth), secondBarTop, (float) (4 * barWidth), (float) (viewHeight * 0.9));
            thirdBar.set((float) (5 * barWidth), thirdBarTop, (float) (6 * barWidth), (float) (viewHeight * 0.9));
            fourthBar.set((float) (7 * barWidth), fourthBarTop, (float) (8 * barWidth), (float) (viewHeight * 0.9));
            fifthBar.set((float) (9 * barWidth), fifthBarTop, (float) (10 * barWidth), (float) (viewHeight * 0.9));
        } else {
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (timer != null) {
                // Purging removes the cancelled task from the queue, while the timer is kept for a
                // later start.
                timer.purge();
            }
            firstBar.set((float) barWidth, (float) restTopFirst, (float) (2 * barWidth), (float) (viewHeight * 0.9));
            secondBar.set((float) (3 * barWidth), (float) restTopSecond, (float) (4 * barWidth), (float) (viewHeight * 0.9));
            thirdBar.set((float) (5 * barWidth), (float) restTopThird, (float) (6 * barWidth), (float) (viewHeight * 0.9));
            fourthBar.set((float) (7 * barWidth), (float) restTopFourth, (float) (8 * barWidth), (float) (viewHeight * 0.9));
            fifthBar.set((float) (9 * barWidth), (float) restTopFifth, (float) (10 * barWidth), (float) (viewHeight * 0.9));
        }

        // Both branches end here, painting whichever rectangles were just set.
        canvas.drawRect(firstBar, barPaint);
        canvas.drawRect(secondBar, barPaint);
        canvas.drawRect(thirdBar, barPaint);
        canvas.drawRect(fourthBar, barPaint);
        canvas.drawRect(fifthBar, barPaint);
    }
}
