/*
 * Push-to-talk control that, when draggable, can also be slid sideways into a latched, engaged
 * position. A press that does not start a drag calls pressPtt on DualWatchManager; when the
 * control is engaged with an alarm, it asks TalkManager for a talk instead. A release that was not
 * a drag calls releasePtt. A drag moves movingLayout between 0 and endThreshold, snaps to the
 * nearer end on release and updates engaged from where it lands. Thresholds come from onLayout,
 * and dispatchDraw picks the highlight, button and emergency images from the powered, active,
 * dragging, engaged, pressed and alarmActive flags.
 */
package com.raltevex.widget.vintage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.TalkManager;
import com.raltevex.mainapp.dualwatch.DualWatchManager;

public class VintagePTT extends BaseToggleLayout {

    private RelativeLayout movingLayout;
    private ImageView backgroundView;
    private ImageView pttView;
    private ImageView emergencyView;

    /**
     * True while the handle sits at endThreshold; set by a finished drag, engage, release or a
     * stopping setAlarm.
     */
    private boolean engaged = false;
    private boolean dragging;

    /**
     * Drawable shown behind the button while it is ready, idle and disengaged; it can be replaced
     * through setHighlightRes.
     */
    private int highlightRes;

    private int pressedRes;
    private int releasedRes;

    /**
     * Fractions of the width set in onLayout: a drag may start left of startThreshold when
     * disengaged or right of endThreshold when engaged, and endThreshold is also the full slide
     * distance.
     */
    private float startThreshold;
    private float endThreshold;

    /**
     * X of the press that began the current drag; dragTo measures offsets from it.
     */
    private float touchStartX;
    /**
     * Last target translation of movingLayout, between 0 and endThreshold, stored as soon as an
     * animation is requested.
     */
    private float offset;

    /**
     * Set only from outside through setPressed; the touch listener reads it but never changes it.
     */
    private boolean pressed;
    private boolean alarmActive;

    private boolean draggable = false;

    public VintagePTT(Context context, AttributeSet attrs) {
        super(context, attrs);

        highlightRes = R.drawable.button_ptt_hilight_on_new;
        pressedRes = R.drawable.button_ptt_ruotato_pressed;
        releasedRes = R.drawable.button_ptt_ruotato_released;

        View mainView = LayoutInflater.from(context).inflate(R.layout.ptt_vintage, this);
        movingLayout = mainView.findViewById(R.id.movingLayout);
        emergencyView = mainView.findViewById(R.id.imageViewEmergencyButton);

        backgroundView = mainView.findViewById(R.id.imageViewPttBackground);
        pttView = mainView.findViewById(R.id.imageViewPTT);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // An unpowered control consumes every touch without reacting; the active flag does
                // not gate touches and only affects the highlight.
                if(!powered) return true;
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    float cursor = motionEvent.getX();
                    // Tried first, so a press in the slide zone becomes a drag instead of a talk
                    // request.
                    startDrag(cursor);
                    //request talk on press action
                    if( !dragging) {
                        // Pressing an engaged control with no alarm and outside the slide zone
                        // requests nothing.
                        if(!engaged) {
                            DualWatchManager.getInstance().pressPtt();
                        }
                        else {
                            if(alarmActive) {
                                DualWatchManager.getInstance();
                                // With an alarm active, pressing an engaged PTT requests a talk
                                // (300 from the accessory) and skips the rest.
                                TalkManager.getInstance().requestTalk(true, true);
                                return true;
                            }
                        }
                    }
                }

                else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    if(dragging) {
                        // computeTarget picks 0 or endThreshold and animateTo stores it in offset,
                        // so the test below sees exactly one of the two and is non-zero only after
                        // snapping to the engaged end.
                        float end = computeTarget();
                        animateTo(end, 200);

                        boolean fullyEngaged = offset != 0;

                        // Only an engaged-to-disengaged change while pressed requests a talk.
                        if(!fullyEngaged && fullyEngaged != engaged) {
                            if(pressed) {

                                DualWatchManager.getInstance().pressPtt();
                            }
                        }

                        engaged = fullyEngaged;

                        setDragging(false);
                    }
                    else {
                        // A release without dragging ends the talk.
                        DualWatchManager.getInstance().releasePtt();
                    }

                }

                else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if(dragging) {
                        // ACTION_MOVE only moves the handle during a drag; otherwise moves are
                        // consumed and ignored.
                        dragTo(motionEvent.getX());
                    }
                }
                return true;
            }
        });
    }

    private void startDrag(float start) {
        // Ignored when dragging is disabled or already underway; a press outside the zone leaves
        // dragging false.
        if (!draggable || dragging) return;

        // Example with a width of 500: startThreshold is 160 and endThreshold is 340, so a
        // disengaged drag must start below x 160 and an engaged one above x 340.
        if (engaged) {
            if (start > endThreshold) {
                touchStartX = start;
                dragging = true;
                invalidate();
            }
        } else {
            if (start < startThreshold) {
                touchStartX = start;
                dragging = true;
                invalidate();
            }
        }
    }

    private float computeTarget() {
        // Snaps at the halfway point: with endThreshold 340, an offset of 200 goes to 340, while
        // 150, and exactly 170, go back to 0.
        if( offset > endThreshold / 2.0f) return endThreshold;
        else return 0.0f;
    }

    private void setDragging(boolean dragging) {
        this.dragging = dragging;
        invalidate();
    }

    private void dragTo(float pos) {
        // Disengaged example: a start at 100 with the finger at 250 gives offset 150; at 600 with
        // endThreshold 340, the offset clamps to 340.
        float offset = pos - touchStartX;

        // While engaged, the distance moved is taken back from endThreshold. Dragging 100 px left
        // gives offset 340 - 100 = 240; a drag to the right leaves it engaged.
        if(engaged) offset = -offset;

        //set min and max values
        if(offset > endThreshold) offset = endThreshold;
        if(offset < 0f) offset = 0f;

        // Converts the distance back into a translation: disengaged, it is the distance itself,
        // and engaged, it is measured back from endThreshold.
        float position = engaged ? endThreshold - offset : offset;

        // Duration 0 makes the handle follow the finger.
        animateTo(position, 0);
    }

    private void animateTo(float to, long duration) {
        // Stored before the animation runs, so offset holds the target rather than where the
        // handle is drawn mid-animation.
        this.offset = to;
        // ViewPropertyAnimator starts on its own without start(), and a new call replaces a
        // running translation.
        movingLayout.animate()
            .translationX(offset)
            .setDuration(duration)
            .setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        //highlight only while ready, not dragging and not engaged
        backgroundView.setImageResource(isReady() && !dragging && !engaged ? highlightRes : 0);

        // The button shows its pressed image only while pressed and not engaged; an engaged handle
        // always shows the released image.
        pttView.setImageResource(pressed && !engaged ? pressedRes : releasedRes);

        // The emergency image shows as disabled unless the control is powered with an alarm
        // active; otherwise it shows pressed or released, following the pressed flag.
        emergencyView.setImageResource(powered && alarmActive ?
            (pressed ? R.drawable.ptt_allarme_prs : R.drawable.ptt_allarme_rel) : R.drawable.ptt_allarme_dis);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Both thresholds scale with the width; a control 500 px wide gives 160 and 340.
        startThreshold = 0.32f * (r - l);
        endThreshold = 0.68f * (r - l);
    }

    /**
     * Walks up from v, turning off child and padding clipping on each ViewGroup so the translated
     * handle can draw past its own bounds. A view with no parent is left unchanged and ends the
     * walk, and a parent that is not a View stops the recursion.
     */
    public void enableClipping(View v) {

        if(v.getParent() == null) return;

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
            ((ViewGroup) v).setClipToPadding(false);
        }

        if (v.getParent() instanceof View) {
            enableClipping((View) v.getParent());
        }
    }

    public void engage() {
        if(engaged) return;

        // Slides to the engaged end over 200 ms and latches at once, without calling
        // DualWatchManager; repeated calls do nothing.
        animateTo(endThreshold, 200);

        engaged = true;
    }

    /**
     * Clears engaged immediately while the 200 ms slide runs; a call when not engaged is ignored.
     */
    public void release() {
        if(!engaged) return;

        // Slides the handle back to the start without a touch.
        animateTo(0.0f, 200);

        engaged = false;
    }

    /**
     * The new highlight shows at the next draw; this setter does not invalidate.
     */
    public void setHighlightRes(int id) {
        this.highlightRes = id;
    }

    public void setAlarm(boolean active, boolean stop) {
        this.alarmActive = active;
        // Only clearing with stop resets the handle, the latch and the pressed flag; clearing
        // without stop leaves them as they are.
        if(!active && stop){
            animateTo(0.0f, 200);
            engaged = false;
            pressed = false;
        }

        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        // Replaces View's pressed handling without calling the superclass: only this flag changes,
        // and it drives the button and emergency images.
        this.pressed = pressed;
        invalidate();
    }

    /**
     * The new images show at the next draw; this setter does not invalidate.
     */
    public void setButtonRes(int pressed, int released) {
        this.pressedRes = pressed;
        this.releasedRes = released;
    }

    public void setDraggable(boolean flag) {
        this.draggable = flag;
        // Enabling unclips the whole parent chain; disabling leaves clipping as it is.
        if(flag) enableClipping(this);
    }
}
