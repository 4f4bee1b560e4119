/*
 * Deletes one path on a worker thread and hands the result to an optional callback on the main
 * thread.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent also counts as deleted, so a repeated delete still
        // reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
