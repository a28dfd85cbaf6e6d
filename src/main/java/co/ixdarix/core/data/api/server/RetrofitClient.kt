/*
 * Builds one shared Retrofit instance on the first call and returns that same instance on every
 * later call. Its OkHttp client adds a Bearer token, read from shared preferences, to each
 * request. It keeps cookies in a jar persisted to shared preferences and logs headers only in
 * debug builds. Responses are parsed by a lenient Gson that reads dates as epoch numbers.
 * clearCookies blanks the stored token and empties that cookie jar, reusing the live jar once
 * getClient has run so its in-memory cache is cleared too.
 */
package co.ixdarix.core.data.api.server

import android.content.Context
import co.ixdarix.core.BuildConfig
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object RetrofitClient {


    private var retrofit: Retrofit? = null
    // The shared client's jar, so that clearCookies empties the cookies it holds in memory too.
    private var cookieJar: PersistentCookieJar? = null
    internal val mIxdarixPrefsRepo: IxdarixSharedPrefsImpl by lazy { IxdarixSharedPrefsImpl }

    /**
     * The Context from the first call is captured by the interceptor and the cookie persistor for
     * as long as this object lives; later calls ignore their context and get the cached instance.
     */
    fun getClient(context: Context): Retrofit {
        if (retrofit != null) {
            return retrofit!!
        }

        val interceptor = HttpLoggingInterceptor()
        // Headers are logged only for the debug build type, and the Authorization and Cookie
        // values are redacted even then.
        if (BuildConfig.BUILD_TYPE == "debug")
            interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        else
            interceptor.level = HttpLoggingInterceptor.Level.NONE
        interceptor.redactHeader("Authorization")
        interceptor.redactHeader("Cookie")

        val cookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
        // Async calls run on a pool of ten threads; the dispatcher admits up to twenty in flight,
        // overall and per host, and queues the rest.
        val dispatcher = Dispatcher(Executors.newFixedThreadPool(10))
        dispatcher.maxRequests = 20
        dispatcher.maxRequestsPerHost = 20

        val client = OkHttpClient.Builder()
            .addNetworkInterceptor(interceptor)
            .addInterceptor { chain ->
                val token = mIxdarixPrefsRepo.getAccessToken(context)
                chain.proceed(chain.request().newBuilder().addHeader("Authorization", "Bearer ${token!!}").build())
            }
            .cookieJar(
                PersistentCookieJar(
                    SetCookieCache(),
                    SharedPrefsCookiePersistor(context)
                ).also { cookieJar = it }
            )
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .dispatcher(dispatcher)
            .connectionPool(ConnectionPool(10, 30, TimeUnit.SECONDS))
            .build()


        // Each date arrives as a number read as milliseconds since the epoch; for example, 1500
        // becomes 1.5 seconds past it.
        val deserializer = JsonDeserializer { json, _, _ ->
            Date(json.asJsonPrimitive.asLong)
        }

        // Lenient parsing tolerates loosely formed JSON, and serializeNulls writes null fields
        // into request bodies instead of dropping them.
        val gson = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .registerTypeAdapter(Date::class.java, deserializer)
            .create()

        // The system property ixdarix.api.url points a run at another server.
        // Scalars goes first so that String bodies and responses stay raw text. Gson would
        // otherwise claim them.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("ixdarix.api.url", IxdarixServices.BASE_API_URL))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()

        return retrofit as Retrofit
    }


    /**
     * If getClient has not run yet, a fresh jar over the same preferences is built, so the
     * persisted cookies are still removed; clearSession drops session cookies and clear drops the
     * rest.
     */
    fun clearCookies(context: Context){
        mIxdarixPrefsRepo.setAccessToken(context,"")
        val clearCookieJar = cookieJar ?: PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(context)
        )
        clearCookieJar.clearSession()
        clearCookieJar.clear()
    }
}
