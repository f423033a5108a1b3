/*
 * Runs a byte download on an AsyncTask and reports either the bytes or a status code. onPreExecute
 * calls onPrepare on the UI thread, so subclasses set up the request there. doInBackground then
 * runs a ByteLoader whose createRequest delegates back to this task. onPostExecute sends status 1
 * to onSuccess and any other status to onError.
 */
package magic;

import android.os.AsyncTask;

public abstract class BaseByteTask
    extends AsyncTask<Void, Integer, BaseByteTask.ByteResult> {

    protected ByteResult runRequest(Void... params) {
        final ByteResult result = new ByteResult();
        ByteLoader loader = new ByteLoader() {
            public ExecutableRequest createRequest() {
                return BaseByteTask.this.createRequest();
            }
        };
        try {
            // Status stays 1 even if the reader left data null, so onSuccess can receive null.
            result.data = loader.load();
        } catch (HttpException e) {
            // The status is the HTTP status for non-200 replies, or one of the 2010x codes from
            // BaseHttpRequest.
            result.status = e.getErrorCode();
        } catch (Exception e) {
            // Every other exception collapses to status 0.
            result.status = 0;
        }
        return result;
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    protected void handleResult(ByteResult result) {
        super.onPostExecute(result);
        if (result.status == 1) {
            onSuccess(result.data);
        } else {
            onError(result.status);
        }
    }

    protected void onCancelled() {
        super.onCancelled();
    }

    protected void onPrepare() {}
    protected abstract void onSuccess(byte[] result);
    public abstract void onError(int status);

    public abstract ExecutableRequest createRequest();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onPrepare();
    }

    @Override
    protected ByteResult doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(ByteResult result) {
        handleResult(result);
    }

    /**
     * Defaults to success (status 1) so that only failures need to overwrite it.
     */
    public static class ByteResult {
        public int status;
        public byte[] data;

        public ByteResult() {
            status = 1;
        }
    }
}
