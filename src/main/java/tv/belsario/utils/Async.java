package tv.belsario.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Background work and HTTP GETs whose XML body is parsed with SAX.
 */
public class Async {

    public static class AsyncManager {

        private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        public static Future<?> runInBackground(Runnable task) {
            return pool.submit(task);
        }
    }

    public static class Header {

        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Receives the result of a GET whose body has been parsed into the given SAX handler.
     */
    public abstract static class AsyncXMLHttpResponseHandler<T extends DefaultHandler> {

        private final T handler;

        public AsyncXMLHttpResponseHandler(T handler) {
            this.handler = handler;
        }

        public abstract void onSuccess(int statusCode, Header[] headers);

        public abstract void onFailure(int statusCode, Header[] headers, Throwable error);
    }

    public static class AsyncHttp {

        private static final int FAST_TIMEOUT_MS = 3000;
        private static AsyncHttp instance;

        public static synchronized AsyncHttp getInstance() {
            if (instance == null) {
                instance = new AsyncHttp();
            }
            return instance;
        }

        /**
         * GETs url in the background with short timeouts. A 2xx body is parsed into the handler's
         * SAX handler before onSuccess; any other status, an I/O or a parse error goes to onFailure.
         */
        public void getFast(final String url, final AsyncXMLHttpResponseHandler<?> responseHandler) {
            AsyncManager.runInBackground(() -> get(url, FAST_TIMEOUT_MS, responseHandler));
        }

        private void get(String url, int timeoutMs, AsyncXMLHttpResponseHandler<?> responseHandler) {
            int statusCode = 0;
            Header[] headers = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                statusCode = connection.getResponseCode();
                List<Header> headerList = new ArrayList<>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headerList.add(new Header(field.getKey(), value));
                        }
                    }
                }
                headers = headerList.toArray(new Header[0]);
                if (statusCode / 100 != 2) {
                    connection.disconnect();
                } else {
                    try (InputStream body = connection.getInputStream()) {
                        SAXParserFactory.newInstance().newSAXParser().parse(body, responseHandler.handler);
                    }
                }
            } catch (Exception e) {
                responseHandler.onFailure(statusCode, headers, e);
                return;
            }
            // The callbacks run outside the try, so an exception thrown by one is not reported
            // as a second, failed answer.
            if (statusCode / 100 != 2) {
                responseHandler.onFailure(statusCode, headers, null);
            } else {
                responseHandler.onSuccess(statusCode, headers);
            }
        }
    }
}
