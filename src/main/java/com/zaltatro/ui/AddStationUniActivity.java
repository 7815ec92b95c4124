/*
 * Reuses the whole station screen but supplies AddStationUniPresenterImpl through the
 * createPresenter hook.
 */
package com.zaltatro.ui;

import com.zaltatro.presenter.AddStationUniPresenterImpl;

public class AddStationUniActivity extends AddStationActivity
{
    @Override
    protected void createPresenter()
    {
        presenter = new AddStationUniPresenterImpl(this);
    }
}
