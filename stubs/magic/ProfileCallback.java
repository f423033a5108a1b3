/*
 * Stand-in for the sign-in SDK's reply listener of FormRequester.
 */
package magic;

public interface ProfileCallback {
    void onProfile(GenericResponse result);

    void onResult(int category, int code, String message, GenericResponse result);
}
