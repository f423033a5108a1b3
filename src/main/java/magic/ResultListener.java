package magic;

/**
 * current and total are passed unchecked; total may be zero, so divide with care.
 */
public interface ResultListener {
    public void onResultCode(int resultCode, String data);

    public void onProgress(String data, int current, int total);
}
