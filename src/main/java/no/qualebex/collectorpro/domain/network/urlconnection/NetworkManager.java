/*
 * Sends HTTP requests to the app's server and turns its JSON replies into typed Response objects.
 * uploadFile first checks that the network is up and fast, then streams a multipart/form-data POST
 * holding a JSON metadata part and a file part. It closes the request stream and passes the
 * connection to getResponse. getResponse reads the whole body and dispatches on the ResponseStatus
 * field; on success it picks the Response type from the shape of Data, and for user-deactivated or
 * invalid-session statuses it calls Auth.killApp. The connection is disconnected in getResponse's
 * finally block and again in uploadFile's.
 */
package no.qualebex.collectorpro.domain.network.urlconnection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.sharedprefs.Auth;
import no.qualebex.collectorpro.domain.network.Connectivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

    private static final String TAG = "NetworkManager";
    private Context ctx;
    /**
     * Gates uploadFile: when isConnectedAndFast is false, no connection is opened.
     */
    private Connectivity connectivity;
    /**
     * Used only to call killApp when the server reports status 3 or 4.
     */
    private Auth auth;

    public NetworkManager(Context ctx) {
        this.ctx = ctx;
        this.connectivity = new Connectivity(ctx);
        this.auth = new Auth(this.ctx);
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped; a read error is
     * logged and whatever was read so far is returned.
     */
    private String inputStreamToString(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
        } catch (IOException ex) {
            LogUtility.e(TAG, ex);
        }
        return stringBuilder.toString();
    }

    /**
     * The finally block disconnects on every exit. Any path that does not return inside the try
     * ends in the fallback Response whose message is "HttpResult: null". Those paths are an empty
     * 200 body, a success with no Data key, and an IOException or JSONException.
     */
    private Response getResponse(HttpURLConnection urlConnection) {

        String line = null;
        int httpResult = 0;
        try {
            // For error codes, HttpURLConnection's getInputStream throws IOException, so such
            // replies go to the catch block and the else branch below sees only other non-200
            // codes.
            httpResult = urlConnection.getResponseCode();
            line = inputStreamToString(urlConnection.getInputStream());
            if (httpResult == HttpURLConnection.HTTP_OK) {
                if (!line.isEmpty()) {
                    JSONObject serverResponse = new JSONObject(line);
                    // getInt throws JSONException when ResponseStatus is missing or not numeric,
                    // which leads to the catch and the fallback Response.
                    switch (serverResponse.getInt("ResponseStatus")) {
                        case 1:
                            LogUtility.i(TAG, "Request :" + urlConnection.getURL());
                            LogUtility.i(TAG, "Response :" + serverResponse.toString());

                            // do we have a Integer data? ( ex: Get anything that returns an integer count)???
                            int data = serverResponse.optInt("Data", -1);
                            // The checks run from most to least specific: integer, object, array,
                            // JSON null, then string. optInt returns -1 for non-numeric Data, so
                            // only non-negative numbers take this branch, and a Data of 0 counts
                            // as an integer result.
                            if (data >= 0) {
                                Response<Integer> response = new Response<>();
                                response.setData(data);
                                response.setSuccess(true);
                                return response;
                            }

                            // do we have a JSON object in data???
                            JSONObject jsonObject = serverResponse.optJSONObject("Data");
                            if (jsonObject != null) {
                                Response<JSONObject> response = new Response<>();
                                response.setData(jsonObject);
                                response.setSuccess(true);
                                return response;
                            }

                            // do we have a JsonArray data???
                            JSONArray jsonArray = serverResponse.optJSONArray("Data");
                            if (jsonArray != null) {
                                Response<JSONArray> response = new Response<>();
                                response.setData(jsonArray);
                                response.setSuccess(true);
                                return response;
                            }

                            // JSON null in Data: success without data.
                            if (serverResponse.has("Data") && serverResponse.isNull("Data")) {
                                Response<Object> response = new Response<>();
                                response.setSuccess(true);
                                return response;
                            }

                            // do we have a String data???
                            String string = serverResponse.optString("Data", null);
                            if (string != null) {

                                // Data is neither a jsonObject, jsonarray or int!
                                // if string is a bool let's return a bool response
                                if (string.toLowerCase().equals("false") || string.toLowerCase().equals("true")) {
                                    boolean result = serverResponse.optBoolean("Data", false);
                                    Response<Boolean> response = new Response<>();
                                    response.setData(result);// boolean value from the server!
                                    response.setSuccess(true);
                                    return response;
                                } else {
                                    // if not boolean, it must be other string value
                                    Response<String> response = new Response<>();
                                    // Any other value, including negative numbers that skipped the
                                    // integer branch, is returned in its string form.
                                    response.setData(string);
                                    response.setSuccess(true);
                                    return response;
                                }
                            }

                            // Reached only when Data is absent; it leaves the switch so the method
                            // ends with the fallback Response.
                            break;

                        case 3:// UserDeactivated
                            LogUtility.w(TAG, "Request: " + urlConnection.getURL());
                            LogUtility.w(TAG, "User deactivated response: " + serverResponse.toString());
                            // killApp runs before the message is read. getString throws when
                            // Message is absent, so in that case the caller gets the fallback
                            // Response instead of this one.
                            auth.killApp();
                            Response response = new Response();
                            response.setMessage(serverResponse.getString("Message"));
                            return response;

                        case 4:// Invalid session
                            LogUtility.w(TAG, "Request: " + urlConnection.getURL());
                            LogUtility.w(TAG, "Session invalid response: " + serverResponse.toString());
                            auth.killApp();
                            Response response1 = new Response();
                            response1.setMessage(serverResponse.getString("Message"));
                            return response1;

                        // Status 2 and any unknown status share this failure path; optString gives
                        // an empty message when Message is absent, unlike the getString calls
                        // above.
                        default:
                        case 2:
                            LogUtility.e(TAG, "Request: " + urlConnection.getURL());
                            LogUtility.e(TAG, "Failed. Response :" + line);
                            Response response2 = new Response();
                            response2.setMessage(serverResponse.optString("Message"));
                            return response2;
                    }
                }
            } else {
                // Non-200 codes that do not make getInputStream throw, such as other 2xx codes,
                // end here with the HTTP code in the message.
                LogUtility.e(TAG, "Request: " + urlConnection.getURL());
                LogUtility.e(TAG, " HttpResult: " + httpResult + " Server response: " + line);
                Response response = new Response();
                response.setMessage("HttpResult:" + httpResult);
                return response;
            }
        } catch (IOException | JSONException e) {
            LogUtility.e(TAG, "Request: " + urlConnection.getURL());
            LogUtility.e(TAG, " HttpResult: " + httpResult + " Server response: " + line, e);
        } finally {
            urlConnection.disconnect();
        }
        Response response = new Response();
        response.setMessage("HttpResult: " + "null");
        return response;

    }

    /**
     * Sends the file under its own name through the overload below.
     */
    public Response uploadFile(File file, JSONObject dataJson, URL url) {
        return uploadFile(file, file.getName(), dataJson, url);
    }

    /**
     * Uploads file to server based on URL given.
     *
     * @param file     the file to upload
     * @param fileName the file name sent to the server
     * @param dataJson a json object with meta data to send to the server.
     * @param url      the url to upload file to
     * @return the Response from the server
     */
    public Response uploadFile(File file, String fileName, JSONObject dataJson, URL url) {
        // When the network check fails, no connection is opened and the caller gets a newly
        // constructed Response.
        if (!connectivity.isConnectedAndFast()) {
            return new Response();
        }
        LogUtility.i(TAG, "uploadFile url: " + url + " filename: " + file.getName() + " Data: " + dataJson.toString());

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Must match the boundary declared in the Content-Type header below. Each part starts with
        // "--" plus the boundary, and the body ends with "--", the boundary and "--".
        String boundary = "*****";
        HttpURLConnection urlConnection = null;
        FileInputStream fileInputStream = null;

        try {

            fileInputStream = new FileInputStream(file);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Chunked streaming sends the body as it is written instead of buffering all of it to
            // compute a Content-Length, so the file's size does not decide how much is held in
            // memory.
            urlConnection.setChunkedStreamingMode(1024);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

            // First part, named Data: the metadata JSON as UTF-8 text.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"Data\"" + lineEnd);
            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
            request.writeBytes(lineEnd);
            // Written as UTF-8 bytes rather than with writeBytes, which keeps only the low byte of
            // each char and would corrupt non-ASCII text.
            request.write(dataJson.toString().getBytes(StandardCharsets.UTF_8));
            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + lineEnd);
            // The file part's header is also encoded as UTF-8 so non-ASCII file names arrive
            // intact; the blank line written next separates it from the raw file bytes.
            String connstr = "Content-Disposition: form-data; name=\"File\";Filename=\"" + fileName + "\"" + lineEnd;
            LogUtility.i("Connstr", connstr);
            request.write(connstr.getBytes(StandardCharsets.UTF_8));
            request.writeBytes(lineEnd);
            int bytesAvailable = fileInputStream.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            LogUtility.i("File length", bytesAvailable + "");
            try {
                // Copies the file in chunks of at most 1024 bytes until read returns 0 or -1. An
                // exception or OutOfMemoryError while writing abandons the upload with a newly
                // constructed Response.
                while (bytesRead > 0) {
                    try {
                        request.write(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        LogUtility.e(TAG, "" + e.getMessage());
                        return new Response();
                    }
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
            } catch (Exception e) {
                LogUtility.e(TAG, "" + e.getMessage());
                return new Response();
            }

            //End of file. We write line end and end of post
            request.writeBytes(lineEnd);
            // The closing boundary ends with "--", which tells the server that no more parts
            // follow.
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);


            //Close file and request stream before reading the response, which disconnects the connection
            fileInputStream.close();
            // Flushing and closing the request stream completes the chunked body before
            // getResponse asks for the response code.
            request.flush();
            request.close();

            //Getting the Response.
            return getResponse(urlConnection);
        } catch (Exception e) {
            // A failure while opening the file or connection or writing the headers is logged and
            // returns a newly constructed Response, the same as the offline case.
            LogUtility.e(TAG, "" + e.getMessage());
            return new Response();
        } finally {
            // Runs on every exit, including the early returns inside the copy loop, so the file
            // stream is closed and the connection disconnected even when getResponse was never
            // reached.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtility.e(TAG, "" + e.getMessage());
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

    }
}
