package ca.garribex.fmstudyguide;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ListView;

// MiniExamFragment contains all the controls for the mini exam content.
public class MiniExamFragment extends BaseFragment {

  private ListView miniExamListView = null;

  private View overlayBackground = null;
  private ViewGroup submenu = null;
  private boolean submenuPositioned = false;
  private boolean submenuOpen = false;

  private ObjectAnimator alphaAnimator = null;
  private ObjectAnimator slideAnimator = null;

  // Show or hide the submenu.
  private void setSubmenuVisible(boolean shown) {

    if (overlayBackground != null) {
      overlayBackground.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
    if (submenu != null) {
      submenu.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    // Without both views there is nothing to animate, so only the open state is recorded.
    if (overlayBackground == null || submenu == null) {
      submenuOpen = shown;
      return;
    }

    // Animate the menu sliding up or down.
    float startAlpha = (shown) ? 0.0f : 1.0f;
    float endAlpha = (shown) ? 1.0f : 0.0f;
    // The fade time is 250 ms times one minus the normalized progress, so reversing mid-fade plays
    // only the rest. For example, a progress of 0.4 gives 0.6 × 250 = 150 ms.
    float normalizedProgress = AppUtils.inverseLerp(overlayBackground.getAlpha(), startAlpha,
        endAlpha);
    float remainingProgress = 1.0f - normalizedProgress;
    long alphaAnimDuration = (long)(250.0f * remainingProgress);

    // Cancel any running fade so that two animators never drive alpha at the same time.
    // Its listeners go first, so the cancelled step does not start or hide anything.
    if (alphaAnimator != null) {
      alphaAnimator.removeAllListeners();
      alphaAnimator.cancel();
    }
    // Start from the current alpha, not startAlpha, so an interrupted fade continues without a
    // jump.
    alphaAnimator = ObjectAnimator.ofFloat(
        overlayBackground, "alpha", overlayBackground.getAlpha(), endAlpha);
    alphaAnimator.setDuration(alphaAnimDuration);
    // The overlay stays visible while fading out. The end listener hides it afterwards.
    overlayBackground.setVisibility(View.VISIBLE);

    float menuHeight = submenu.getHeight();
    // On the first run, a zero-duration animator places the menu one height above its resting y of
    // 0. A 200 px menu starts at y = -200. initialize clears the flag so the next show places it
    // again.
    if (!submenuPositioned) {
      // Position the menu off screen and prepare to animate it on or off.
      ObjectAnimator menuPositionAnimator = ObjectAnimator.ofFloat(
        submenu, "y", 0.0f, 0.0f - menuHeight);
      menuPositionAnimator.setDuration(0);
      menuPositionAnimator.start();
      submenuPositioned = true;
    }

    float currentPosition = submenu.getY();
    float startPosition = (shown) ? 0.0f - menuHeight : 0.0f;
    float endPosition = (shown) ? 0.0f : 0.0f - menuHeight;
    normalizedProgress = AppUtils.inverseLerp(currentPosition, startPosition, endPosition);
    remainingProgress = 1.0f - normalizedProgress;
    // The slide uses the same scaling with 300 ms. A progress of 0.5 leaves 150 ms.
    long slideAnimDuration = (long)(300.0f * remainingProgress);

    if (slideAnimator != null) {
      slideAnimator.removeAllListeners();
      slideAnimator.cancel();
    }
    slideAnimator = ObjectAnimator.ofFloat(submenu, "y", currentPosition, endPosition);
    slideAnimator.setDuration(slideAnimDuration);
    submenu.setVisibility(View.VISIBLE);

    // Fade the overlay on when showing, speed up the movement to off screen position.
    ObjectAnimator firstAnimator;
    // When showing, the overlay fades in and then the menu slides in. When hiding, the order is
    // reversed, and both views become invisible at the end.
    if (shown) {
      DecelerateInterpolator interpolator = new DecelerateInterpolator(1.0f);
      alphaAnimator.setInterpolator(interpolator);
      slideAnimator.setInterpolator(interpolator);

      // Start the sliding animation at the end of the alpha animation.
      alphaAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          slideAnimator.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      firstAnimator = alphaAnimator;
    } else {
      AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
      alphaAnimator.setInterpolator(interpolator);
      slideAnimator.setInterpolator(interpolator);

      // Start the alpha animation at the end of the sliding animation.
      slideAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          alphaAnimator.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });

      // Hide overlay and menu after the alpha animation.
      alphaAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Hide only after the fade-out ends, so the overlay does not vanish while it is still
          // fading.
          overlayBackground.setVisibility(View.INVISIBLE);
          submenu.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      firstAnimator = slideAnimator;
    }
    firstAnimator.start();
    // The state flips at once, not when the animation ends, so a toggle during an animation
    // reverses it from its current position.
    submenuOpen = shown;
  }

  private void refreshMiniExamList() {

    MainActivity activity = getMainActivity();
    ExamSet miniExam = null;
    AppData appData = AppData.getInstance();

    miniExam = appData.getMiniExam();
    // A missing exam, missing entries or zero entries all get the default, with the same arguments
    // as the short exam button.
    if (miniExam == null || miniExam.getEntries() == null || miniExam.getEntries().size() <= 0) {
      // No active mini exam, so initialize a default mini exam.
      miniExam = new ExamSet(2, 1, 2);
      appData.setMiniExam(miniExam);
    }

    // Attach the mini exam list to the list view.
    if (miniExamListView != null) {
      ExamSetAdapter adapter = null;
      // Without an activity, a null adapter empties the list.
      if (activity != null) {
        adapter = new ExamSetAdapter(activity, miniExam);
      }
      miniExamListView.setAdapter(adapter);
      miniExamListView.setOnScrollListener(adapter);
      miniExamListView.setOnTouchListener(adapter);
      miniExamListView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setupOptionButton(Context context, Button button) {

    // The button is relabeled and kept visible rather than hidden.
    if (button == null || context == null) return;

    // Rename the top button to start a new mini exam.
    button.setText(context.getResources().getString(R.string.option_new_mini_exam));
    button.setVisibility(View.VISIBLE);
  }

  @Override
  public void initialize(Bundle args) {

    refreshMiniExamList();

    // Hide the submenu when initializing.
    submenuOpen = false;
    submenuPositioned = false;
    if (overlayBackground != null) {
      overlayBackground.setVisibility(View.INVISIBLE);
    }
    if (submenu != null) {
      submenu.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Each exam size closes the submenu, replaces the stored mini exam and rebinds the list.
   */
  public void onLongExamClick(View view) {

    // Hide the submenu.
    setSubmenuVisible(false);

    // Initialize with a long one.
    ExamSet miniExam = new ExamSet(10, 4, 6);
    AppData.getInstance().setMiniExam(miniExam);

    refreshMiniExamList();
  }

  public void onMediumExamClick(View view) {

    // Hide the submenu.
    setSubmenuVisible(false);

    // Initialize with a medium one.
    ExamSet miniExam = new ExamSet(4, 2, 4);
    AppData.getInstance().setMiniExam(miniExam);

    refreshMiniExamList();
  }

  public void onShortExamClick(View view) {

    // Hide the submenu.
    setSubmenuVisible(false);

    // Initialize with a short one.
    ExamSet miniExam = new ExamSet(2, 1, 2);
    AppData.getInstance().setMiniExam(miniExam);

    refreshMiniExamList();
  }

  @Override
  public void onHide() {

    // Leaving the screen closes the submenu with the animated path.
    super.onHide();

    // Hide the submenu when leaving the fragment screen.
    setSubmenuVisible(false);
  }

  // Override the new mini exam button click to be a toggle for the mini exam input panel.
  @Override
  public void onRefresh() {

    // Toggle the submenu.
    super.onRefresh();
    // The refresh action opens the submenu when it is closed and closes it when it is open.
    setSubmenuVisible(!submenuOpen);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_mini_exam, container, false);

    // Hook the input buttons.
    if (view != null) {
      miniExamListView = AppUtils.castTo(view.findViewById(R.id.listview), ListView.class);
      overlayBackground = AppUtils.castTo(view.findViewById(R.id.view_menu_background), View.class);
      submenu = AppUtils.castTo(view.findViewById(R.id.viewgroup_submenu), ViewGroup.class);
      if (overlayBackground != null) {
        overlayBackground.setVisibility(View.INVISIBLE);
        // Starting at alpha 0 makes the first show fade in over the full 250 ms.
        overlayBackground.setAlpha(0.0f);
        overlayBackground.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onOverlayBackgroundClick(view);
          }
        });
      }
      if (submenu != null) {
        submenu.setVisibility(View.INVISIBLE);
      }

      Button shortExamButton = AppUtils.castTo(view.findViewById(R.id.button_short_exam),
          Button.class);
      if (shortExamButton != null) {
        shortExamButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onShortExamClick(view);
          }
        });
      }
      Button mediumExamButton = AppUtils.castTo(view.findViewById(R.id.button_medium_exam),
          Button.class);
      if (mediumExamButton != null) {
        mediumExamButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onMediumExamClick(view);
          }
        });
      }
      Button longExamButton = AppUtils.castTo(view.findViewById(R.id.button_long_exam),
          Button.class);
      if (longExamButton != null) {
        longExamButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onLongExamClick(view);
          }
        });
      }
    }

    // initialize runs here directly, so the list is bound and the submenu hidden before the view
    // is returned.
    initialize(savedInstanceState);
    return view;
  }

  // When clicking the background the submenu should close.
  public void onOverlayBackgroundClick(View view) {

    setSubmenuVisible(false);
  }
}
