/*
 * Downloads a zip archive of keys on a background thread, saves it as keys.zip in the cache
 * directory, unpacks its entries into the app's private files directory and then deletes the
 * archive. The caller passes the URL and the token to execute. doInBackground runs downloadKeys,
 * which streams the response into mOutputFile and then hands that file to unpackZip. A partial
 * wake lock taken in onPreExecute keeps the CPU awake for the whole run and is released in
 * onPostExecute or onCancelled. The listener receives the Boolean result only through
 * onPostExecute, so a cancelled task reports nothing to it.
 */
package com.galnevik.securevpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadKeysTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private File mOutputFile;
    /**
     * The name is fixed, so every task uses the same path in the cache directory. The constructor
     * removes any copy left by an earlier run, and a run that reaches unpacking deletes the
     * archive afterwards.
     */
    private static final String OUT_FILE = "keys.zip";
    private ServDataExchanger.OnKeysDownloaded mKeysDownloadedListener;
    private File mPrivateFilesDir;

    public DownloadKeysTask(Context context, ServDataExchanger.OnKeysDownloaded keysDownloadedListener) {
        this.context = context;
        mOutputFile = new File(context.getCacheDir(), OUT_FILE);
        if(mOutputFile.exists()) {
            mOutputFile.delete();
        }
        mKeysDownloadedListener = keysDownloadedListener;
        mPrivateFilesDir = context.getFilesDir();
    }

    /**
     * Returns true only when every entry has been written. The first IOException, including a
     * failed path check, stops extraction and returns false, and files already written stay in
     * place.
     */
    private boolean unpackZip(File file) {

        ZipInputStream zipInputStream = null;
        FileOutputStream fileoutputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                String filename = ze.getName();

                final File targetFile  = new File(mPrivateFilesDir, filename);
                String basePath = mPrivateFilesDir.getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links, so an entry such as "../x"
                // resolves outside mPrivateFilesDir and fails this prefix test. The added
                // separator also rejects the directory itself and any sibling whose name merely
                // starts with the same text.
                if (!targetFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + filename);
                }
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                fileoutputStream = new FileOutputStream(targetFile);

                // Each chunk of up to 1024 bytes passes through outputStream, and reset() empties
                // it every time, so it never holds more than one chunk whatever the entry size.
                while ((count = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                    byte[] bytes = outputStream.toByteArray();
                    fileoutputStream.write(bytes);
                    outputStream.reset();
                }

                fileoutputStream.close();
                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            // Closing an already closed stream does nothing.
            try {
                if (fileoutputStream != null)
                    fileoutputStream.close();
                if (zipInputStream != null)
                    zipInputStream.close();
            } catch (IOException ignored) {
                /* Do nothing */
            }
        }

        return false;
    }

    /**
     * Returns false on a non-200 status, on any exception, or on cancellation, and in those cases
     * nothing is unpacked. Only a completed download reaches unpackZip, and its result is
     * returned.
     */
    private boolean downloadKeys(String url, String token) {

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            // The token and brand=1 are joined with "&", so they extend the query string of url.
            URL url_ = new URL(url + "&token=" + token + "&brand=1");
            Log.d("CONFIG_URL", "config url:" + url);
            connection = (HttpURLConnection) url_.openConnection();
            // Both limits are 2000 ms. A slow connect, or a 2-second gap between reads, throws,
            // and the catch below turns that into false.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(mOutputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    // The finally block still closes both streams and disconnects. AsyncTask then
                    // calls onCancelled instead of onPostExecute.
                    return false;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    // total is a long, so total * 100 cannot overflow int; for example, 50000 of
                    // 200000 bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                /* Do nothing */
            }

            if (connection != null)
                connection.disconnect();
        }
        // This runs after the finally block, so the output stream is already closed before the
        // archive is read.
        boolean res = unpackZip(mOutputFile);
        if (mOutputFile.exists()) {
            mOutputFile.delete();
        }

        return res;
    }

    @Override
    protected void onPreExecute() {
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Acquired here and released in onPostExecute, or in onCancelled for a cancelled task.
        // This keeps the CPU running until the download and unpack finish.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mWakeLock.release();

        if (mKeysDownloadedListener != null) {
            mKeysDownloadedListener.onKeysDownloaded(result);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        mWakeLock.release();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // strings[0] is the URL and strings[1] the token; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        return downloadKeys(strings[0], strings[1]);
    }
}
