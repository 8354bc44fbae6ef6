/*
 * Builds three Hilt singleton HTTP stacks and the Retrofit service interfaces that use them. Each
 * stack chains a logging interceptor into an OkHttpClient and then into a Retrofit instance, and
 * all three share one base URL and a Gson converter. The stacks are told apart only by @Named
 * qualifiers: the default stack logs filtered bodies with a 120 s read timeout, the long-timeout
 * stack reuses that interceptor with a 240 s read timeout, and the basic stack logs only summary
 * lines. Each service provider picks a stack through its qualifier, and Dagger resolves the chain
 * on first injection.
 */
package no.qualebex.collectorpro.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService
import no.qualebex.collectorpro.domain.network.retrofit.car.CarService
import no.qualebex.collectorpro.domain.network.retrofit.county.CountyService
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService
import no.qualebex.collectorpro.domain.network.retrofit.firebase.FirebaseRetrofitService
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService
import no.qualebex.collectorpro.domain.network.retrofit.map.MapService
import no.qualebex.collectorpro.domain.network.retrofit.nvdb.NvdbService
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbService
import no.qualebex.collectorpro.domain.network.retrofit.permissions.PermissionsService
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectService
import no.qualebex.collectorpro.domain.network.retrofit.roaddb.RoadDbService
import no.qualebex.collectorpro.domain.network.retrofit.sync.SyncService
import no.qualebex.collectorpro.domain.network.retrofit.trip.TripService
import no.qualebex.collectorpro.domain.network.retrofit.user.UserService
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object ApiModule {
    /**
     * Retrofit.Builder.baseUrl rejects a URL whose path does not end in "/", and relative endpoint
     * paths in the service interfaces resolve against this prefix.
     */
    private const val baseUrl = "https://api.example/MobileApi/"
    private const val nameOfLoggingInterceptor = "httpLoggingInterceptor"
    private const val nameOfOkHttpClient = "okHttpClient"
    private const val nameOfRetrofitInstance = "retrofitInstance"
    private const val nameOfOkHttpClientLongTimeout = "okHttpClientLongTimeout"
    private const val nameOfRetrofitInstanceLongTimeout = "retrofitInstanceLongTimeout"
    private const val nameOfBasicLoggingInterceptor = "basicLoggingInterceptor"
    private const val nameOfBasicOkHttpClient = "basicOkHttpClient"
    private const val nameOfBasicRetrofitInstance = "basicRetrofitInstance"


    /**
     * The long-timeout client injects this same binding, so both clients share one interceptor
     * instance and one log filter.
     */
    @Provides
    @Singleton
    @Named(nameOfLoggingInterceptor)
    fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        // At BODY level the interceptor emits headers and bodies line by line, and this filter
        // keeps only some of them. For example, "--> POST …" and "<-- 200 …" pass, as does "-->
        // END POST". A body "[{…}]" starts with "[" and is dropped, as is every header line.
        return HttpLoggingInterceptor{ message ->
            // Only log JSON bodies and request/response start lines, not headers
            if(message.startsWith("{") || message.startsWith("<--") || message.startsWith("-->")) {
                LogUtility.i("OkHttp",message)
            }
        }.setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    @Provides
    @Singleton
    @Named(nameOfOkHttpClient)
    fun provideOkHttpClient(@Named(nameOfLoggingInterceptor) loggingInterceptor: HttpLoggingInterceptor): OkHttpClient {
        // OkHttp's default connect and read timeouts are 10 s each, and they are raised here to 60
        // s and 120 s. As an application interceptor, the logger sees each call once, before
        // redirects and retries.
        return OkHttpClient.Builder().addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Services built from this instance inherit the client's 120 s read limit and its filtered
     * body logging.
     */
    @Provides
    @Singleton
    @Named(nameOfRetrofitInstance)
    fun provideRetrofitInstance(@Named(nameOfOkHttpClient) okHttpClient: OkHttpClient): Retrofit {
        // Each Retrofit instance gets its own GsonConverterFactory.create(), which wraps a default
        // Gson. Changing serialization settings therefore means editing all three builders.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Differs from the default client only in the 240 s read timeout. A server that needs between
     * 120 s and 240 s to respond succeeds here but times out on the default client.
     */
    @Provides
    @Singleton
    @Named(nameOfOkHttpClientLongTimeout)
    fun provideOkHttpClientLongTimeout(@Named(nameOfLoggingInterceptor) loggingInterceptor: HttpLoggingInterceptor): OkHttpClient {
        return OkHttpClient.Builder().addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(240, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    @Named(nameOfRetrofitInstanceLongTimeout)
    fun provideRetrofitInstanceLongTimeout(@Named(nameOfOkHttpClientLongTimeout) okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    /**
     * Unlike the default interceptor, this one forwards every message it receives.
     */
    @Provides
    @Singleton
    @Named(nameOfBasicLoggingInterceptor)
    fun provideBasicLoggingInterceptor(): HttpLoggingInterceptor {
        // At BASIC level only the request line and the response line with status, time and size
        // are emitted, so no headers or bodies reach LogUtility.
        return HttpLoggingInterceptor{LogUtility.i("OkHttp",it)}.setLevel(HttpLoggingInterceptor.Level.BASIC)
    }

    @Provides
    @Singleton
    @Named(nameOfBasicOkHttpClient)
    fun provideBasicOkHttpClient(@Named(nameOfBasicLoggingInterceptor) loggingInterceptor: HttpLoggingInterceptor): OkHttpClient {
        return OkHttpClient.Builder().addInterceptor(loggingInterceptor)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Same URL and converter as the other two instances. Only the client differs.
     */
    @Provides
    @Singleton
    @Named(nameOfBasicRetrofitInstance)
    fun provideBasicRetrofitInstance(@Named(nameOfBasicOkHttpClient) okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideActivityService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): ActivityService {
        return retrofit.create(ActivityService::class.java)
    }

    @Provides
    @Singleton
    fun provideCarService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): CarService {
        return retrofit.create(CarService::class.java)
    }

    @Provides
    @Singleton
    fun provideCountyService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): CountyService {
        return retrofit.create(CountyService::class.java)
    }

    @Provides
    @Singleton
    fun provideExternalDataService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): ExternalDataService {
        return retrofit.create(ExternalDataService::class.java)
    }


    @Provides
    @Singleton
    fun provideFirebaseRetrofitService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): FirebaseRetrofitService {
        return retrofit.create(FirebaseRetrofitService::class.java)
    }

    /**
     * Uses the 240 s read timeout stack.
     */
    @Provides
    @Singleton
    fun provideFunctionDataService(@Named(nameOfRetrofitInstanceLongTimeout) retrofit: Retrofit): FunctionDataService {
        return retrofit.create(FunctionDataService::class.java)
    }

    @Provides
    @Singleton
    fun provideMapService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): MapService {
        return retrofit.create(MapService::class.java)
    }

    /**
     * Also uses the long-timeout stack, so its calls may wait up to 240 s for a response.
     */
    @Provides
    @Singleton
    fun provideNvdbService(@Named(nameOfRetrofitInstanceLongTimeout) retrofit: Retrofit): NvdbService {
        return retrofit.create(NvdbService::class.java)
    }

    @Provides
    @Singleton
    fun provideOdbService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): OdbService {
        return retrofit.create(OdbService::class.java)
    }


    @Provides
    @Singleton
    fun providePermissionsService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): PermissionsService {
        return retrofit.create(PermissionsService::class.java)
    }

    @Provides
    @Singleton
    fun providePriceService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): PriceService {
        return retrofit.create(PriceService::class.java)
    }

    @Provides
    @Singleton
    fun provideProjectService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): ProjectService {
        return retrofit.create(ProjectService::class.java)
    }

    @Provides
    @Singleton
    fun provideRoadDbService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): RoadDbService {
        return retrofit.create(RoadDbService::class.java)
    }

    @Provides
    @Singleton
    fun provideSyncService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): SyncService {
        return retrofit.create(SyncService::class.java)
    }

    @Provides
    @Singleton
    fun provideTripService(@Named(nameOfRetrofitInstance) retrofit: Retrofit): TripService {
        return retrofit.create(TripService::class.java)
    }

    /**
     * The only service built on the basic stack, so its request and response bodies never appear
     * in the log.
     */
    @Provides
    @Singleton
    fun provideUserService(@Named(nameOfBasicRetrofitInstance) retrofit: Retrofit): UserService {
        return retrofit.create(UserService::class.java)
    }
}
