/*
 * Shows one sticker followed by its replies, and lets the user post a reply. onViewCreated reads
 * the sticker from the activity's intent extras, puts it first in the list, requests its replies
 * and wires the activity's send button. Fetched replies and replies the user posts arrive as bus
 * events, handled only between onResume and onPause while the fragment is registered. The options
 * menu shares a text containing the sticker's url.
 */
package co.valrivan.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import butterknife.ButterKnife;

import co.valrivan.ValrivanApplication;
import co.valrivan.R;
import co.valrivan.adapters.StickerAdapter;
import co.valrivan.entities.Sticker;
import co.valrivan.events.RepliesReceivedEvent;
import co.valrivan.events.ReplySentEvent;
import co.valrivan.jobs.PostReplyJob;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StickerFragment extends Fragment {
    /**
     * Holds the action bar background, which onViewCreated makes fully transparent with alpha 0 on
     * a 0 to 255 scale.
     */
    private Drawable backgroundDrawable;
    RecyclerView recyclerView;
    private StickerAdapter stickerAdapter;
    /**
     * Set from the intent extras in onViewCreated; the share text, the reply request and the reply
     * job all read it.
     */
    Sticker sticker;
    SharedPreferences prefs;

    /**
     * Switches to standard navigation and hides the home icon; it does nothing when the activity
     * has no action bar.
     */
    public void configureActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects menu_item_share to be in the menu already, and reads sticker, which
        // onViewCreated fills.
        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The sticker's url fills the placeholder in check_out_stuff.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.check_out_stuff), sticker.url));
        actionProvider.setShareIntent(intent);
        configureActionBar();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, parent, false);
        ButterKnife.inject(this, view);
        // Turns on onCreateOptionsMenu calls for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        // While unregistered, reply events posted during a pause are not delivered to this
        // fragment.
        ValrivanApplication.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe public void onReceiveReplies(final RepliesReceivedEvent event) {
        stickerAdapter.appendNewStickers(event.replies);
        stickerAdapter.notifyDataSetChanged();
    }

    @Subscribe public void onReplySent(final ReplySentEvent event) {
        final Sticker newSticker = event.sticker;
        // The stored avatar url, empty if none is stored, is attached before the reply is shown.
        newSticker.avatar_url = prefs.getString("co.valrivan.prefs.AVATAR_URL","");

        // update the uis
        stickerAdapter.appendSticker(newSticker);
        stickerAdapter.notifyDataSetChanged();
    }

    @Override public void onResume() {
        // this registers the fragment for events
        super.onResume();
        ValrivanApplication.getBus().register(this);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity's intent must carry extras that include MY_LOCATION_EXTRA; otherwise
        // getExtras or currentLocation is null here.
        LatLng senderLocation = getActivity().getIntent().getExtras().getParcelable("co.valrivan.extras.LOCATION_EXTRA");
        sticker = getActivity().getIntent().getExtras().getParcelable("co.valrivan.extras.STICKER_EXTRA");
        Location currentLocation = getActivity().getIntent().getExtras().getParcelable("co.valrivan.extras.MY_LOCATION_EXTRA");

        LatLng myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        stickerAdapter = new StickerAdapter(getActivity(), true);
        recyclerView.setAdapter(stickerAdapter);
        // The sticker itself is the first row; replies are appended after it when
        // RepliesReceivedEvent arrives.
        stickerAdapter.prependSticker(sticker);
        ValrivanApplication.getApi().getReplies(sticker.id, new Callback<List<Sticker>>() {

            @Override
            public void success(List<Sticker> replies, Response response) {
                // Success goes through the bus, so onReceiveReplies handles it while the fragment
                // is registered.
                ValrivanApplication.getBus().post(new RepliesReceivedEvent(replies));
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request is only logged, and the list keeps just the sticker.
                Log.d("co.valrivan", "failed to retrieve replies " + error.getMessage());
            }
        });

        // get the action bar background drawable
        backgroundDrawable = getResources().getDrawable(R.drawable.ab_solid_valrivan);

        // set the alpha to 0 so the drawable is essentially transparent
        backgroundDrawable.setAlpha(0);

        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setBackgroundDrawable(backgroundDrawable);
        }
        // prefs is set after the request starts; onReplySent and the click listener read it, but
        // both run after onViewCreated.
        prefs = getActivity().getSharedPreferences("co.valrivan.prefs", Context.MODE_PRIVATE);

        // The send button and the message field are looked up in the activity, not in this
        // fragment's view.
        getActivity().findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An empty field does nothing.
                if (((EditText)getActivity().findViewById(R.id.msg)).getText().length() != 0) {

                    String message = ((EditText)getActivity().findViewById(R.id.msg)).getText().toString();
                    // The token is read on each click; it is empty when none is stored.
                    String token = prefs.getString("co.valrivan.prefs.TOKEN", "");
                    // The job is queued in the background, so the click returns at once and the
                    // field is cleared right after.
                    ValrivanApplication.getJobManager().addJobInBackground(new PostReplyJob(message, sticker.id, token));
                    ((EditText)getActivity().findViewById(R.id.msg)).setText("");

                    // Hide keyboard
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.msg).getWindowToken(), 0);
                }
            }});
    }
}
