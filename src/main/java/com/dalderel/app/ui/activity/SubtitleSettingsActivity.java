/*
 * Edits one stored subtitle's text, color and font and returns them to the caller. onCreate loads
 * the subtitle by the "subtitle_id" extra, fills the field and wires the color and font pickers,
 * which change subtitleData and the preview at once. Confirming the keyboard action writes the
 * text and calls saveResult, which sets the result and finishes. A global layout listener shows
 * the pickers only while the soft keyboard covers part of the screen.
 */
package com.dalderel.app.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.ui.adapter.FontListAdapter;
import com.dalderel.app.ui.adapter.SubtitleColorAdapter;
import com.dalderel.app.ui.widget.HorizontalListView;

import unnamed.Logger;
import unnamed.SubtitleResources;

import video.shows.videoshow.video.R;

public class SubtitleSettingsActivity extends BaseActivity {

    @BindView(R.id.etSubtitleTextField)
    EditText mSubtitleEditText;
    @BindView(R.id.ivVideoFieldClearValue)
    View mImageViewClearFieldTitle;
    @BindView(R.id.llSubtitleTextBackground)
    View mSubtitleBackground;
    @BindView(R.id.hlSubtitleFonts)
    HorizontalListView mListFonts;
    @BindView(R.id.hlSubtitleColors)
    HorizontalListView mListColors;
    @BindView(R.id.root_subtitle_settings)
    View mRootView;

    /**
     * Null when the intent carries no id or the lookup fails; every handler checks for null before
     * using it.
     */
    private SubtitleData subtitleData;
    private SubtitleResources.SubtitleColors colorOptions;
    private SubtitleResources.SubtitleFontManager fontOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_settings);
        ButterKnife.bind(this);

        subtitleData = loadSubtitle();
        colorOptions = new SubtitleResources.SubtitleColors(this);
        fontOptions = SubtitleResources.SubtitleFontManager.getInstance(this);

        setupPickers();
        setupLayoutListener();

        mSubtitleEditText.setHint(R.string.subtitle_dialog_hint);
        mSubtitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Text that is not blank after trimming is saved and the action is consumed. Text
                // such as "   " trims to length 0, so the subtitle is marked empty and still
                // saved.
                if (subtitleData != null) {
                    String text = v.getText().toString();
                    if (text.trim().length() > 0) {
                        subtitleData.setText(text);
                        subtitleData.setEmpty(false);

                        saveResult();

                        return true;

                    } else {
                        subtitleData.setEmpty(true);

                        saveResult();
                    }
                }

                return false;
            }
        });
        mImageViewClearFieldTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubtitleEditText.setText("");
            }
        });

        // Style and font are applied even to an empty subtitle, so the hint and background match
        // its stored color.
        if (subtitleData != null) {
            if (!subtitleData.isEmpty()) {
                mSubtitleEditText.setText(subtitleData.getText());
            }
            applyStyle();
            mSubtitleEditText.setTypeface(fontOptions.getTypeface(subtitleData.getFont()));
        }
    }

    // ================= Defaults ====================

    private void setupPickers() {
        final SubtitleColorAdapter colorAdapter = new SubtitleColorAdapter(colorOptions);
        mListColors.setAdapter(colorAdapter);
        mListColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (subtitleData != null) {
                    // The color string is looked up by the adapter's item id for the row, not by
                    // its position.
                    String color = colorOptions.getColorString((int) colorAdapter.getItemId(position));
                    subtitleData.setColor(color);
                    applyStyle();
                }
            }
        });

        final FontListAdapter fontAdapter = new FontListAdapter(fontOptions.getFonts());
        mListFonts.setAdapter(fontAdapter);
        mListFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (subtitleData != null) {
                    SubtitleResources.SubtitleFont subtitleFont = (SubtitleResources.SubtitleFont) fontAdapter.getItem(position);
                    // The typeface is shown at once, while the subtitle stores only the font's
                    // item id.
                    Typeface typeface = subtitleFont.loadTypeface(SubtitleSettingsActivity.this);
                    mSubtitleEditText.setTypeface(typeface);
                    subtitleData.setFont((int) fontAdapter.getItemId(position));
                }
            }
        });
    }

    private SubtitleData loadSubtitle() {
        Intent intent = getIntent();
        int id = intent.getIntExtra("subtitle_id", 0);
        // An id of 0 means there is no subtitle; query errors are logged and also give null.
        if (id != 0) {
            try {
                return getDaoManager().getVideoSubtitles().queryForId(id);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return null;
    }

    public void onClickEmptyArea(View v) {
        // Closes without saving anything.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void setupLayoutListener() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRootView.getLayoutParams();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // The listener removes itself before changing the layout, so requestLayout does
                // not call it again in the same pass; the post below adds it back afterwards.
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int rootHeight = mRootView.getRootView().getHeight();
                mRootView.getWindowVisibleDisplayFrame(visibleFrame);

                // Height of the screen area hidden below the visible frame, e.g. by the soft keyboard
                int keyboardHeight = rootHeight - visibleFrame.bottom;

                // The keyboard counts as shown when it hides more than 10% of the root. With a
                // root of 2000 px and a visible bottom of 1200, 800 exceeds 200, so the height
                // becomes 1200 and the pickers appear.
                if (keyboardHeight > (int) (rootHeight * 0.1)) {
                    params.height = rootHeight - keyboardHeight;

                    mListColors.setVisibility(View.VISIBLE);
                    mListFonts.setVisibility(View.VISIBLE);

                } else {
                    // With no keyboard, the root takes the full height and the pickers are hidden.
                    params.height = rootHeight;

                    mListColors.setVisibility(View.GONE);
                    mListFonts.setVisibility(View.GONE);
                }

                mRootView.requestLayout();
                final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                mRootView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                    }
                });
            }

        });
    }

    /**
     * Reads subtitleData without a check, so it is only called from branches that have already
     * checked it for null.
     */
    private void saveResult() {
        Intent intent = new Intent();
        // An empty subtitle still gives RESULT_OK, but with no subtitle extras.
        if (!subtitleData.isEmpty()) {
            intent.putExtra("dalderel_subtitle_text", subtitleData.getText());
            intent.putExtra("dalderel_subtitle_color", subtitleData.getColor());
            intent.putExtra("dalderel_subtitle_font", subtitleData.getFont());
        }

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public boolean isLowDiskCheckEnabled() {
        // Returns false to BaseActivity's low-disk check hook for this screen.
        return false;
    }

    private void applyStyle() {
        // The stored color is a string parsed by Color.parseColor, so "#FF0000", for example,
        // becomes opaque red.
        int textColor = Color.parseColor(subtitleData.getColor());
        mSubtitleEditText.setTextColor(textColor);
        mSubtitleBackground.setBackgroundColor(resolveBackgroundColor(textColor));
    }

    private int resolveBackgroundColor(final int textColor) {
        // White text gets the grey bar background so it stays readable, and every other color sits
        // on white.
        return (textColor == Color.WHITE)
                ? getResources().getColor(R.color.background_bar_grey)
                : Color.WHITE;
    }
}
