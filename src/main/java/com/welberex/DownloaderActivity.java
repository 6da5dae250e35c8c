/*
 * Runs the data download screen and hands a result back to the activity that started it. When APK
 * expansions are supported, the work goes to an OBBSupportHelper. Lifecycle and service calls are
 * forwarded to it, a pause button drives it, and its progress and state callbacks update the bar,
 * the text and a cellular-permission dialog. Otherwise a worker thread fetches each URL from
 * ResValuesManager over HTTP into a .tmp file, resuming with a Range header, checks afgpack files
 * in native code and renames them into place, posting every view change through mHandler. The
 * result starts as RESULT_USER_CANCELED and becomes RESULT_OK only in afterDownload.
 */
package com.welberex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.obb.OBBSupportHelper;
import com.welberex.statistics.FlurryReportAPI;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloaderActivity extends Activity implements IDownloaderClient {

    protected static final String LOG_TAG = "DownloaderActivity";

    /**
     * Inside this class this hides Activity.RESULT_OK (-1), so setResult(RESULT_OK) here sends 1.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_USER_CANCELED = 2;

    public static final int DOWNLOAD_REQUEST = 1;

    /**
     * Created in onCreate on the main thread; the worker thread posts all progress and result
     * changes through it.
     */
    private Handler mHandler = null;
    /**
     * Keeps repeated state callbacks from stacking several cellular-permission dialogs.
     */
    private boolean mAskForCellularDialogIsVisible = false;

    private OBBSupportHelper mOBBSupportHelper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before anything else in onCreate, so the lifecycle and downloader callbacks
        // below find it.
        mOBBSupportHelper = new OBBSupportHelper(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.download);

        mHandler = new Handler();

        // Set as the default, so leaving the screen any way other than through afterDownload
        // reports a cancel.
        setResult(DownloaderActivity.RESULT_USER_CANCELED);

        runDownload();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Every forward to the helper is done only when expansions are supported, the same test
        // used throughout.
        if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
            mOBBSupportHelper.onServiceConnected(m);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
            mOBBSupportHelper.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
            mOBBSupportHelper.onStop();
        }
    }

    /**
     * Reached from a posted Runnable on the HTTP path or from the completed state on the expansion
     * path, in both cases on the main thread.
     */
    void afterDownload() {
        setResult(DownloaderActivity.RESULT_OK);

        this.finish();
    }

    public ProgressBar getDownloadProgressBar() {
        try {
            // Returns null after reporting if the lookup or cast throws, so callers must allow a
            // null view.
            return (ProgressBar) findViewById(R.id.progressBar1);
        } catch (Exception e) {
            processException("getDownloadProgressBar", e);
        }
        return null;
    }

    public TextView getDownloadProgressTxt() {
        try {
            return (TextView) findViewById(R.id.progressTxt);
        } catch (Exception e) {
            Log.e("DownloaderActivity", "error in getDownloadProgressTxt");
            processException("getDownloadProgressBar",e);
        }
        return null;
    }

    public String getDownloadTxt(String resFileName) {
        // The localized downloading text, a space, then the file name.
        return getString(R.string.downloading) + " " + resFileName;
    }

    public void processException(String tag, Exception e) {
        // The full stack trace is both logged, under the tag or "error" when the tag is null, and
        // shown in a dialog.
        Log.e((null == tag ? "error" : tag), getStackTrace(e));
        showMessage(getStackTrace(e));
    }

    public void processException(Exception e) {
        processException(null, e);
    }

    public static final String getStackTrace(final Throwable throwable) {
        // Prints the throwable's trace into a string buffer instead of a stream.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * A dialog that only dismisses itself; the activity stays open.
     */
    public void showMessage(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                d.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                d.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * On OK or cancel it sets RESULT_USER_CANCELED and finishes, overriding any result set before
     * it, such as the one in the failure path below.
     */
    public void showMessageAndQuit(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(DownloaderActivity.RESULT_USER_CANCELED);
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                setResult(DownloaderActivity.RESULT_USER_CANCELED);
                finish();
            }
        });
        dialog.show();
    }



    /**
     * Shows and wires the pause button on the expansion path, then starts the worker thread that
     * takes one of the two download paths.
     */
    public void runDownload() {
        if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
            // The pause button is only made visible and given a listener when expansions are
            // supported; on the HTTP path it keeps its layout visibility.
            final Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
            if (pause_button != null) {
                pause_button.setVisibility(Button.VISIBLE);

                pause_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mOBBSupportHelper.OnDownloadingPauseTouched(pause_button);
                    }
                });
            }
        }

        // Network work runs off the main thread; the thread is named "1".
        Thread t = new Thread(new Runnable() {

            public void run() {
                // Both views are fetched once here and captured by every Runnable this thread
                // posts.
                final ProgressBar progressBar = getDownloadProgressBar();
                final TextView progressTxt = getDownloadProgressTxt();

                try {
                    // The bar is reset to 0 through the handler because views may only be touched
                    // on the main thread.
                    if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (null != progressBar) {
                                    progressBar.setProgress(0);
                                }
                            }
                        });
                    }
                    if (! SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
                        // Starts a timed event that is ended on completion here, in the catch
                        // below, or in onDownloadStateChanged.
                        FlurryReportAPI.ReportEvent(getString(R.string.DownloadTimeEvent), true);
                    }

                    if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
                        String[] uris = ResValuesManager.getUrls(DownloaderActivity.this,AppData.GetPackFilesManager());

                        // Files are fetched one after another in the order the URLs are returned.
                        for (int j = 0; j < uris.length; ++j) {
                            String uri = uris[j];

                            // retry until the file is in place; give up after several attempts
                            int downloadCount = 0;
                            // Each pass is one download attempt; the loop ends once the pack
                            // manager no longer reports the file as needed.
                            while (AppData.GetPackFilesManager().IsNeedFile(uri)) {

                                // The count is compared before it grows, so values 0 to 3 allow
                                // four attempts and the fifth check, at 4, gives up. Giving up
                                // finishes with a cancel and skips the completion report and
                                // afterDownload.
                                if (downloadCount++ > 3) {
                                    Log.e("Test", "the servers afgpack is checksum mismatched");
                                    setResult(DownloaderActivity.RESULT_USER_CANCELED);
                                    finish();
                                    return;
                                }

                                // Takes the text after the last slash, so ".../data/b.afgpack"
                                // gives "b.afgpack".
                                String resFileName = uri.substring(uri.lastIndexOf('/') + 1);


                                Log.v("java", "downloading " + resFileName);
                                Log.v("java", "from " + uri);
                                // A malformed URL throws here and lands in the catch below as a
                                // connection failure.
                                URL url = new URL(uri);

                                downloadFile(progressBar, progressTxt, url, resFileName);
                                Log.v("java", "downloading " + resFileName + " done");
                            }
                        }

                        if (! SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
                            FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
                            FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
                        }

                        // Posted so the result is set and the activity finished on the main
                        // thread; any exception there is shown in a dialog.
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    afterDownload();
                                } catch (Exception e) {
                                    processException(e);
                                }
                            }
                        });
                    } else {
                        // On the expansion path the worker only hands control back to the main
                        // thread, where the helper starts its download if one is needed.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
                                    return;
                                }

                                mOBBSupportHelper.StartDownloadIfRequired();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception in the worker ends the timed event, reports a failure with the
                    // exception message, then shows the connection-failed dialog, which quits.
                    if (! SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
                        FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
                        FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.FAILED, e.getMessage());
                    }

                    mHandler.post(new Runnable() {
                        public void run() {
                            // Sets the platform's RESULT_CANCELED (0), which the dialog's OK or
                            // cancel handler then replaces with RESULT_USER_CANCELED.
                            setResult(RESULT_CANCELED);
                            String s = getString(R.string.ConnectionFailed);
                            showMessageAndQuit(s);
                        }
                    });
                }
            }

            // Downloads one URL into destination plus ".tmp", resuming from the bytes already
            // there. A file that arrives whole is renamed to the destination, unless it is an
            // afgpack that fails the native check, in which case it is deleted. It throws on I/O
            // errors and returns quietly on an HTTP status that is neither 200 nor 206.
            private void downloadFile(final ProgressBar progressBar, final TextView progressTxt, URL url, final String resFileName)
                    throws IOException, FileNotFoundException {
                mHandler.post(new Runnable() {
                    public void run() {
                        progressTxt.setText(getDownloadTxt(resFileName));
                    }
                });

                HttpGet request;
                // The pack manager decides where the file lives; the temp name only adds ".tmp",
                // so "x.afgpack" is fetched into "x.afgpack.tmp".
                String destFileName = AppData.GetPackFilesManager().GetDestinationFileName(resFileName);
                String tmpFileName = destFileName+".tmp";

                File outputFile = new File(tmpFileName);
                // length() is 0 when the temp file does not exist, so a fresh download sends no
                // Range header.
                final long already_downloaded_length = outputFile.length();

                request = null;
                try {
                    request = new HttpGet(url.toURI());
                    // With 1000 bytes already on disk the request asks for "bytes=1000-", the rest
                    // of the file.
                    if (already_downloaded_length > 0)
                        request.addHeader("Range", "bytes=" + already_downloaded_length + "-");
                } catch (URISyntaxException e) {
                    // Wrapped so callers deal only with IOException.
                    throw new IOException(e);
                }

                // A new client is made for each file and shut down in the finally block.
                HttpClient client = new DefaultHttpClient();
                FileOutputStream fos = null;
                try {
                    HttpResponse response;
                    response = client.execute(request);

                    InputStream is = response.getEntity().getContent();
                    int httpcode = response.getStatusLine().getStatusCode();
                    Log.v("engine", response.getStatusLine().toString());
                    Log.v("engine", "code:" + httpcode);
                    // Redirects are not followed, nor is any reply other than the file or its
                    // requested tail written. Returning leaves the file still needed, so the
                    // caller's loop tries again and counts the attempt.
                    if (httpcode != HttpStatus.SC_OK && httpcode != HttpStatus.SC_PARTIAL_CONTENT) {
                        Log.v("engine", response.getStatusLine().toString());
                        return;
                    }
                    // On a ranged reply the length covers only the rest, so the bar's maximum adds
                    // the bytes already on disk: 1000 + 4000 = 5000. An unknown length is -1.
                    final int filesize = (int) response.getEntity().getContentLength();
                    progressBar.setMax(filesize + (int) already_downloaded_length);

                    // The response stream and the file stream both buffer BUFFER_SIZE bytes.
                    BufferedInputStream buf = new BufferedInputStream(is, BUFFER_SIZE);

                    // A fresh download creates the file; a resumed one starts the bar at the bytes
                    // already held.
                    if (already_downloaded_length == 0) {

                        outputFile.createNewFile();
                    } else {
                        progressBar.setProgress((int) already_downloaded_length);
                    }
                    // Append mode keeps the partial bytes from earlier attempts when the server
                    // sends only the tail; a whole file (200) replaces them.
                    fos = new FileOutputStream(outputFile, httpcode == HttpStatus.SC_PARTIAL_CONTENT);
                    BufferedOutputStream bufferedOutput = new BufferedOutputStream(fos, BUFFER_SIZE);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead = 0;
                    int total = 0;
                    // read returns -1 only at end of stream, so the loop stops there.
                    while ((bytesRead = buf.read(buffer, 0, buffer.length)) >= 0) {
                        bufferedOutput.write(buffer, 0, bytesRead);

                        // pos counts the bytes written in this call. It is copied into a final
                        // local for the posted Runnable, which adds the earlier bytes for the bar.
                        final int pos = total + bytesRead;
                        mHandler.post(new Runnable() {
                            public void run() {
                                progressBar.setProgress(pos+(int)already_downloaded_length);
                            }
                        });
                        total = pos;
                    }
                    bufferedOutput.close();
                    buf.close();
                } finally {
                    // Closes the file and the connection also when the transfer fails.
                    if (fos != null)
                        fos.close();
                    client.getConnectionManager().shutdown();
                }
                // Only names containing "afgpack" are checked. A failed check deletes the temp
                // file, so the next attempt starts from zero with no Range header; other files are
                // renamed into place.
                if (resFileName.indexOf("afgpack") != -1 && !nativeCheckFileCRC(tmpFileName)) {
                    outputFile.delete();
                } else outputFile.renameTo(new File(destFileName));
            }
        }, "1");
        t.start();
    }

    /**
     * Implemented in native code; a false result makes the caller delete the downloaded temp file.
     */
    public native boolean nativeCheckFileCRC(String filePath);


    /**
     * Expansion-path progress callback: it updates the pause button label from the helper's pause
     * state, then the text and the bar.
     */
    public void onDownloadProgress(DownloadProgressInfo progress) {
        long overall_progress = progress.mOverallProgress;
        long overall_total = progress.mOverallTotal;

        if (!SupportedFeaturesHelper.isApkExpansionsSupported()) {
            return;
        }

        Button pause_button = (Button) findViewById(R.id.downloading_pause_button);
        if (null == pause_button) {
            return;
        }

        if (mOBBSupportHelper.isPauseActive()) {
            pause_button.setText(R.string.downloading_resume);
        }
        else {
            pause_button.setText(R.string.downloading_pause);
        }

        // The check avoids division by zero. For example, 50 MB of 200 MB gives 25 percent.
        if (overall_total > 0) {
            final int percent = (int) (overall_progress * 100 / overall_total);
            String msg = null;

            // When nothing has arrived and the download is paused, msg stays null and the text is
            // cleared.
            if (overall_progress > 0) {
                // Sizes are whole megabytes of 1048576 bytes, so 52428800 of 209715200 reads
                // "50Mb/200Mb (25%)".
                msg = getString(R.string.downloading)
                        + " "
                        + (overall_progress / 1048576L)
                        + "Mb/"
                        + (overall_total / 1048576L)
                        + "Mb"
                        + " ("
                        + percent
                        + "%)";
            }
            else if (! mOBBSupportHelper.isPauseActive()) {
                msg = getString(R.string.downloading_sending_request);
            }

            getDownloadProgressTxt().setText(msg);
            // The bar is given a percent here, whereas the HTTP path sets it in bytes.
            getDownloadProgressBar().setProgress(percent);
        }
    }


    /**
     * Handles downloader state changes: completion finishes the activity, and the two
     * cellular-permission pauses either ask the user or grant directly. Every state is then shown
     * as text.
     */
    public void onDownloadStateChanged(int newState) {
        boolean notCellDownloaded = (newState == IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);

        if (newState == IDownloaderClient.STATE_COMPLETED) {
            // While the helper reports no connected client, a completed state is ignored, and this
            // return also skips the status text below.
            if (mOBBSupportHelper.DownloaderClientConnected() == false) {
                return;
            }

            if (! SupportedFeaturesHelper.isFlurryReportFromEngineDisabled()) {
                FlurryReportAPI.EndTimedEvent(getString(R.string.DownloadTimeEvent));
                FlurryReportAPI.ReportDowloadEvent(DownloaderActivity.this, FlurryReportAPI.DownloadEventValue.COMPLETE, null);
            }

            try {
                if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
                    // The helper is stopped before finishing so the activity leaves with it
                    // already stopped.
                    mOBBSupportHelper.onStop();
                }

                afterDownload();
            } catch (Exception e) {
                processException(e);
            }
        }
        else {

            // Only reacts when no permission dialog is showing and the state is one of the two
            // pauses that need cellular permission.
            if (!mAskForCellularDialogIsVisible && (newState == IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION || notCellDownloaded) ) {

                // Without permission the download is paused and the user is asked; with permission
                // it is granted to the downloader and the button reads pause again.
                if(!mOBBSupportHelper.cellularPermissionGranted())
                {
                    mOBBSupportHelper.setPause(true);
                    ((Button) findViewById(R.id.downloading_pause_button)).setText(R.string.downloading_resume);

                    askForCellularDownloadingPermission();
                }
                else
                {
                    mOBBSupportHelper.grantCellularDownloading();
                    ((Button) findViewById(R.id.downloading_pause_button)).setText(R.string.downloading_pause);
                }
            }
        }

        // Maps the state to its downloader string resource; the text view is null-checked because
        // its getter can return null.
        int stringResourceID = Helpers.getDownloaderStringResourceIDFromState(newState);

        TextView text = getDownloadProgressTxt();
        if (text != null) {
            text.setText(stringResourceID);
        }
    }

    /**
     * Asks whether downloading may continue over cellular. Yes grants it and relabels the button
     * to pause; No keeps the download paused.
     */
    private void askForCellularDownloadingPermission() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.downloading_ask_cellular_permission_dialog));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mOBBSupportHelper.grantCellularDownloading();

                        ((Button) findViewById(R.id.downloading_pause_button)).setText(R.string.downloading_pause);
                        mAskForCellularDialogIsVisible = false;
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mOBBSupportHelper.setPause(true);
                        mAskForCellularDialogIsVisible = false;
                    }
                });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mAskForCellularDialogIsVisible = false;
            }
        });

        // Set before show, and both buttons and a cancel clear it.
        mAskForCellularDialogIsVisible = true;
        dialog.show();
    }

    /**
     * Size of the read buffer and of both streams' buffers.
     */
    static final int BUFFER_SIZE = 8192;
}
