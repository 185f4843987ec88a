/*
 * Presents a panel of four screen transitions over a blurred copy of a host-supplied view and
 * reports the pick to a listener. The attaching activity must implement TransitionPickerListener,
 * and it stays the listener unless setListener replaces it. onActivityCreated wires the backdrop
 * area and the cancel button to dismiss and, if setSourceView was called earlier, builds the
 * blurred panel background after a 250 ms delay. onClickTransition maps a button id to a
 * transition type, passes it on and dismisses. The panel slides in and out through
 * onCreateAnimator and leaves through a menu_down animation before EditVideoActivity removes the
 * fragment.
 */
package com.dalderel.app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import unnamed.ThemeAnimator;

import video.shows.videoshow.video.R;

public class TransitionPickerFragment extends Fragment {

    private TransitionPickerListener listener;
    /**
     * Last transition picked; null until the first matching click.
     */
    private ThemeAnimator.TransitionType selectedTransition;

    private View vBackgroundArea;

    private View sourceView;
    private Bitmap blurredBackground;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // at attach time rather than on the first pick.
            listener = (TransitionPickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TransitionPickerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transition_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        vBackgroundArea = getActivity().findViewById(R.id.vBackgroundArea);

        vBackgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getActivity().findViewById(R.id.tvTransitionPickerCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (sourceView != null) {
            // Captured immediately; the delayed step then sizes the backdrop to the picker panel.
            final Bitmap capture = FrameCaptureUtils.captureView(sourceView);
            sourceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    if (v != null) {
                        // Unlike the sound panel, no height check is made here: a backdrop is
                        // attempted whenever the view still exists.
                        View pickerPanel = v.findViewById(R.id.llVideoPick);

                        blurredBackground = FrameCaptureUtils.createBackground(
                                sourceView,
                                pickerPanel,
                                capture
                        );

                        if (blurredBackground != null) {
                            pickerPanel.setBackground(new BitmapDrawable(
                                    getResources(), blurredBackground));
                        } else if (pickerPanel != null) {
                            pickerPanel.setBackgroundColor(Color.parseColor("#C8000000"));
                        }
                    } else if (capture != null) {
                        capture.recycle();
                    }
                }
            }, 250);
        }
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

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Slides from an offset of the screen width to zero on enter and back again on exit, 300
        // ms each way; the view is looked up by the id rootSoundSettings in this fragment's
        // layout.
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
                        // The backdrop area becomes tappable only once the panel has arrived.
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

    public void onClickTransition(View view) {
        // An id outside the four cases leaves selectedTransition as it was, so the previous pick,
        // or null before any, is what reaches the listener.
        switch (view.getId()) {
            case R.id.buttonTransitionFlashBlack:
                selectedTransition = ThemeAnimator.TransitionType.FLASH_BLACK;
                break;
            case R.id.buttonTransitionFlashWhite:
                selectedTransition = ThemeAnimator.TransitionType.FLASH_WHITE;
                break;
            case R.id.buttonTransitionFadeToBlack:
                selectedTransition = ThemeAnimator.TransitionType.FADE_TO_BLACK;
                break;
            case R.id.buttonTransitionFadeToWhite:
                selectedTransition = ThemeAnimator.TransitionType.FADE_TO_WHITE;
                break;
        }

        // The listener hears the choice before the dismiss animation starts.
        listener.onTransitionPicked(selectedTransition);
        dismiss();
    }

    public void dismiss() {
        // Cleared first so the area cannot start a second dismissal during the animation.
        vBackgroundArea.setVisibility(View.GONE);
        vBackgroundArea.setOnClickListener(null);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            // The fragment is removed only when the animation ends, through the host, which must
            // be an EditVideoActivity.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((EditVideoActivity) getActivity()).removeFragmentNow(TransitionPickerFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        // Needs the fragment's view, so dismiss must only be called while that view exists.
        View preview = getView().findViewById(R.id.rootSoundSettings);
        preview.startAnimation(anim);
    }

    public void setListener(TransitionPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Display width in pixels, the slide distance in both directions.
     */
    private float getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public interface TransitionPickerListener {
        void onTransitionPicked(ThemeAnimator.TransitionType transition);
    }
}
