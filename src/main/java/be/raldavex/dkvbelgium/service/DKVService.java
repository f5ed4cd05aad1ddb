/*
 * Declares the REST endpoints as a Retrofit interface: each method maps one HTTP verb and path,
 * filling {placeholders} from @Path arguments, query strings from @Query and the request body from
 * @Body. Each request class in this package wraps exactly one of these methods, and the spice
 * service supplies the converter and client behind them.
 */
package be.raldavex.dkvbelgium.service;

import be.raldavex.dkvbelgium.StatusMessage;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface DKVService {
    @GET("/statusMessage")
    StatusMessage getStatusMessage();

    /**
     * The date of birth is a plain String query value, so it is sent exactly as the caller formats
     * it and never passes through the Gson Date adapter.
     */
    @GET("/medicard/{code}")
    GetMedicardResponse getMedicard(@Path("code") String medicardCode, @Query("dateOfBirth") String dateOfBirth);

    @DELETE("/user/{id}/medicard/{code}")
    Void deleteUserMedicard(@Path("id") String userId, @Path("code") String medicardCode);

    @POST("/user")
    Void postUserRegistration(@Body PostUserRegistrationBody body);

    @PUT("/user/{id}")
    Void putUserRegistration(@Path("id") String userId, @Body PutUserRegistrationBody body);

    @POST("/user/confirm/resend")
    Void postUserConfirmationResend(@Body PostUserConfirmationResendBody body);

    @POST("/user/{id}/confirm")
    Void postUserConfirmation(@Path("id") String userId, @Body PostUserConfirmationBody body);

    @POST("/user/forgotPassword")
    Void postUserForgotPassword(@Body PostUserForgotPasswordBody body);

    @POST("/user/forgotAccount")
    Void postUserForgotAccount(@Body PostUserForgotAccountBody body);

    @POST("/user/login")
    PostUserLoginResponse postUserLogin(@Body PostUserLoginBody body);

    @POST("/user/{id}/medicard")
    Void postUserMedicard(@Path("id") String userId, @Body PostUserMedicardBody medicard);

    /**
     * This body is a TypedOutput, so Retrofit streams it as-is instead of running it through the
     * Gson converter.
     */
    @POST("/user/{id}/document")
    Void postUserDocument(@Path("id") String userId, @Body PostUserDocumentBody body);

    @PUT("/user/{id}/picture")
    PutUserPictureResponse putUserPicture(@Path("id") String userId, @Body PutUserPictureBody body);
}
