/*
 * Shows stickers posted near the device and lets the user post a new one. The location client
 * connects in onStart, and onConnected or onResume requests updates while no fix is held. The
 * first fix under 100 metres stops the updates, starts a reverse-geocoding job and loads a first
 * page of 15 stickers. Sticker pages, the geocoded address and sent stickers come back as bus
 * events, handled only between onResume and onPause. Scrolling near the end loads further pages,
 * and sendMessage posts only when a token, a fix and an address are all present.
 */
package co.valrivan.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import co.valrivan.ValrivanApplication;
import co.valrivan.R;
import co.valrivan.activities.NewStickerActivity;
import co.valrivan.adapters.StickerAdapter;
import co.valrivan.entities.Sticker;
import co.valrivan.events.GeocoderResultEvent;
import co.valrivan.events.StickerSentEvent;
import co.valrivan.events.StickersReceivedEvent;
import co.valrivan.jobs.GeocoderJob;
import co.valrivan.jobs.PostStickerJob;

import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlacelineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks,
        com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener
{

	/**
	 * These are package-visible because the view injector assigns the five view fields directly;
	 * they are null after onDestroyView.
	 */
	SwipeRefreshLayout swipeLayout;
    ImageView stickerOptionsButton;
    EditText messageField;
    ImageView sendButton;
    RecyclerView recyclerView;
    StickerAdapter stickerAdapter;
    private SharedPreferences prefs;
    private LocationRequest locationRequest;
    LinearLayoutManager layoutManager;
    /**
     * Null until onLocationChanged accepts a fix, and null again after a failed first-page
     * request; while null, updates are requested.
     */
    Location currentLocation = null;
    private LocationClient locationClient = null;
    /**
     * Read once in onCreateView; it stays empty when no token is stored, and then sendMessage
     * refuses to post.
     */
    String token = "";
    /**
     * Index of the last page requested; page n asks for offset n*15, so page 2 starts at item 30.
     */
    int page = 0;
    /**
     * Set by onReceiveGeocoderResult; sendMessage will not post while this is null.
     */
    private Address address = null;

    public PlacelineFragment() {
    }
	
	/**
	 * Needs the view to exist, since recyclerView is null after onDestroyView.
	 */
	public void scrollToTop() {
		recyclerView.scrollToPosition(0);
	}

    /**
     * Needs a non-null currentLocation. Geocoding and the first-page request run side by side, and
     * their results arrive as separate bus events, so the title and the list update on their own.
     */
    private void fetchStickersNearby() {
    	stickerAdapter.setLocation(currentLocation);
    	
    	final ActionBar actionBar = getActivity().getActionBar();
    	if (actionBar != null) {
    		actionBar.setTitle(getString(R.string.getting_address));
    	}
    	
    	// create reverse geocoding job
    	ValrivanApplication.getJobManager().addJobInBackground(new GeocoderJob(currentLocation.getLatitude(), currentLocation.getLongitude()));
    	
    	swipeLayout.setRefreshing(true);
    	// With page reset to 0, the next scroll-triggered load asks for offset 15 again.
    	page = 0;
        // The arguments are latitude, longitude, token, page size 15 and offset 0. Success goes
        // through the bus with true, so onReceiveStickers calls addStickers for this first page.
        ValrivanApplication.getApi().getNearbyStickers(currentLocation.getLatitude(), currentLocation.getLongitude(), token, 15, 0, new Callback<List<Sticker>>() {
	        @Override
	        public void success(final List<Sticker> stickers, Response response) {
	            ValrivanApplication.getBus().post(new StickersReceivedEvent(stickers, true));
	        }
	
	        @Override
	        public void failure(RetrofitError error) {
	        	// The fix is dropped, so the next start or resume takes a new one and loads again.
	        	currentLocation = null;
	        	// The null check covers a response that arrives after onDestroyView has cleared
	        	// the view fields.
	        	if (swipeLayout != null) swipeLayout.setRefreshing(false);
	        }
	    });
    }

    public void openNewSticker(ImageView button) {
    	
    	startActivity(new Intent(getActivity(), NewStickerActivity.class));
    }

    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only failures that carry a resolution are acted on, by starting it with request code
        // 9000; the rest are ignored.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), 9000);
            }
            catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void onConnected(Bundle bundle) {
        // The request is skipped when a fix is already held, so reconnecting does not reload the
        // list.
        if (currentLocation == null && locationClient.isConnected()) {
            swipeLayout.setRefreshing(true);
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    @Override
    public void onDisconnected() {
        if (locationClient.isConnected())
            locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override public void onLocationChanged(Location location) {
        // getAccuracy is a radius in metres. A reading of 65 is accepted; a reading of 120, or one
        // with no accuracy, is ignored and updates go on.
        if (location.hasAccuracy() && location.getAccuracy() < 100) {
            currentLocation = location;
            fetchStickersNearby();
            // After the first accepted fix, updates stop, so the list loads once per fix; another
            // load needs currentLocation to be null again.
            locationClient.removeLocationUpdates(this);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_placeline, parent, false);
        ButterKnife.inject(this, view);
        // The client is created here, so the lifecycle methods after it can use it; this fragment
        // is both its connection listener and its failure listener.
        locationClient = new LocationClient(getActivity(), this, this);
        prefs = getActivity().getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);
        token = prefs.getString("co.valrivan.prefs.TOKEN", "");

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.valrivan, R.color.main_button_pressed, R.color.secondary_button);

        // Asks for balanced power accuracy with an update every 5 seconds, handling them no faster
        // than once a second.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);

        return view;
    }
    
    public void sendMessage(ImageView button) {
    	String message = messageField.getText().toString();
    	// All four values must be present. Otherwise they are only logged, and the field keeps its
    	// text for another try.
    	if (message.isEmpty() || token.isEmpty() || address == null || currentLocation == null) {  
            Log.d("co.valrivan", "message: " + message + " token set: " + !token.isEmpty() + " address: " + address + " current location: " + currentLocation);
        }
        else {
        	messageField.setText("");
        	final LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        	// send message to server
        	ValrivanApplication.getJobManager().addJobInBackground(new PostStickerJob(null, address, location, message, token));
    
        	final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	// The keyboard is hidden using the message field's window token, found through the
        	// activity's view tree.
        	imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.msg).getWindowToken(), 0);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onPause() {
        // Once unregistered, bus events posted while the fragment is paused are not delivered to
        // it.
        ValrivanApplication.getBus().unregister(this);

        // Updates are requested again from onResume while no fix has been accepted, and from
        // onConnected or onDisconnected.
        if (locationClient.isConnected())
            locationClient.removeLocationUpdates(this);

        super.onPause();
    }

    @Subscribe public void onReceiveGeocoderResult(final GeocoderResultEvent event) {
    	Log.d("co.valrivan", "received location on placelinefragment: " + event.address);
    	// Storing the address lets sendMessage post once a fix and a token are also present.
    	address = event.address;
    	
    	final ActionBar actionBar = getActivity().getActionBar();
    	if (actionBar != null) {
    		// Otto calls subscribers on the thread that posted, so the title change is handed to
    		// the UI thread.
    		getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                	actionBar.setTitle(String.format(getString(R.string.messages_near), event.address.getLocality()));
                }
            });    
    		
        }
    	
    }

    @Subscribe public void onReceiveNewPost(final StickerSentEvent event) {
    	
            // A null sticker is ignored. Both name fields take the stored username, empty if none
            // is stored, before the sticker goes to the top of the list.
            if (event.sticker != null) {
	            event.sticker.username = prefs.getString("co.valrivan.prefs.USERNAME","");
	            event.sticker.user_name = prefs.getString("co.valrivan.prefs.USERNAME","");
	            stickerAdapter.prependSticker(event.sticker);
            }
    }

    @Subscribe public void onReceiveStickers(final StickersReceivedEvent event) {
    	List<Sticker> stickers = event.stickers;
    	// more is true for the first page from fetchStickersNearby and false for pages loaded
    	// while scrolling.
    	if (event.more) {
    		stickerAdapter.addStickers(stickers);
    	}
    	else {
    		stickerAdapter.appendNewStickers(stickers);	
    	}
    	
    	// Ends the spinner started by fetchStickersNearby, onConnected or the scroll listener; a failed
    	// request ends it in its own callback.
    	swipeLayout.setRefreshing(false);
    	
    	// Each page received also sends a screen-view hit for the screen name Placeline.
    	Tracker t = ValrivanApplication.getTracker();
    	t.enableAdvertisingIdCollection(true);
    	t.setScreenName("Placeline");
    	t.send(new AppViewBuilder().build());
    }

    @Override public void onResume() {
        super.onResume();
        // Registering before updates are requested lets the geocoder and sticker events that
        // follow reach this fragment.
        ValrivanApplication.getBus().register(this);
        // While no fix is held, this restarts the updates that onPause removed.
        if (currentLocation == null && locationClient.isConnected())
            locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override public void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which requests updates when no fix is held.
        locationClient.connect();
    }

    @Override public void onStop() {
        locationClient.disconnect();
        super.onStop();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once scrolling stops past three quarters of the loaded stickers
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() != 0 && layoutManager.findLastVisibleItemPosition() >= stickerAdapter.getItemCount()*0.75) {
                   swipeLayout.setRefreshing(true);
                   // page goes up before the request, so page 1 asks for offset 15 and page 2 for
                   // offset 30.
                   page += 1;
                   ValrivanApplication.getApi().getNearbyStickers(currentLocation.getLatitude(), currentLocation.getLongitude(), token, 15, page*15, new Callback<List<Sticker>>() {
					        @Override
					        public void success(final List<Sticker> stickers, Response response) {
					            // false marks this as a further page, so onReceiveStickers calls
					            // appendNewStickers.
					            ValrivanApplication.getBus().post(new StickersReceivedEvent(stickers, false));
					        }
					
					        @Override
					        public void failure(RetrofitError error) {
					        	// The page is asked for again when scrolling next stops past the mark.
					        	page -= 1;
					        	if (swipeLayout != null) swipeLayout.setRefreshing(false);
					        }
					    });
                }
            }});

        // The scroll listener reads stickerAdapter only when scrolling stops, by which time it has
        // been set here.
        stickerAdapter = new StickerAdapter(getActivity(), false);
        recyclerView.setAdapter(stickerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
	
	@Override
	public void onRefresh() {
		// nothing to do; the list is loaded when a location arrives
	}
}
