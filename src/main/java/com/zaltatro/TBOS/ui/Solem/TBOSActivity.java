/*
 * Main screen for one Bluetooth irrigation controller. It reads the device through the org
 * controller from SolemControllers, while child screens edit the cpy controller, and it sends any
 * differences back. On resume it starts with identification; after that, each status reply (event
 * type 4) redraws the UI and schedules the next state read STATUS_DELAY later, which forms a
 * polling loop. The first status copies the device's fields and status into the cpy controller, so
 * later edits show as a difference that reveals the send button. Four fixed list rows open the
 * manual, program, on/off and advanced screens.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.NonScrollableListView;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TBOSActivity extends WFBLActivity {
    /**
     * Milliseconds between status reads. Each status or write reply, and each return from a child
     * screen, reschedules the read with this delay.
     */
    static final int STATUS_DELAY = 30000;
    public static final int TBOS_ACTIVITY = 4342;
    private final static int LAUNCHED_NONE = 0;
    private final static int LAUNCHED_INFO = 1;
    private final static int LAUNCHED_MANUAL = 2;
    private final static int LAUNCHED_PROGRAM = 3;
    private final static int LAUNCHED_VALVES = 4;
    private final static int LAUNCHED_ON_OFF = 5;
    private final static int LAUNCHED_ADVANCED = 6;
    protected SwipeRefreshLayout swipeLayout;
    protected NonScrollableListView mSection1List;
    protected Section1Adapter mSection1Adapter;
    protected FloatingActionButton mSendButton;
    /**
     * The child screen opened last, as one of the LAUNCHED_ constants. onResume reads it to choose
     * between re-reading the device and refreshing from memory, then resets it to LAUNCHED_NONE.
     */
    private int mLaunched;
    private ImageView mAlertImageView;
    private ImageView mRssiImageView;
    private ImageView mBatteryImageView;
    protected boolean mBatteryReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity);
        // Reset for each activity instance, so the connection-lost message is shown at most once
        // per screen (see event type 1).
        mWarningTold = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // Hidden at start. updateSendButton later switches it between VISIBLE and INVISIBLE, never
        // back to GONE.
        mSendButton.setVisibility(View.GONE);
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

        //set image
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The banner is decoded at a reduced size aimed at the full screen width and a third of
        // its height. For example, a 1080x1920 display gives a 1080x640 target, which keeps the
        // bitmap small in memory.
        int height = size.y / 3;
        ImageView banner = (ImageView) findViewById(R.id.banner);
        banner.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.banner, width, height));
        //get alarm image
        mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
        //section one of list
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // Row count and content are fixed inside the adapter; positions 0–3 must stay in the same
        // order as the cases in handleSection1ListClick.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, SolemControllers.getOrgController());
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                        handleSection1ListClick(position);
                    }
                });
        //swipe detect
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh issues an immediate state read. onClickRefresh stops the
                        // spinner at once, and the busy indicator from showBusy takes its place.
                        onClickRefresh(null);
                    }
                });
        swipeLayout.setColorSchemeResources(R.color.apptheme_color);
        initGUID();
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);

        // Shows the cpy controller's name, so a renamed but unsent name already appears here.
        mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
        // Back with no child screen: read status if the device has been read before, otherwise
        // start with identification.
        if (mLaunched == LAUNCHED_NONE) {
            if (hasBeenRead) {
                onClickRefresh(null);
            } else {
                requestInfo();
            }
        } else {
            if (mLaunched == LAUNCHED_INFO) {
                mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
            } else if (mLaunched == LAUNCHED_MANUAL || mLaunched == LAUNCHED_ON_OFF) {
                // After the manual or on/off screens, the org controller's status is copied onto
                // the cpy controller. After the program or advanced screens the copy keeps its
                // edits, and only the UI is redrawn.
                SolemControllers.getOrgController().copyStatusTo(SolemControllers.getCpyController());
            }
            updateUI();
            mLaunched = LAUNCHED_NONE;
            mSection1Adapter.notifyDataSetChanged();
            // No read is issued here; the next status read is scheduled STATUS_DELAY later.
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        MenuItem mi;
        mi = menu.findItem(R.id.info);
        Drawable id = mi.getIcon();
        // mutate() gives this menu icon its own drawable state, so the white tint does not spread
        // to other users of the same icon resource.
        id.mutate();
        id.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.white), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public void enableView(View v, boolean enabled) {
        v.setEnabled(enabled);
    }

    protected void configRequest() {
        showBusy(true);
        // Sends the whole edited copy; success comes back as event type 6 in onControllerEvent.
        SolemControllers.getOrgController().writeConfiguration(SolemControllers.getCpyController());
    }

    @Override
    public void bleTimeoutStop() {
        super.bleTimeoutStop();
        // A timeout before any successful read leaves nothing to show, so the screen closes.
        if (!hasBeenRead) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4641:
                // Clearing both flags makes the next onResume start again from identification. The
                // following status then counts as the first and is copied into the cpy controller
                // again.
                if (resultCode == Activity.RESULT_OK) {
                    mLaunched = LAUNCHED_NONE;
                    hasBeenRead = false;
                    isFirstStatus = true;
                } else {
                    // Any other result closes this screen.
                    finish();
                }
                break;
            case 4041:
                // Only result code 1 opens the firmware update screen for the org controller;
                // other codes do nothing.
                if (resultCode == 1) {
                    launchBleDfuActivity(SolemControllers.getOrgController());
                }
                break;
            default:
        }
    }

    public void onClickRefresh(View v) {
        // Ignored while not resumed, so a swipe or a late callback cannot start a read in the
        // background.
        if (!isResumed) {
            return;
        }
        // Drops the pending scheduled read so this request does not start a second polling chain;
        // the status reply schedules the next one.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        requestStatus();
        swipeLayout.setRefreshing(false);
    }

    public void onClickInfo(View v) {
        // Recorded so that onResume, on return, only refreshes the title instead of re-reading the
        // device.
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    @Override
    protected void updateUI() {
        // Called after every status or write reply and on return from child screens. It redraws
        // the title, rows, send button and status line from the two controllers.
        super.updateUI();
        mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
        mSection1Adapter.notifyDataSetChanged();
        updateSendButton();
        updateState();
    }

    @Override
    protected void initGUID() {
        //screen
        mActivityTitleTextView = (TextView) findViewById(R.id.enteteTextView);
        mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
        //image
        Drawable productImage = ContextCompat.getDrawable(this, R.drawable.tbos_bt_photo);
        ImageView productImageView = (ImageView) findViewById(R.id.productImageView);
        productImageView.setImageDrawable(productImage);
    }

    protected void requestInfo() {
        showBusy(true);
        // Identification is the first step on a fresh screen; its reply arrives as event type 3
        // and goes to onProductIdentification.
        SolemControllers.getOrgController().identification();
    }

    protected void requestRead() {
        showBusy(true);
        SolemControllers.getOrgController().readConfiguration();
    }

    protected void requestStatus() {
        showBusy(true);
        // The reply arrives as event type 4, which redraws the UI and schedules the next read.
        SolemControllers.getOrgController().readState();
    }

    protected void updateSendButton() {
        int buttonVisible;
        // The button appears when either the configuration or the name of the copy differs from
        // the device. For example, after only a rename, isDataDifferent can be false while the
        // name test still shows the button.
        if (SolemControllers.getOrgController().isDataDifferent(SolemControllers.getCpyController())
                || !SolemControllers.getOrgController().getName().equals(SolemControllers.getCpyController().getName())) {
            buttonVisible = View.VISIBLE;
        } else {
            // INVISIBLE keeps the button's layout space, unlike the GONE set in onCreate.
            buttonVisible = View.INVISIBLE;
        }
        mSendButton.setVisibility(buttonVisible);
        if (mSendButton.getVisibility() == View.VISIBLE) {
            // Enables the button again after onClickTransmit disabled it for a send.
            enableView(mSendButton, true);
        }
    }

    protected void nameRequest() {
        showBusy(true);
        // Writes only the name; the configuration is not sent by this call.
        SolemControllers.getOrgController().writeName(SolemControllers.getCpyController().getName());
    }

    @Override
    public void onClickTransmit(View view) {
        // Disabled first so repeated taps cannot queue several writes; updateSendButton enables it
        // again.
        enableView(mSendButton, false);
        String message = Utils.checkProgrammingConsistency(SolemControllers.getCpyController());
        // An empty message means the edited copy passed the consistency check.
        if (message.length() == 0) {
            // Polling stops while the write runs; the write-success event starts it again.
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
            // When the names differ, only the name is written in this call. configRequest runs
            // only on a tap where the names already match.
            if (!SolemControllers.getOrgController().getName().equals(SolemControllers.getCpyController().getName())) {
                nameRequest();
            } else {
                configRequest();
            }
        } else {
            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(R.string.erreurspgm);
            // Nothing is sent. OK calls updateUI, which enables the send button again if a
            // difference remains.
            alertDialogBuilder.setPositiveButton(ZaltaTroApplication.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    updateUI();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.show();
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button colour can only be set after show(), because the dialog's buttons do not
            // exist before then.
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        }
    }

    protected void updateState() {
        // findViewById may have returned null for these icons, so they are checked first; the
        // alert icon is updated without a check.
        if (mRssiImageView != null) {
            updateRssiImage(SolemControllers.getOrgController(), mRssiImageView);
        }
        if (mBatteryImageView != null) {
            updateBatteryImage(SolemControllers.getOrgController(), mBatteryImageView);
        }
        updateValveSensorTimeAlert(SolemControllers.getOrgController(), mAlertImageView);
        if (SolemControllers.getOrgController().isDataDifferent(SolemControllers.getCpyController())) {
            // Removing the pending runnable first makes each update restart the 3000 ms timer
            // instead of stacking runnables.
            updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
            mStateTextView.setText(getString(R.string.newProgrammingToSend));
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
        } else if (!SolemControllers.getOrgController().getName().equals(SolemControllers.getCpyController().getName())) {
            updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
            mStateTextView.setText(getString(R.string.newProgrammingToSend));
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
        } else {
            // With no pending changes, the line shows the device status text built from the org
            // controller.
            mStateTextView.setText(Utils.statusString(SolemControllers.getOrgController()));
        }
        checkBattery();
    }

    @Override
    protected void fonctionRunnableStatusDetect() {
        // Overrides the parent's status-detect step; here each tick becomes a state read.
        requestStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent event) {
        // Events that arrive while paused are dropped; onResume re-reads or reschedules instead.
        if (!isResumed) {
            return;
        }
        // Events from any controller other than the org controller are ignored.
        if (!event.controller.equals(SolemControllers.getOrgController())) {
            return;
        }
        switch (event.type) {
            case 4: {
                // status received
                if (isFirstStatus) {
                    // Only the first status after start, or after a 4641 OK result, checks for a
                    // product update and fills the cpy controller. Later statuses leave the user's
                    // edits in the copy alone, which is what makes the isDataDifferent comparisons
                    // meaningful.
                    checkProductUpdate(SolemControllers.getOrgController());
                    SolemControllers.getOrgController().copyFieldsTo(SolemControllers.getCpyController());
                    SolemControllers.getOrgController().copyStatusTo(SolemControllers.getCpyController());
                }
                isFirstStatus = false;
                hasBeenRead = true;
                updateUI();
                showBusy(false);
                // This closes the polling loop: each status reply queues the next read
                // STATUS_DELAY (30000 ms) later.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
            break;
            case 6: {
                // write succeeded
                SoundPlayer.getInstance().playSound(true);
                // After a write the UI is recomputed from both controllers, which hides the send
                // button once they match.
                updateUI();
                showBusy(false);
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
            break;
            case 3: {
                onProductIdentification();
            }
            break;
            case 1: {
                // connection error
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                // mWarningTold limits the lost-connection message to once per screen instance.
                if (!mWarningTold) {
                    SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                updateUI();
                // Without a first successful read there is nothing to show, so the screen closes.
                if (!hasBeenRead) {
                    finish();
                }
            }
            break;
            case 2: {
                // The event body carries an int under "key", which is passed to askForKey.
                askForKey(event.body.getInt("key"));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Positions follow the adapter's row order: 0 manual, 1 program, 2 on/off, 3 advanced. Each
     * case sets mLaunched so onResume knows what to refresh on return.
     */
    public void handleSection1ListClick(int position) {
        Intent intent = new Intent();
        switch (position) {
            case 0:
                mLaunched = LAUNCHED_MANUAL;
                intent.setClass(this, ManualActivity.class);
                break;
            case 1:
                mLaunched = LAUNCHED_PROGRAM;
                intent.setClass(this, ProgramActivity.class);
                break;
            case 2:
                mLaunched = LAUNCHED_ON_OFF;
                intent.setClass(this, OnOffActivity.class);
                break;
            case 3:
                mLaunched = LAUNCHED_ADVANCED;
                intent.setClass(this, AdvancedActivity.class);
                break;
            default:
                break;
        }
        startActivity(intent);
        // Slide animations replace the default transition.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        // The info item opens the info screen through onClickInfo; every other item goes to the
        // parent.
        if (id == R.id.info) {
            onClickInfo(null);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * List adapter with four fixed rows. Titles and tinted icons come from resources, not from the
     * controller or the ArrayAdapter's item list.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        private final int mColor;
        private final Context mContext;
        private SolemTBOSController controller;

        public Section1Adapter(Context context, int textViewResourceId, SolemTBOSController solemTBOSController) {
            super(context, textViewResourceId);
            mContext = context;
            mColor = Color.BLACK;
            controller = solemTBOSController;
        }

        public void setController(SolemTBOSController controller) {
            this.controller = controller;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Fixed at four, so the ArrayAdapter needs no backing items.
            return 4;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder;
            View rowView = view;
            // reuse views
            if (rowView == null) {
                // This cast requires the context to be an Activity. A new row is built only when
                // there is no view to reuse.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                rowView = inflater.inflate(R.layout.custom_listitem, parent, false);
                // configure view holder
                holder = new Holder();
                holder.ivProduct = (ImageView) rowView.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) rowView.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.titleTextView);
                //override default
                holder.ivAlert.setVisibility(View.GONE);
                //now set up common elements
                rowView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
                // The holder stored in the tag lets recycled rows skip the findViewById lookups.
                rowView.setTag(holder);
            } else {
                //fill data
                holder = (Holder) rowView.getTag();
            }
            String title;
            switch (position) {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.hand);
                    // mutate() gives this row's icon its own state, so the tint does not change
                    // other uses of the same drawable.
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.commandemanuelle);
                    break;
                case 1:
                    holder.ivProduct.setImageResource(R.drawable.program);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.programmes);
                    break;
                case 2:
                    holder.ivProduct.setImageResource(R.drawable.onoff);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);
                    // The title joins two strings with " / ".
                    title = mContext.getString(R.string.tbos_on) + " / " + mContext.getString(R.string.off);
                    holder.tvTitle.setText(title);
                    break;
                case 3:
                    holder.ivProduct.setImageResource(R.drawable.settings_icon);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);
                    title = mContext.getString(R.string.advancedSettings);
                    holder.tvTitle.setText(title);
                    break;
            }
            // The black title colour is applied on every bind, reused rows included.
            holder.tvTitle.setTextColor(mColor);
            return rowView;
        }

        private class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
        }
    }

}
