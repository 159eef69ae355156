/*
 * Backs a RecyclerView list of stickers: the adapter holds an ordered list of Sticker entities,
 * picks one of two row layouts by whether a sticker replies to another, and fills each row in
 * bindSticker. Binding loads the avatar and photo with Picasso, formats age and distance text, and
 * takes a per-sticker karma state from SharedPreferences or, when nothing is cached, from the
 * app's API. Tapping the karma button sends a vote and stores the result in the same preferences.
 * The photo and message open StickerActivity with the sticker and the last location given to
 * setLocation, so that location travels along only if setLocation was called before the tap.
 */
package co.valrivan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.valrivan.ValrivanApplication;
import co.valrivan.R;
import co.valrivan.activities.StickerActivity;
import co.valrivan.entities.Sticker;
import co.valrivan.entities.VoteResult;
import co.valrivan.helpers.RoundCornersTransformation;
import co.valrivan.views.StickerViewHolder;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adapter to show list of stickers
 */
public class StickerAdapter extends RecyclerView.Adapter {
  /**
   * When true, photos load at 640x640 with the big placeholder and rows get no tap-to-detail
   * listeners; when false, photos load at 640x480 and the photo and message open the detail
   * screen.
   */
  private final Boolean useBigPhotos;
  /**
   * Backing list in display order; indexes here are adapter positions, so every change below is
   * paired with a matching notify call.
   */
  ArrayList<Sticker> stickers = new ArrayList<>(150);
  Context context;
  /**
   * Last location handed to setLocation; null until then, and passed as it is in the detail
   * intent.
   */
  Location location;

  public StickerAdapter(Activity context, Boolean useBigPhotos) {
    super();
    this.context = context;
    this.useBigPhotos = useBigPhotos;
  }

  @Override
  public int getItemCount() {
    return stickers.size();
  }


  /**
   * Returns 1 for a sticker with a reply_to value and 0 otherwise; createStickerViewHolder uses
   * the same numbers to choose the reply layout or the full sticker layout.
   */
  @Override
  public int getItemViewType(int i) {
    Sticker sticker = stickers.get(i);
    Log.d("co.valrivan", "sticker type: " + sticker.reply_to);
    if (sticker.reply_to != null) {
      return 1;
    }
    return 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createStickerViewHolder(viewGroup, i);
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    StickerViewHolder holder = (StickerViewHolder) viewHolder;
    bindSticker(holder, position);
  }

  /**
   * Inserts at the top unless an equal sticker (by Sticker.equals) is already in the list, so
   * pushing the same sticker again adds no second row.
   */
  public void prependSticker(Sticker sticker) {
    if (!stickers.contains(sticker)) {
      stickers.add(0, sticker);
      notifyItemInserted(0);
    }
  }

  /**
   * Fills a row from the sticker at position. Message and avatar are set for both layouts; photo,
   * time, location, karma and voting run only for non-reply holders, and detail tap listeners are
   * added only when useBigPhotos is false.
   */
  public void bindSticker(final StickerViewHolder holder, int position) {
    final Sticker sticker = stickers.get(position);
    final SharedPreferences prefs = context.getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);
    // Auth token sent with karma and vote requests; an empty string when none is stored.
    final String token = prefs.getString("co.valrivan.prefs.TOKEN", "");
    if (sticker.object.msg != null && !sticker.object.msg.isEmpty()) {
      holder.message.setVisibility(View.VISIBLE);
      holder.message.setText(sticker.object.msg);
    } else {
      holder.message.setVisibility(View.GONE);
    }
    // 48dp converted to pixels for this display, e.g. 144 px at density 3.0; used as the requested
    // avatar size.
    final int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
    // The sized URL is built apart from the sticker's own avatar_url, so each bind starts from the
    // stored one.
    String avatarUrl = sticker.avatar_url;
    // Only URLs on the one host tested here get width and height query parameters appended; a null
    // or empty URL falls back to a generated identicon keyed on user_id; any other URL is used
    // unchanged.
    if (avatarUrl != null && avatarUrl.startsWith("http://graph.facebook.com")) {
      avatarUrl += "&width=" + String.valueOf(imageSize) + "&height=" + String.valueOf(imageSize);
    } else if (avatarUrl == null || avatarUrl.isEmpty()) {
      avatarUrl = "http://www.gravatar.com/avatar/" + sticker.user_id + "?d=identicon&s=" + String.valueOf(imageSize);
    }

    // Loading into the same ImageView on every bind lets Picasso replace a pending request left
    // from the row's previous sticker.
    Picasso.with(context).load(avatarUrl).transform(new RoundCornersTransformation()).into(holder.avatar);

    if (!holder.isReply) {
      if (sticker.object.photo != null && sticker.object.photo.startsWith("http")) {
        holder.photo.setVisibility(View.VISIBLE);
        // This replaces the stored photo URL with one built from the sticker id on the API server
        // (the api_url setting), but only when the original value starts with "http".
        sticker.object.photo = String.format(context.getString(R.string.api_url) + "/photo/%d.jpg", sticker.id);
        Picasso.with(context)
                .load(sticker.object.photo)
                .placeholder(useBigPhotos ? R.drawable.photo_background_big : R.drawable.photo_background)
                .resize(640, useBigPhotos ? 640 : 480)
                .centerCrop()
                .into(holder.photo);
      } else {
        holder.photo.setVisibility(View.GONE);
      }

      // Age is measured against the current UTC time. Under one hour shows the "now" string; under
      // 24 hours shows whole hours only, e.g. a sticker 5h 20m old prints "5h "; anything older
      // shows month and day of creation in the device locale.
      DateTime now = new DateTime(DateTimeZone.UTC);
      DateTime sticker_created = new DateTime(sticker.created_at);
      Period period = new Period(sticker_created, now);
      PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
              .appendHours()
              .appendSuffix("h ")
              .toFormatter();
      String timeText;
      if (now.getMillis() - sticker_created.getMillis() < 1 * 60 * 60 * 1000) {
        timeText = context.getResources().getString(R.string.now);
      } else if (now.getMillis() - sticker_created.getMillis() < 24 * 60 * 60 * 1000) {
        timeText = periodFormatter.print(period.normalizedStandard());
      } else {
        timeText = DateTimeFormat.forPattern("MMM d").withLocale(context.getResources().getConfiguration().locale).print(sticker_created);
      }
      String locationDescription = "";
      // Distance is treated as meters and shown only below 2000; otherwise the row falls back to
      // city and country, or stays empty when there is no city.
      if (sticker.distance != null && sticker.distance < 2000) {
        Boolean milesPreference = prefs.getBoolean("co.valrivan.IS_MILES", false);
        // Imperial: below 1320 ft (a quarter mile) it shows "here" under 33 ft or else whole feet;
        // from there up, miles to one decimal, e.g. 500 m is 1640 ft and prints "0.3miles".
        if (milesPreference) {
          double distanceInFeet = sticker.distance * 3.2808399;
          String text = "";
          if (distanceInFeet < Math.floor(0.25 * 5280)) { // 0.25 miles
            text = distanceInFeet < 33.0
                    ? context.getResources().getString(R.string.here)
                    : String.format("%dft", (int) distanceInFeet);
          } else {
            text = String.format("%.1fmiles", sticker.distance * 0.000621371192 );
          }
          // A null or empty username is shown as the anonymous string, here and in the other two
          // branches.
          locationDescription =
                  String.format("%s @ %s", "".equals(sticker.username) || sticker.username == null ? context.getString(R.string.anonymous) : sticker.username, text);
        } else {
          // Metric: under 1 km it shows "here" below 10 m or else whole meters, e.g. 500 prints
          // "500m"; from 1 km up, kilometers to one decimal, e.g. 1500 prints "1.5km".
          String text = "";
          if ((sticker.distance / 1000) < 1) {
            text = sticker.distance < 10 ?
                    context.getResources().getString(R.string.here) :
                    String.format("%dm", sticker.distance.intValue());
          } else {
            text = String.format("%.1fkm", sticker.distance / 1000);
          }

          locationDescription =
                  String.format("%s @ %s", "".equals(sticker.username) || sticker.username == null ? context.getString(R.string.anonymous) : sticker.username, text);
        }
      } else if (sticker.object.city != null && !sticker.object.city.isEmpty()) {
        locationDescription =
                String.format("%s @ %s, %s", "".equals(sticker.username) || sticker.username == null ? context.getString(R.string.anonymous) : sticker.username, "".equals(sticker.object.city) ? sticker.object.address : sticker.object.city, sticker.object.country);
      }
      holder.locationText.setText(locationDescription);
      holder.timeText.setText(timeText);
      // Karma state is cached in preferences under "karma_" plus the sticker id. The server is
      // asked only when no cached value exists. An answer that comes back once the holder shows
      // another sticker (the tag) leaves the holder alone.
      holder.karma.setTag(sticker);
      // A cached true shows the loved icon and disables the button; a cached false re-enables it,
      // which matters because a recycled holder may still be disabled from its previous sticker.
      if (prefs.contains("karma_" + sticker.id)) {
        Boolean karmaLoved = prefs.getBoolean("karma_" + sticker.id, false);
        if (karmaLoved) {
          holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_loved));
          holder.karma.setEnabled(false);
        } else {
          holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_enabled));
          holder.karma.setEnabled(true);
        }
      } else {
        ValrivanApplication.getApi().getKarma(sticker.id, token, new Callback() {
          @Override
          public void success(Object o, Response response) {
            // The untyped callback value is cast to Integer; a count of exactly 1 is taken as
            // loved, anything else as not loved.
            applyKarmaResult((Integer) o, response);
          }

          public void applyKarmaResult(Integer karmaCount, Response response) {
            // The preference is written whatever the tag says, so the answer is cached for the
            // next bind of this sticker; only the view updates depend on shown.
            boolean shown = holder.karma.getTag() == sticker;
            if (karmaCount.equals(1)) {
              if (shown) holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_loved));
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("karma_" + sticker.id, true);
              editor.apply();
              if (shown) holder.karma.setEnabled(false);
            } else {
              if (shown) holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_enabled));
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("karma_" + sticker.id, false);
              editor.apply();
              if (shown) holder.karma.setEnabled(true);
            }
          }

          @Override
          public void failure(RetrofitError error) {
            // Nothing is cached on failure, so the next bind of this sticker asks the server
            // again; until then the button shows disabled.
            if (holder.karma.getTag() != sticker) return;
            holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_disabled));
            holder.karma.setEnabled(false);
          }
        });
      }
      // Replaces any listener from an earlier bind. The loved icon is set at once, before the
      // server answers; a failed vote restores the enabled icon, and a successful one caches true
      // and disables the button.
      holder.karma.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_loved));
          ValrivanApplication.getApi().vote(sticker.id, 1, token, new Callback<VoteResult>() {
            @Override
            public void failure(RetrofitError error) {
              if (holder.karma.getTag() == sticker)
                holder.karma.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_karma_enabled));
            }

            @Override
            public void success(VoteResult vr, Response response) {
              onVoteSuccess(vr, response);
            }

            public void onVoteSuccess(VoteResult vr, Response response) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("karma_" + sticker.id, true);
              editor.apply();
              if (holder.karma.getTag() == sticker) holder.karma.setEnabled(false);
            }
          });
        }
      });
    }
    // The null check covers holders without a photo view; both listeners start the same detail
    // screen with the sticker's coordinates, the sticker and the viewer's location.
    if (!useBigPhotos && holder.photo != null) {
      holder.photo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent stickerDetailIntent = new Intent(context, StickerActivity.class);
          stickerDetailIntent.putExtra("co.valrivan.extras.LOCATION_EXTRA", new LatLng(sticker.lat, sticker.lng));
          stickerDetailIntent.putExtra("co.valrivan.extras.STICKER_EXTRA", sticker);
          stickerDetailIntent.putExtra("co.valrivan.extras.MY_LOCATION_EXTRA", location);
          context.startActivity(stickerDetailIntent);
        }
      });

      holder.message.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent stickerDetailIntent = new Intent(context, StickerActivity.class);
          stickerDetailIntent.putExtra("co.valrivan.extras.LOCATION_EXTRA", new LatLng(sticker.lat, sticker.lng));
          stickerDetailIntent.putExtra("co.valrivan.extras.STICKER_EXTRA", sticker);
          stickerDetailIntent.putExtra("co.valrivan.extras.MY_LOCATION_EXTRA", location);
          context.startActivity(stickerDetailIntent);
        }
      });
    }
  }

  /**
   * Appends only stickers not already present, in input order, and notifies one range starting at
   * the old end; duplicates inside newStickers are skipped too, since contains also sees items
   * added earlier in the loop. E.g. 10 existing plus 3 new, one already listed, notifies (10, 2);
   * if every item is a duplicate the range is empty.
   */
  public void appendNewStickers(List<Sticker> newStickers) {
    int initialSize = stickers.size();
    int addedItems = 0;
    for (Sticker newSticker : newStickers) {
      if (!stickers.contains(newSticker)) {
        stickers.add(newSticker);
        addedItems++;
      }
    }
    notifyItemRangeInserted(initialSize, addedItems);
  }

  /**
   * Same duplicate check as prependSticker but at the end; initialSize is the new item's position.
   */
  public void appendSticker(Sticker newSticker) {
    int initialSize = stickers.size();
    if (!stickers.contains(newSticker)) {
      stickers.add(newSticker);
      notifyItemInserted(initialSize);
    }
  }

  /**
   * Appends every item without a duplicate check and notifies the range from the old size, e.g. 10
   * existing plus 5 new notifies positions 10 to 14.
   */
  public void addStickers(List<Sticker> newStickers) {
    int initialSize = stickers.size();
    int addedCount = newStickers.size();
    stickers.addAll(newStickers);
    notifyItemRangeInserted(initialSize, addedCount);
  }

  /**
   * View type 1 inflates the reply layout; 0 and any other value go to the sticker layout. The
   * type is also passed to StickerViewHolder.
   */
  public StickerViewHolder createStickerViewHolder(ViewGroup viewGroup, int viewType) {
    View v;
    switch (viewType) {
      case 0:
      default:
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.detail_sticker, viewGroup, false);
        break;
      case 1:
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.detail_reply, viewGroup, false);
        break;
    }
    return new StickerViewHolder(v, viewType);
  }


}
