package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * The app's dialog, an AlertDialog built through DialogContextProvider. Its buttons call back with
 * the dialog and the button that was clicked.
 */
public class HostDialog extends AlertDialog {

    private View contentView;

    HostDialog(Context context) {
        super(context);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        contentView = view;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * The text field of the content view: the view itself, or the first EditText inside it.
     */
    public EditText getInputView() {
        return findInput(contentView);
    }

    private static EditText findInput(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText input = findInput(group.getChildAt(i));
                if (input != null) {
                    return input;
                }
            }
        }
        return null;
    }

    public interface ButtonClickListener {
        void onClick(HostDialog dialog, DialogButton which);
    }

    /**
     * Collects the dialog's title, message, buttons and progress, then builds or shows it.
     */
    public static class DialogContextProvider {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private ButtonClickListener onPositive;
        private ButtonClickListener onNegative;
        private boolean cancelable = true;
        private boolean showProgress = false;
        private boolean indeterminate;
        private int maxProgress;

        public DialogContextProvider(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public DialogContextProvider setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogContextProvider setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogContextProvider setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public DialogContextProvider setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public DialogContextProvider setOnPositive(ButtonClickListener listener) {
            this.onPositive = listener;
            return this;
        }

        public DialogContextProvider setOnNegative(ButtonClickListener listener) {
            this.onNegative = listener;
            return this;
        }

        public DialogContextProvider setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Adds a progress bar: a spinning one when indeterminate, else a horizontal one up to max.
         */
        public DialogContextProvider setIndeterminate(boolean indeterminate, int max) {
            this.showProgress = true;
            this.indeterminate = indeterminate;
            this.maxProgress = max;
            return this;
        }

        public HostDialog build() {
            final HostDialog dialog = new HostDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, forward(dialog, onPositive, DialogButton.POSITIVE));
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, forward(dialog, onNegative, DialogButton.NEGATIVE));
            }
            if (showProgress) {
                ProgressBar progressBar = new ProgressBar(context, null, indeterminate
                        ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(indeterminate);
                progressBar.setMax(maxProgress);
                dialog.setView(progressBar);
            }
            return dialog;
        }

        public HostDialog show() {
            HostDialog dialog = build();
            dialog.show();
            return dialog;
        }

        private static DialogInterface.OnClickListener forward(final HostDialog dialog,
                final ButtonClickListener listener, final DialogButton button) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (listener != null) {
                        listener.onClick(dialog, button);
                    }
                }
            };
        }
    }
}
