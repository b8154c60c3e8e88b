/*
 * Draws the reader's top menu bar (quit, previous page, pages, favorites and an optional reflow
 * button) as a hand-laid-out overlay, plus two drop-down panels that slide in below the bar. Two
 * fractions, menuPosition for the bar and panelPosition for the panels, drive all motion: custom
 * Animation objects change them and request layout, and onLayout turns them into pixel offsets.
 * onAnimationEnd chains the animations, either hiding one panel before showing another or hiding a
 * panel before closing the bar, and it clears the menuAnimating guard. The reader controller calls
 * the gesture callbacks to ask whether the menu takes a touch, and calls didChangePageTo to record
 * visited pages for the previous-page button. The hosting context must be an FCReadActivity.
 */
package com.melvarex.widget.readerMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.MozzoReaderListener;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class FCReaderMenuView extends ViewGroup implements MozzoCmptOverController, Animation.AnimationListener, MozzoReaderListener {
	/**
	 * Weak link to the reader. The click handlers and the page selector dereference it with get(),
	 * so it must be assigned before the menu is used.
	 */
	public WeakReference<MozzoReaderController> controller;
	/**
	 * Not read here except to pass it to the pages panel when the pages panel is first prepared in
	 * onLayout.
	 */
	public boolean slideMode;

	/**
	 * History of visited pages, with the current page on top. It is locked because
	 * didChangePageTo, onLayout and the previous-page click all touch it.
	 */
	private Stack<Integer> previousPages = new Stack<Integer>();
	/**
	 * Time in milliseconds of the last double tap. The delayed open in onSingleTap compares
	 * against it to cancel opening when the single tap was part of a double tap.
	 */
	private long lastDoubleTap = 0;
	/**
	 * Guard that is set before an animation starts and cleared in onAnimationEnd, so button and
	 * gesture handlers do not start overlapping animations.
	 */
	private boolean menuAnimating = false;
	/**
	 * Panel offset as a fraction of the panel's height: -1 puts the panel's bottom edge at the
	 * bar's bottom, and 0 hangs it fully below the bar. It starts at -1 and returns to -1 after
	 * every hide.
	 */
	private float panelPosition = -1;
	/**
	 * Bar offset as a fraction of its height: 0 is fully shown and -1 is pushed fully above the
	 * top edge. For example, a bar 80 px high at -0.25 gets a top of -20.
	 */
	private float menuPosition = -1;
	private boolean menuOpened = false;
	/**
	 * Panel to slide in once menuHidePanelAnimation has removed the other one.
	 */
	private View nextPanel = null;

	private View menuBack, menuPagesBack, favorisButtonBack, reflowMenuButtonBack;
	private Button menuQuit, menuPages, favorisButton, reflowMenuButton, menuPrevPage;
	private ImageView menuSlidingImage;
	/**
	 * Left x of the highlight behind the selected panel button. The value -1 asks onLayout to
	 * recompute it from whichever panel is visible.
	 */
	private int menuSlidingImagePosition;
	private View menuGrayView;

	public Button menuOpenButton;
	public ImageView menuOpenAnimationView;

	public FCPagesMenuView menuPagesPanel;
	public FavorisMenuView favorisMenuPanel;
	private TutorialPopupView tutorialPopupView;
	private SharedPreferences sharedPreferences;
	private MaterialDialogController materialDialogController;

	public FCReaderMenuView(Context context) {
		super(context);
	}

	public FCReaderMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCReaderMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Preferences file named after the package. It holds the TutorialMustBeHidden flag read by
		// isReflowTutorialShown.
		sharedPreferences = getContext().getApplicationContext().getSharedPreferences(getContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

		// Runs after inflation so that every findViewById call can find the child views.
		initializeWidgets();
	}

	private void initializeWidgets() {
		menuBack = findViewById(R.id.reader_menu_back);
		menuQuit = (Button)findViewById(R.id.reader_menu_quit);
		reflowMenuButtonBack = findViewById(R.id.reader_menu_reflow_back);
		menuPagesBack = findViewById(R.id.reader_menu_pages_back);
		favorisButtonBack = findViewById(R.id.reader_menu_favoris_back);
		reflowMenuButton = (Button)findViewById(R.id.reflow_button);
		menuPages = (Button)findViewById(R.id.reader_menu_pages);
		favorisButton = (Button)findViewById(R.id.favoris_button);
		menuSlidingImage = (ImageView)findViewById(R.id.reader_menu_sliding_image);

		menuGrayView = findViewById(R.id.reader_menu_gray_view);

		menuPagesPanel = (FCPagesMenuView)findViewById(R.id.reader_menu_pages_panel);
		favorisMenuPanel = (FavorisMenuView)findViewById(R.id.favoris_menu_panel);
		favorisMenuPanel.fCReaderMenuViewWeakReference = new WeakReference<>(this);
		tutorialPopupView = (TutorialPopupView) findViewById(R.id.tutorial_popup);

		menuOpenButton = (Button)findViewById(R.id.reader_open_menu_button);
		menuOpenAnimationView = (ImageView)findViewById(R.id.reader_open_menu_animation);
		menuPrevPage = (Button)findViewById(R.id.reader_menu_prev_page);

		// Casts the context, so this view only works inside FCReadActivity.
		boolean isReflowModeActivated = ((FCReadActivity)getContext()).isReflowActivated();

		if(isReflowModeActivated) {
			reflowMenuButton.setVisibility(VISIBLE);
			reflowMenuButtonBack.setVisibility(VISIBLE);

			// While the reflow tutorial is still due, the auto-hide timer is skipped, so the menu
			// stays open until the user acts on the popup or the bar.
			if(isReflowTutorialShown()) {
				tutorialPopupView.setVisibility(VISIBLE);
			} else {
				tutorialPopupView.setVisibility(GONE);
				hideMenuAfterTwoSeconds();
			}
		} else {
			hideMenuAfterTwoSeconds();
		}

		// All listener wiring and the initial open state depend on the bar view existing. The menu
		// starts fully open, with the gray overlay at half alpha.
		if(menuBack != null) {
			menuOpened = true;
			menuPosition = 0.0f;
			menuGrayView.setAlpha(0.5f);
			menuGrayView.setVisibility(VISIBLE);
			// The highlight stays hidden until a panel button is picked. animateSlideButtonTo
			// fades it in when it is INVISIBLE.
			menuSlidingImage.setVisibility(INVISIBLE);

			menuPrevPage.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					synchronized (previousPages) {
						if(controller.get() != null) {
							// The first pop drops the current page and the second takes the page
							// before it. For example, [3,7,9] gives prevPage 7 and leaves [3],
							// which hides the button. onLayout shows this button only while there
							// are more than one entry.
							previousPages.pop();
							int	prevPage = previousPages.pop();

							if(previousPages.size() <= 1) {
								menuPrevPage.setVisibility(INVISIBLE);
							}

							// The target page is pushed again only when didChangePageTo is called
							// for it.
							controller.get().goToPage(prevPage, false);
							closeMenu();
						}
					}
				}
			});

			menuQuit.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Logs the exit to both statistics services before finishing the activity.
					StatisticManager.sendTag(new StatisticManager.TagBuilder("READER_EXIT").withXitiType(StatisticConstants.XitiType.navigation), StatisticConstants.StatisticType.FLURRY
							, StatisticConstants.StatisticType.XITI);
					((Activity) getContext()).finish();
				}
			});
			menuGrayView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					closeMenu();
				}
			});

			// Standard issues open ReflowScreenActivity with request code 1. Preview and
			// no-enrichment issues get the purchase dialog instead, and any other mode only closes
			// the menu.
			reflowMenuButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					synchronized (FCReaderMenuView.this) {
						if(tutorialPopupView.getVisibility() == VISIBLE) {
							tutorialPopupView.setVisibility(GONE);
						}

						StatisticManager.sendTag(new StatisticManager.TagBuilder("MENU_REFLOW_OPENED").withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY
								, StatisticConstants.StatisticType.XITI);
						if(((FCReadActivity)getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.STANDARD) {
							Intent intent = new Intent(getContext(), ReflowScreenActivity.class);

							//Put the index of the current page
							intent.putExtra("CURRENT_PAGE", controller.get().getCurrentPage());

							//put the content id
							intent.putExtra("CONTENT_ID", ((FCReadActivity)getContext()).issueContentId);

							//put the reflow rootdir
							intent.putExtra("REFLOW_ROOTDIR", ((FCReadActivity)getContext()).documentRootDir);

							((FCReadActivity)getContext()).startActivityForResult(intent, 1);

						} else if(((FCReadActivity)getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW
								|| ((FCReadActivity)getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS) {
							showBuyIssueToShowReflowPopup();
						}

						closeMenu();
					}
				}
			});

			// Reopens a closed bar with a 200 ms slide after a 500 ms delay. menuAnimating is set
			// only when the delayed runnable runs, not at click time.
			menuOpenButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					synchronized (FCReaderMenuView.this) {
						if(!menuAnimating) {
							if(!menuOpened) {
								StatisticManager.sendTag(new StatisticManager.TagBuilder("MENU_EDITION_OPENED"), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

								postDelayed(new Runnable() {
									public void run() {
										setVisibility(VISIBLE);
										menuGrayView.setVisibility(VISIBLE);
										menuSlidingImage.setVisibility(INVISIBLE);
										menuAnimating = true;
										menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
										menuOpenAnimation.setDuration(200);
										startAnimation(menuOpenAnimation);
									}
								}, 500);
							}
						}
					}
				}
			});
			// Gives the pages panel a back-reference to this menu.
			menuPagesPanel.menuView = this;

			menuPages.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					synchronized (FCReaderMenuView.this) {
						// This tag is sent on every click, even when the click is then ignored
						// because an animation is running.
						StatisticManager.sendTag(new StatisticManager.TagBuilder("MENU_NAVIGATION").withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY
								, StatisticConstants.StatisticType.XITI);
						if(!menuAnimating) {
							if(tutorialPopupView.getVisibility() == VISIBLE) {
								tutorialPopupView.setVisibility(GONE);
							}

							// Moves the highlight first. If the favorites panel is open,
							// checkOtherMenuOpened starts hiding it and onAnimationEnd slides this
							// panel in afterwards. Otherwise the panel slides in at once.
							if(menuPagesPanel.getVisibility() != VISIBLE) {
								animateSlideButtonTo(menuPagesBack);

								if(checkOtherMenuOpened(menuPagesPanel)) {
									menuAnimating = true;
									menuPagesPanel.setVisibility(VISIBLE);
									menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
									menuPanelAnimation.setDuration(200);
									startAnimation(menuPanelAnimation);
									// The current page is set 100 ms after the slide-in starts.
									postDelayed(new Runnable() {
										public void run() {
											menuPagesPanel.setCurrentPage();
										}
									}, 100);
								}
							}
						}
					}
				}
			});

			favorisButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					synchronized (FCReaderMenuView.this) {
						if(!menuAnimating) {
							if(tutorialPopupView.getVisibility() == VISIBLE) {
								tutorialPopupView.setVisibility(GONE);
							}

							// Mirrors the pages button, but without a statistics tag or a
							// current-page step.
							if(favorisMenuPanel.getVisibility() != VISIBLE) {
								animateSlideButtonTo(favorisButtonBack);

								if(checkOtherMenuOpened(favorisMenuPanel)) {
									menuAnimating = true;
									favorisMenuPanel.setVisibility(VISIBLE);
									menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
									menuPanelAnimation.setDuration(200);
									startAnimation(menuPanelAnimation);
								}
							}
						}
					}
				}
			});

			tutorialPopupView.popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Persists the dismissal, so isReflowTutorialShown returns false from then on.
					sharedPreferences.edit().putBoolean("TutorialMustBeHidden", true).commit();
					tutorialPopupView.setVisibility(GONE);
					closeMenu();
				}
			});
		}
	}

	/**
	 * Builds the purchase prompt shown when reflow is not available for the issue. Both buttons
	 * dismiss it through the field assigned just before showDialog, so that field is set before
	 * any click can arrive.
	 */
	private void showBuyIssueToShowReflowPopup() {
		MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(getContext())
				.withTitle(getContext().getString(R.string.article_reading_mode))
				.withMessage(getContext().getString(R.string.buy_issue_to_access_reflow));

		materialDialogControllerBuilder.setPositiveButton(R.string.buy, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FCReadActivity)getContext()).finish(FCReadActivity.ReaderCloseAction.PURCHASE);
				materialDialogController.dismissPopup();
			}
		});

		materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(View v) {
				materialDialogController.dismissPopup();
			}
		});

		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();
	}

	/**
	 * Closes the menu two seconds later, but only if it is still open and idle and panelPosition
	 * is still -1, so an open panel keeps the menu up.
	 */
	private void hideMenuAfterTwoSeconds() {
		postDelayed(new Runnable() {
			public void run() {
				if(!menuAnimating && menuOpened && panelPosition == -1) {
					closeMenu();
				}
			}
		}, 2000);
	}

	/**
	 * True until the tutorial button has stored TutorialMustBeHidden.
	 */
	private boolean isReflowTutorialShown() {
		return !sharedPreferences.getBoolean("TutorialMustBeHidden", false);
	}

	/**
	 * Fades the highlight in at the target's left on first use. Afterwards it slides the highlight
	 * from its current left to the target's, over 200 ms. For example, startingX 100 and a target
	 * at 300 give 200 halfway through.
	 */
	private void animateSlideButtonTo(final View v) {
		if(menuSlidingImage.getVisibility() == INVISIBLE) {
			menuSlidingImage.setAlpha(0);
			menuSlidingImagePosition = v.getLeft();
			menuSlidingImage.setVisibility(VISIBLE);
			Animation slideAnimation = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					menuSlidingImage.setAlpha(interpolatedTime);
					// Only the field changes here. The new x is applied when onLayout places the
					// highlight.
					requestLayout();
				}

			};

			slideAnimation.setDuration(200);
			menuSlidingImage.startAnimation(slideAnimation);
		} else {
			final int startingX = menuSlidingImage.getLeft();
			Animation slideAnimation = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					menuSlidingImagePosition = (int) (startingX + (v.getLeft() - startingX) * interpolatedTime);
					requestLayout();
				}

			};

			slideAnimation.setDuration(200);
			menuSlidingImage.startAnimation(slideAnimation);
		}
	}

	/**
	 * Returns true when no other panel is visible, so the caller may show menuToOpen directly.
	 * Otherwise it starts hiding the visible panel, stores menuToOpen as nextPanel and returns
	 * false, and onAnimationEnd shows nextPanel when the hide ends.
	 */
	private boolean checkOtherMenuOpened(View menuToOpen) {
		boolean bOk = true;

		if(((menuPagesPanel != menuToOpen) && (menuPagesPanel.getVisibility() == VISIBLE)) || ((favorisMenuPanel != menuToOpen) && (favorisMenuPanel.getVisibility() == VISIBLE))) {
			menuAnimating = true;
			nextPanel = menuToOpen;
			menuHidePanelAnimation.setAnimationListener(FCReaderMenuView.this);
			menuHidePanelAnimation.setDuration(200);
			startAnimation(menuHidePanelAnimation);
			bOk = false;
		}

		return bOk;
	}

	/**
	 * With a panel visible, it slides the panel up first and onAnimationEnd then starts the bar
	 * close. That branch does not check menuAnimating. Without a panel, it closes only an open,
	 * idle bar.
	 */
	public void closeMenu() {
		if((menuPagesPanel.getVisibility() == VISIBLE) || (favorisMenuPanel.getVisibility() == VISIBLE)) {
			menuHideAndClosePanelAnimation.setDuration(200);
			menuHideAndClosePanelAnimation.setAnimationListener(FCReaderMenuView.this);
			startAnimation(menuHideAndClosePanelAnimation);
		} else if(menuOpened && !menuAnimating) {
			menuCloseAnimation.setAnimationListener(FCReaderMenuView.this);
			menuCloseAnimation.setDuration(200);
			startAnimation(menuCloseAnimation);
		}
	}

	@Override
	public void layout(MozzoReaderController reader) {
		// Relies on measure(reader, ...) having fixed the measured size with EXACTLY specs.
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	public void measure(MozzoReaderController reader, int width, int height) {
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	public void destroy() {
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public synchronized boolean onSingleTap(float x, float y, boolean hasBeenHandledByReader) {
		boolean result = true;

		if(!menuAnimating) {
			if(!menuOpened) {
				if(hasBeenHandledByReader) {
					//Menu must be opened after 250ms
					menuAnimating = true;

					StatisticManager.sendTag(new StatisticManager.TagBuilder("MENU_EDITION_OPENED"), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

					postDelayed(new Runnable() {
						public void run() {
							// A double tap within the last 250 ms cancels the open. For example, a
							// tap at 0 and a double tap at 200 leave 60 ms by the time this runs
							// at 260, so the menu stays closed.
							if((System.currentTimeMillis() - lastDoubleTap) < 250) {
								menuAnimating = false;
							} else {
								setVisibility(VISIBLE);
								menuGrayView.setVisibility(VISIBLE);
								menuSlidingImage.setVisibility(INVISIBLE);
								menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
								menuOpenAnimation.setDuration(200);
								startAnimation(menuOpenAnimation);
							}
						}
					}, 260);
				}
			}

			result = false;
		}

		return result;
	}

	@Override
	public boolean onScale(float x, float y, float f) {
		// Pinch and scroll gestures are swallowed while the menu is open.
		return menuOpened;
	}

	@Override
	public boolean onScroll(float x, float y, float dx, float dy) {
		return menuOpened;
	}

	@Override
	public boolean onSwipe(int direction, float x, float y, float vx, float vy) {
		boolean bResult = true;

		if(menuOpened) {
			if(y > menuBack.getBottom()) {
				if((menuPagesPanel.getVisibility() == VISIBLE) && (y > menuPagesPanel.getBottom())) {
					bResult = false;
				}

				if((favorisMenuPanel.getVisibility() == VISIBLE) && (y > favorisMenuPanel.getBottom())) {
					bResult = false;
				}
			}

			if(!bResult) {
				closeMenu();
			}
		} else {
			bResult = false;
		}

		return bResult;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		// Records the time for the cancel check in onSingleTap, and swallows the double tap while
		// the menu is open.
		lastDoubleTap = System.currentTimeMillis();
		return menuOpened;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both the bar and the quit button move by menuPosition, the quit button sliding left by
		// the same fraction of its own width.
		int menuTop = (int) (menuPosition * menuBack.getMeasuredHeight());
		int menuQuitLeft = (int) (menuPosition * menuQuit.getMeasuredWidth());

		menuOpenButton.layout(getMeasuredWidth() - menuOpenButton.getMeasuredWidth(), 0, getMeasuredWidth(), menuOpenButton.getMeasuredHeight());
		menuOpenAnimationView.layout(getMeasuredWidth() - menuOpenButton.getMeasuredWidth(), 0, getMeasuredWidth(), menuOpenAnimationView.getMeasuredHeight());

		menuBack.layout(0, menuTop, getMeasuredWidth(), menuBack.getMeasuredHeight() + menuTop);
		menuQuit.layout(menuQuitLeft, menuTop, menuQuitLeft + menuQuit.getMeasuredWidth(), menuBack.getBottom());

		synchronized (previousPages) {
			if(previousPages.size() > 1) {
				menuPrevPage.setVisibility(VISIBLE);
				// The previous-page button is centered vertically in the bar, just right of the
				// quit button.
				menuPrevPage.layout(menuQuit.getRight(), menuTop + (menuBack.getMeasuredHeight() - menuPrevPage.getMeasuredHeight()) / 2, menuQuit.getRight() + menuPrevPage.getMeasuredWidth(),
						menuTop + (menuBack.getMeasuredHeight() + menuPrevPage.getMeasuredHeight()) / 2);
			} else {
				menuPrevPage.setVisibility(INVISIBLE);
			}
		}

		// Right-hand slots are menuHeight wide, counted from the right edge: favorites first,
		// pages second, reflow third. Each back view is 90% of a slot and centered in it. For
		// example, with W=1000 and h=80, favorites spans 920–1000 and its back spans 924–996.
		int menuHeight = menuBack.getMeasuredHeight();

		favorisButtonBack.layout(getMeasuredWidth() - menuHeight * 95 / 100, menuBack.getTop() + (menuHeight - favorisButtonBack.getMeasuredHeight()) / 2, getMeasuredWidth() - menuHeight * 5 / 100,
				menuBack.getTop() + (favorisButtonBack.getMeasuredHeight() + menuHeight) / 2);
		menuPagesBack.layout(getMeasuredWidth() - menuHeight * 195 / 100, menuBack.getTop() + (menuHeight - menuPagesBack.getMeasuredHeight()) / 2, getMeasuredWidth() - menuHeight * 105 / 100,
				menuBack.getTop() + (menuPagesBack.getMeasuredHeight() + menuHeight) / 2);
		favorisButton.layout(getMeasuredWidth() - menuHeight, menuBack.getTop(), getMeasuredWidth(), menuBack.getTop() + menuHeight);
		menuPages.layout(getMeasuredWidth() - menuHeight * 2, menuBack.getTop(), getMeasuredWidth() - menuHeight, menuBack.getTop() + menuHeight);

		//Reflow mode activated
		if(reflowMenuButtonBack.getVisibility() == VISIBLE) {
			reflowMenuButtonBack.layout(getMeasuredWidth() - menuHeight * 295 / 100, menuBack.getTop() + (menuHeight - reflowMenuButtonBack.getMeasuredHeight()) / 2,
					getMeasuredWidth() - menuHeight * 205 / 100, menuBack.getTop() + (reflowMenuButtonBack.getMeasuredHeight() + menuHeight) / 2);
			reflowMenuButton.layout(getMeasuredWidth() - menuHeight * 3, menuBack.getTop(), getMeasuredWidth() - menuHeight * 2, menuBack.getTop() + menuHeight);
		}

		menuGrayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

		if((menuPagesPanel.getVisibility() == VISIBLE) || isInEditMode()) {
			if(isInEditMode()) {
				menuPagesPanel.layout(0, menuBack.getBottom(), menuPagesPanel.getMeasuredWidth(), menuBack.getBottom() + menuPagesPanel.getMeasuredHeight());
			} else {
				// The panel top is the bar bottom plus panelPosition panel heights. At -1 the
				// panel sits wholly above the bar's bottom, and at 0 it hangs fully below it.
				menuPagesPanel.layout(0, (int) (menuBack.getBottom() + panelPosition * menuPagesPanel.getMeasuredHeight()), menuPagesPanel.getMeasuredWidth(),
						(int) (menuBack.getBottom() + panelPosition * menuPagesPanel.getMeasuredHeight() + menuPagesPanel.getMeasuredHeight()));
			}

			// The page selector is prepared on the first layout in which the pages panel is
			// visible. It is rebuilt when the orientation differs from the one stored on the
			// previous pass.
			if(menuPagesPanel.initialized && menuPagesPanel.orientation != getContext().getResources().getConfiguration().orientation) {
				menuPagesPanel.orientationChanged();
			} else if(!menuPagesPanel.initialized) {
				menuPagesPanel.preparePageSelector(controller, slideMode);
			}

			menuPagesPanel.orientation = getContext().getResources().getConfiguration().orientation;
		}

		if((favorisMenuPanel.getVisibility() == VISIBLE) || isInEditMode()) {
			if(isInEditMode()) {
				favorisMenuPanel.layout(getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(), menuBack.getBottom(), getMeasuredWidth(), menuBack.getBottom() + favorisMenuPanel.getMeasuredHeight());
			} else {
				favorisMenuPanel.layout(getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(), (int) (menuBack.getBottom() + panelPosition * favorisMenuPanel.getMeasuredHeight()), getMeasuredWidth(),
						(int) (menuBack.getBottom() + panelPosition * favorisMenuPanel.getMeasuredHeight() + favorisMenuPanel.getMeasuredHeight()));
			}
		}

		int viewWidth = r - l;

		if(tutorialPopupView.getVisibility() == VISIBLE) {
			// The popup overlaps the reflow button by a fraction of its height. For example, an 80
			// px button with its bottom at 80 gives a top of 50.
			int tutorialPopupViewTop = reflowMenuButton.getBottom() - (int) (reflowMenuButton.getMeasuredHeight() * 0.381966011231047);
			int tutorialPopupViewBottom = tutorialPopupViewTop + tutorialPopupView.getMeasuredHeight();
			int tutorialPopupViewRight, tutorialPopupViewLeft;

			// On tablets or in landscape, the popup's right edge aligns with the favorites
			// button's left edge. Otherwise it is centered horizontally.
			if(MainActivity.DEVICE_IS_A_TABLET || (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
				tutorialPopupViewRight = favorisButton.getLeft();
				tutorialPopupViewLeft = tutorialPopupViewRight - tutorialPopupView.getMeasuredWidth();
			} else {
				tutorialPopupViewLeft = (viewWidth - tutorialPopupView.getMeasuredWidth()) / 2;
				tutorialPopupViewRight = tutorialPopupViewLeft + tutorialPopupView.getMeasuredWidth();
			}

			// Arrow offset is the distance from the popup's right edge to the reflow button's
			// center. For example, a right edge at 840, a button right at 840 and a width of 80
			// give 40.
			tutorialPopupView.setArrowRightOffset((tutorialPopupViewRight - reflowMenuButton.getRight() + reflowMenuButton.getMeasuredWidth() / 2));

			tutorialPopupView.layout(tutorialPopupViewLeft, tutorialPopupViewTop, tutorialPopupViewRight, tutorialPopupViewBottom);
		}

		// onMeasure sets -1 after a width change. The highlight then snaps to the visible panel's
		// button back, because the old x no longer matches the buttons.
		if(menuSlidingImagePosition == -1) {
			if(menuPagesPanel.getVisibility() == VISIBLE) {
				menuSlidingImagePosition = menuPagesBack.getLeft();
			} else if(favorisMenuPanel.getVisibility() == VISIBLE) {
				menuSlidingImagePosition = favorisButtonBack.getLeft();
			}
		}

		menuSlidingImage.layout(menuSlidingImagePosition, menuBack.getTop() + (menuHeight - menuSlidingImage.getMeasuredHeight()) / 2,
				menuSlidingImagePosition + menuSlidingImage.getMeasuredWidth(), menuBack.getTop() + (menuSlidingImage.getMeasuredHeight() + menuHeight) / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the previous width so a rotation or resize with a panel open can reset the
		// highlight position.
		int previousWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(previousWidth != getMeasuredWidth() && ((menuPagesPanel.getVisibility() == VISIBLE) || (favorisMenuPanel.getVisibility() == VISIBLE))) {
			menuSlidingImagePosition = -1;
		}

		// a physical device height of 0.35 inch has been estimated to determine menu's height
		int menuHeight = ((FCReadActivity)getContext()).getPixelHeightForInch(0.35f);

		//fixed size for the layout editor
		if(isInEditMode()) {
			menuHeight = 80;
		}

		// The open button is 64/76 of the bar height, so a 76 px bar gives a 64 px square.
		menuOpenButton.measure(MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY));
		menuOpenAnimationView.measure(MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY));

		menuBack.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));

		// The quit button is 120/76 of the bar height, the previous-page button is 38/120 of the
		// quit width, and its height is 43/38 of its own width. A 76 px bar gives quit 120 px, and
		// previous-page 38×43 px.
		int menuQuitW = menuHeight * 120 / 76, menuPrevPageW = menuQuitW * 38 / 120, menuPrevPageH = menuPrevPageW * 43 / 38;

		menuQuit.measure(MeasureSpec.makeMeasureSpec(menuQuitW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));

		menuPrevPage.measure(MeasureSpec.makeMeasureSpec(menuPrevPageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuPrevPageH, MeasureSpec.EXACTLY));

		int buttonBackSize = menuHeight * 90 / 100;
		// From here buttonBackSize holds a MeasureSpec, not a pixel count.
		buttonBackSize = MeasureSpec.makeMeasureSpec(buttonBackSize, MeasureSpec.EXACTLY);
		int buttonSize = MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY);

		//Reflow mode activated
		if(reflowMenuButtonBack.getVisibility() == VISIBLE) {
			reflowMenuButtonBack.measure(buttonBackSize, buttonBackSize);
			reflowMenuButton.measure(buttonSize, buttonSize);
		}

		menuPagesBack.measure(buttonBackSize, buttonBackSize);
		favorisButtonBack.measure(buttonBackSize, buttonBackSize);

		menuSlidingImage.measure(buttonBackSize, buttonBackSize);

		menuPages.measure(buttonSize, buttonSize);
		favorisButton.measure(buttonSize, buttonSize);

		menuGrayView.measure(widthMeasureSpec, heightMeasureSpec);

		// Panels may take the full height below the bar. The favorites width is two thirds of the
		// view, capped at getPixelHeightForInch(2.0f) and then widened by 1.2. For example, a
		// width of 1080 with a cap of 640 gives 640, which becomes 768.
		int menuPanelHeight = MeasureSpec.getSize(heightMeasureSpec) - menuHeight;
		int favorisPanelWidth = MeasureSpec.getSize(widthMeasureSpec) * 2 / 3;
		if(!isInEditMode() && (favorisPanelWidth > ((FCReadActivity)getContext()).getPixelHeightForInch(2.0f))) {
			favorisPanelWidth = ((FCReadActivity)getContext()).getPixelHeightForInch(2.0f);
		}

		if(favorisMenuPanel.getVisibility() == VISIBLE) {
			favorisMenuPanel.measure(MeasureSpec.makeMeasureSpec((int) (favorisPanelWidth * 1.2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuPanelHeight, MeasureSpec.EXACTLY));
		}

		if(menuPagesPanel.getVisibility() == VISIBLE) {
			// The pages panel height is half the smaller screen side, enlarged by 1.5 in portrait.
			// For example, 1080×1920 gives 540 in landscape and 810 in portrait.
			int menuPagesHeight = Math.min(((FCReadActivity)getContext()).displayMetrics.heightPixels, ((FCReadActivity)getContext()).displayMetrics.widthPixels) * 50 / 100;
			if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				menuPagesPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(menuPagesHeight, MeasureSpec.EXACTLY));
			} else {
				menuPagesPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(menuPagesHeight * 1.5f), MeasureSpec.EXACTLY));
			}
		}

		if(tutorialPopupView.getVisibility() == VISIBLE) {
			tutorialPopupView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 250), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 160), MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Slides the bar from -1 to 0 while the gray overlay fades from 0 to 0.5 alpha.
	 */
	private Animation menuOpenAnimation = new Animation() {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			menuPosition = -(1.0f - interpolatedTime);
			menuGrayView.setAlpha(0.5f * interpolatedTime);
			requestLayout();
		}

	};

	/**
	 * Exact reverse of the open animation: the bar goes from 0 to -1 and the overlay goes from 0.5
	 * to 0.
	 */
	private Animation menuCloseAnimation = new Animation() {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			menuPosition = -interpolatedTime;
			menuGrayView.setAlpha(0.5f * (1 - interpolatedTime));
			requestLayout();
		}

	};

	/**
	 * Moves the panel from 0 to -1 as the first half of a panel swap. onAnimationEnd then shows
	 * nextPanel.
	 */
	private Animation menuHidePanelAnimation = new Animation() {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			panelPosition = -interpolatedTime;
			requestLayout();
		}

	};

	/**
	 * Same motion as menuHidePanelAnimation, but onAnimationEnd follows it with the bar close.
	 */
	private Animation menuHideAndClosePanelAnimation = new Animation() {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			panelPosition = -interpolatedTime;
			requestLayout();
		}

	};

	/**
	 * Slides a panel from -1 to 0.
	 */
	private Animation menuPanelAnimation = new Animation() {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			panelPosition = -(1.0f - interpolatedTime);
			requestLayout();
		}

	};

	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		if(animation == menuOpenAnimation) {
			menuAnimating = false;
			menuOpened = true;
		} else if(animation == menuCloseAnimation) {
			menuAnimating = false;
			menuOpened = false;
			menuGrayView.setVisibility(INVISIBLE);
		} else if(animation == menuPanelAnimation) {
			menuAnimating = false;
		} else if(animation == menuHideAndClosePanelAnimation) {
			menuAnimating = true;
			menuPagesPanel.setVisibility(INVISIBLE);
			favorisMenuPanel.setVisibility(INVISIBLE);
			menuCloseAnimation.setAnimationListener(FCReaderMenuView.this);
			menuCloseAnimation.setDuration(200);
			startAnimation(menuCloseAnimation);
		} else if(animation == menuHidePanelAnimation) {
			menuPagesPanel.setVisibility(INVISIBLE);
			favorisMenuPanel.setVisibility(INVISIBLE);
			menuAnimating = true;
			nextPanel.setVisibility(VISIBLE);
			menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
			menuPanelAnimation.setDuration(200);
			startAnimation(menuPanelAnimation);
		} else {
			menuAnimating = false;
		}

		// Any finished animation dismisses the tutorial popup.
		if(tutorialPopupView.getVisibility() == VISIBLE) {
			tutorialPopupView.setVisibility(GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void didChangePageTo(final int page) {
		// Posted so the history, visibility and animation work all run on the view's message
		// queue, whatever thread reports the page change.
		post(new Runnable() {
			public void run() {
				synchronized (previousPages) {
					previousPages.add(page);
					// Shown right away after any push. The next onLayout hides it again if the
					// history holds only one page.
					menuPrevPage.setVisibility(VISIBLE);

					FCReadActivity activity = (FCReadActivity) getContext();

					StatisticManager.sendTag(new StatisticManager.TagBuilder("READ_PAGES").withContentName(activity.getContentName()).withContentDate(activity.getContentDate())
							.withPageNumber(String.valueOf(page + 1)), StatisticConstants.StatisticType.FLURRY);
					StatisticManager.sendTag(new StatisticManager.TagBuilder("READ_PAGES").withCategoryName(activity.getCategoryName()).withContentName(activity.getContentName())
							.withPageNumber(String.valueOf(page + 1)), StatisticConstants.StatisticType.XITI);
				}

				// Flashes the open-button indicator: a 250 ms fade-in, then 500 ms later a 750 ms
				// fade-out. fillAfter keeps each final alpha.
				AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
				alphaAnim.setDuration(250);
				alphaAnim.setFillBefore(true);
				alphaAnim.setFillAfter(true);
				menuOpenAnimationView.startAnimation(alphaAnim);

				postDelayed(new Runnable() {
					public void run() {
						AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
						alphaAnim.setDuration(750);
						alphaAnim.setFillBefore(true);
						alphaAnim.setFillAfter(true);
						menuOpenAnimationView.startAnimation(alphaAnim);
					}
				}, 500);
			}
		});
	}
}
