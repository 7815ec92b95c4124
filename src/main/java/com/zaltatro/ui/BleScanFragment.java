/*
 * Shows the BLE networks found by a scan as tappable rows, and drives the scan through the hosting
 * activity. Every scan and connect call casts requireActivity() to BleScanListener, so a host that
 * does not implement it gets a ClassCastException. onResume starts scanning and onPause stops it,
 * so the scan runs only while the fragment is resumed. showNetworks rebuilds the rows and tags
 * each with its list index. Tapping a row passes that index to connectToBleDevice and then empties
 * the list.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.binding.SetupBleBinding;

import com.zaltatro.R;
import com.zaltatro.presenter.BleNetwork;
import com.zaltatro.presenter.ControllerSetupPresenter;

import java.util.ArrayList;

public class BleScanFragment extends SetupStepFragment
{
    SetupBleBinding binding;

    protected int selectedIndex = -1;

    /**
     * Callbacks the host activity implements. The position given to connectToBleDevice is the row
     * index from the list last passed to showNetworks.
     */
    public interface BleScanListener
    {
        void startBleScan();
        void stopBleScan();
        void connectToBleDevice(int position);
    }
    public BleScanFragment()
    {
        super();
        // Marks this fragment as the Intro2 setup step; the field is inherited from
        // SetupStepFragment.
        setupStep = ControllerSetupPresenter.SetupStep.Intro2;
    }

    private void connectDevice(int position)
    {
        ((BleScanListener)requireActivity()).connectToBleDevice(position);
        // The rows are removed once the connect request is made, so no further row can be tapped
        // until showNetworks runs again.
        clearList();
    }

    private void onDeviceClicked(View v)
    {
        // The tag is the Integer set in showNetworks, so unboxing it gives the row's list index.
        int pos = (Integer) v.getTag();
        this.connectDevice(pos);
    }

    private void startScan()
    {
        ((BleScanListener)requireActivity()).startBleScan();
    }

    /**
     * The raw list is cast to ArrayList<BleNetwork> for the loop, so an element of another type
     * fails with ClassCastException when it is read. Clearing the rows first makes each call
     * replace the list rather than append to it.
     */
    protected void showNetworks(ArrayList networks)
    {
        binding.bleRowsLayout.removeAllViews();
        int index = 0;
        for (BleNetwork net : (ArrayList<BleNetwork>) networks)
        {
            View row = getLayoutInflater().inflate(R.layout.setup_ble_item, binding.bleRowsLayout, false);
            // The row's position in the list is kept as its tag for the click handler
            row.setTag(index++);
            TextView label = row.findViewById(R.id.bleLabel);
            ImageView image = row.findViewById(R.id.bleImage);
            label.setText(net.ssid);
            TypedValue out = new TypedValue();
            // An rssi of 0 gets the no-signal icon. Otherwise, -65 and above is strong, values
            // above -85 are medium, and -85 and below are weak. For example, -70 fails the >= -65
            // test but passes > -85, so it gets the medium icon.
            if (net.rssi == 0)
            {
                // Passing true resolves references, so out.resourceId holds the drawable the
                // current theme maps this attribute to.
                getContext().getTheme().resolveAttribute(R.attr.noRssiIcon, out, true);
                image.setImageResource(out.resourceId);
            }
            else if (net.rssi >= -65)
            {
                getContext().getTheme().resolveAttribute(R.attr.strongRssiIcon, out, true);
                image.setImageResource(out.resourceId);
            }
            else if (net.rssi > -85)
            {
                getContext().getTheme().resolveAttribute(R.attr.mediumRssiIcon, out, true);
                image.setImageResource(out.resourceId);
            }
            else
            {
                getContext().getTheme().resolveAttribute(R.attr.weakRssiIcon, out, true);
                image.setImageResource(out.resourceId);
            }
            row.setOnClickListener(this::onDeviceClicked);
            binding.bleRowsLayout.addView(row);
        }
    }

    public void clearList()
    {
        binding.bleRowsLayout.removeAllViews();
    }

    public void stopScan()
   {
       ((BleScanListener)requireActivity()).stopBleScan();
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            binding = SetupBleBinding.inflate(inflater, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return binding.getRoot();
    }

    @Override
    public void onPause()
    {
        stopScan();
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // The scan is requested after the base class resumes, so a new scan starts each time the
        // fragment comes back to the foreground.
        startScan();
    }
}
