/*
 * Follows one touch gesture at a time on the list. ACTION_DOWN picks the row under the finger when
 * the list is not scrolling and the callbacks allow it. MOVE events past the slop become a
 * horizontal drag that moves and fades the row. UP or CANCEL then either slides the row out or
 * snaps it back. The down view, start point, swiping flag and velocity tracker are shared between
 * these calls and are reset at the end of each handled gesture.
 */
package com.fenlarex.android.lib.swipetodismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Set on a RecyclerView as its touch listener: a row dragged sideways past a third of its width,
 * or flung sideways, slides out and is reported through DismissCallbacks. Swiping is paused while
 * the list scrolls (makeScrollListener).
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {
    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Set by the scroll listener from makeScrollListener; it only has an effect if that listener
     * is added to the list.
     */
    private boolean mPaused;
    private int mDownPosition;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        // The slop, the fling limits and the animation time come from the platform configuration,
        // with the distances scaled for the screen density.
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the dragging state pauses swiping; settling after a fling and idle both
                // allow it again.
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // While paused no row is picked, so the whole gesture is ignored until the next down.
            mDownView = mPaused ? null : mRecyclerView.findChildViewUnder(event.getX(), event.getY());
            mDownPosition = mDownView == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(mDownView);
            if (mDownPosition == RecyclerView.NO_POSITION || !mCallbacks.canDismiss(mDownPosition)) {
                mDownView = null;
                // A down outside any row, on a row with no adapter position, or on a row the
                // callbacks refuse clears mDownView, so each later event of this gesture returns
                // false at the check below.
                return false;
            }
            mDownX = event.getRawX();
            mDownY = event.getRawY();
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            // The down event is never consumed, so the list still gets it for scrolling and
            // clicks.
            return false;
        }
        if (mDownView == null) return false;

        mVelocityTracker.addMovement(event);
        float deltaX = event.getRawX() - mDownX;
        if (action == MotionEvent.ACTION_MOVE) {
            // Swiping starts once the horizontal travel exceeds the slop and the vertical travel
            // is under half of it. With a slop of 16, a move of 30 px across and 10 px down starts
            // it; 30 across and 20 down does not.
            if (!mSwiping && !mPaused && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
                mSwiping = true;
                // Keeps the list's parents from intercepting the rest of this gesture.
                mRecyclerView.requestDisallowInterceptTouchEvent(true);
                // Stop the list treating this gesture as a scroll
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mRecyclerView.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (mSwiping) {
                mDownView.setTranslationX(deltaX);
                // Alpha falls in line with the distance: on a 300 px row, a 150 px drag gives 0.5,
                // and 300 px or more gives 0.
                mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
            }
            return mSwiping;
        }
        // Other actions, such as a second pointer going down, are passed on unhandled and end
        // nothing.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;

        // Dismissed when dragged past a third of the row, or flung sideways the way it was dragged
        mVelocityTracker.computeCurrentVelocity(1000);
        // The velocity is in pixels per second, because of the 1000 ms unit given to
        // computeCurrentVelocity.
        float velocityX = mVelocityTracker.getXVelocity();
        float speed = Math.abs(velocityX);
        // CANCEL never dismisses. On a 300 px row a 120 px drag passes 100 and dismisses. A 60 px
        // drag dismisses only if it is flung the same way, faster across than vertically and
        // within the fling limits.
        boolean dismiss = mSwiping && action == MotionEvent.ACTION_UP
                && (Math.abs(deltaX) > mDownView.getWidth() / 3f
                || (speed >= mMinFlingVelocity && speed <= mMaxFlingVelocity
                && Math.abs(mVelocityTracker.getYVelocity()) < speed && (velocityX > 0) == (deltaX > 0)));
        // Copied into finals because the animation ends after mDownView has been cleared, and a
        // new gesture may have replaced it by then.
        final View downView = mDownView;
        final int downPosition = mDownPosition;
        if (dismiss) {
            downView.animate().translationX(deltaX > 0 ? downView.getWidth() : -downView.getWidth()).alpha(0)
                    .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removes the listener so later animations of the reused view do not
                            // fire this callback again.
                            downView.animate().setListener(null);
                            // The row view is recycled, so it is put back before the list rebinds
                            downView.setTranslationX(0);
                            downView.setAlpha(1);
                            mCallbacks.onDismiss(mRecyclerView, new int[]{downPosition});
                        }
                    });
        } else if (mSwiping) {
            downView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
        }
        boolean swiped = mSwiping;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mSwiping = false;
        // True only for a gesture that became a swipe, so its up or cancel is consumed.
        return swiped;
    }
}
