/*
 * HeaderRequestTask.deliver calls exactly one of these methods per request.
 */
package unnamed;

public interface ResponseListener {
    void onSuccess(String response);

    void onFailure(String error);
}
