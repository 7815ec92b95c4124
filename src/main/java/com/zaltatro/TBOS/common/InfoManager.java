/*
 * Shows one dialog at a time over an activity (a timed message, a progress indicator, or a check
 * or cross popup) and closes it again. Each show method first compares the requested content with
 * the isShowing key and returns if they match. Otherwise it calls hide() to dismiss whatever is
 * up, builds a fresh dialog through buildDlg(), fills the layout and records a new key. Message
 * and popup dialogs post hideRunnable to close themselves, while progress dialogs stay until
 * hide() is called. Progress and popup dialogs keep the screen on, and hide() turns that off; all
 * exceptions are caught and ignored.
 */
package com.zaltatro.TBOS.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.zaltatro.R;

public class InfoManager {

    /**
     * The one dialog in use; null means nothing is showing, and each show method only builds a new
     * dialog when hide() has set this back to null.
     */
    private AppCompatDialog mDlg;
    /**
     * mKeepScreenOn records that a show method set keep-screen-on on the activity content, so
     * hide() knows to clear it; mTransmit decides whether hide() stops the frame animation on the
     * transmit view.
     */
    private boolean mTransmit,mKeepScreenOn=false;
    /**
     * Key of the visible dialog, a kind prefix plus its text such as "Message:Saved", or "none"
     * after hide(); a repeat call with the same key returns early, so the dialog is not rebuilt
     * and its timer is not restarted.
     */
    private String isShowing="none";
    private Activity mActivity=null;
    /**
     * A no-argument Handler binds to the looper of the thread that creates this object, and
     * hideRunnable runs there.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run()
        {
            hide();
        }
    };
    public void showMessage(Activity context,String message)
    {
        if(isShowing.equals("Message:"+message))
            return;


        try
        {
            mActivity = context;
            // Clears any older dialog and its pending timer first; hide() leaves mDlg null, so the
            // check below builds a new dialog.
            hide();
            if(mDlg==null)
            {
                buildDlg();
                mTransmit=false;
                mDlg.setContentView(R.layout.message_dialog);
                TextView messageView=(TextView)mDlg.findViewById(R.id.messageView);
                messageView.setText(message);
                mDlg.show();
                isShowing="Message:"+message;
                // Back and outside taps can't cancel the message, so only the timer below or an
                // explicit hide() closes it.
                mDlg.setCancelable(false);
                // After 3000 ms hideRunnable calls hide(), which also resets isShowing so the same
                // message can be shown again.
                hideHandler.postDelayed(hideRunnable, 3000);
            }
        }
        catch (Exception e)
        {

        }

    }
    /**
     * Unlike the message and popups, the progress dialog posts no timer and stays until hide() is
     * called.
     */
    public void showProgress(Activity context,String title)
    {
        if(isShowing.equals("Progress:"+title))
            return;

        try
        {
            mActivity = context;
            hide();
            if(mDlg==null)
            {
                buildDlg();
                // buildDlg() creates nothing without an activity, so the method stops here before
                // mDlg is used.
                if(mActivity==null)
                {
                    return;
                }
                // Keeps the screen awake while the dialog is up; setting mKeepScreenOn makes
                // hide() undo it.
                mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
                mKeepScreenOn=true;
                mTransmit=false;
                mDlg.setContentView(R.layout.progress_large_dialog);

                View v = mDlg.findViewById(R.id.background);
                // Alpha 178 of 255 leaves the background about 70% opaque.
                v.getBackground().setAlpha(178);

                TextView messageView=(TextView)mDlg.findViewById(R.id.messageTextView);
                messageView.setText(title);
                mDlg.show();
                isShowing="Progress:"+title;
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Resolves the string resource and delegates, so the repeat guard compares the resolved text,
     * not the resource id.
     */
    public void showMessage(Activity context,int resMessage)
    {

        try
        {
            mActivity = context;

            String title = context.getString(resMessage);

            showMessage(context,title);

        }
        catch (Exception e)
        {

        }

    }
    public void showProgress(Activity context)
    {
        // Uses the tbos_connecting string as the default progress title.
        String title = context.getString(R.string.tbos_connecting);
        showProgress(context,title);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buildDlg()
    {
        try
        {
            // With no activity no dialog is created, and mDlg keeps its previous value.
            if (mActivity != null) {
                mDlg = new AppCompatDialog(mActivity, R.style.Theme_AppCompat_Translucent);

                Window w = mDlg.getWindow();
                if(w!=null) {
                    // The translucent dialog window wraps its content and sits centred on screen.
                    w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    w.setGravity(Gravity.CENTER);

                }

                mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @SuppressWarnings("")
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {

                        // the back button is forwarded to the activity
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mActivity.onBackPressed();

                        }

                        // every key event is consumed by the dialog
                        return true;
                    }
                });
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Hide popups and dialogs
     */
    public void hide() {

        // Removes a pending auto-hide first, so an old timer can't close a dialog shown after this
        // call.
        hideHandler.removeCallbacks(hideRunnable);
        try
        {
            if(mDlg!=null)
            {
                // Keep-screen-on is only cleared when a show method set it, and only if the
                // content view is still found.
                if(mActivity!=null && mKeepScreenOn) {
                    View contentView=mActivity.findViewById(android.R.id.content);
                    if(contentView!=null)
                        contentView.setKeepScreenOn(false);
                }
                if(mTransmit)
                {
                    ImageView transmitView=(ImageView)mDlg.findViewById(R.id.transmitView);

                    if(transmitView!=null)
                    {
                        AnimationDrawable frameAnimation = (AnimationDrawable) transmitView.getBackground();
                        frameAnimation.stop();
                    }
                }
                // Dismissing and then nulling mDlg lets the next show call build a fresh dialog;
                // resetting isShowing drops the repeat guard.
                mDlg.hide();
                mDlg.dismiss();
                mDlg = null;
                isShowing="none";
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Changes only the activity used by later calls; a dialog already built keeps the activity it
     * was created with.
     */
    public void setActivity(Activity activity)
    {
        mActivity=activity;
    }

    /**
     * Same flow as showProgress but with the check layout and a 2000 ms auto-hide.
     */
    public void showPopupCheck(AppCompatActivity context, String message)
    {
        if(isShowing.equals("Check:"+message))
            return;

        try
        {
            mActivity = context;
            hide();
            if(mDlg==null)
            {
                buildDlg();
                if(mActivity==null)
                {
                    return;
                }
                mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
                mKeepScreenOn=true;
                mTransmit=false;
                mDlg.setContentView(R.layout.layout_popup_check);

                View v = mDlg.findViewById(R.id.background);
                v.getBackground().setAlpha(178);

                // An empty message hides the text view, so only the check layout shows.
                if(message.isEmpty()){
                    mDlg.findViewById(R.id.messageTextView).setVisibility(View.GONE);
                }else{
                TextView messageView=(TextView)mDlg.findViewById(R.id.messageTextView);
                messageView.setText(message);
                }


                mDlg.show();
                isShowing="Check:"+message;

                hideHandler.postDelayed(hideRunnable, 2000);



            }

        }
        catch (Exception e)
        {

        }

    }

    /**
     * Same as showPopupCheck with the cross layout, except the text is always set, even when it is
     * empty.
     */
    public void showPopupCross(AppCompatActivity context, String message)
    {
        if(isShowing.equals("Cross:"+message))
            return;

        try
        {
            mActivity = context;
            hide();
            if(mDlg==null)
            {
                buildDlg();
                if(mActivity==null)
                {
                    return;
                }
                mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
                mKeepScreenOn=true;
                mTransmit=false;
                mDlg.setContentView(R.layout.layout_popup_cross);

                View v = mDlg.findViewById(R.id.background);
                v.getBackground().setAlpha(178);

                TextView messageView=(TextView)mDlg.findViewById(R.id.messageTextView);
                messageView.setText(message);
                mDlg.show();
                isShowing="Cross:"+message;

                hideHandler.postDelayed(hideRunnable, 2000);


            }

        }
        catch (Exception e)
        {

        }

    }

}
