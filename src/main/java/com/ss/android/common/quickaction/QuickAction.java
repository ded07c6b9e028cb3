/*
 * Builds a popup that lists action items in a horizontal or vertical track, with an arrow pointing
 * at an anchor point. addActionItem inflates one row per item, binds its title and wires a click
 * handler that notifies the item listener and, unless the item is sticky, dismisses the popup.
 * show and showAt measure the root view, fit the popup inside the screen margins, place it above
 * or below the point, then position the matching arrow and pick an entry animation. The mDidAction
 * flag links clicks to onDismiss, so the client dismiss listener only hears about dismissals that
 * no item click caused.
 */
package com.ss.android.common.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.common.utility.UIUtils;
import com.ss.android.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * QuickAction popup, shows a list of action items above or below an anchor view.
 * 
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    /**
     * Screen-edge margin of 3dp in pixels; doShowAt uses it to keep the popup off the left and
     * right edges.
     */
    private final int mMargin;
    protected ImageView mArrowUp;
    protected ImageView mArrowDown;
    private LayoutInflater inflater;
    protected ViewGroup mTrack;
    /**
     * Set when a non-sticky item is clicked and reset by every show call; onDismiss reads it to
     * suppress the client callback after a click.
     */
    private boolean mDidAction;

    /**
     * Parallel lists: the item at index i is drawn by the holder at index i, and update refuses to
     * rebind when their sizes differ.
     */
    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
    private List<ViewHolder> mViewList = new ArrayList<ViewHolder>();

    /** Track entrance animation and whether to use it. */
    protected Animation mTrackAnim;
    protected boolean mAnimateTrack;
    private OnDismissListener mDismissListener;
    private OnActionItemClickListener mItemClickListener;
    private int mAnimStyle;
    /**
     * Insertion index in mTrack for the next row; each row's click handler captures the value it
     * had when that row was added.
     */
    private int mChildPos;

    /**
     * Values for mAnimStyle read by setAnimationStyle; ANIM_AUTO chooses left, centre or right
     * from where the arrow lands on screen.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;

    /**
     * Constructor for default vertical layout
     */
    public QuickAction(Context context) {
        super(context);
        mMargin = (int) UIUtils.dip2Px(context, 3);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
        mTrackAnim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                // Worked values: t=0 gives -0.01, the peak of 1.2 comes near t=0.71, and t=1 gives
                // about 0.9975, so the motion overshoots and then falls back close to 1.
                return 1.2f - inner * inner;
            }
        });
        // Inflating the root here creates mTrack and both arrows, which addActionItem and
        // showArrow dereference, so this has to run before any item is added.
        setRootViewId(R.layout.quickaction);
        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = true;
        mChildPos = 0;
    }

    /**
     * Unlike the two view getters below, this throws for an out-of-range index instead of
     * returning null.
     */
    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    public View getActionItemView(int index) {
        if (index < 0 || index >= mViewList.size()) {
            return null;
        }
        return mViewList.get(index).rootView;
    }

    public TextView getActionTitleView(int index) {
        if (index < 0 || index >= mViewList.size()) {
            return null;
        }
        return mViewList.get(index).title;
    }

    public void setRootViewId(int id) {
        // Replaces the whole root and track; rows added earlier stay in the old track and are not
        // shown in the new one.
        mRootView = (ViewGroup) inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }
    
    public void mAnimateTrack(boolean enabled) {
        mAnimateTrack = enabled;
    }

    /**
     * Set animation style
     * 
     * @param mAnimStyle
     *            animation style, default is set to ANIM_AUTO
     */
    public void setAnimStyle(int mAnimStyle) {
        this.mAnimStyle = mAnimStyle;
    }

    /**
     * Add action item
     * 
     * @param action
     *            {@link ActionItem}
     */
    public void addActionItem(ActionItem action) {
        mActionItemList.add(action);

        // attachToRoot is false so the row gets mTrack's layout params but is inserted later at
        // mChildPos.
        View container = inflater.inflate(getActionItemLayout(), mTrack, false);
        ViewHolder holder = new ViewHolder();
        holder.rootView = container;
        holder.title = (TextView) container.findViewById(R.id.tv_title);
        holder.line = (ImageView)container.findViewById(R.id.pm_share_line);

        mViewList.add(holder);

        bindAction(action, holder);

        // Copied into finals so each handler reports its own index and id, even after more rows
        // are added and mChildPos moves on.
        final int pos = mChildPos;
        final int actionId = action.getActionId();

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }

                // Sticky items leave the popup open; for others the dismiss is posted to the view
                // so it runs after this click handling returns.
                if (!getActionItem(pos).isSticky()) {
                    mDidAction = true;
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        });
        container.setFocusable(true);
        container.setClickable(true);
        
        // The divider is shown only from the second row on, so separators appear between rows and
        // never before the first.
        if (mChildPos > 0) {
            holder.line.setVisibility(View.VISIBLE);
        }

        mTrack.addView(container, mChildPos);

        mChildPos++;
    }
    
    /**
     * Subclasses may return another layout; it must contain tv_title and pm_share_line, because
     * addActionItem looks both up.
     */
    protected int getActionItemLayout() {
        return R.layout.action_item;
    }

    /**
     * Re-applies bindAction to every row, for example after item titles change; a size mismatch is
     * only logged and nothing is rebound.
     */
    public void update() {
        final int count = mActionItemList.size();
        final int viewCount = mViewList.size();
        if (count != viewCount) {
            Log.w("QuickAction", "unmatched size: " + count + " " + viewCount);
            return;
        } else if (count == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            final ActionItem action = mActionItemList.get(i);
            final ViewHolder holder = mViewList.get(i);

            bindAction(action, holder);
        }
    }

    /**
     * Set listener for action item clicked.
     * 
     * @param listener
     *            Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     * 
     */
    public void show(View anchor) {
        show(anchor, 0);
    }

    /**
     * Uses the anchor's on-screen centre as the target point; TopGap is the highest y the popup
     * may reach when it is placed above.
     */
    public void show(View anchor, int TopGap) {
        preShow();

        mDidAction = false;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());

        doShowAt(anchorRect.centerX(), anchorRect.centerY(), anchor, TopGap);
    }

    public void showAt(int x, int y, View anchor, int TopDis){
        preShow();
        mDidAction = false;
        doShowAt(x, y, anchor, TopDis);
    }

    private void doShowAt(int x, int y, View anchor, int TopDis){
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int popupWidth = mRootView.getMeasuredWidth();
        int popupHeight = mRootView.getMeasuredHeight();
        
        final int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        
        // Example with a 1080px screen, 9px margin and 400px popup: x=540 gives left=340 and
        // xPos=340; x=1000 gives right=1200>1071, so xPos=1080-9-400=671; x=100 gives left=-100,
        // so xPos stays at the 9px margin.
        int xPos = mMargin;
        if (popupWidth >= screenWidth) {
            xPos = 0;
        } else if (popupWidth + 2 * mMargin >= screenWidth) {
            xPos = (screenWidth - popupWidth) / 2;
        } else {
            // center on x, but keep the popup inside the screen margins
            int left = x - popupWidth / 2;
            int right = x + popupWidth / 2;
            if (left >= mMargin) {
                if (right > screenWidth - mMargin) {
                    xPos = screenWidth - mMargin - popupWidth;
                } else {
                    xPos = left;
                }
            }
        }
        
        // Above the point by default, with its bottom edge at y; example: y=300, height 400 and
        // TopDis 0 give 400>300, so the popup's top edge moves to y instead.
        int yPos = y - popupHeight;
        boolean onTop = true;

        // display on bottom
        if ((TopDis + popupHeight) > y) {
            yPos = y;
            onTop = false;
        }

        // Arrow offset relative to the popup's left edge so the arrow points at x; it is clamped
        // to 0 when x lies left of the popup.
        int arrowPos = x - xPos;
        
        if (arrowPos < 0)
            arrowPos = 0;
        
        int dropDownId = onTop ? R.id.arrow_down : R.id.arrow_up;

        showArrow(dropDownId, arrowPos);

        setAnimationStyle(screenWidth, x, onTop);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Uses the bottom edge of targetView on screen as the top gap, so a popup placed above never
     * covers targetView.
     */
    public void show(View anchor, View targetView) {
        int location[] = new int[2];
        targetView.getLocationOnScreen(location);
        int TopDis = location[1] + targetView.getHeight();
        show(anchor, TopDis);
    }
    
    /**
     * Set animation style
     * 
     * @param screenWidth
     *            screen width
     * @param requestedX
     *            distance from left edge
     * @param onTop
     *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and
     *            vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // Approximate arrow start on screen; ANIM_AUTO splits the width into a left quarter, a
        // middle half and a right quarter.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

        switch (mAnimStyle) {
        case ANIM_GROW_FROM_LEFT:
            mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
            break;

        case ANIM_GROW_FROM_RIGHT:
            mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
            break;

        case ANIM_GROW_FROM_CENTER:
            mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            break;

        case ANIM_AUTO:
            if (arrowPos <= screenWidth / 4) {
                mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
            } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
            } else {
                mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
            }

            break;
        }
    }

    /**
     * Show arrow
     * 
     * @param whichArrow the id of array to be showed
     * @param requestedX distance from left edge
     */
    protected void showArrow(int whichArrow, int requestedX) {
        // Any id other than arrow_up selects the down arrow.
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // The arrow is shifted left by half its width so its centre lines up with requestedX;
        // mArrowUp's width is used for either arrow.
        param.leftMargin = requestedX - arrowWidth / 2;

        // INVISIBLE rather than GONE, so the hidden arrow still takes up its space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Set listener on window dismissed.
     * 
     * @param listener
     */
    public void setOnDismissListener(OnDismissListener listener) {
        // Hooks this object in as the window-level dismiss listener, so onDismiss below can filter
        // dismissals before the client listener hears of them.
        setOnDismissListener(this);

        this.mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // Only dismissals not caused by a non-sticky item click reach the client listener.
        if (!mDidAction && this.mDismissListener != null) {
            this.mDismissListener.onDismiss();
        }
    }

    /**
     * Bind action view
     * 
     * @param action
     *            {@link ActionItem}
     * @param holder
     *            {@link ViewHolder}
     */
    protected void bindAction(ActionItem action, ViewHolder holder) {
        // A null title hides the title view with GONE, and the click handler sits on that title
        // view.
        final String title = action.getTitle();
        if (title != null) {
            holder.title.setText(title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
    }

    /**
     * Listener for item click
     * 
     */
    public interface OnActionItemClickListener {
        /**
         * pos is the row's insertion index and actionId is the item's id read when the row was
         * added.
         */
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     * 
     */
    public interface OnDismissListener {
        public abstract void onDismiss();
    }

    /**
     * Views of one row: title receives the click handler and line is the divider shown from the
     * second row on.
     */
    protected static class ViewHolder {
        public View rootView;
        public TextView title;
        public ImageView line;
    }

    /**
     * Replaces the overshoot interpolator set in the constructor.
     */
    public void setAnimationInterpolator(Interpolator interpolator) {
        mTrackAnim.setInterpolator(interpolator);
    }
}
