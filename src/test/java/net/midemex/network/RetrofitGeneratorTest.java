/*
 * Checks RetrofitGenerator against a MockWebServer that the JUnit rule starts and stops around
 * each test. The tests cover which converter reads each response type, that the timeout is
 * applied, that interceptors are added only when given, and how the base, repository and passenger
 * services are cached. Each test enqueues a canned reply, makes the call, then takes the recorded
 * request to inspect the headers that went out. The passenger service sits in a static field
 * shared across tests, so the test that depends on its key clears it first.
 */
package net.midemex.network;

import static org.junit.Assert.*;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import net.midemex.Example;
import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.http.GET;

public class RetrofitGeneratorTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Root(name = "item")
    public static class Item {
        @Element
        public String name;
    }

    interface Api {
        @GET("item")
        Call<Item> item();

        @GET("list")
        Call<List<Item>> list();
    }

    /**
     * Server root ending in a slash, so relative paths such as item resolve beneath it.
     */
    private String url() {
        return server.url("/").toString();
    }

    /**
     * Reads one XML item through a service with no extra interceptors and returns the recorded
     * request, letting callers check its headers.
     */
    private RecordedRequest sendItem() throws Exception {
        server.enqueue(new MockResponse().setBody("<item><name>x</name></item>"));
        assertEquals("x", RetrofitGenerator.createService(Api.class, url()).item().execute().body().name);
        return server.takeRequest();
    }

    @Test
    public void createServiceReadsPlainClassesAsXmlAndTheRestAsJson() throws Exception {
        sendItem();
        // A JSON array of two objects; with the list return type the reply goes through JSON, and
        // index 1 holds b.
        server.enqueue(new MockResponse().setBody("[{\"name\":\"a\"},{\"name\":\"b\"}]"));
        List<Item> items = RetrofitGenerator.createService(Api.class, url()).list().execute().body();
        assertEquals("b", items.get(1).name);
    }

    @Test(expected = SocketTimeoutException.class)
    public void createServiceAppliesTheGivenTimeout() throws Exception {
        // The server accepts the connection but never answers, so only the timeout given to
        // createService can end the call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        RetrofitGenerator.createService(Api.class, url(), 1).item().execute();
    }

    @Test
    public void createServiceWithInterceptorsIsGsonOnly() throws Exception {
        // Puts X-Tag: t on each request, so the recorded request shows whether the interceptor
        // ran.
        Interceptor tag = chain -> chain.proceed(chain.request().newBuilder().header("X-Tag", "t").build());
        server.enqueue(new MockResponse().setBody("{\"name\":\"j\"}"));
        Api api = RetrofitGenerator.createService(Api.class, url(), Collections.singletonList(tag));
        assertEquals("j", api.item().execute().body().name);
        assertEquals("t", server.takeRequest().getHeader("X-Tag"));

        server.enqueue(new MockResponse().setBody("{\"name\":\"n\"}"));
        // A null list must add no interceptors, which the missing X-Tag confirms.
        Api plain = RetrofitGenerator.createService(Api.class, url(), null);
        assertEquals("n", plain.item().execute().body().name);
        assertNull(server.takeRequest().getHeader("X-Tag"));
    }

    @Test
    public void baseAndRepoApisAreCachedApart() {
        BaseInterfaceApi base = RetrofitGenerator.getBaseInterfaceApi();
        assertSame(base, RetrofitGenerator.getBaseInterfaceApi(5));
        BaseInterfaceApi repo = RetrofitGenerator.getRepoInterfaceApi(5);
        assertSame(repo, RetrofitGenerator.getRepoInterfaceApi());
        assertNotSame(base, repo);
    }

    @Test
    public void wsAppPassageiroSendsKeyHeadersOnlyWithAKeyAndOnlyToItself() throws Exception {
        // Cleared so the service is built from this config rather than one cached by an earlier
        // call.
        RetrofitGenerator.wsAppPassageiroInterfaceApi = null;
        RecordedRequest request = sendPassageiro(RetrofitGenerator.getWsAppPassageiroInterfaceApi(config("")));
        assertNull(request.getHeader("X-API-KEY"));
        assertNull(request.getHeader("X-FILIAL"));
        assertNull(request.getHeader("X-APP"));

        RetrofitGenerator.wsAppPassageiroInterfaceApi = null;
        BaseInterfaceWsAppPassageiroApi api = RetrofitGenerator.getWsAppPassageiroInterfaceApi(config("K1"));
        // Once the field is filled, a second call returns the same instance.
        assertSame(api, RetrofitGenerator.getWsAppPassageiroInterfaceApi(config("K1")));
        request = sendPassageiro(api);
        assertEquals("K1", request.getHeader("X-API-KEY"));
        assertEquals("267", request.getHeader("X-FILIAL"));
        assertEquals("YOUR_APP_ID", request.getHeader("X-APP"));

        // The passenger key must not reach clients that createService builds.
        assertNull(sendItem().getHeader("X-API-KEY"));
    }

    private RecordedRequest sendPassageiro(BaseInterfaceWsAppPassageiroApi api) throws Exception {
        server.enqueue(new MockResponse());
        // The passenger interface has no endpoints, so a plain request goes straight through its
        // OkHttp client.
        Example.okHttpClient(api).newCall(new Request.Builder().url(url()).build()).execute().close();
        return server.takeRequest();
    }

    private static ConfigService config(String key) {
        return new ConfigService(Collections.singletonMap("chave_api_ws_app_passageiro", key));
    }
}
