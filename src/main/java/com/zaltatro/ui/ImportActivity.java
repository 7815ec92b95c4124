package com.zaltatro.ui;

import android.net.Uri;

/**
 * The home list opened with a shared controller file (.rbcf, see the manifest's intent filters):
 * the controller in the file is imported and joins the list.
 */
public class ImportActivity extends MainActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Imported once, when the screen is up and can show the import's progress and errors.
        Uri uri = getIntent().getData();
        if (uri != null) {
            getIntent().setData(null);
            presenter.onImportController(uri.getScheme(), uri);
        }
    }
}
