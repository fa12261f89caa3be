package afzkl.development.colorpickerview.dialog;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.belberix.days.R;

/**
 * Small stand-in, written for this project, for the colour picker dialog of the afzkl colour
 * picker library, which no registry serves. Sliders set alpha, red, green and blue; OK reports the
 * colour to the hosting activity, which must implement ColorPickerDialogListener.
 */
public class ColorPickerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private int dialogId;
    private ColorPanelView colorPanel;
    private SeekBar alphaBar, redBar, greenBar, blueBar;

    /**
     * A null title or OK text shows the default one.
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText, int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("ok", okButtonText);
        args.putInt("color", initialColor);
        args.putBoolean("alpha", showAlphaSlider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogId = getArguments().getInt("id");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The AppCompat dialog themes hide a plain Dialog's title; AppCompatDialog shows it.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        String title = getArguments().getString("title");
        dialog.setTitle(title != null ? title : getString(R.string.color_picker_title));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.color_picker_dialog, container, false);
        colorPanel = (ColorPanelView) view.findViewById(R.id.color_picker_panel);
        alphaBar = (SeekBar) view.findViewById(R.id.color_picker_alpha_sb);
        redBar = (SeekBar) view.findViewById(R.id.color_picker_red_sb);
        greenBar = (SeekBar) view.findViewById(R.id.color_picker_green_sb);
        blueBar = (SeekBar) view.findViewById(R.id.color_picker_blue_sb);
        int color = args.getInt("color");
        alphaBar.setProgress(Color.alpha(color));
        redBar.setProgress(Color.red(color));
        greenBar.setProgress(Color.green(color));
        blueBar.setProgress(Color.blue(color));
        colorPanel.setColor(color);
        // Without the alpha slider the colour keeps the alpha it started with.
        if (!args.getBoolean("alpha"))
            view.findViewById(R.id.color_picker_alpha_ly).setVisibility(View.GONE);
        alphaBar.setOnSeekBarChangeListener(this);
        redBar.setOnSeekBarChangeListener(this);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar.setOnSeekBarChangeListener(this);

        Button okButton = (Button) view.findViewById(R.id.color_picker_ok_btn);
        String okText = args.getString("ok");
        if (okText != null)
            okButton.setText(okText);
        okButton.setOnClickListener(this);
        return view;
    }

    private int getColor() {
        return Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        colorPanel.setColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        ((ColorPickerDialogListener) getActivity()).onColorSelected(dialogId, getColor());
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog closed because its activity is destroyed arrives after the fragment left it.
        Activity activity = getActivity();
        if (activity != null)
            ((ColorPickerDialogListener) activity).onDialogDismissed(dialogId);
    }
}
