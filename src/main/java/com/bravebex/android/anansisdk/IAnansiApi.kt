/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation in Anansi.
 * Each call returns an RxJava Observable, so no request is sent until it is subscribed.
 * Authentication headers come from Anansi's interceptor, not from these signatures. The endpoints
 * cover account login, the series catalogue and episodes, listening positions, flags, favorites
 * and subscriptions.
 */
package com.bravebex.android.anansisdk

import com.bravebex.android.anansisdk.model.AddFlagRequest
import com.bravebex.android.anansisdk.model.EpisodeUrlResponse
import com.bravebex.android.anansisdk.model.GenreResponse
import com.bravebex.android.anansisdk.model.GoogleLoginRequest
import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.anansisdk.model.LoginResponse
import com.bravebex.android.anansisdk.model.NewsResponse
import com.bravebex.android.anansisdk.model.PagedResponse
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.anansisdk.model.SavePositionRequest
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.anansisdk.model.SubscriptionRequest
import com.bravebex.android.anansisdk.model.SubscriptionResponse
import com.bravebex.android.anansisdk.model.UserResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface IAnansiApi {
    /**
     * Paths start with a slash, so Retrofit resolves them against the base URL's host root and
     * drops any path in the base URL.
     */
    @POST("/acct/register")
    fun register(@Body body: RegisterRequest): Observable<UserResponse>

    @POST("/acct/login")
    fun login(@Body body: LoginRequest): Observable<LoginResponse>

    @POST("/acct/google-login")
    fun googleLogin(@Body body: GoogleLoginRequest): Observable<LoginResponse>

    /**
     * Retrofit leaves out null query parameters, so search, genre, favorites and sortByAdded only
     * filter when set. skip and take are always sent, for example skip=40&take=20.
     */
    @GET("/series")
    fun listSeries(
        @Query("search") search: String?,
        @Query("genre") genre: String?,
        @Query("favorites") favorites: Boolean?,
        @Query("sortByAdded") sortByAdded: Boolean?,
        @Query("skip") skip: Int,
        @Query("take") take: Int
    ): Observable<PagedResponse<SeriesResponse>>

    @GET("/genres")
    fun getGenres(): Observable<Array<GenreResponse>>

    @GET("/series/{slug}")
    fun getSeries(@Path("slug") slug: String): Observable<SeriesResponse>

    @GET("/news")
    fun getNews(): Observable<NewsResponse>


    /**
     * Retrofit URL-encodes both slugs into the path.
     */
    @GET("/series/{seriesSlug}/{episodeSlug}")
    fun getEpisodeUrl(
        @Path("seriesSlug") seriesSlug: String,
        @Path("episodeSlug") episodeSlug: String
    ): Observable<EpisodeUrlResponse>

    @PUT("/position/reset/{slug}")
    fun resetSeries(@Path("slug") slug: String): Observable<SeriesResponse>

    /**
     * Sends a whole batch of positions in one request; Any lets the reply parse to whatever JSON
     * the server returns.
     */
    @PUT("/position")
    fun savePositions(@Body body: List<SavePositionRequest>): Observable<Any>

    @PUT("/flag/{seriesSlug}/{episodeSlug}")
    fun addFlag(
        @Path("seriesSlug") seriesSlug: String,
        @Path("episodeSlug") episodeSlug: String,
        @Body body: AddFlagRequest
    ): Observable<Any>

    /**
     * Favorites are added with PUT and removed with DELETE on the same path.
     */
    @PUT("/favorites/{slug}")
    fun addFavorite(@Path("slug") slug: String): Observable<Any>

    @DELETE("/favorites/{slug}")
    fun removeFavorite(@Path("slug") slug: String): Observable<Any>

    @GET("/position/series")
    fun listSeriesInProgress(
        @Query("minPos") minPos: Int,
        @Query("endRange") endRange: Int,
        @Query("skip") skip: Int,
        @Query("take") take: Int
    ): Observable<PagedResponse<SeriesResponse>>

    @GET("/subs")
    fun getSubscription(): Observable<SubscriptionResponse>

    @POST("/subs/google")
    fun validateSubscription(@Body body: SubscriptionRequest): Observable<SubscriptionResponse>
}
