/*
 * Builds a new sticker post from a message, an optional square photo and a geocoded address, then
 * queues it for upload. While the fragment is resumed it requests device location updates. The
 * first fix under 100 metres goes to a background geocoder job, whose result comes back as a bus
 * event and fills in the address. A gallery photo supplies its own coordinates from media-store
 * metadata, while a camera photo clears the address and asks for a fresh device fix. Both photo
 * paths save a 640-pixel square JPEG, and sending is refused until an address has arrived.
 */
package co.valrivan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.valrivan.ValrivanApplication;
import co.valrivan.R;
import co.valrivan.events.GeocoderResultEvent;
import co.valrivan.helpers.MediaHelper;
import co.valrivan.helpers.RoundCornersTransformation;
import co.valrivan.jobs.GeocoderJob;
import co.valrivan.jobs.PostStickerJob;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewStickerFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
                                                            GooglePlayServicesClient.OnConnectionFailedListener,
                                                            com.google.android.gms.location.LocationListener {

	TextView addressView;
	ImageView photoPreview;
	EditText messageView;
	ImageView avatar;
	TextView username;

	private LocationClient locationClient = null;
	private LocationRequest locationRequest;
	/**
	 * Holds either the accepted device fix or a gallery photo's coordinates, and is sent with the
	 * post.
	 */
	private LatLng location;
	private Uri photoUri;
	// The camera's output file, attached as photoUri only once a capture comes back.
	private Uri captureUri;
    /**
     * Null means no geocoder result yet; the send action refuses to post while it is null.
     */
    Address address;
    private final static Integer MAX_ATTEMPTS = 10;
    private Integer geocodeAttempts = 0;
    /**
     * Controls whether onConnected asks for updates; it is cleared once a good fix is taken and
     * set again after a camera capture.
     */
    private Boolean needsLocation = true;

	@Override
	public void onLocationChanged(Location location) {
        // Only a fix that reports its accuracy and is closer than 100 metres is used, so an 80 m
        // fix is accepted and a 150 m fix waits for the next update.
        if (location.hasAccuracy() && location.getAccuracy() < 100.0f && geocodeAttempts < MAX_ATTEMPTS) {
            this.location = new LatLng(location.getLatitude(), location.getLongitude());

            Log.d("co.valrivan", "new geocoder job!");
            ValrivanApplication.getJobManager().addJobInBackground(new GeocoderJob(this.location));
            // Updates stop after the first accepted fix, so only one geocoder job starts per
            // request.
            locationClient.removeLocationUpdates(this);
            needsLocation = false;
        }
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (needsLocation) {
           locationClient.requestLocationUpdates(locationRequest, this);
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap;
		switch(requestCode) {
			case 1:
				if(resultCode == Activity.RESULT_OK) {
					Uri selectedImageUri = data.getData();
					// The cropped copy goes to a new output file, so the picked image itself is
					// never overwritten. It is attached as photoUri only once it is saved.
					Uri croppedUri = MediaHelper.getOutputMediaUri(1);

					// The picked image is decoded at a reduced size bounded by 640 by 640, and a
					// null result skips the whole attach step.
					bitmap = MediaHelper.loadSampledBitmap(getActivity(), selectedImageUri, 640, 640);

					if(bitmap != null && selectedImageUri != null) {
						// check to make sure it has gps coordinates
						String[] proj = { MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };

						try {
							// Reads the photo's stored latitude and longitude columns; a URI the
							// media store rejects throws IllegalArgumentException, which is caught
							// below.
							Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), selectedImageUri, proj, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								Double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
								Double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
								cursor.close();

								// A zero in either coordinate rejects the photo, so latitude 0.0
								// with longitude 12.5 still shows the dialog; the break leaves the
								// switch, so nothing is cropped or attached.
								if (!latitude.equals(0.0) && !longitude.equals(0.0)) {
									location = new LatLng(latitude, longitude);
									address = null;
									// The previous address is cleared so sending waits until the
									// geocoder has answered for the photo's own position.
									ValrivanApplication.getJobManager().addJobInBackground(new GeocoderJob(location.latitude, location.longitude));
									addressView.setText(getString(R.string.getting_address));
								} else {
									AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
									dialog.setTitle(R.string.could_not_attach);
									dialog.setMessage(getResources().getString(R.string.photo_not_valid));
									dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {}
									});
									dialog.show();
									break;
								}
							} else {
								if (cursor != null) cursor.close();
								// With no metadata row, the break leaves the switch and the photo
								// is not attached.
								break;
							}
						} catch (IllegalArgumentException e) {
							Log.d("co.valrivan", "photo is not usable");
							break;
						}

						//crop to square and save
						try {
							File file = new File(croppedUri.getPath());
							FileOutputStream out = new FileOutputStream(file);

							// Crops the bitmap to a square and rescales it to 640x640, then writes
							// it as a JPEG at quality 70.
							bitmap = MediaHelper.cropToSquare(bitmap);
							bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, true);

							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

							out.flush();
							out.close();
							// Set only after the write succeeds, so a failed save leaves the
							// earlier photo, if any, attached.
							photoUri = croppedUri;

							assert photoPreview != null;
							photoPreview.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
							photoPreview.setVisibility(ImageView.VISIBLE);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 2:
				if(resultCode == Activity.RESULT_OK) {
					// The camera wrote its image to captureUri, and that file is overwritten in
					// place with the square, rescaled copy.
					photoUri = captureUri;
					if(photoUri == null) {
						photoPreview.setVisibility(ImageView.INVISIBLE);
					} else {
						bitmap = MediaHelper.loadScaledBitmap(photoUri, 640, 640);

						try {
							File file = new File(photoUri.getPath());
							FileOutputStream out = new FileOutputStream(file);

							bitmap = MediaHelper.cropToSquare(bitmap);
							bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, true);

							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

							out.flush();
							out.close();

							assert photoPreview != null;
							photoPreview.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
							photoPreview.setVisibility(ImageView.VISIBLE);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

                        // The capture carries no coordinates here, so the address is cleared and
                        // the next location-client connection requests a fresh device fix.
                        needsLocation = true;
                        address = null;
                        addressView.setText(getString(R.string.getting_address));
					}
				}
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_sticker, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_sticker, container, false);
		ButterKnife.inject(this, rootView);

		SharedPreferences preferences = getActivity().getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);
		// An empty avatar URL selects the generated identicon fallback below.
		String avatarUrl = preferences.getString("co.valrivan.prefs.AVATAR_URL", "");

		username.setText(preferences.getString("co.valrivan.prefs.USERNAME", "anonymous"));
		addressView.setText(getString(R.string.getting_address));

		// set up location
		locationClient = new LocationClient(getActivity(), this, this);
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(5000L);
		locationRequest.setFastestInterval(1000L);

		// set up avatar
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		// For this host the size goes into query parameters, giving "&width=96&height=96" at a
		// density of 2.0; any other non-empty URL is loaded unchanged.
		if (avatarUrl.startsWith("http://graph.facebook.com")) {
			avatarUrl += "&width=" + String.valueOf(px) + "&height=" + String.valueOf(px);
		} else if (avatarUrl.isEmpty()) {
			// Uses the stored user ID, or -1 when none is saved, as the identicon key.
			avatarUrl = "http://www.gravatar.com/avatar/" + String.valueOf(preferences.getInt("co.valrivan.prefs.UID", -1)) + "?d=identicon&s=" + String.valueOf(px);
		}

		Picasso.with(getActivity()).load(avatarUrl).transform(new RoundCornersTransformation()).into(avatar);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected view fields so they do not outlive the destroyed view.
		ButterKnife.reset(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any menu action, including ones that open another
		// activity.
		imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.message).getWindowToken(), 0);
		switch (id) {
			case R.id.action_from_gallery:
				intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
				break;
			case R.id.action_attach_photo:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The output URI is kept in a field so the result handler for request 2 knows
				// which file the camera wrote.
				captureUri = MediaHelper.getOutputMediaUri(1);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
				startActivityForResult(intent, 2);
				break;
			case R.id.action_send_post:
				String message = messageView.getText().toString();
				// A post needs at least a message or a photo; with neither, nothing happens.
				if (message.isEmpty() && photoUri == null) {
					Log.d("co.valrivan", "breaking from new sticker");
					break;
				}

				if (address != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);
                    String token = preferences.getString("co.valrivan.prefs.TOKEN", "");
                    // photoUri may still be null here when only a message is posted; after
                    // queueing, the hosting activity is closed.
                    ValrivanApplication.getJobManager().addJobInBackground(new PostStickerJob(photoUri, address, location, message, token));

                    Log.d("co.valrivan", "uploading photo");
                    getActivity().finish();
                } else {
					AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
					dialog.setTitle(R.string.address_hasnt_loaded);
					dialog.setMessage(getResources().getString(R.string.address_has_to_load_first));
					dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					dialog.show();
				}

				break;

		}

		// Every item falls through to the superclass result, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
        ValrivanApplication.getBus().unregister(this);
		// Updates are removed only on a connected client before disconnecting.
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		locationClient.disconnect();
		super.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Bus registration mirrors onPause, so geocoder events posted while paused are not
        // received here.
        ValrivanApplication.getBus().register(this);
        // Connecting leads to onConnected, which requests updates only while needsLocation is
        // true.
        locationClient.connect();
    }

	@Override
	public void onDisconnected() {
	}

    @Subscribe
    public void onReceiveGeocoderResult(GeocoderResultEvent event) {
        Log.d("co.valrivan", "received location on newstickerfragment: " + event.address);
        address = event.address;
        // The event may arrive off the main thread, so the view update is posted to the UI thread
        // and shows the first address line.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressView.setText(address.getAddressLine(0));
            }
        });

    }
}
