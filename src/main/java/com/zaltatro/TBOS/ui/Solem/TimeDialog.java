/*
 * Dialog for editing one start time of an RBProgram, stored as minutes from midnight. The
 * constructor reads the slot at index timeStart. OK writes the picked hour and minute back and
 * reorders the program's start times; Remove, offered only when the slot is set, writes START_OFF;
 * Cancel changes nothing. Each button then sends a TIME_END message to the owner's handler. The
 * dialog cannot be dismissed any other way, so the owner always learns when editing ends.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.RBProgram;

import java.util.ArrayList;

public class TimeDialog  extends AlertDialog {
    /**
     * Message what-code sent to the owner handler when the dialog closes through any button.
     */
    public static final int TIME_END = 5523789;

    /**
     * Case-insensitive search. It returns 0 both for a match at index 0 and for no match.
     */
    private int getPosition(ArrayList<String> arrayList, String searchStr) {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).equalsIgnoreCase(searchStr)) {
                return i;
            }
        }
        return 0;
    }

    private final RBProgram mProgram;
    private TimePicker mTimePicker;
    private final Context mContext;
    /**
     * Replaced in the constructor by the slot's stored value.
     */
    private int mCurrentStartTime = RBProgram.START_OFF;
    private final int mNumTimeStart;
    private final Handler mOwnerHandler;

    public TimeDialog(Context context, Handler ownerHandler, RBProgram program, int timeStart) {
        super(context);
        mContext = context;
        mOwnerHandler = ownerHandler;
        mProgram = program;
        mNumTimeStart = timeStart;
        // timeStart must be a valid index into the program's start times, or get() throws.
        mCurrentStartTime = program.getStartTimes().get(mNumTimeStart).getMinutesFromMidnight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.time_dialog, null);
        mTimePicker = (TimePicker) v.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        // An unset slot opens at 00:00. Otherwise, for example, 450 minutes shows 7:30 (450 / 60 =
        // 7, 450 % 60 = 30).
        if (mCurrentStartTime == RBProgram.START_OFF) {
            mTimePicker.setCurrentHour(0);
            mTimePicker.setCurrentMinute(0);
        } else {
            mTimePicker.setCurrentHour(mCurrentStartTime / 60);
            mTimePicker.setCurrentMinute(mCurrentStartTime % 60);
        }
        setIcon(0);
        v.setPadding(0, 50, 0, 50);
        // The slot number is shown 1-based, so index 0 appears as 1.
        setTitle(String.format("%s %d", mContext.getString(R.string.depart), mNumTimeStart + 1));
        setView(v);
        setButton(
                DialogInterface.BUTTON_POSITIVE,
                mContext.getResources().getString(R.string.tbos_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Converts back to minutes: 7:30 gives 7 * 60 + 30 = 450.
                        mCurrentStartTime = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();
                        mProgram.getStartTimes().get(mNumTimeStart).setMinutesFromMidnight(mCurrentStartTime);
                        // Reordering may move the edited entry, so mNumTimeStart may no longer
                        // point at it afterwards.
                        mProgram.orderStartTimes();
                        Message m = Message.obtain(mOwnerHandler);
                        m.what = TIME_END;
                        m.sendToTarget();
                    }
                 });
        setButton(
                DialogInterface.BUTTON_NEGATIVE,
                mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message m = Message.obtain(mOwnerHandler);
                        m.what = TIME_END;
                        m.sendToTarget();
                    }
                 });
        // Remove is offered only for a slot that already has a time.
        if (mCurrentStartTime != RBProgram.START_OFF) {
            setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    mContext.getResources().getString(R.string.enlever),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mProgram.getStartTimes().get(mNumTimeStart).setMinutesFromMidnight(RBProgram.START_OFF);
                            Message m = Message.obtain(mOwnerHandler);
                            m.what = TIME_END;
                            m.sendToTarget();
                        }
                     });
        }
        setCancelable(false);
        // Buttons are declared before super.onCreate, which builds the dialog's views; getButton
        // returns the buttons only after that.
        super.onCreate(savedInstanceState);
        Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        button = getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        button = getButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button does not exist when the slot was unset.
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        }
    }
}
