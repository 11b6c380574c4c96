/*
 * Shows a user's image in high quality in a borderless dialog and lets the user pan it, pinch-zoom
 * it and double-tap to zoom. The image is fetched with Picasso from ImageUtils.usersUrl filled
 * with the icon id. When it loads, fitImageToScreen builds a matrix that fits it to the screen and
 * records that scale as the lower zoom bound. Touches go first to a GestureDetector for double and
 * single taps, then to ImageTouchListener for pinch and drag, and each matrix change ends with
 * clampAndApply. A single tap or a load error closes the dialog.
 */
package app.dialog;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.media.util.ImageUtils;

import com.raltevex.cbip.R;

public class ImageDialog extends DialogFragment {
    private String iconId;
    private ImageView imageView;

    private GestureDetector gestureDetector;
    private float minScale;
    private float viewWidth;
    private float viewHeight;
    /**
     * Shared scratch buffer for reading the matrix, overwritten on each read.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Stays null until the image has loaded; until then touches are ignored and the getters return
     * defaults.
     */
    private Matrix matrix;

    /**
     * Set when a second finger goes down and cleared on an up event with at most one pointer;
     * while set, one-finger moves do not pan.
     */
    private boolean pinching;
    /**
     * Finger distance at the previous pinch event, so each move scales by the change since the
     * last move.
     */
    private float pinchDistance;
    private int lastX;
    private int lastY;

    public ImageDialog() {
        // The GestureHandler below consumes double and single taps; other events pass on to the
        // touch listener.
        gestureDetector = new GestureDetector(new GestureHandler());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconId = getArguments().getString("icon_id");
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_image_hq, null);
        builder.setView(view);
        imageView = view.findViewById(R.id.imageViewMain);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        String url = null;
        if (ImageUtils.usersUrl != null) {
            // usersUrl is a format string that takes the icon id, and "?hq=true" is appended. If
            // usersUrl is null, nothing loads and no touch listener is set.
            url = String.format(ImageUtils.usersUrl, iconId) + "?hq=true";
        }
        if (url != null) {
            RequestCreator req = Picasso.with(getActivity()).load(url);
            req.noPlaceholder();
            req.noFade();
            req.into(imageView, new Callback() {
                @Override
                public void onError() {
                    // loading the image failed, close the dialog
                    dismiss();
                }

                @Override
                public void onSuccess() {
                    fitImageToScreen(ImageDialog.this);
                    // Fit first, then clamp, so the first frame shows the whole image centred.
                    clampAndApply();
                }
            });

            imageView.setOnTouchListener(new ImageTouchListener());
        }

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                AlertDialog dialog = (AlertDialog)d;
                // The window background is made transparent once shown, so only the image appears.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
            }
        });
        return dialog;
    }

    static void fitImageToScreen(ImageDialog dialog) {
        Activity activity = dialog.getActivity();
        if (activity == null)
            return;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // The screen size, not the image view's size, is the frame for fitting, zooming and
        // clamping.
        dialog.viewWidth = metrics.widthPixels;
        dialog.viewHeight = metrics.heightPixels;
        dialog.matrix = new Matrix();
        RectF source = new RectF(0, 0,
                dialog.imageView.getDrawable().getIntrinsicWidth(), dialog.imageView.getDrawable().getIntrinsicHeight());
        RectF target = new RectF(0, 0, dialog.viewWidth, dialog.viewHeight);
        // CENTER scales by the smaller ratio and centres the image; for example, a 2000x1000 image
        // on a 1000x2000 screen gets scale 0.5 and sits 750 pixels down.
        dialog.matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        // This fit scale becomes the lowest zoom allowed.
        dialog.minScale = dialog.getScale();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending load for this view when the dialog is paused.
        Picasso.with(getActivity()).cancelRequest(imageView);
    }

    protected float getScale() {
        // MSCALE_X is enough because the matrix is only ever scaled equally on both axes.
        return getMatrixValue(matrix, Matrix.MSCALE_X, 1.0f);
    }

    public float getTranslateX() {
        return getMatrixValue(matrix, Matrix.MTRANS_X, 0);
    }

    protected float getTranslateY() {
        return getMatrixValue(matrix, Matrix.MTRANS_Y, 0);
    }

    protected float getMatrixValue(Matrix matrix, int index, float defaultValue) {
        // Before the image has loaded, the defaults apply: scale 1 and no translation.
        if (matrix == null) return defaultValue;
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    // zooms back to the minimum scale when zoomed in, otherwise to the maximum scale
    protected void zoomAt(int x, int y) {
        // For example, with minScale 0.5, a current scale of 0.55 is within 0.1, so the target is
        // 1.7; at 1.2 the target is 0.5.
        float target = minScale;
        if (minScale == getScale() || getScale() - target <= 0.1f)
            target = 1.7f;
        scaleAbout(target / getScale(), x, y);
    }

    public void scaleAbout(float factor, float x, float y) {
        // A step that would pass either bound is dropped whole rather than cut down to the bound.
        if (getScale() * factor < minScale) return;
        if (getScale() * factor > 1.7f) return;
        // The first translation takes back half of the size growth; the next two move by the touch
        // point's distance from the screen centre, multiplied by the factor.
        matrix.postScale(factor, factor);
        matrix.postTranslate(-(viewWidth * factor - viewWidth) / 2, -(viewHeight * factor - viewHeight) / 2);
        matrix.postTranslate(-(x - viewWidth / 2) * factor, 0);
        matrix.postTranslate(0, -(y - viewHeight / 2) * factor);
    }

    public void clampAndApply() {
        // Keeps the scaled image covering the screen on a side where it is larger, and centred on
        // a side where it is smaller.
        Drawable drawable = imageView.getDrawable();
        if(drawable != null) {
            int w = (int)(drawable.getIntrinsicWidth() * getScale());
            int h = (int)(drawable.getIntrinsicHeight() * getScale());
            // For a side larger than the screen, the offset is held between screen minus size and
            // 0; for example, width 1200 on 1080 allows -120 to 0, so -200 becomes -120.
            if (getTranslateX() < -(w - viewWidth)) {
                matrix.postTranslate(-(getTranslateX() + w - viewWidth), 0);
            }

            if (getTranslateX() > 0) {
                matrix.postTranslate(-getTranslateX(), 0);
            }

            if (getTranslateY() < -(h - viewHeight)) {
                matrix.postTranslate(0, -(getTranslateY() + h - viewHeight));
            }

            if (getTranslateY() > 0) {
                matrix.postTranslate(0, -getTranslateY());
            }

            // For a smaller side, the checks above first push the offset to 0 and this centres it;
            // for example, width 800 on 1080 always ends at 140.
            if (w < viewWidth) {
                matrix.postTranslate((viewWidth - w) / 2, 0);
            }

            if (h < viewHeight) {
                matrix.postTranslate(0, (viewHeight - h) / 2);
            }
            // Only here is the matrix handed to the view; the other changes show after this call.
            imageView.setImageMatrix(matrix);
        }
    }

    /**
     * Straight-line distance between the points (x0,y0) and (x1,y1).
     */
    static float pointerDistance(ImageDialog dialog, float x0, float x1, float y0, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    public class ImageTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Before the image loads, no touch is consumed.
            if (matrix == null)
                return false;
            // A double tap consumed by the detector skips the pinch and drag handling below.
            if (gestureDetector.onTouchEvent(event))
                return true;
            int pointerCount = event.getPointerCount();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // Two or more fingers start a pinch from their current distance; one finger
                    // records the drag start.
                    if (pointerCount >= 2) {
                        pinchDistance = pointerDistance(ImageDialog.this, event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        pinching = true;
                    }
                    else {
                        lastX = (int)event.getX();
                        lastY = (int)event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    if (event.getPointerCount() <= 1) {
                        pinching = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount >= 2 && pinching) {
                        float dis = pointerDistance(ImageDialog.this, event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        // For example, fingers moving from 200 to 220 pixels apart give factor
                        // 1.1; the zoom centre is the screen centre, not the fingers.
                        float factor = dis / pinchDistance;

                        pinchDistance = dis;
                        scaleAbout(factor, viewWidth / 2, viewHeight / 2);
                        clampAndApply();
                    }
                    else if (!pinching) {
                        // Differences are previous minus current, so negating them moves the image
                        // with the finger; a finger moving from x 100 to 130 gives dragDx -30 and
                        // shifts the image 30 pixels right.
                        int dragDx = lastX - (int)event.getX();
                        int dragDy = lastY - (int)event.getY();

                        lastX = (int)event.getX();
                        lastY = (int)event.getY();

                        matrix.postTranslate(-dragDx, -dragDy);
                        clampAndApply();
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Only double tap and confirmed single tap act; the other callbacks do nothing and return
     * false, so those gestures are left to ImageTouchListener.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms toward the tapped point, then clamps.
            zoomAt((int)e.getX(), (int)e.getY());
            clampAndApply();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap, once it is confirmed not to be part of a double tap, closes the
            // dialog.
            dismiss();
            return true;
        }
    }
}
