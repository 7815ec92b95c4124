/*
 * Shows a controller's details in four list sections and lets the user rename the controller and
 * its stations, change the numeric security key, make or restore a backup, and start erase,
 * factory reset, recover or an update. Name and program edits go to the controller returned by
 * getCpyController(), while requests to the device (security code, configuration write, factory
 * reset, backup) go through getOrgController() with the busy indicator shown. Replies arrive as
 * ControllerEvent posts on the main thread, where onControllerEvent hides the busy indicator and
 * refreshes all four adapters through updateUI. Section3Adapter's availability flags decide both
 * how many action rows exist and which action each row position stands for, so its getView and
 * handleSection3ListClick must stay in step. Choosing the update returns INFO_ACTIVITY_RESULT_DFU
 * to the caller and finishes; the back key returns RESULT_CANCELED.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.common.VersionManager;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.NonScrollableListView;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses members it does not declare and inherits from WFBLActivity: mNameInputFilter,
 * mKeyInputFilter, mMaxLenghtInputFilter, mStatusDetectHandler, mStatusDetectRunnable,
 * mThisActivity, isResumed, showBusy and updateUI.
 */
public class InfoActivity extends WFBLActivity {

    static public final int INFO_ACTIVITY = 4041;

    /**
     * Result code that the update dialog's positive button sets just before finish(). Its value 1
     * equals Activity.RESULT_FIRST_USER, so a caller can tell it apart from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    static public final int INFO_ACTIVITY_RESULT_DFU = 1;


    /**
     * One adapter per section: 1 holds the controller name and security key rows, 2 the station
     * names, 3 the info and action rows, and 4 the backup rows.
     */
    protected InfoActivity.Section1Adapter mSection1Adapter;
    protected InfoActivity.Section2Adapter mSection2Adapter;
    protected InfoActivity.Section3Adapter mSection3Adapter;
    protected InfoActivity.Section4Adapter mSection4Adapter;

    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;

    protected TextView mSection2title;
    protected TextView mSection2info;
    protected TextView mSection4title;

    /**
     * Points at the controller-name EditText in Section1Adapter's row 0. It is reassigned each
     * time that row is bound.
     */
    protected EditText nameText = null;
    /**
     * Becomes true once onControllerEvent has shown the R.string.connectperdue message, so later
     * type 1 events for this activity instance skip the message. Nothing in this class sets it
     * back to false.
     */
    protected boolean mWarningTold = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or every lookup returns null.
        setContentView(R.layout.info_activity);

        TextView titlebar = (TextView) findViewById(R.id.toolbarTitle);
        titlebar.setText(getResources().getString(R.string.informations));

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setText(getResources().getString(R.string.back));

        Button saveButton = (Button) findViewById(R.id.saveButton);
        // INVISIBLE keeps the save button's space in the toolbar, which GONE would release. This
        // screen applies its changes from the dialogs, so it has no save action.
        saveButton.setVisibility(View.INVISIBLE);

        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // Each list only forwards the tapped position. The handleSectionNListClick methods map
        // that position to an action, and they must follow the row order that the matching adapter
        // draws.
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });

        // Sections 1 and 2 bind to getCpyController(), the object that rename edits change.
        // Sections 3 and 4 bind to getOrgController(), whose ID, software version and backup delay
        // they display.
        mSection1Adapter = new Section1Adapter(this,R.layout.custom_listitem, SolemControllers.getCpyController());
        mSection1List.setAdapter(mSection1Adapter);

        mSection2title =  (TextView) findViewById(R.id.section2title);
        mSection2info = (TextView) findViewById(R.id.section2info);

        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                handleSection2ListClick(position);
            }
        });

        mSection2Adapter = new Section2Adapter(this,R.layout.reverse_custom_listitem, SolemControllers.getCpyController());
        mSection2List.setAdapter(mSection2Adapter);

        mSection2title =  (TextView) findViewById(R.id.section2title);
        mSection2title.setText( getString(R.string.stationsName) );
        mSection2info = (TextView) findViewById(R.id.section2info);
        mSection2info.setText(getString(R.string.selectAStationToChangeItsName));

        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                handleSection3ListClick(position);
            }
        });
        // The package name is stored in the adapter. onClickErase reads the package name again on
        // its own when it picks its confirmation text.
        mSection3Adapter = new InfoActivity.Section3Adapter(this,R.layout.custom_listitem, SolemControllers.getOrgController(), ZaltaTroApplication.getApplication().getPackageName());
        mSection3List.setAdapter(mSection3Adapter);

        mSection4title =  (TextView) findViewById(R.id.section4title);

        mSection4List = (NonScrollableListView) findViewById(R.id.section4);
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                handleSection4ListClick(position);
            }
        });

        mSection4Adapter = new Section4Adapter(this,R.layout.custom_listitem,
                SolemControllers.getOrgController(), ZaltaTroApplication.getApplication().getPackageName());
        mSection4List.setAdapter(mSection4Adapter);

        mSection4List.setVisibility(View.VISIBLE);
        mSection4title.setVisibility(View.VISIBLE);

        // Only the update flag is set from VersionManager here. Erase and recover keep the true
        // values given by the Section3Adapter constructor, so section 3 shows six rows, or five
        // when no update is available. onResume calls updateUI, which notifies the adapter, so the
        // row count picks up this flag before the list is drawn.
        mSection3Adapter.setDfuAvailable( VersionManager.isUpdateAvailable(SolemControllers.getOrgController()) );

    }

    /**
     * Counts UTF-8 bytes rather than chars. For example, "AB" gives 2, "É" gives 2, and a
     * character stored as a surrogate pair gives 4.
     */
    @Override
    protected int utf8Length(String s) {
        return s.getBytes( StandardCharsets.UTF_8 ).length;
    }

    /**
     * Center Message and Title in alert dialog
     */
    protected void centerAlertDlg(final AlertDialog aDlg) {
        // The title view is looked up by name at run time. Both lookups are null-checked, so a
        // dialog layout that lacks either view is left as it is rather than failing.
        int textViewId = getResources().getIdentifier( "alertTitle", "id", "android");
        TextView textViewAlert = aDlg.findViewById(textViewId);
        if (textViewAlert != null) {
            textViewAlert.setGravity(Gravity.CENTER);
        }

        textViewAlert = aDlg.findViewById(android.R.id.message);
        if (textViewAlert != null) {
            textViewAlert.setGravity(Gravity.CENTER);
        }
    }


    /**
     * Row 0 opens a rename dialog for the getCpyController() controller, row 1 opens the security
     * key dialog, and any other position does nothing.
     */
    public void handleSection1ListClick(int position) {
        if (position == 0) {
            View v = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
            final EditText nomEditText = v.findViewById(R.id.editText);

            nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            nomEditText.setFocusable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ChangerNom);
            builder.setMessage(R.string.changerlenommessage);

            String oldName = SolemControllers.getCpyController().getName();

            // Pre-fills the field only when every character is an upper-case A to Z letter, a
            // digit or a space. For example, "PUMP 2" is kept, while "Pump 2" fails at 'u' and the
            // field starts empty.
            for (int i = 0; i < oldName.length(); i++) {
                char cS = oldName.charAt(i);
                String s = String.valueOf(cS);
                String notSpecialsChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789";
                if (!notSpecialsChars.contains(s)) {
                    oldName = "";
                    break;
                }
            }

            nomEditText.setText(oldName);
            // Moves the caret to the end of the pre-filled text so typing appends to it.
            nomEditText.setSelection(nomEditText.length());

            builder.setView(v);
            // The inherited limit field is set to 12 before mNameInputFilter is attached. The
            // station dialog sets the same value.
            mMaxLenghtInputFilter = 12;
            nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

            // Both buttons hide the keyboard themselves, because the dialog window forces it to
            // SOFT_INPUT_STATE_ALWAYS_VISIBLE below.
            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });
            builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String s = nomEditText.getText().toString();
                    // An empty field leaves the stored name unchanged. The adapter is notified
                    // only when a name was written.
                    if (s.length() > 0) {
                        SolemControllers.getCpyController().setName(s);
                        mSection1Adapter.notifyDataSetChanged();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            // getButton returns the buttons only after show(), so every button tweak below has to
            // come after this call.
            final AlertDialog aDlg = builder.show();
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // The OK button stays disabled until the text watcher runs, so an untouched pre-filled
            // name cannot be submitted.
            aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

            nomEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    // The current name is read again on every edit. If the controller is named
                    // "PUMP", typing "PUMP" keeps OK disabled and "PUMPS" enables it.
                    String oldName = SolemControllers.getCpyController().getName();
                    String newName = nomEditText.getText().toString();
                    okButton.setEnabled(newName.length() != 0 && !newName.equals(oldName));
                }
            });

            aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
            aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        }
        else if (position == 1) {
            // The key dialog ignores its View argument, so null is passed.
            onClickClef(null);
        }

    }

    /**
     * The position indexes getCpyController().getStations() directly. It stays in range because
     * Section2Adapter reports exactly that list's size as its row count.
     */
    public void handleSection2ListClick(final int position) {

        View v = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        final EditText nomEditText = v.findViewById(R.id.editText);

        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        nomEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ChangerNom);
        builder.setMessage(R.string.changerlenommessage);

        // The same 12-character limit as the controller name applies, set before mNameInputFilter
        // is attached below.
        mMaxLenghtInputFilter = 12;

        String oldName = SolemControllers.getCpyController().getStations().get(position).getName();

        String editName = "";

        // A station with a null or empty name is given the same fallback label that
        // Section2Adapter shows. For example, position 2 becomes the upper-cased valve string
        // followed by " 3".
        if (oldName == null || oldName.equals("")) {
            oldName = getString(R.string.valve).toUpperCase() +" "+ (position+1);
        }

        // Only names made of allowed characters are offered for editing
        editName = oldName;
        for (int i = 0; i < oldName.length(); i++) {
            char cS = oldName.charAt(i);
            String s = String.valueOf(cS);
            String notSpecialsChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789";
            if (!notSpecialsChars.contains(s)) {
                editName = "";
                break;
            }
        }


        // editName is either the whole old name or empty, never a partly filtered one.
        nomEditText.setText(editName);
        nomEditText.setSelection(nomEditText.length());

        builder.setView(v);

        nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String s = nomEditText.getText().toString();
                    // There is no empty check here because the watcher below enables OK only for
                    // non-empty text that differs from finalOldName.
                    SolemControllers.getCpyController().getStations().get(position).setName(s);
                    mSection2Adapter.notifyDataSetChanged();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });


        final AlertDialog aDlg = builder.show();
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // This copy exists because oldName is reassigned above, and Java lets an anonymous class
        // capture only effectively final locals.
        final String finalOldName = oldName;
        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The comparison uses the label the user saw, including the fallback. Typing
                // exactly the fallback label therefore keeps OK disabled, even though the stored
                // name is empty.
                String oldName =  finalOldName;
                String newName = nomEditText.getText().toString();
                okButton.setEnabled(newName.length() != 0 && !newName.equals(oldName));
            }
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));

    }

    /**
     * Rows 0 and 1 only display info and have no action. From row 2 on, each position maps to the
     * first available action in order recover, erase, factory reset, update, which matches the
     * labels in Section3Adapter.getView. With all flags true: 2 recover, 3 erase, 4 factory reset,
     * 5 update. With recover off: 2 erase, 3 factory reset, 4 update.
     */
    public void handleSection3ListClick(int position) {
        switch (position) {
            // Row 2 is the first available of recover, erase and update.
            case 2: {
                if (mSection3Adapter.mRecoverAvailable) {
                    onClickRecover(null);
                }
                else if (mSection3Adapter.mEraseAvailable) {
                    onClickErase(null);
                }
                else if (mSection3Adapter.mDfuAvailable) {
                    onClickDfu(null);
                }
                break;}
            case 3: {
                // With recover taking row 2, row 3 is erase if that is available, and otherwise
                // the update.
                if (mSection3Adapter.mRecoverAvailable) {
                    if (mSection3Adapter.mEraseAvailable) {
                        onClickErase(null);
                    }
                    else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                }
                else if (mSection3Adapter.mEraseAvailable) {
                    onClickFactoryReset(null);
                }
                else if (mSection3Adapter.mDfuAvailable) {
                    onClickDfu(null);
                }
                break;}
            // When erase is unavailable, the count is at most four, so row 4 exists only when the
            // update row has moved into it. That case then falls through to onClickDfu at the else
            // branch.
            case 4: {
                if (mSection3Adapter.mEraseAvailable) {
                    // Reached only with erase and recover both available, so row 4 is factory
                    // reset.
                    if (mSection3Adapter.mRecoverAvailable) {
                        if (mSection3Adapter.mEraseAvailable) {
                            onClickFactoryReset(null);
                        }
                        else if (mSection3Adapter.mDfuAvailable) {
                            onClickDfu(null);
                        }
                    }
                    else if (mSection3Adapter.mDfuAvailable) {
                        onClickDfu(null);
                    }
                }
                else {
                    onClickDfu(null);
                }
                break;}
            // Row 5 exists only when getCount returns 6, which needs all three availability flags
            // true.
            case 5: {
                onClickDfu(null);
                break;}
        }
    }

    /**
     * Row 0 confirms and then requests a backup on the device. Row 1 opens BackupActivity to
     * restore one.
     */
    public void handleSection4ListClick(int position) {
        switch (position) {
            case 0: {
                onClickSaveGhost();
                break;}

            case 1: {
                onClickLoadGhosts();
                break;}

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before delegating, so the caller receives RESULT_CANCELED when the
        // user leaves with the back key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so it can serve as a click handler, and leaves through the same path as the
     * system back button.
     */
    public void cancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes all sections on every resume, which includes returning from BackupActivity.
        updateUI();
    }

    @Override
    protected void updateUI() {
        // Every list is notified, so row counts that depend on station count or Section3Adapter's
        // flags are computed again.
        super.updateUI();

        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        mSection3Adapter.notifyDataSetChanged();
        mSection4Adapter.notifyDataSetChanged();
    }

    /**
     * Always two fixed rows. The ArrayAdapter's own list stays empty, because getCount and getView
     * supply everything.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        protected Context mContext;

        protected SolemTBOSController controller;

        public Section1Adapter(Context context, int textViewResourceId, SolemTBOSController c) {
            super(context, textViewResourceId);
            mContext = context;
            controller = c;
        }

        public int getCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;

            // Views are looked up once per inflated row and cached in a Holder via setTag.
            // Recycled rows reuse those references.
            if(row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = row.findViewById(R.id.productImageView);
                holder.tvTitle = row.findViewById(R.id.titleTextView);
                holder.tvEdit = row.findViewById(R.id.titleEditText);

                {// Hide the info text
                // Rows in this section show an image or an edit field in place of the info text.
                View firstSectionTextView = row.findViewById(R.id.infoTextView);
                firstSectionTextView.setVisibility(View.GONE);
                }
                row.setTag(holder);
            }
            else {
                holder = (Holder) row.getTag();
            }

            switch (position) {
                case 0: {
                    holder.ivProduct.setVisibility(View.GONE);
                    holder.tvTitle.setText(R.string.controllerName);

                    holder.tvEdit.setVisibility(View.VISIBLE);
                    holder.tvEdit.setText(controller.getName());

                    // nameText is reassigned on every bind of row 0.
                    nameText = holder.tvEdit;
                    // Writes each edit straight to the getCpyController() controller when the text
                    // is non-empty and differs from the stored name. Clearing the field leaves the
                    // old name stored.
                    holder.tvEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String originName = SolemControllers.getCpyController().getName();
                            String newName = s.toString();
                            if (newName.length() > 0 && !newName.equals(originName)) {
                                SolemControllers.getCpyController().setName(s.toString());
                            }
                        }
                    });

                    break;
                }
                case 1: {
                    holder.ivProduct.setImageResource(R.drawable.padlock);
                    // mutate() gives this ImageView its own drawable state, so the tint below does
                    // not change other users of the padlock resource.
                    holder.ivProduct.getDrawable().mutate();
                    // SRC_ATOP recolours only the opaque pixels with the theme colour, which keeps
                    // the icon's shape and transparency.
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.clefsecurite);
                    break;
                }
            }

            return row;
        }

        class Holder {
            ImageView ivProduct;
            TextView tvTitle;
            EditText tvEdit;
        }
    }

    /**
     * One row per station of the controller passed in. Each row shows the 1-based station number
     * as its title and the station name as its info text.
     */
    protected class Section2Adapter extends ArrayAdapter<int []> {
        protected Context mContext;
        protected int mLayoutResourceId;

        protected SolemTBOSController controller;

        public Section2Adapter(Context context, int layoutResourceId, SolemTBOSController c) {
            super(context, layoutResourceId);
            mContext = context;
            mLayoutResourceId = layoutResourceId;
            controller = c;
        }

        public int getCount() {
            // Read live from the controller, so stations added or removed show after the next
            // notifyDataSetChanged.
            return controller.getStations().size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            if(row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);
                holder = new Holder();
                holder.titleTextView = (TextView)row.findViewById(R.id.titleTextView);
                // The infoTextView holds the name. In reverse_custom_listitem it sits where the
                // title layout keeps its info.
                holder.nameTextView = (TextView)row.findViewById(R.id.infoTextView);
                // Hide the product image
                View harmlessGreenImageView = row.findViewById(R.id.productImageView);
                harmlessGreenImageView.setVisibility(View.GONE);
                // Hide the alert image
                View alertImageView = row.findViewById(R.id.alertImageView);
                alertImageView.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else {
                holder = (Holder)row.getTag();
            }

            // The name is read on every bind, so a rename made in handleSection2ListClick shows
            // after notifyDataSetChanged.
            String name = controller.getStations().get(position).getName();

            // Titles count from 1, so position 0 shows "1".
            holder.titleTextView.setText(String.format("%d",(position+1)));

            if (name == null || name.equals("")) {
                name = getString(R.string.valve).toUpperCase();
                name += " " + (position + 1);
            }

            holder.nameTextView.setText(name);
            return row;
        }

        class Holder {
            TextView titleTextView;
            TextView nameTextView;
        }
    }

    /**
     * Rows 0 and 1 show the controller ID and software version. Rows 2 to 5 are actions whose
     * presence and order depend on the availability flags.
     */
    protected class Section3Adapter extends ArrayAdapter<String> {
        protected Context mContext;

        protected SolemTBOSController controller;
        protected String mPackageName;

        /**
         * These flags decide which action rows exist. handleSection3ListClick reads them directly
         * to map a tapped position to an action.
         */
        public boolean mEraseAvailable;
        public boolean mRecoverAvailable;
        public boolean mDfuAvailable;

        /**
         * These flags only turn an action title grey. handleSection3ListClick does not read them,
         * so a grey row still responds to taps.
         */
        public boolean mDfuGrey;
        public boolean mEraseGrey;
        public boolean mRecoverGrey;

        public Section3Adapter(Context context, int textViewResourceId, SolemTBOSController c, String packageName) {
            super(context, textViewResourceId);

            mContext = context;
            controller = c;
            mPackageName = packageName;

            // Every action starts available and not grey. onCreate changes only the update flag.
            mDfuAvailable = true;
            mEraseAvailable = true;
            mRecoverAvailable = true;

            mDfuGrey = false;
            mEraseGrey = false;
            mRecoverGrey = false;

        }

        /**
         * Starts from six rows and removes those whose action is unavailable. Erase removes 2
         * because that flag also controls the factory reset row. For example, with update
         * unavailable it returns 6 - 1 = 5, and with erase and update unavailable it returns 6 - 3
         * = 3.
         */
        public int getCount() {

            int availableCount = 0;
            if (!mRecoverAvailable) availableCount += 1;
            if (!mEraseAvailable) availableCount += 2;
            if (!mDfuAvailable) availableCount += 1;

            return 6 - availableCount;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            // Action titles and colours are set only while a new row is inflated. Rows 0 and 1 are
            // refreshed on every call after this block.
            if(row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
                // Hide the product image
                View harmlessGreenImageView = row.findViewById(R.id.productImageView);
                harmlessGreenImageView.setVisibility(View.GONE);
                // Hide the alert image
                View alertImageView = row.findViewById(R.id.alertImageView);
                alertImageView.setVisibility(View.GONE);

                row.setTag(holder);

                // Theme colour by default. Each action's grey flag switches its title to
                // darker_gray.
                int titleColor = R.color.apptheme_color;

                // The branches mirror handleSection3ListClick: position n shows the n-th available
                // action counted from row 2. The info line is hidden because action rows show only
                // a title.
                switch (position) {
                    case 2: {
                        if (mRecoverAvailable) {
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText( mContext.getString(R.string.recoverAlertTitle) );
                            if (mRecoverGrey) titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );

                        }
                        else if (mEraseAvailable) {
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText( mContext.getString(R.string.effacerprogdurees) );
                            if (mEraseGrey) titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );

                        }
                        else if (mDfuAvailable) {
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                            if (mDfuGrey) titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );
                        }
                        break;}
                    case 3: {
                        if (mRecoverAvailable) {
                            if (mEraseAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText( mContext.getString(R.string.effacerprogdurees) );
                                if (mEraseGrey)
                                    titleColor = android.R.color.darker_gray;
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));
                            }
                            else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                                if (mDfuGrey) titleColor = android.R.color.darker_gray;
                                holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );

                            }

                        }
                        else if (mEraseAvailable) {
                            holder.tvInfo.setVisibility(View.GONE);
                            // Without recover, row 3 is the factory reset companion of erase at
                            // row 2.
                            holder.tvTitle.setText( mContext.getString(R.string.factoryReset) );
                            if (mEraseGrey) titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );

                        }
                        else if (mDfuAvailable) {
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                            if (mDfuGrey) titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, titleColor) );

                        }
                        break;}
                    case 4: {
                        // Row 4 shows factory reset only when both erase and recover are
                        // available. When erase is unavailable, row 4 can only be the update.
                        if (mEraseAvailable) {
                            if (mRecoverAvailable) {
                                if (mEraseAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText( mContext.getString(R.string.factoryReset) );
                                    if (mEraseGrey)
                                        titleColor = android.R.color.darker_gray;
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));
                                }
                                else if (mDfuAvailable) {
                                    holder.tvInfo.setVisibility(View.GONE);
                                    holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                                    if (mDfuGrey)
                                        titleColor = android.R.color.darker_gray;
                                    holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));

                                }
                            }
                            else if (mDfuAvailable) {
                                holder.tvInfo.setVisibility(View.GONE);
                                holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                                if (mDfuGrey)
                                    titleColor = android.R.color.darker_gray;
                                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));

                            }
                        }
                        else {
                            // With erase unavailable, the only way a fifth row exists is as the
                            // update.
                            holder.tvInfo.setVisibility(View.GONE);
                            holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                            if (mDfuGrey)
                                titleColor = android.R.color.darker_gray;
                            holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));
                        }
                        break;
                    }
                    case 5: {
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.tvTitle.setText( mContext.getString(R.string.majlogicielle) );
                        if (mDfuGrey)
                            titleColor = android.R.color.darker_gray;
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, titleColor));

                        break;
                    }
                }

            }
            else {
                holder = (Holder)row.getTag();
            }

            // Rows 0 and 1 are written on every bind, so a changed ID or software version shows
            // after notifyDataSetChanged.
            switch (position) {
                case 0: {
                    holder.tvTitle.setText( mContext.getString(R.string.defaultName) );
                    holder.tvInfo.setText( controller.getVid() );
                    break;}
                case 1: {
                    holder.tvTitle.setText( mContext.getString(R.string.softwareVersion) );
                    holder.tvInfo.setText( controller.getSoftwareVersion() );
                    break;
                }
                default:
                    break;
            }

            return row;
        }

        /**
         * The setters only store the flag. The caller must call notifyDataSetChanged for the count
         * and labels to change, as setOnline does.
         */
        public void setEraseAvailable(boolean available) {
            mEraseAvailable = available;
        }

        public void setRecoverAvailable(boolean available) {
            mRecoverAvailable = available;
        }

        public void setDfuAvailable(boolean available) {
            mDfuAvailable = available;
        }

        public void setDfuGrey(boolean grey) {
            mDfuGrey = grey;
        }

        public void setEraseGrey(boolean grey) {
            mEraseGrey = grey;
        }

        public void setRecoverGrey(boolean grey) {
            mRecoverGrey = grey;
        }


        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Always two rows: create a backup, and restore one with an optional countdown line.
     */
    protected class Section4Adapter extends ArrayAdapter<String> {
        protected Context mContext;

        protected SolemTBOSController controller;
        protected String mPackageName;

        protected Section4Adapter(Context context, int textViewResourceId, SolemTBOSController c, String packageName) {
            super(context, textViewResourceId);

            mContext = context;
            controller = c;
            mPackageName = packageName;
        }

        public int getCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            if(row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                holder = new Holder();

                // Row 1 uses name_listitem and the other row uses custom_listitem. Both are
                // expected to contain every view id looked up below.
                if (position == 1) {
                    row = inflater.inflate(R.layout.name_listitem, parent, false);
                }
                else {
                    row = inflater.inflate(R.layout.custom_listitem, parent, false);
                }
                holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
                // Hide the product image
                View harmlessGreenImageView = row.findViewById(R.id.productImageView);
                harmlessGreenImageView.setVisibility(View.GONE);
                // Hide the alert image
                View alertImageView = row.findViewById(R.id.alertImageView);
                alertImageView.setVisibility(View.GONE);

                row.setTag(holder);
            }
            else {
                holder = (Holder)row.getTag();
            }

            switch (position) {
                case 0: {
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText( mContext.getString(R.string.createABackup) );
                    holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, R.color.apptheme_color) );
                    break;}
                case 1: {
                    holder.tvInfo.setVisibility(View.GONE);
                    holder.tvTitle.setText( mContext.getString(R.string.restoreFromASave) );
                    holder.tvTitle.setTextColor( ContextCompat.getColor(mContext, R.color.apptheme_color) );

                    // A delay of 0 hides the countdown. Otherwise it reads the nextBackupRestoreIn
                    // text, " : ", the delay and a unit. For example, 3 gives "… : 3 " plus the
                    // jours string.
                    if ( SolemControllers.getOrgController().getBackupDelay() != 0 ){
                        String nextRestore = getString(R.string.nextBackupRestoreIn) + " : " +  SolemControllers.getOrgController().getBackupDelay() + " ";
                        // Only values above 1 take the plural string, so 1, and any other non-zero
                        // value not above 1, take jour.
                        if ( SolemControllers.getOrgController().getBackupDelay() > 1 ) {
                            nextRestore += getString(R.string.jours);

                        } else {
                            nextRestore += getString(R.string.jour);

                        }
                        holder.tvInfo.setText( nextRestore );
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvInfo.setVisibility(View.GONE);
                    }
                    break;}
                default:
                    break;
            }

            return row;
        }

        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Asks for confirmation before a backup request. Cancelling sends nothing.
     */
    private void onClickSaveGhost() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.createABackup);
        builder.setMessage(R.string.areYouSure);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.creer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveBackupRequest();
            }
        });

        // The button colours can be set only after show(), when the buttons exist.
        AlertDialog aDlg = builder.show();
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
    }

    /**
     * Restoring takes place in BackupActivity. onResume refreshes this screen when the user
     * returns.
     */
    private void onClickLoadGhosts() {
        Intent backupActivityIntent = new Intent(this, BackupActivity.class);
        startActivity(backupActivityIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The busy indicator shown here is cleared in onControllerEvent when a type 1, 4 or 6 event
     * arrives for getOrgController() while this activity is resumed.
     */
    protected void saveBackupRequest() {
        showBusy(true);
        SolemControllers.getOrgController().saveBackupRequest();
    }

    /**
     * Opens a dialog that accepts a numeric key of 1 to 7 digits and sends it to the
     * getOrgController() controller.
     */
    public void onClickClef(View view) {
        // Removes pending posts of mStatusDetectRunnable before the dialog opens.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        LinearLayout linearLayout = new LinearLayout(mThisActivity);
        // Inflating against a throwaway LinearLayout with attachToRoot false resolves the layout
        // params without adding the view to that layout.
        View v = getLayoutInflater().inflate(R.layout.simple_edittext_layout, linearLayout, false);
        final EditText keyEditText = (EditText) v.findViewById(R.id.editText);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String formatMessageFr = getResources().getString(R.string.changementclefsecu);
        builder.setTitle(R.string.changerclef);
        // The message is built from the changementclefsecu format string with the
        // getOrgController() name as its argument.
        builder.setMessage(String.format(formatMessageFr, SolemControllers.getOrgController().getName()));

        keyEditText.setHint(R.string.maxseptchiffres);
        keyEditText.setFocusable(true);
        // mKeyInputFilter is attached and then the input type is set to plain numbers, which gives
        // a digit keyboard with no sign or decimal point.
        keyEditText.setFilters(new InputFilter[] { mKeyInputFilter });
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(v);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String s;
                int number;

                s = keyEditText.getText().toString();
                // Parsing relies on the field holding 1 to 7 digits, which the watcher below
                // enforces before OK can be pressed. The largest such key, 9999999, fits easily in
                // an int.
                number = Integer.parseInt(s);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                // The busy indicator stays on until onControllerEvent clears it after the device
                // replies.
                showBusy(true);
                SolemControllers.getOrgController().writeSecurityCode(number);
            }
        });

        final AlertDialog aDlg = builder.show();
        // getWindow() is null-checked here before the keyboard is forced visible.
        if(aDlg.getWindow() != null){
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        centerAlertDlg(aDlg);

        // OK starts disabled, so an empty key cannot be sent.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        keyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String newKey = keyEditText.getText().toString();

                // A key length of 0 or more than 7 disables OK. For example, "1234567" enables it
                // and "12345678" disables it.
                if(newKey.length() == 0 || newKey.length() > 7)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }
        });

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));

    }

    /**
     * Confirms the update with a message-only dialog. Choosing "later" does nothing.
     */
    public void onClickDfu(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.miseajourtitre);

        builder.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The update is not started here. The activity reports INFO_ACTIVITY_RESULT_DFU
                // and finishes, leaving the caller to act on that result.
                setResult(INFO_ACTIVITY_RESULT_DFU);
                finish();
            }
        });

        AlertDialog aDlg = builder.show();
        // The dialog has a message and no title, so only the message view is centred.
        TextView message = (TextView) aDlg.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
    }

    /**
     * After confirmation, resets every program of the getCpyController() controller, gives each a
     * default lettered name, and writes the whole configuration to the device.
     */
    public void onClickErase(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.resetAlertTitle);
        // The confirmation text depends on whether the package name contains "zaltatro".
        if (ZaltaTroApplication.getApplication().getPackageName().contains("zaltatro")) {
            builder.setMessage(R.string.confirmereffacer);
        } else {
            builder.setMessage(R.string.resetAlertText);
        }

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Programs are reset locally first so that the configuration written by
                // eraseRequest already holds the cleared programs. Cancelling skips both steps.
                for (int i=0; i < SolemControllers.getCpyController().getPrograms().size(); i++) {
                    SolemControllers.getCpyController().getPrograms().get(i).reset();
                    // The index becomes a letter by offset from 'A': 0 gives "A" and 2 gives "C",
                    // so each name is the programme string followed by a space and the letter.
                    Character c = (char)((char)i+'A');
                    String progname = String.format("%s %s", getString(R.string.programme), c);
                    SolemControllers.getCpyController().getPrograms().get(i).setName(progname);

                }

                eraseRequest();
            }
        });

        AlertDialog aDlg = builder.show();
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        // The destructive action's button is coloured red, while cancel keeps the theme colour.
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.red));

    }

    /**
     * After confirmation, asks the getOrgController() controller to factory reset. Nothing is
     * changed locally.
     */
    public void onClickFactoryReset(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.factoryReset);
        builder.setMessage(R.string.confirmereffacer);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                factoryResetRequest();
            }
        });

        AlertDialog aDlg = builder.show();
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.red));

    }

    /**
     * After confirmation, copies fields from the getOrgController() controller onto the
     * getCpyController() controller and refreshes the screen. No request goes to the device, and
     * no busy indicator is shown.
     */
    public void onClickRecover(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recoverAlertTitle);
        builder.setMessage(R.string.recoverAlertText);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The copy runs in that direction, so unsaved local edits are replaced by the
                // values held in the getOrgController() object.
                SolemControllers.getOrgController().copyFieldsTo(SolemControllers.getCpyController());
                updateUI();
                // playSound(true) gives the same feedback that onControllerEvent plays for type 4
                // and 6 events.
                SoundPlayer.getInstance().playSound(true);
            }
        });

        AlertDialog aDlg = builder.show();
        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.red));
    }

    protected void eraseRequest() {
        showBusy(true);
        // Sends the whole getCpyController() configuration through the getOrgController()
        // controller, which includes the programs onClickErase just reset.
        SolemControllers.getOrgController().writeConfiguration( SolemControllers.getCpyController() );
    }

    protected void factoryResetRequest() {
        showBusy(true);
        SolemControllers.getOrgController().factoryResetRequest();
    }

    /**
     * Being online or offline only turns the three action titles grey or back to the theme colour.
     * The availability flags, and so the row count, stay as they are.
     */
    protected void setOnline(boolean online) {
        mSection3Adapter.setRecoverGrey(!online);
        mSection3Adapter.setEraseGrey(!online);
        mSection3Adapter.setDfuGrey(!online);
        // Notifying makes the adapter redraw so the new grey flags can take effect.
        mSection3Adapter.notifyDataSetChanged();
    }


    /**
     * EventBus delivers on the main thread, so this handler can update views and dialogs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent event) {

        // Events that arrive while this activity is not resumed are dropped. onResume's updateUI
        // then refreshes the lists when it returns.
        if (!isResumed) return;

        // Only events about the getOrgController() controller are handled. Events for any other
        // controller are ignored.
        if ( !event.controller.equals(SolemControllers.getOrgController()) ) return;

        switch (event.type) {
            // Type 1 plays the false sound, clears the busy indicator, shows the
            // R.string.connectperdue message at most once per activity instance, and refreshes the
            // lists.
            case 1: {
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (!mWarningTold) {
                    SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                updateUI();

                break;
            }
            // Types 4 and 6 play the true sound, refresh the lists and clear the busy indicator.
            // Any other event type is ignored and leaves the busy indicator on.
            case 4: {
                SoundPlayer.getInstance().playSound(true);

                updateUI();
                showBusy(false);
                break;
            }
            case 6: {
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                showBusy(false);
                break;

            }
        }
    }

}
