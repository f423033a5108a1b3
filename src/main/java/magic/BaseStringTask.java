/*
 * Runs a text request on an AsyncTask and reports the result string or a status code. Unlike the
 * byte task, onPrepare is called inside runRequest on the background thread, once before each
 * attempt. The body is run through processResponse, and the request is retried once if the result
 * equals a fixed error body. onPostExecute sends status 1 to onSuccess and anything else to
 * onError.
 */
package magic;

import android.os.AsyncTask;

import java.io.IOException;

public abstract class BaseStringTask
    extends AsyncTask<Void, Integer, BaseStringTask.StringResult> {

    protected StringResult runRequest(Void... params) {
        final StringResult result = new StringResult();
        // createRequest delegates to the task, so each onPrepare's new request is the one that is
        // loaded.
        StringLoader loader = new StringLoader() {
            public ExecutableRequest createRequest() {
                return BaseStringTask.this.createRequest();
            }
        };
        try {
            this.onPrepare();
            result.data = loader.loadString();
            result.data = processResponse(result.data);
            // The comparison is made after processResponse, so subclasses must produce exactly
            // this text to trigger the single retry.
            String failResponse =  "{\"errno\":\"1021001\",\"errmsg\":\"RSA解密错误\"}"; 
            if(failResponse.equals(result.data)){
                this.onPrepare();
                result.data = loader.loadString();
                result.data = processResponse(result.data);
            }
        } catch (IOException e) {
            result.status = 0;
        } catch (HttpException e) {
            result.status = e.getErrorCode();
        }
        return result;
    }

    /**
     * Identity by default; subclasses transform the raw body here.
     */
    protected String processResponse(String responseString) {
        return responseString;
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    protected void handleResult(StringResult result) {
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
    protected abstract void onSuccess(String result);
    public abstract void onError(int status);
    public abstract ExecutableRequest createRequest();

    /**
     * Does not call onPrepare; runRequest does that instead.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected StringResult doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(StringResult result) {
        handleResult(result);
    }

    public static class StringResult {
        public int status;
        public String data;

        public StringResult() {
            status = 1;
        }
    }
}
