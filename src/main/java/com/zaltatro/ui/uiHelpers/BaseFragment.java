package com.zaltatro.ui.uiHelpers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zaltatro.common.ZaltaTro;

/*
    A base fragment class for subfragment classes
 */
public class BaseFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting application to be ZaltaTro; the result is not used.
        ZaltaTro application = (ZaltaTro) getActivity().getApplication();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }
}
