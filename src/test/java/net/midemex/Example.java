package net.midemex;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.midemex.network.BaseInterfaceWsAppPassageiroApi;
import net.midemex.network.RetrofitGenerator;
import net.midemex.service.ConfigService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Example of RetrofitGenerator, run with the arguments NAME [KEY]. A MockWebServer on loopback,
 * answering each request with its own body, stands in for the app's web services, which can't be
 * had here.
 */
public class Example {

    @Root(name = "person")
    public static class Person {
        @Element
        public String name;
    }

    interface EchoApi {
        @POST("xml")
        Call<Person> xml(@Body Person person);

        @POST("json")
        Call<List<String>> json(@Body List<String> names);
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getBody());
            }
        });
        try {
            String url = server.url("/").toString();
            RetrofitGenerator.WS_APP_PASSAGEIRO_URL = url;
            Map<String, String> configs = new HashMap<>();
            if (args.length > 1) {
                configs.put("chave_api_ws_app_passageiro", args[1]);
            }
            BaseInterfaceWsAppPassageiroApi passageiro =
                    RetrofitGenerator.getWsAppPassageiroInterfaceApi(new ConfigService(configs));
            // The passenger interface holds no endpoints in this part of the app, so a plain
            // request goes through its client.
            okHttpClient(passageiro).newCall(new Request.Builder().url(url).build()).execute().close();
            RecordedRequest request = server.takeRequest();
            System.out.println("X-API-KEY: " + request.getHeader("X-API-KEY")
                    + ", X-FILIAL: " + request.getHeader("X-FILIAL"));

            EchoApi api = RetrofitGenerator.createService(EchoApi.class, url);
            Person person = new Person();
            person.name = args[0];
            System.out.println("XML: " + api.xml(person).execute().body().name);
            System.out.println("JSON: " + api.json(Arrays.asList(args)).execute().body());
        } finally {
            server.shutdown();
        }
    }

    /** The OkHttp client behind a service that RetrofitGenerator created. */
    public static OkHttpClient okHttpClient(Object service) throws ReflectiveOperationException {
        Object handler = Proxy.getInvocationHandler(service);
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        return (OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory();
    }
}
