/*
 * Builds Retrofit clients for three web service bases and caches one client per base in public
 * static fields. The createService overloads share static OkHttp and Retrofit builders. The
 * timeout form sets timeouts on the shared OkHttp builder and uses the XML-then-JSON Retrofit
 * builder. The interceptor form copies the OkHttp builder, adds interceptors and uses the
 * JSON-only Retrofit builder. Each getter creates its client on the first call and returns the
 * cached one afterwards, so arguments given on later calls have no effect.
 */
package net.midemex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitGenerator {

    public static String BASE_URL = "https://api.example/WsCore/";
    public static String REPO_URL = "https://repo.example/WsCore/";
    public static String WS_APP_PASSAGEIRO_URL = "https://api.example/WsAppPassageiro/";
    public static BaseInterfaceApi baseInterfaceApi;
    public static BaseInterfaceApi repoInterfaceApi;
    public static BaseInterfaceWsAppPassageiroApi wsAppPassageiroInterfaceApi;
    private static final Strategy strategy = new AnnotationStrategy();
    private static final Serializer serializer = new Persister(strategy);
    /**
     * One builder is shared by every createService call, so timeouts set on it stay in place for
     * every client built after; interceptors go on a copy of it.
     */
    private static final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
    /**
     * Retrofit asks converter factories in the order they were added, so the XML converter is
     * offered each type before Gson.
     */
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
            .addConverterFactory(GsonConverterFactory.create());

    private static final Retrofit.Builder retrofitBuilderJson = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create());

    /**
     * Uses 120 seconds for the connect, write and read timeouts.
     */
    public static <S> S createService(Class<S> serviceClass, String url) {
        return createService(serviceClass, url, 120);
    }

    public static <S> S createService(Class<S> serviceClass, String url, int timeout) {
        // The timeouts are written onto the shared builder before build, so a later
        // interceptor-based client copies whatever timeout was set last.
        OkHttpClient okHttpClientInstance = okHttpClientBuilder
                                                    .connectTimeout(timeout, TimeUnit.SECONDS)
                                                    .writeTimeout(timeout, TimeUnit.SECONDS)
                                                    .readTimeout(timeout, TimeUnit.SECONDS)
                                                    .build();
        // baseUrl and client are set on the shared Retrofit builder itself, and both are
        // overwritten on each call, so build uses the values from this call.
        Retrofit retrofit = retrofitBuilder.baseUrl(url)
                                           .client(okHttpClientInstance)
                                           .build();
        return retrofit.create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass, String url, List<Interceptor> interceptorList) {
        // Building and then calling newBuilder gives a separate builder that carries the shared
        // timeouts, so the added interceptors never land on the shared builder and never pile up
        // across calls.
        OkHttpClient.Builder okHttpClientBuilderCopy = okHttpClientBuilder.build().newBuilder();

        // A null list gives a client with no extra interceptors.
        if (interceptorList != null) {
            for (Interceptor interceptor : interceptorList) {
                okHttpClientBuilderCopy.addInterceptor(interceptor);
            }
        }

        OkHttpClient okHttpClientInstance = okHttpClientBuilderCopy.build();

        Retrofit retrofit = retrofitBuilderJson.baseUrl(url)
                .client(okHttpClientInstance)
                .build();
        return retrofit.create(serviceClass);
    }

    public static BaseInterfaceApi getBaseInterfaceApi() {
        if (baseInterfaceApi == null) {
            baseInterfaceApi = createService(BaseInterfaceApi.class, BASE_URL);
        }
        return baseInterfaceApi;
    }

    /**
     * The timeout is used only when no client is cached yet; for example, calling
     * getBaseInterfaceApi() and then getBaseInterfaceApi(30) returns the client built with 120
     * seconds.
     */
    public static BaseInterfaceApi getBaseInterfaceApi(int timeout) {
        if (baseInterfaceApi == null) {
            baseInterfaceApi = createService(BaseInterfaceApi.class, BASE_URL, timeout);
        }
        return baseInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi() {
        if (repoInterfaceApi == null) {
            repoInterfaceApi = createService(BaseInterfaceApi.class, REPO_URL);
        }
        return repoInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi(int timeout) {
        if (repoInterfaceApi == null) {
            repoInterfaceApi = createService(BaseInterfaceApi.class, REPO_URL, timeout);
        }
        return repoInterfaceApi;
    }

    public static BaseInterfaceWsAppPassageiroApi getWsAppPassageiroInterfaceApi(ConfigService configService) {

        List<Interceptor> interceptorList = new ArrayList<>();

        // The key is read on every call, even when the cached client is returned below.
        String chaveApi = configService.getConfigWithName("chave_api_ws_app_passageiro");

        // With a null or empty key the list stays empty, and requests carry none of the three
        // headers.
        if (chaveApi != null && !chaveApi.isEmpty()) {
            // adiciona o header da apikey do WsAppPassageiro
            interceptorList.add(chain ->
                    chain.proceed(chain.request()
                            .newBuilder()
                            .header("X-API-KEY", chaveApi)
                            .build()));

            // Adiciona o header com o idFilial
            interceptorList.add(chain -> chain.proceed(chain.request()
                    .newBuilder()
                    .header("X-FILIAL", "267")
                    .build()));

            // Adiciona o header com o código do app
            interceptorList.add(chain -> chain.proceed(chain.request()
                    .newBuilder()
                    .header("X-APP", "YOUR_APP_ID")
                    .build()));
        }

        // The interceptor list built above is used only when no client exists yet; a changed key
        // on a later call does not reach the cached client.
        if (wsAppPassageiroInterfaceApi == null) {
            wsAppPassageiroInterfaceApi = createService(BaseInterfaceWsAppPassageiroApi.class, WS_APP_PASSAGEIRO_URL, interceptorList);
        }
        return wsAppPassageiroInterfaceApi;
    }
}
