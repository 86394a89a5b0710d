/*
 * Shows twelve tappable theme swatches with confirm and cancel buttons, and hands the chosen
 * 1-based theme number to an optional listener. onCreate reads the starting number from
 * ThemeHelper. Each swatch tap then overwrites selectedTheme with a number from 1 to 12, and
 * updateSelection redraws the swatches so that array slot i is marked when the number is i + 1.
 * Only the positive button passes the number on, and the swatch array must be filled in
 * onViewCreated before updateSelection or any click runs.
 */
package com.zenvonix.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvonix.R;
import com.zenvonix.utils.ThemeHelper;

/**
 * <p>
 * Description: 主题选择器
 */

public class CardPickerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Optional receiver of the confirmed number; while null, confirming just closes the dialog.
     */
    private OnThemeSelectedListener listener;

    Button negativeButton;
    Button positiveButton;
    /**
     * Slot order matches the 1-based numbers used by onClick and updateSelection: slot 0 is number
     * 1 and slot 11 is number 12.
     */
    ImageView[] themeViews = new ImageView[12];
    /**
     * Current choice as a 1-based number; a value outside 1 to 12 marks no swatch.
     */
    private int selectedTheme;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_AppCompat_Dialog_Alert);
        // Runs each time the fragment is created, so a choice not yet confirmed is replaced by the
        // stored index when the fragment is recreated.
        selectedTheme = ThemeHelper.getThemeIndex(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_theme_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout reuses the platform ids button1 for confirm and button2 for cancel, and
        // onClick switches on these same ids.
        negativeButton = (Button) view.findViewById(android.R.id.button2);
        positiveButton = (Button) view.findViewById(android.R.id.button1);
        themeViews[0] = (ImageView) view.findViewById(R.id.theme_pink);
        themeViews[1] = (ImageView) view.findViewById(R.id.theme_purple);
        themeViews[2] = (ImageView) view.findViewById(R.id.theme_blue);
        themeViews[3] = (ImageView) view.findViewById(R.id.theme_green);
        themeViews[4] = (ImageView) view.findViewById(R.id.theme_green_light);
        themeViews[5] = (ImageView) view.findViewById(R.id.theme_yellow);
        themeViews[6] = (ImageView) view.findViewById(R.id.theme_orange);
        themeViews[7] = (ImageView) view.findViewById(R.id.theme_red);
        themeViews[8] = (ImageView) view.findViewById(R.id.theme_cyan);
        themeViews[9] = (ImageView) view.findViewById(R.id.theme_black);
        themeViews[10] = (ImageView) view.findViewById(R.id.theme_lilac);
        themeViews[11] = (ImageView) view.findViewById(R.id.theme_smalt);

        // Marks the starting swatch before any listener is attached, so the dialog opens with the
        // stored theme shown.
        updateSelection(selectedTheme);

        for (ImageView theme : themeViews) {
            theme.setOnClickListener(this);
        }
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button2:
                dismiss();
                break;
            // Reports the number, not the array slot: tapping the red swatch (slot 7) and then
            // confirming passes 8.
            case android.R.id.button1:
                if (listener != null) {
                    listener.onThemeSelected(selectedTheme);
                }
                dismiss();

                break;

            // Each swatch case stores its number and redraws; nothing is reported until the
            // positive button is pressed.
            case R.id.theme_pink:
                selectedTheme = 1;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_purple:
                selectedTheme = 2;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_blue:
                selectedTheme = 3;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_green:
                selectedTheme = 4;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_green_light:
                selectedTheme = 5;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_yellow:
                selectedTheme = 6;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_orange:
                selectedTheme = 7;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_red:
                selectedTheme = 8;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_cyan:
                selectedTheme = 9;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_black:
                selectedTheme = 10;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_lilac:
                selectedTheme = 11;
                updateSelection(selectedTheme);
                break;

            case R.id.theme_smalt:
                selectedTheme = 12;
                updateSelection(selectedTheme);
                break;

        }
    }

    /**
     * The parameter shadows the field. Every swatch is set or cleared in one pass, so exactly one
     * is marked for 1 to 12 and none otherwise; for example, 3 marks only themeViews[2].
     */
    private void updateSelection(int selectedTheme) {
        themeViews[0].setSelected(selectedTheme == 1);
        themeViews[1].setSelected(selectedTheme == 2);
        themeViews[2].setSelected(selectedTheme == 3);
        themeViews[3].setSelected(selectedTheme == 4);
        themeViews[4].setSelected(selectedTheme == 5);
        themeViews[5].setSelected(selectedTheme == 6);
        themeViews[6].setSelected(selectedTheme == 7);
        themeViews[7].setSelected(selectedTheme == 8);
        themeViews[8].setSelected(selectedTheme == 9);
        themeViews[9].setSelected(selectedTheme == 10);
        themeViews[10].setSelected(selectedTheme == 11);
        themeViews[11].setSelected(selectedTheme == 12);
    }

    public void setListener(OnThemeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * theme is the 1-based number: 1 to 12 after a tap, otherwise whatever ThemeHelper returned.
     */
    public interface OnThemeSelectedListener {
        void onThemeSelected(int theme);
    }
}
