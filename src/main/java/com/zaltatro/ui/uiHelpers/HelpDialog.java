/*
 * Shows a full-width dialog listing messages, one inflated help_item row per string, under a title
 * of either Error or Help, or a caller-given title. The type decides whether rows show a bullet.
 * Pressing OK dismisses the dialog, clears InputValidator's errors and then notifies an optional
 * listener. Cancelling detaches the dialog's listeners.
 */
package com.zaltatro.ui.uiHelpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;

import java.util.List;

/**
 * Dialog that shows a list of help or error messages
 */
public class HelpDialog extends Dialog
{
    public static final int HELP_TYPE = 2;

    public static final int ERROR_TYPE = 3;

    private final TextView titleView;
    private final Button okButton;
    private final LinearLayout messagesLayout;
    private DialogInterface.OnClickListener onOkListener;

    private final List messages;

    private final int type;

    public HelpDialog(Context context, List aMessages){
        // With no type given, the dialog is an error dialog, so it gets the Error title and
        // bulleted rows.
        this(context, ERROR_TYPE, aMessages);
    }

    public HelpDialog(Context context, int dialogType, List aMessages)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
        // Outside touches do not close the dialog, but back still cancels it, which goes through
        // cancel below.
        setCanceledOnTouchOutside(false);
        messages = aMessages;
        type = dialogType;

        // Setup fields
        titleView = (TextView)findViewById(R.id.titleLabel);
        okButton = (Button)findViewById(R.id.okButton);
        messagesLayout = (LinearLayout)findViewById(R.id.messagesLayout);

        if(dialogType == ERROR_TYPE){
            titleView.setText(context.getString(R.string.error));
        } else{
            titleView.setText(context.getString(R.string.help));

        }
        // Runs after messages, type and messagesLayout are assigned, because populateMessages
        // reads all three.
        populateMessages();

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissal comes first, then errors are cleared, and only then is the optional
                // listener told, with which set to 0.
                dismiss();
                InputValidator.clearErrors();
                if (onOkListener != null)
                    onOkListener.onClick(HelpDialog.this, 0);
            }
        });
    }

    public HelpDialog(Context context, String titleText, List aMessages)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
        setCanceledOnTouchOutside(false);
        messages = aMessages;
        // A custom title always means HELP_TYPE, so rows from this constructor never show bullets.
        type = HELP_TYPE;

        // Setup fields
        titleView = (TextView)findViewById(R.id.titleLabel);
        okButton = (Button)findViewById(R.id.okButton);
        messagesLayout = (LinearLayout)findViewById(R.id.messagesLayout);

        titleView.setText(titleText);

        populateMessages();

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                InputValidator.clearErrors();
                if (onOkListener != null)
                    onOkListener.onClick(HelpDialog.this, 0);
            }
        });
    }

    private void populateMessages()
    {
        // Add all the messages to the layout
        for (String message : ((List<String>) messages))
        {
            LayoutInflater inflater = getLayoutInflater();
            View messageItem = inflater.inflate(R.layout.help_item, messagesLayout, false);

            // Help rows hide their bullet entirely, removing it from layout; error rows keep it.
            if(type == HELP_TYPE){
                ((TextView)messageItem.findViewById(R.id.bulletLabel)).setVisibility(View.GONE);
            }
            ((TextView)messageItem.findViewById(R.id.textLabel)).setText(message);

            messagesLayout.addView(messageItem);
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();

        // After the cancel, the dismiss listener, OK click handler and OK listener are released,
        // so a cancelled dialog never reports an OK.
        setOnDismissListener(null);
        okButton.setOnClickListener(null);
        onOkListener = null;
    }

    @Override
    public void show()
    {
        // Stretch the dialog to the full window width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;

        getWindow().setAttributes(lp);

        super.show();

        // The width attributes are applied both before and after super.show so the full-width
        // setting is in place once the window is shown.
        getWindow().setAttributes(lp);

    }

}
