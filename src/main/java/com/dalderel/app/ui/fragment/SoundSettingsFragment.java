/*
 * Shows a bottom panel of sound choices over a blurred copy of another view. The host hands in the
 * view to blur through setSourceView and a listener through setListener before the panel is shown.
 * The view is inflated, the blur is built a short delay later, and the buttons are wired in
 * onActivityCreated. Each choice button reports a fixed code to the listener, while the backdrop
 * area and the cancel button run dismiss, which animates the panel away and asks EditVideoActivity
 * to remove the fragment. The blurred bitmap lives until onDestroy, where it is recycled.
 */
package com.dalderel.app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalderel.app.ui.activity.EditVideoActivity;

import unnamed.FrameCaptureUtils;

import video.shows.videoshow.video.R;

public class SoundSettingsFragment extends Fragment {

    /**
     * Receives the chosen sound type; it may stay null, and then the choice buttons do nothing.
     */
    private OnSoundTypeSelectedListener listener;
    private View vBackgroundArea;
    private View rootSoundSettings;

    /**
     * View whose pixels are captured for the backdrop; it must be set before onViewCreated runs,
     * or no background is made.
     */
    private View sourceView;
    /**
     * Backdrop built from the capture; it is held by this fragment and recycled in onDestroy.
     */
    private Bitmap blurredBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sound_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (sourceView != null) {
            // The capture is taken at once, before the delay, so it shows the source as it looks
            // when the panel's view is created.
            final Bitmap capture = FrameCaptureUtils.captureView(sourceView);

            // Waits 250 ms so the panel has been laid out and its window position is real before
            // the backdrop is cut to fit it.
            sourceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have lost its view during the delay; then only the capture
                    // is released.
                    View v = getView();
                    if (v != null) {
                        View preview = v.findViewById(R.id.rootSoundSettings);

                        int[] topLeft = new int[2];
                        preview.getLocationInWindow(topLeft);

                        // Fifteen percent of the source height that lies below the panel's top
                        // edge. For a 1920 px source and a panel top at 1200 px this is 108, so
                        // the backdrop is built; a panel top at or below 1920 gives zero or less,
                        // and the panel keeps its layout background.
                        float visibleFixedHeight =
                                (sourceView.getHeight() - topLeft[1]) * 0.15f;

                        if (visibleFixedHeight > 0) {
                            blurredBackground = FrameCaptureUtils.createBackground(
                                    sourceView,
                                    preview,
                                    capture
                            );

                            // createBackground may return null, and then the panel keeps its own
                            // background.
                            if (blurredBackground != null) {
                                preview.setBackground(
                                        new BitmapDrawable(getResources(), blurredBackground));
                            }
                        }
                    } else if (capture != null) {
                        capture.recycle();
                    }
                }
            }, 250);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // getView is non-null here because onCreateView returned a view; dismiss relies on these
        // two fields, so it must not run before this method.
        rootSoundSettings = getView().findViewById(R.id.rootSoundSettings);
        // The backdrop area and the buttons below are found through the activity's hierarchy, not
        // only the fragment's view.
        vBackgroundArea = getActivity().findViewById(R.id.vBackgroundArea);

        vBackgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getActivity().findViewById(R.id.buttonSoundMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Codes passed to the listener: 0 for the music button, 1 for tracks, 2 for
                    // effects.
                    listener.onSoundTypeSelected(0);
                }
            }
        });

        getActivity().findViewById(R.id.buttonSoundTracks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSoundTypeSelected(1);
                }
            }
        });

        getActivity().findViewById(R.id.buttonSoundEffects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSoundTypeSelected(2);
                }
            }
        });

        getActivity().findViewById(R.id.buttonSoundCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering slides the panel up from an offset equal to the screen width to its place;
        // leaving slides it back down by the same amount, both over 300 ms.
        final View preview = getView().findViewById(R.id.rootSoundSettings);
        final float width = getScreenWidth();
        Animator animator;

        if (enter) {
            animator = ObjectAnimator.ofFloat(preview, "translationY", width, 0);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (vBackgroundArea != null) {
                        // The backdrop area is shown only after the slide-in ends, so a tap on it
                        // can dismiss only a panel that is already in place.
                        vBackgroundArea.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });
        } else {
            animator = ObjectAnimator.ofFloat(preview, "translationY", 0, width);
        }
        animator.setDuration(300);
        return animator;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (blurredBackground != null) {
            blurredBackground.recycle();
            blurredBackground = null;
        }
    }

    public void setSourceView(View sourceView) {
        this.sourceView = sourceView;
    }

    /**
     * Pixel width of the default display, used as the slide distance.
     */
    private float getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public void dismiss() {
        // Hiding the area and dropping its listener first keeps a second tap from starting another
        // dismissal while the animation runs.
        vBackgroundArea.setVisibility(View.GONE);
        vBackgroundArea.setOnClickListener(null);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            // Removal waits for the menu_down animation to finish; the host must be an
            // EditVideoActivity, or this cast fails.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((EditVideoActivity) getActivity()).removeFragmentNow(SoundSettingsFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        rootSoundSettings.startAnimation(anim);
    }

    public void setListener(OnSoundTypeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnSoundTypeSelectedListener {
        void onSoundTypeSelected(int type);
    }
}
