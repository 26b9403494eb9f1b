/*
 * Builds an alert dialog whose three sliders start at the channels of a given color and repaint a
 * swatch as they move. The OK button reads the sliders once more and passes that opaque color to a
 * callback.
 */
package app.selnovia.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import app.selnovia.R;

/**
 * Red, green and blue sliders from 0 to 255 with a swatch of the result. OK hands the color to the
 * listener; Cancel hands nothing.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    SeekBar red;
    SeekBar green;
    SeekBar blue;
    View swatch;

    /**
     * The listener must be non-null, since OK calls it without a check; the initial color's alpha
     * is dropped.
     */
    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
        red = (SeekBar) view.findViewById(R.id.red);
        green = (SeekBar) view.findViewById(R.id.green);
        blue = (SeekBar) view.findViewById(R.id.blue);
        swatch = view.findViewById(R.id.swatch);
        // Progress is set before any slider listener is attached, so these calls repaint nothing
        // and the swatch has to be painted once by hand.
        red.setProgress(Color.red(initialColor));
        green.setProgress(Color.green(initialColor));
        blue.setProgress(Color.blue(initialColor));
        swatch.setBackgroundColor(getColor());

        // One listener serves all three sliders and rebuilds the whole color from them, so it need
        // not know which slider moved.
        SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                swatch.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red.setOnSeekBarChangeListener(sliderListener);
        green.setOnSeekBarChangeListener(sliderListener);
        blue.setOnSeekBarChangeListener(sliderListener);

        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(getColor());
            }
        });
        // A null click listener lets Cancel just dismiss the dialog without calling back.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Always opaque: for example, sliders at 0, 0 and 255 give 0xFF0000FF.
     */
    private int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }
}
