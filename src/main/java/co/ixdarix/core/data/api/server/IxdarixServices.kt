/*
 * Declares the server's REST endpoints for Retrofit: the current user and team switching, device
 * and asset lookups and edits, OAuth token exchange, diagnostics and reboot commands, signals,
 * drivers, route history and events. Each method returns an unstarted Call, so the caller decides
 * whether to execute or enqueue it. Relative paths resolve against the base URL that
 * RetrofitClient sets, and that client, not these declarations, adds the Authorization header and
 * cookies. Typed bodies and responses go through the Gson converter, while String ones stay raw
 * text because the scalars converter is registered first.
 */
package co.ixdarix.core.data.api.server

import co.ixdarix.core.data.entity.DeviceEvents
import co.ixdarix.core.data.entity.DevicePayload
import co.ixdarix.core.data.entity.DevicesData
import co.ixdarix.core.data.entity.DiagnosticsStatus
import co.ixdarix.core.data.entity.DriverData
import co.ixdarix.core.data.entity.FirmwareRequest
import co.ixdarix.core.data.entity.LifecycleRequest
import co.ixdarix.core.data.entity.NewAssetPayload
import co.ixdarix.core.data.entity.NfcRequest
import co.ixdarix.core.data.entity.OauthPayload
import co.ixdarix.core.data.entity.OauthPayloadPKCE
import co.ixdarix.core.data.entity.OauthResponse
import co.ixdarix.core.data.entity.RouteData
import co.ixdarix.core.data.entity.SensorPatchRequest
import co.ixdarix.core.data.entity.SignalV2Data
import co.ixdarix.core.data.entity.User
import co.ixdarix.core.data.entity.VehiclesData
import co.ixdarix.core.data.entity.j1939.DeviceSettingsData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IxdarixServices {

    @GET("user/current")
    fun fetchCurrentUser(): Call<User>


    /**
     * A List query value is sent as one includes[] parameter per element, so INCLUDE_ALL yields
     * includes[]=asset, includes[]=firmware and so on, six in all; last-position is sent as true
     * or false.
     */
    @GET("teams/{team_id}/devices")
    fun fetchDeviceSerial(@Path("team_id") team_id: Int,
                          @Query("search") serial: String,
                          @Query("last-position") getPosition: Boolean,
                          @Query("includes[]") includes: List<String> = INCLUDE_ALL
    ):Call<DevicesData>


    /**
     * Same query shape as fetchDeviceSerial, but it searches assets by VIN and parses the result
     * into VehiclesData.
     */
    @GET("teams/{team_id}/assets")
    fun fetchVehicleDevices(@Path("team_id") team_id: Int,
                          @Query("search") vin: String,
                          @Query("last-position") getPosition: Boolean,
                            @Query("includes[]") includes: List<String> = INCLUDE_ALL
    ):Call<VehiclesData>


    @Headers("Content-Type:application/json","Accept:application/json")
    @POST("assets")
    fun addNewAsset(
        @Body assetPayload: NewAssetPayload
    ):Call<Void>

    /**
     * The body is a String, so the scalars converter sends it unchanged without Gson; the caller
     * must build the JSON text itself.
     */
    @Headers("Content-Type:application/json","Accept:application/json")
    @PATCH("assets/{id}")
    fun editAsset(
        @Path("id") assetId: Int,
        @Body body: String
    ):Call<Void>

    /**
     * changeLifecycle, changeFirmware and changeNfcMac all PATCH the same device path and differ
     * only in the body type each one sends.
     */
    @Headers("Content-Type:application/json")
    @PATCH("devices/{device_id}")
    fun changeLifecycle(
        @Path("device_id") device_id: Int,
        @Body newLifecycle: LifecycleRequest,
    ):Call<Void>


    @Headers("Content-Type:application/json")
    @PATCH("devices/{device_id}")
    fun changeFirmware(
        @Path("device_id") device_id: Int,
        @Body newFirmware: FirmwareRequest,
    ):Call<Void>

    @Headers("Content-Type:application/json")
    @PATCH("assets/{assets_id}")
    fun addSensor(
        @Path("assets_id") assets_id: Int,
        @Body sensorPayload: SensorPatchRequest
    ):Call<Void>


    /**
     * Both token calls post to the same endpoint; the PKCE variant differs only in its payload
     * type.
     */
    @Headers("Content-Type:application/json")
    @POST("oauth/token")
    fun getAccessToken(
        @Body payload: OauthPayload
    ):Call<OauthResponse>

    @Headers("Content-Type:application/json")
    @POST("oauth/token")
    fun getAccessTokenPKCE(
        @Body payload: OauthPayloadPKCE
    ):Call<OauthResponse>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @PATCH("devices/{device_id}")
    fun changeNfcMac(
        @Path("device_id") device_id: Int,
        @Body nfcKeyValue: NfcRequest,
    ):Call<Void>


    /**
     * The leading slash makes this path start at the host root, so any path part of the base URL
     * is dropped; the telemetry body is a raw String.
     */
    @POST("/providers/{token}/telemetry")
    @Headers("Accept:application/json","Content-Type:application/json")
    fun providerDatahub(
        @Path("token") token: String,
        @Body telemetry: String
    ):Call<Void>


    @GET("devices/{device_id}/status")
    fun diagnosticStatus(
        @Path("device_id") device_id: Int,
    ):Call<DiagnosticsStatus>


    /**
     * diagnosticRequest and gsmReboot both post a DevicePayload to start a command and expect no
     * response body, whereas diagnosticStatus above reads the result.
     */
    @Headers("Content-Type:application/json")
    @POST("commands/diagnostic/instances")
    fun diagnosticRequest(
        @Body device: DevicePayload
    ):Call<Void>


    @Headers("Content-Type:application/json")
    @POST("commands/device/gsmreboot")
    fun gsmReboot(
        @Body device: DevicePayload
    ):Call<Void>


    /**
     * This returns team-scoped signals, and globalSignals returns the unscoped list; both parse
     * into SignalV2Data.
     */
    @GET("teams/{team_id}/signals/local")
    @Headers("Content-Type:application/json")
    fun teamSignals(
        @Path("team_id") team_id: Int,
    ):Call<SignalV2Data>


    @GET("signals")
    @Headers("Content-Type:application/json")
    fun globalSignals(
    ):Call<SignalV2Data>


    /**
     * driversFromTeam limits the list to one team, while drivers asks without a team in the path.
     */
    @GET("teams/{teamId}/drivers")
    @Headers("Content-Type:application/json")
    fun driversFromTeam(
        @Path("teamId") teamId: Int
    ): Call<DriverData>


    @GET("drivers")
    @Headers("Content-Type:application/json")
    fun drivers(): Call<DriverData>


    /**
     * Retrofit leaves out query parameters whose value is null, so a call with only teamId sends
     * page=1 and duration=5 and nothing else. The > and < signs are part of the parameter names:
     * startFrom and startTo bound created_at, and finishFrom and finishTo bound
     * last_position_timestamp. The caller formats the bound strings, which are passed through as
     * given.
     */
    @GET("teams/{teamId}/routes")
    @Headers("Content-Type:application/json")
    fun pastRoutes(
        @Path("teamId") teamId: Int,
        @Query("page") pageNum: Long = 1,
        @Query("duration") duration: Long = 5L,
        @Query("id_vehicles") id_vehicles: Long? = null,
        @Query("id_devices") id_devices: Long? = null,
        @Query("driver_id") driver_id: Long? = null,
        @Query("created_at>") startFrom: String? = null,
        @Query("created_at<") startTo: String? = null,
        @Query("last_position_timestamp>") finishFrom: String? = null,
        @Query("last_position_timestamp<") finishTo: String? = null
    ): Call<RouteData>


    /**
     * The route's GeoJSON comes back as an unparsed String because the scalars converter handles
     * String responses.
     */
    @GET("teams/{teamId}/routes/{route_id}/geojson/raw")
    @Headers("Content-Type:application/json")
    fun pastRouteRaw(
        @Path("teamId") teamId: Int,
        @Path("route_id") route_id: Long,
    ): Call<String>


    @GET("teams/{teamId}/device-settings")
    @Headers("Content-Type:application/json")
    fun deviceSettings(
        @Path("teamId") teamId: Int
    ): Call<DeviceSettingsData>


    /**
     * Page size and page number are fixed in the path, so this always asks for the first ten
     * events.
     */
    @GET("devices/{device_id}/events?page_size=10&page=1")
    fun events(
        @Path("device_id") device_id: Int,
    ):Call<DeviceEvents>

    @GET("logout")
    fun logout(): Call<Void>

    @GET("teams/{team_id}/switch")
    fun switchTeam(@Path("team_id") team_id: Int): Call<Void>

    /**
     * BASE_API_URL is the default base for every relative path above, and RetrofitClient can
     * override it with a system property.
     */
    companion object {
        const val BASE_API_URL = "https://api.fleet-service.example/"
        const val OAUTH_LOGIN_URL = "https://portal.fleet-service.example/"
        const val FORGOT_PASSWORD_LINK = "https://portal.fleet-service.example/password/reset#/"
        val INCLUDE_ALL = arrayListOf("asset","firmware","setting","team","hardware","state")
        // Same as INCLUDE_ALL without setting, for callers that pass it in place of the default
        // includes.
        val INCLUDE_NO_SETTINGS = arrayListOf("asset","firmware","team","hardware","state")
    }
}
