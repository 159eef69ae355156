/*
 * Retrofit interface that the RestAdapter in the application turns into the HTTP client. Reads and
 * votes return through a Callback. Posting a sticker or a reply blocks and returns the stored
 * Sticker, so those calls must stay off the main thread.
 */
package co.valrivan.api;

import co.valrivan.entities.Sticker;
import co.valrivan.entities.VoteResult;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * The app's server API. Callbacks run on the main thread; the post calls are synchronous and run
 * inside jobs.
 */
public interface ValrivanApi {
  /**
   * Pages through stickers near a point with limit and offset; the tests see a first page of 15,
   * nearest first.
   */
  @GET("/stickers/nearby")
  void getNearbyStickers(@Query("lat") double lat, @Query("lng") double lng, @Query("token") String token,
                         @Query("limit") int limit, @Query("offset") int offset, Callback<List<Sticker>> callback);

  @GET("/stickers/{id}/replies")
  void getReplies(@Path("id") int id, Callback<List<Sticker>> callback);

  /**
   * The token is sent so the answer can depend on the user; the tests keep votes per sticker and
   * per token.
   */
  @GET("/stickers/{id}/karma")
  void getKarma(@Path("id") int id, @Query("token") String token, Callback<Integer> callback);

  /**
   * Form-encoded; the tests expect a love vote to arrive as value 1.
   */
  @FormUrlEncoded
  @POST("/stickers/{id}/vote")
  void vote(@Path("id") int id, @Field("value") int value, @Field("token") String token, Callback<VoteResult> callback);

  /** A null photo leaves the photo part out. */
  @Multipart
  @POST("/stickers")
  Sticker postSticker(@Part("msg") String msg, @Part("lat") double lat, @Part("lng") double lng,
                      @Part("address") String address, @Part("city") String city, @Part("country") String country,
                      @Part("token") String token, @Part("photo") TypedFile photo);

  /**
   * The path id is the sticker replied to; the tests find the stored reply with reply_to set to
   * that id.
   */
  @FormUrlEncoded
  @POST("/stickers/{id}/replies")
  Sticker postReply(@Path("id") int id, @Field("msg") String msg, @Field("token") String token);
}
