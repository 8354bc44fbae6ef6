package no.qualebex.collectorpro.domain.network.urlconnection;

/**
 * Result of a NetworkManager request. success is true only when the server answered with
 * ResponseStatus 1; data then holds the server's Data as Integer, JSONObject, JSONArray, Boolean
 * or String. A failed or unsent request leaves success false, data null and the message ""
 * unless a reason was set.
 */
public class Response<T> {

    private T data;
    private boolean success;
    private String message = "";

    public Response() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
