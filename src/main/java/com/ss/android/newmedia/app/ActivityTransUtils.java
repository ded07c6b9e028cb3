/*
 * Maps a transition type code to a pair of enter and exit animation resource ids and applies them
 * to an activity, with startActivityAnim for opening a screen and finishActivityAnim for closing
 * one. A shared static flag, set through setNewTransitionAnimAvailable, switches the NORMAL and
 * PICTURE types from the slide-plus-PAGE_STAY pairs to scale-based pairs. On SDK 21 and above,
 * bezier variants are chosen where they exist. Both methods go through overridePendingTransition,
 * so they must be called right after startActivity or finish.
 */
package com.ss.android.newmedia.app;

import android.app.Activity;
import android.os.Build;

import com.ss.android.common.R;
import com.ss.android.newmedia.activity.SSActivity;

public class ActivityTransUtils {
    public static final int TYPE_ACTIVITY_TRANS_NORMAL = 0;
    public static final int TYPE_ACTIVITY_TRANS_NONE = 1;
    public static final int TYPE_ACTIVITY_TRANS_VIDEO = 2;
    public static final int TYPE_ACTIVITY_TRANS_BOTTOM_UP = 3;
    public static final int TYPE_ACTIVITY_TRANS_ALPHA = 4;
    public static final int TYPE_ACTIVITY_TRANS_PICTURE = 5;

    /**
     * Read by both switch statements and false until setNewTransitionAnimAvailable(true) is
     * called, so by default NORMAL and PICTURE keep the previous screen still with PAGE_STAY.
     */
    private static boolean sUseNewTransition = false;

    //动画资源id
    public static int SLIDE_IN_LEFT_NORMAL = R.anim.slide_in_left;
    public static int SLIDE_OUT_RIGHT_NORMAL = R.anim.slide_out_right;
    public static int SLIDE_IN_RIGHT_NORAML = R.anim.slide_in_right;
    public static int SLIDE_OUT_LEFT_NORMAL = R.anim.slide_out_left;
    public static int SLIDE_IN_LEFT_VIDEO = R.anim.slide_in_left_top;
    public static int SLIDE_OUT_RIGHT_VIDEO = R.anim.slide_out_right_bottom;
    public static int SLIDE_IN_RIGHT_VIDEO = R.anim.slide_in_right_bottom;
    public static int SLIDE_OUT_LEFT_VIDEO = R.anim.slide_out_left_top;
    public static int SLIDE_IN_FROM_BOTTOM = R.anim.slide_in_from_bottom_quick;
    public static int SLIDE_IN_FROM_BOTTOM_WITH_BEZIER = R.anim.slide_in_from_bottom_with_bezier;
    public static int SLIDE_OUT_TO_BOTTOM = R.anim.slide_out_to_bottom_quick;
    public static int SLIDE_OUT_TO_BOTTOM_WIHT_BEZIER = R.anim.slide_out_to_bottom_with_bezier;
    public static int FADE_IN_WITH_BEZIER = R.anim.half_fade_in_with_bezier;
    public static int FADE_IN = R.anim.half_fade_in;
    public static int FADE_OUT = R.anim.half_fade_out;
    public static int FADE_OUT_WITH_BEZIER = R.anim.half_fade_out_with_bezier;
    public static int PAGE_STAY = R.anim.page_stay;
    public static int SLIDE_IN_RIGHT_WITH_BEZIER = R.anim.slide_in_right_with_bezier;
    public static int SLIDE_OUT_RIGHT_WITH_BEZIER = R.anim.slide_out_right_with_bezier;
    public static int SCALE_IN_WITH_BEZIER = R.anim.scale_in_with_bezier;
    public static int SCALE_OUT_WITH_BEZIER = R.anim.scale_out_with_bezier;

    /**
     * These non-bezier new-style animations are used only when the flag is on and the SDK is below
     * 21.
     */
    public static int SLIDE_IN_RIGHT_NEW = R.anim.slide_in_right_new;
    public static int SLIDE_OUT_RIGHT_NEW = R.anim.slide_out_right_new;
    public static int SCALE_IN_NORMAL = R.anim.scale_in_normal;
    public static int SCALE_OUT_NORMAL = R.anim.scale_out_normal;
    /**
     * Zero tells overridePendingTransition to play no animation for that side, which is what the
     * NONE type passes.
     */
    public static int NONE = 0;

    /**
     * Picks the opening pair from the type, the flag and the SDK level, then hands both ids to the
     * activity. A null activity is ignored, and an unknown type gets the same pair as NORMAL with
     * the flag off.
     */
    public static void startActivityAnim(final Activity activity, int type) {
        if (activity == null) {
            return;
        }
        int enterResId = NONE;
        int exitResId = NONE;
        switch (type) {
            case TYPE_ACTIVITY_TRANS_NORMAL:
                // For example, with the flag on and SDK 23, the new screen slides in from the
                // right with bezier easing while the old one scales out. With the flag off, the
                // old screen stays put.
                if (sUseNewTransition) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        enterResId = SLIDE_IN_RIGHT_WITH_BEZIER;
                        exitResId = SCALE_OUT_WITH_BEZIER;
                    } else {
                        enterResId = SLIDE_IN_RIGHT_NEW;
                        exitResId = SCALE_OUT_NORMAL;
                    }
                } else {
                    enterResId = SLIDE_IN_RIGHT_NORAML;
                    exitResId = PAGE_STAY;
                }
                break;
            case TYPE_ACTIVITY_TRANS_NONE:
                enterResId = NONE;
                exitResId = NONE;
                break;
            case TYPE_ACTIVITY_TRANS_VIDEO:
                enterResId = SLIDE_IN_RIGHT_VIDEO;
                exitResId = SLIDE_OUT_LEFT_VIDEO;
                break;
            case TYPE_ACTIVITY_TRANS_ALPHA:
                enterResId = FADE_IN;
                exitResId = FADE_OUT;
                break;
            case TYPE_ACTIVITY_TRANS_BOTTOM_UP:
                // BOTTOM_UP ignores the flag and only checks the SDK level to choose the bezier or
                // plain variant.
                if (Build.VERSION.SDK_INT >= 21) {
                    enterResId = SLIDE_IN_FROM_BOTTOM_WITH_BEZIER;
                    exitResId = FADE_OUT_WITH_BEZIER;
                } else {
                    enterResId = SLIDE_IN_FROM_BOTTOM;
                    exitResId = FADE_OUT;
                }
                break;
            // The enter animation is fixed here, and only the exit of the screen underneath
            // follows the same flag and SDK rules as NORMAL.
            case TYPE_ACTIVITY_TRANS_PICTURE:
                enterResId = R.anim.picture_fade_in;
                if (sUseNewTransition) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        exitResId = SCALE_OUT_WITH_BEZIER;
                    } else {
                        exitResId = SCALE_OUT_NORMAL;
                    }
                } else {
                    exitResId = PAGE_STAY;
                }
                break;
            default:
                enterResId = SLIDE_IN_RIGHT_NORAML;
                exitResId = PAGE_STAY;
                break;
        }
        // SSActivity instances are routed through superOverridePendingTransition instead of
        // overridePendingTransition. Every other activity uses the platform call directly.
        if (activity instanceof SSActivity)
            ((SSActivity) activity).superOverridePendingTransition(enterResId, exitResId);
        else
            activity.overridePendingTransition(enterResId, exitResId);
    }

    /**
     * Chooses the closing pair in the same way, and each type's pair mirrors its opening pair, so
     * callers should pass the same type they used to open the screen. For VIDEO, for example, the
     * screen that opened in from the right-bottom leaves to the right-bottom.
     */
    public static void finishActivityAnim(final Activity activity, int type) {
        if (activity == null) {
            return;
        }
        int enterResId = NONE;
        int exitResId = NONE;
        switch (type) {
            case TYPE_ACTIVITY_TRANS_NORMAL:
                if (sUseNewTransition) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        enterResId = SCALE_IN_WITH_BEZIER;
                        exitResId = SLIDE_OUT_RIGHT_WITH_BEZIER;
                    } else {
                        enterResId = SCALE_IN_NORMAL;
                        exitResId = SLIDE_OUT_RIGHT_NEW;
                    }
                } else {
                    enterResId = PAGE_STAY;
                    exitResId = SLIDE_OUT_RIGHT_NORMAL;
                }
                break;
            case TYPE_ACTIVITY_TRANS_NONE:
                enterResId = NONE;
                exitResId = NONE;
                break;
            case TYPE_ACTIVITY_TRANS_VIDEO:
                enterResId = SLIDE_IN_LEFT_VIDEO;
                exitResId = SLIDE_OUT_RIGHT_VIDEO;
                break;
            case TYPE_ACTIVITY_TRANS_ALPHA:
                enterResId = FADE_IN;
                exitResId = FADE_OUT;
                break;
            case TYPE_ACTIVITY_TRANS_BOTTOM_UP:
                if (Build.VERSION.SDK_INT >= 21) {
                    enterResId = FADE_IN_WITH_BEZIER;
                    exitResId = SLIDE_OUT_TO_BOTTOM_WIHT_BEZIER;
                } else {
                    enterResId = FADE_IN;
                    exitResId = SLIDE_OUT_TO_BOTTOM;
                }
                break;
            // The leaving picture screen always uses the same exit animation, and only the
            // revealed screen's enter animation depends on the flag and SDK level.
            case TYPE_ACTIVITY_TRANS_PICTURE:
                exitResId = R.anim.picture_slide_out_bottom;
                if (sUseNewTransition) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        enterResId = SCALE_IN_WITH_BEZIER;
                    } else {
                        enterResId = SCALE_IN_NORMAL;
                    }
                } else {
                    enterResId = PAGE_STAY;
                }
                break;
            default:
                enterResId = PAGE_STAY;
                exitResId = SLIDE_OUT_RIGHT_NORMAL;
                break;
        }
        if (activity instanceof SSActivity)
            ((SSActivity) activity).superOverridePendingTransition(enterResId, exitResId);
        else
            activity.overridePendingTransition(enterResId, exitResId);
    }

    /***
     *  是否使用新的转场动画,默认不开启
     */
    public static void setNewTransitionAnimAvailable(boolean isAvailable) {
        // This takes effect on the next start or finish call and does not change a transition that
        // was already applied.
        sUseNewTransition = isAvailable;
    }

    public static boolean getNewTransitionAnimAvailable() {
        return sUseNewTransition;
    }
}
