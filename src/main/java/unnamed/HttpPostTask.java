/*
 * Runs HTTP POST requests on a background thread that the constructor starts, and registers each
 * task in the object pool as type 0x15. A caller sets requestBody and then sets state to 1. The
 * worker loop, which polls every 100 ms while state is 0, sends the body, clears it, returns state
 * to 0 and passes the response bytes to listener; the bytes are null on any failure. State 2 ends
 * the loop, and the loop sets it once GameLoop.finished is seen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPostTask extends PoolEntry implements Runnable {

    /**
     * Target of every request, taken from the StringValue's text when the task is built.
     */
    private String url = null;
    private Thread worker = null;
    /**
     * 0 is idle, 1 is a request waiting and 2 is stop; both callers and the worker thread write
     * it.
     */
    public int state;
    /**
     * Must be filled before state is set to 1; the worker sets it back to null after each request.
     */
    public byte[] requestBody;
    /**
     * Response of the most recent request, null when that request failed.
     */
    private byte[] responseBody;
    public ApplyOp listener = new ApplyOp();


    // 构造一个异步请求对象
    public HttpPostTask(StringValue value) {
        super((byte) 0x15);

        url = value.text;
        state = 0; // 空闲
        worker = new Thread(this);

        // Started after url and state are assigned, so run() reads them already set.
        worker.start();
    }


    // 轮询执行 POST 请求并将响应交由应用层处理
    public final void run() {
        while (state != 2) {
            switch (state) {
                case 0: // 空闲等待
                    // Setting state to 2 here makes the continue below leave the while loop.
                    if (GameLoop.finished) state = 2; // the program has ended
                    try {
                        Thread.yield();
                        Thread.sleep(100);
                    } catch (Exception e) { }
                    continue;
                case 1: // 执行请求
                    responseBody = post(requestBody);
                    requestBody = null;
                    // State returns to 0 before the listener runs, so the listener may queue
                    // another request from inside apply, on this worker thread.
                    state = 0;
                    listener.apply(responseBody);
                    continue;
            }
        }
    }


    // 同步式执行 HTTP POST 访问
    private byte[] post(byte[] requestBody) {
        HttpConnection c = null;
        InputStream is = null;
        OutputStream os = null;
        byte[] responseBody = null;
        try {
            // READ_WRITE because the request body is written and the response is read on the same
            // connection.
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            c.setRequestProperty("Connection", "close");
            os = c.openOutputStream();
            os.write(requestBody);
            // Any status other than 200 throws, and the catch below turns it into a null response.
            int responseCode = c.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK)
                throw new IOException("HTTP response code: " + responseCode);
            is = c.openInputStream();
            // getLength gives -1 when the server sends no length; a length of 0 leaves the
            // response null.
            int len = (int) c.getLength();
            if (len > 0) {
                int ofs = 0;
                responseBody = new byte[len];
                do {
                    // read may return fewer bytes than asked, so the offset adds up until len is
                    // reached; with Content-Length 10, reads of 6 and 4 end at ofs 10.
                    ofs += is.read(responseBody, ofs, len - ofs);
                } while (ofs < len);
            } else if (len < 0) { // no Content-Length: the body runs to the end
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = is.read()) >= 0; ) body.write(b);
                responseBody = body.toByteArray();
            }

            // On success the streams are closed and their references set to null. The finally
            // block repeats every close and ignores its errors, so the failure path also releases
            // them.
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (c != null) {
                c.close();
                c = null;
            }
        } catch (Exception e) {
            // Any failure, whether in open, write, status check or read, gives the caller null.
            responseBody = null;
        } finally {
            try { os.close(); } catch (Exception ex) { }
            try { is.close(); } catch (Exception ex) { }
            try { c.close(); } catch (Exception ex) { }
        }
        return responseBody;
    }
}
