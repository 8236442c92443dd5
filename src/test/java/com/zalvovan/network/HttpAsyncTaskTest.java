package com.zalvovan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.server.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    private PlatformServer server;
    private Result result;
    private String response;
    private Thread thread;

    @Before
    public void setUp() throws Exception {
        ActivityManager.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        server = PlatformServer.start();
        server.route("*", "/test/echo", r -> PlatformServer.Response.json(
                new JSONObject().put("method", r.method).put("q", r.query.get("q")).put("body", r.body)));
        server.route("GET", "/test/missing", r -> new PlatformServer.Response(404, "text/plain", "gone"));
    }

    private void run(HttpAsyncTask task, Runnable execute) throws InterruptedException {
        result = null;
        execute.run();
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), thread);
    }

    private HttpAsyncTask.HttpAsyncTaskListener listener() {
        return (r, s) -> {
            thread = Thread.currentThread();
            response = s;
            result = r;
        };
    }

    @Test
    public void getWithQueryAndJsonPost() throws Exception {
        HttpAsyncTask get = new HttpAsyncTask(server.url() + "/test/echo", "GET");
        run(get, () -> get.execute(Collections.singletonMap("q", "a b"), listener()));
        assertTrue(result.isSuccess());
        assertEquals("a b", new JSONObject(response).getString("q"));

        HttpAsyncTask post = new HttpAsyncTask(server.url() + "/test/echo", "POST");
        run(post, () -> {
            try {
                post.execute(new JSONObject().put("k", 1), listener());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("{\"k\":1}", new JSONObject(response).getString("body"));
    }

    @Test
    public void httpErrorAndUnreachablePortFail() throws Exception {
        HttpAsyncTask missing = new HttpAsyncTask(server.url() + "/test/missing", "GET");
        run(missing, () -> missing.execute(listener()));
        assertEquals(65538, result.getCode());
        assertEquals(404, result.getHttpStatusCode());
        assertEquals("gone", response);

        HttpAsyncTask unreachable = new HttpAsyncTask("http://127.0.0.1:1/none", "GET");
        run(unreachable, () -> unreachable.execute(listener()));
        assertEquals(65539, result.getCode());
    }
}
