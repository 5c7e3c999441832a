/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation; each
 * suspend function sends one request to a path relative to the client's base URL and returns the
 * decoded response body. Functions with no return type only wait for the request to finish. With
 * Retrofit's suspend support, a non-2xx status is raised as an exception instead of yielding a
 * value.
 */
package org.dalbelio.situationware.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface SituationWareApi {
    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @GET("api/me")
    suspend fun me(): Member

    @GET("api/teams")
    suspend fun teams(): List<Team>

    // Enhanced map objects
    @GET("api/formations")
    suspend fun formations(): List<Formation>

    /**
     * The id argument replaces the {id} placeholder in the URL, as in every endpoint below that
     * takes a Path id; for example, id 7 requests api/formations/7.
     */
    @GET("api/formations/{id}")
    suspend fun formation(@retrofit2.http.Path("id") id: Int): Formation

    @POST("api/formations")
    suspend fun createFormation(@Body req: CreateFormationRequest): Formation

    @GET("api/icons")
    suspend fun icons(): IconManifest

    @POST("api/markers")
    suspend fun createMarker(@Body req: CreateMarkerRequest): Marker

    @PUT("api/markers/{id}")
    suspend fun updateMarker(@retrofit2.http.Path("id") id: Int, @Body req: UpdateMarkerRequest): Marker

    @DELETE("api/markers/{id}")
    suspend fun deleteMarker(@retrofit2.http.Path("id") id: Int)

    /**
     * This attaches through a serialized request body; uploadAttachment below sends the file
     * itself as multipart data to a separate upload route.
     */
    @POST("api/markers/{id}/attachments")
    suspend fun addAttachment(@retrofit2.http.Path("id") id: Int, @Body req: AddAttachmentRequest): AttachmentDto

    @POST("api/paths")
    suspend fun createPath(@Body req: CreatePathRequest): Path

    @PUT("api/paths/{id}")
    suspend fun updatePath(@retrofit2.http.Path("id") id: Int, @Body req: UpdatePathRequest): Path

    @DELETE("api/paths/{id}")
    suspend fun deletePath(@retrofit2.http.Path("id") id: Int)

    // Resources and scheduling
    @GET("api/resources")
    suspend fun resources(): List<ResourceDto>

    @GET("api/exercise/scenarios")
    suspend fun scenarios(): List<ScenarioDto>

    /**
     * Scheduling shares one path: POST adds an entry, GET lists the entries, and DELETE with an id
     * cancels one.
     */
    @POST("api/exercise/schedule")
    suspend fun scheduleInject(@Body req: ScheduleInjectRequest)

    @GET("api/exercise/schedule")
    suspend fun scheduledInjects(): List<ScheduledInjectDto>

    @DELETE("api/exercise/schedule/{id}")
    suspend fun cancelScheduled(@retrofit2.http.Path("id") id: Int)

    /**
     * GET lists a formation's overlays on the same URL that uploadOverlay posts to.
     */
    @GET("api/formations/{id}/overlays")
    suspend fun overlays(@retrofit2.http.Path("id") id: Int): List<ImageOverlayDto>

    @DELETE("api/overlays/{id}")
    suspend fun deleteOverlay(@retrofit2.http.Path("id") id: Int)

    @GET("api/chat")
    suspend fun chat(): List<ChatMessage>

    @POST("api/chat")
    suspend fun sendChat(@Body req: SendChatRequest)

    /**
     * Coordinates go out as query parameters, e.g. lat 48.1 and lng 11.5 become
     * ?lat=48.1&lng=11.5.
     */
    @GET("api/geocode/reverse")
    suspend fun reverseGeocode(@Query("lat") lat: Double, @Query("lng") lng: Double): GeocodeResult

    /**
     * Callers must wrap each bound and the opacity in a RequestBody, since each is sent as its own
     * named form part. The file part is left unnamed because a MultipartBody.Part carries its own
     * name.
     */
    @Multipart
    @POST("api/formations/{id}/overlays")
    suspend fun uploadOverlay(
        @retrofit2.http.Path("id") id: Int,
        @Part file: MultipartBody.Part,
        @Part("south") south: RequestBody,
        @Part("west") west: RequestBody,
        @Part("north") north: RequestBody,
        @Part("east") east: RequestBody,
        @Part("opacity") opacity: RequestBody
    ): ImageOverlayDto

    @Multipart
    @POST("api/markers/{id}/attachments/upload")
    suspend fun uploadAttachment(
        @retrofit2.http.Path("id") id: Int,
        @Part file: MultipartBody.Part
    ): AttachmentDto

    @POST("api/team/coordformat")
    suspend fun setCoordFormat(@Body req: CoordFormatRequest)

    @POST("api/exercise/scenarios/{id}/launch")
    suspend fun launchScenario(@retrofit2.http.Path("id") id: Int)

    @POST("api/exercise/inject")
    suspend fun sendInject(@Body req: InjectRequest)

    @POST("api/exercise")
    suspend fun setExercise(@Body req: ExerciseRequest)

    /**
     * Posts to the scenario collection that scenarios() reads and deleteScenario removes from.
     */
    @POST("api/exercise/scenarios")
    suspend fun scenarioFromInject(@Body req: ScenarioFromInjectRequest)

    @DELETE("api/exercise/scenarios/{id}")
    suspend fun deleteScenario(@retrofit2.http.Path("id") id: Int)

    @GET("api/formations/{id}/anchors")
    suspend fun gpsAnchors(@retrofit2.http.Path("id") id: Int): List<GpsAnchor>
}
