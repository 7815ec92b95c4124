/*
 * Serializes one controller to a JSON file in the app cache, then opens a share intent that
 * attaches that file, either alone as an export or together with a copied PDF guide.
 * doInBackground builds the file name, writes the file and, unless exporting, copies the guide.
 * onPostExecute then runs on the UI thread and reads the contentUri left by the background step.
 * The guide path used there must match the one written here; both sit under the cache directory
 * plus the configured data subdirectory. Exceptions in each step are printed and not rethrown.
 */
package com.zaltatro.rainbirdlib.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.model.SerializedRBController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class EmailControllerTask extends AsyncTask<Void, Void, Void> implements RBConstants {

    private final static String TAG = EmailControllerTask.class.getSimpleName();

    private final Activity activity;
    private final SerializedRBController controller;
    private final String subject;
    private final boolean export;
    private final String body;
    /**
     * Set in doInBackground to the cleaned-up attachment name.
     */
    private String emailFileName;
    private String lang;
    /**
     * Written by writeEmailFile on the background thread and read by onPostExecute, which
     * AsyncTask runs only after doInBackground returns.
     */
    private Uri contentUri;
    /**
     * Zero means the share activity is started without expecting a result; any other value is
     * passed as the request code.
     */
    private int activityResult;

    /**
     * Share mode: attaches the controller file and the guide, with the caller's body text, and
     * uses lang to choose the guide asset.
     */
    public EmailControllerTask(Activity activity, SerializedRBController controller, String subject, String body, String lang, int activityResult) {
        this.activity = activity;
        this.controller = controller;
        this.subject = subject;
        this.body = body;
        this.lang = lang;
        this.export = false;
        this.activityResult = activityResult;
    }

    /**
     * Export mode when export is true: only the controller file is attached, the body comes from a
     * string resource, and no activity result is requested.
     */
    public EmailControllerTask(Activity activity, SerializedRBController controller, String subject, boolean export) {
        this.activity = activity;
        this.controller = controller;
        this.subject = subject;
        this.export = export;
        this.body = "";
        this.activityResult = 0;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Spaces become underscores and hyphens are then dropped, e.g. "Front Yard-2" gives
        // "Front_Yard-2.rbcf" and then "Front_Yard2.rbcf".
        emailFileName = controller.getCustomName().replaceAll(" ", "_") + ".rbcf";
        emailFileName = emailFileName.replaceAll("-", "");
        // Runs before copyHowToGuide because writeEmailFile creates the data directory that the
        // guide is copied into.
        writeEmailFile(emailFileName);
        if (!export) {
            copyHowToGuide();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            Intent emailIntent;
            String text;
            if (export) {
                emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                text = activity.getString(R.string.exportMessageBody);
            } else {
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                text = body;
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            emailIntent.setType("text/plain");

            // The action chosen above decides the attachment form: a list of two URIs in share
            // mode, a single stream in export mode.
            if (emailIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(contentUri);
                // Same location that copyHowToGuide writes to through getHowToGuideExternalPath.
                File externalFile = new File(ZaltaTroApplication.getContext().getCacheDir() + "/" + Config.appEnvironment.dataDirectory, "HowToGuide.pdf");
                // FileProvider throws IllegalArgumentException for a file outside the roots
                // configured for this authority, which lands in the catch below.
                Uri externalContentUri = FileProvider.getUriForFile(ZaltaTroApplication.getContext(), Config.appEnvironment.uriAuthority,
                        externalFile);
                uris.add(externalContentUri);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }
            if (activityResult != 0) {
                activity.startActivityForResult(emailIntent, activityResult);
            } else {
                activity.startActivity(emailIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            super.onPostExecute(aVoid);
        }
    }

    private void copyHowToGuide() {
        try {
            // Asset name depends on lang, e.g. "en" opens "HowToGuide_en.pdf"; a missing asset
            // throws and no guide is written.
            InputStream myInput = activity.getAssets().open("HowToGuide_" + lang + ".pdf");
            OutputStream myOutput = new FileOutputStream(getHowToGuideExternalPath());
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and each pass writes only the bytes actually read
            // into the 1024-byte buffer.
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myInput.close();
            myOutput.flush();
            myOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getHowToGuideExternalPath() {
        return ZaltaTroApplication.getContext().getCacheDir() + "/" + Config.appEnvironment.dataDirectory
                + "/HowToGuide.pdf";
    }

    private void writeEmailFile(String filename) {
        try {
            File outputPath = new File(ZaltaTroApplication.getContext().getCacheDir(), Config.appEnvironment.dataDirectory);
            if (!outputPath.exists()) {
                // If the directory cannot be created, the method returns before contentUri is
                // assigned.
                if (!outputPath.mkdirs())
                    return;
            }
            File outputFile = new File(outputPath, filename);
            FileOutputStream stream;
            OutputStreamWriter streamWriter;
            // createNewFile returns false when the file already exists, so that branch deletes and
            // recreates it and the new JSON replaces the old content.
            if (outputFile.createNewFile()) {
                stream = new FileOutputStream(outputFile);
                streamWriter = new OutputStreamWriter(stream);

                // Gson serializes the controller's fields to JSON; an OutputStreamWriter built
                // without a charset uses the platform default.
                streamWriter.write(new Gson().toJson(controller));

                streamWriter.flush();
                streamWriter.close();
            } else {
                if (outputFile.delete()) {
                    if (outputFile.createNewFile()) {
                        stream = new FileOutputStream(outputFile);
                        streamWriter = new OutputStreamWriter(stream);
                        streamWriter.write(new Gson().toJson(controller));

                        streamWriter.flush();
                        streamWriter.close();
                    }
                }
            }
            // Turns the cache file into a content URI under the configured authority, so a
            // receiving app reads it through the provider rather than by path.
            contentUri = FileProvider.getUriForFile(activity, Config.appEnvironment.uriAuthority,
                    outputFile);
            Log.d(TAG, "contentUri " + contentUri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
