/*
 * Dialog that shows one message with a close button, sized to the full screen width. The
 * constructor only stores the message and the activity. The layout is inflated and the views are
 * looked up in onCreate, which Android runs when the dialog is first shown, so the public buttons
 * stay null until then. Tapping outside the dialog or the close button dismisses it.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TipDialog extends Dialog implements android.view.View.OnClickListener
{

    public Button leftButton;
    public Button rightButton;
    public Button closeButton;

    private TextView messageView;
    private int titleResId = -1;
    private String message;
    private Activity activity;

    public TipDialog(Activity activity, String message)
    {
        super(activity, R.style.Theme_demo_dialog);
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Only the close button gets this listener, and only its id is handled; any other id falls
        // through and does nothing.
        switch (view.getId())
        {

            case R.id.close:
                dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        this.setContentView(inflater.inflate(R.layout.tip, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = this.getWindow();
        WindowManager windowManager = activity.getWindowManager();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        params.x = 0;
        // The y offset is set to the full display height, read through the host activity's window
        // manager, with x at 0.
        params.y = windowManager.getDefaultDisplay().getHeight();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applies the edited attributes; changing params alone does not update the window.
        this.onWindowAttributesChanged(params);
        this.setCanceledOnTouchOutside(true);

        messageView = this.findViewById(R.id.message);
        leftButton = this.findViewById(R.id.cancel);
        rightButton = this.findViewById(R.id.ok);
        closeButton = this.findViewById(R.id.close);

        // title
        if (titleResId != -1)
        {
            // Runs only when titleResId has been changed from its default of -1, which means no
            // resource; that string resource then replaces the message text.
            messageView.setText(titleResId);
        }
        else
        {
            messageView.setText(message);
        }

        closeButton.setOnClickListener(this);
    }
}
