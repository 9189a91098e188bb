package com.galmera.assistant.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to dismiss it. Set as the ListView's OnTouchListener. Touches
 * that are not a horizontal swipe pass through to the ListView, so taps and item clicks still
 * work. A row is dismissed when it is dragged past a third of its width or flung, and only if
 * canDismiss(position) is true; it slides out, then onDismiss is called and the row view is
 * reset for reuse. One row is dismissed at a time, so the positions array holds one position.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private boolean dismissing;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A row is still sliding out: its position is not final until onDismiss ran.
                if (dismissing)
                    return false;
                downView = findChildAt((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        downX = event.getX();
                        downY = event.getY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null)
                    break;
                velocityTracker.addMovement(event);
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the ListView's own handling of this gesture (pressed row, click).
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / downView.getWidth()));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null)
                    break;
                boolean wasSwiping = swiping;
                if (swiping) {
                    float deltaX = event.getX() - downX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    if (Math.abs(deltaX) > downView.getWidth() / 3) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                            && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
                        dismiss = true;
                        dismissRight = velocityX > 0;
                    }
                    if (dismiss) {
                        performDismiss(downView, downPosition, dismissRight);
                    } else {
                        downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                    }
                }
                resetGesture();
                if (wasSwiping)
                    return true;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null)
                    break;
                if (swiping)
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                resetGesture();
                break;
            }
        }
        return false;
    }

    private void performDismiss(final View dismissView, final int dismissPosition, boolean toRight) {
        dismissing = true;
        int width = dismissView.getWidth();
        dismissView.animate()
                .translationX(toRight ? width : -width)
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dismissView.animate().setListener(null);
                        callbacks.onDismiss(listView, new int[] { dismissPosition });
                        // The row view is recycled by the adapter, so show it normally again.
                        dismissView.setTranslationX(0);
                        dismissView.setAlpha(1f);
                        dismissing = false;
                    }
                });
    }

    private void resetGesture() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y))
                return child;
        }
        return null;
    }
}
